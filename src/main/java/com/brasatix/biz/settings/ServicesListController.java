/*
 * Shows every managed service that ServiceManager reports, one row each, under a header. Each row
 * has the service name and a line with its state and status message. createView builds the list
 * and fills the adapter through loadServices. onRefresh fills it again from the manager, but only
 * once createView has made the adapter.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.Screen;

/**
 * Lists the managed services with their state and status message. A refresh reads them again.
 */
public class ServicesListController extends AbstractViewController {

	/**
	 * Null until createView runs; onRefresh checks it before reloading.
	 */
	private ArrayAdapter<ManagedService> adapter;

	public ServicesListController() {
		super("ServicesListController");
	}

	@Override
	public View createView(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(new HeaderView(context, Localizer.getInstance().getString("services.title"), true));

		adapter = new ArrayAdapter<ManagedService>(context, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row;
				// A new row gets the name text first and the details text second; reused rows rely
				// on that child order through getChildAt(0) and getChildAt(1).
				if (convertView == null) {
					row = new LinearLayout(getContext());
					row.setOrientation(LinearLayout.VERTICAL);
					row.setPadding(Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5);
					TextView name = new TextView(getContext());
					ViewStyler.getInstance().applyStyle(name, "options.list.text");
					row.addView(name);
					TextView details = new TextView(getContext());
					ViewStyler.getInstance().applyStyle(details, "service.details.desc");
					row.addView(details);
				} else {
					row = (LinearLayout) convertView;
				}
				ManagedService service = getItem(position);
				((TextView) row.getChildAt(0)).setText(service.getName11());
				// The message is appended only when it is non-empty: state "Running" with message
				// "" shows just "Running", with "late" it shows "Running - late".
				String message = service.getStatusMessage();
				((TextView) row.getChildAt(1)).setText(service.getStateName()
						+ (message != null && message.length() > 0 ? " - " + message : ""));
				return row;
			}
		};
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		content.addView(listView);
		loadServices();

		return new BottomBarLayout(context, content, null, null, -2);
	}

	private void loadServices() {
		// Clearing first makes a refresh replace the rows instead of adding duplicates; a null
		// list from the manager leaves the list empty.
		adapter.clear();
		SortableList services = ServiceManager.getInstance().getManagedServices();
		if (services != null) {
			for (int i = 0; i < services.size(); i++) {
				adapter.add((ManagedService) services.get(i));
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		if (adapter != null) {
			loadServices();
		}
	}
}
