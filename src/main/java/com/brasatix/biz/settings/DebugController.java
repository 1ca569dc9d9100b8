/*
 * Shows the entries Logger2.getEntries returns in a plain list inside a bottom-bar layout;
 * createView builds and fills the list, and onRefresh reloads the same adapter.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.util.Logger2;

import java.util.List;

/**
 * Log viewer of the advanced options: the log's recent entries, oldest first, scrolled to the
 * newest. A refresh reloads them.
 */
public class DebugController extends AbstractViewController {

	private ArrayAdapter<String> adapter;
	private ListView listView;

	public DebugController() {
		super("DebugController");
	}

	@Override
	public View createView(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(new HeaderView(context, Localizer.getInstance().getString("debug.title"), true));

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		listView = new ListView(context);
		listView.setAdapter(adapter);
		// Always-scroll transcript mode keeps the newest row in view as rows are added.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		content.addView(listView);
		loadEntries();

		return new BottomBarLayout(context, content, null, null, -2);
	}

	private void loadEntries() {
		List<String> entries = Logger2.getEntries();
		// Clearing first makes a reload replace the rows instead of adding to them.
		adapter.clear();
		adapter.addAll(entries);
		adapter.notifyDataSetChanged();
		// Selecting the last index scrolls to the newest entry; an empty log is skipped, as index
		// -1 is no row.
		if (!entries.isEmpty()) {
			listView.setSelection(entries.size() - 1);
		}
	}

	@Override
	public void onRefresh() {
		// adapter is null until createView has run, so an early refresh does nothing.
		if (adapter != null) {
			loadEntries();
		}
	}
}
