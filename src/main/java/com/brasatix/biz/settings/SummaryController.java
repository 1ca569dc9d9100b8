/*
 * Builds a read-only diagnostics screen. createView gathers account, device, network, GPS, sync
 * and queue facts into a list of "label value" strings, taking each label from the Localizer, and
 * shows them one per row in a ListView backed by the inner SummaryAdapter. Values are read once
 * when the view is built, so the rows are a snapshot and do not update while shown. Some rows
 * appear only under a condition: FCM status when the SDK is supported, vehicle pairing when
 * in-vehicle pairing is on, and the IP address only when reading it does not throw.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.AppConfig;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SummaryController extends AbstractViewController
{
	private static final Logger2 log = Logger2.getLogger("UIInfo");

    /**
     * Holds the adapter from the most recent createView call.
     */
    SummaryAdapter adapter;

    public SummaryController()
    {
		super("SummaryController");
	}

	@Override
	public View createView(Context context)
	{
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Title Of Service
		HeaderView header = new HeaderView(context, Localizer.getInstance()
				.getString("summary.title"), true);
		linearLayout.addView(header);

		// Captured before any other value is read, so the current date-time row shows when the
		// screen was built.
		Date currentDate = new Date();

        SortableList<String> summaryList = new SortableList<String>();
		summaryList.add(Localizer.getInstance().getString("summary.userid")
				+ " " + Application.getInstance().getUserSettings().getWorkId());
		summaryList.add(Localizer.getInstance().getString("summary.deviceid")
				+ " " + Application.getInstance().getEngine().getDeviceId());
		summaryList.add(Localizer.getInstance().getString(
				"summary.companyid")
				+ " "
				+ Application.getInstance().getUserSettings().getCompanyId());
		summaryList.add(Localizer.getInstance().getString(
				"summary.companyname")
				+ " " + Application.getInstance().getUserSettings().getCompanyName());

		summaryList.add(Localizer.getInstance().getString("summary.user.prefname") + " "
				+ Application.getInstance().getUserSettings().getPrefName());
		summaryList.add(Localizer.getInstance().getString("summary.user.name")
				+ " " + Application.getInstance().getUserSettings().getFirstName() + " "
				+ Application.getInstance().getUserSettings().getLastName());
		summaryList.add(Localizer.getInstance().getString("summary.versionno")
				+ " " + AppConfig.version);
		summaryList.add(Localizer.getInstance().getString("summary.serverurl")
				+ " " + CommunicationService.getBridgeUrl());
		summaryList.add(Localizer.getInstance().getString("summary.devicetypeid")
				+ " " + AppConfig.deviceTypeId);
		// Without SDK support the FCM row is left out entirely; otherwise an unset status shows
		// "Not Registered".
		if(FCMReceiver.isSdkSupported()){
			summaryList.add(Localizer.getInstance().getString("summary.fcm.status")
					+ " " + UserSettings.getStringOrDefault("device.gcm.status","Not Registered"));
		}
		// A stored plate number counts as paired and is shown after the pairing message; a null
		// plate shows the unpaired text instead.
		if(UserSettings.getBoolean("device.invehiclepairing",false)) {
			summaryList.add(Localizer.getInstance().getString("summary.vehicle.pairing.title") + " " +
					(UserSettings.getString("emrm.pairedLicensePlateNumber") != null ?
							Localizer.getInstance().getString("summary.vehicle.pairing.msg") + " " + UserSettings.getString("emrm.pairedLicensePlateNumber")
							: Localizer.getInstance().getString("summary.vehicle.unpaired")));
		}

		// A failing IP lookup only logs and drops this row; the rest of the list still builds.
		try
		{
			summaryList.add(Localizer.getInstance().getString("summary.ipaddress") + " "
							+ ServiceManager.getInstance().getPhoneService()
							.getIpAddress());
		}
		catch (Exception e)
		{
			log.debug("SummaryController", "Unable to obtain ip address");
		}

		summaryList.add(Localizer.getInstance().getString("summary.gpsservicestatus")
				+ " " + ServiceManager.getInstance().getGpsService().getStateName());

		summaryList.add(Localizer.getInstance().getString("summary.gpspollrate")
				+ " "
				+ UserSettings.getString("gps.collection.interval"));

		// The counts of stored GPS fixes, and further down of queued dispatch messages, come from
		// the persistence service.
		summaryList.add(Localizer.getInstance().getString("summary.gpsqueuesize")
				+ " " + ServiceManager.getInstance().getPersistenceService().countAll(GpsFix.SCHEMA));

		String lastGpsFixInfo;

		// There are three outcomes. No last fix gives a single date-time row with the N/A text. A
		// valid fix gives date-time, latitude, longitude and direction rows, with speed added
		// below. A fix that is not valid gives only the unavailable message.
		if (ServiceManager.getInstance().getGpsService().getLastValidFix() == null)
		{
			lastGpsFixInfo = Localizer.getInstance().getString(
					"summary.lastgpsdatetime")
					+ " " + Localizer.getInstance().getString("summary.na");
		}
		else
		{
			GpsFix lastGpsFix = ServiceManager.getInstance().getGpsService().getLastValidFix();

			if (lastGpsFix != null && lastGpsFix.isValid())
			{
				// Both the date and the time come from the fix's TIME_STAMP field.
				summaryList.add(Localizer.getInstance().getString(
						"summary.lastgpsdatetime")
						+ " "
						+ DateFormatter.formatDate(lastGpsFix
								.getDate("TIME_STAMP"))
						+ " "
						+ DateFormatter.formatTime(lastGpsFix
								.getDate("TIME_STAMP")));

				summaryList.add(Localizer.getInstance().getString(
						"summary.latitude")
						+ " " + lastGpsFix.getLatitude());
				summaryList.add(Localizer.getInstance().getString(
						"summary.longitude")
						+ " " + lastGpsFix.getLongitude());
				summaryList.add(Localizer.getInstance().getString(
						"summary.direction")
						+ " " + lastGpsFix.getDirection());
				// Speed is held back in lastGpsFixInfo so that the shared add below places it
				// after direction.
				lastGpsFixInfo = Localizer.getInstance().getString(
						"summary.speed")
						+ " " + lastGpsFix.getSpeed();
			}
			else
			{
				lastGpsFixInfo = Localizer.getInstance().getString(
						"summary.currentgpsdataunavailable");
			}
		}

		// Added on every path, so the GPS section always ends with exactly one of the N/A, speed
		// or unavailable rows.
		summaryList.add(lastGpsFixInfo);

		String lastSyncDateTimeFromServer = UserSettings.getString("lastSyncDatetime");
		String lastSyncDateTime = Localizer.getInstance().getString("summary.na");

		// Without a stored sync time the row keeps the N/A text; otherwise the stored compact
		// string is parsed and shown as date plus time.
		if (lastSyncDateTimeFromServer != null)
		{
			Date lastSyncDateFromServer = DateUtils2
					.parseCompact(lastSyncDateTimeFromServer);

			lastSyncDateTime = DateFormatter.formatDate(lastSyncDateFromServer) + " "
					+ DateFormatter.formatTime(lastSyncDateFromServer);
		}

		summaryList.add((Localizer.getInstance().getString(
				"summary.lastserversyncdatetime") + " " + lastSyncDateTime));

		summaryList.add((Localizer.getInstance().getString("summary.serverpollrate")
				+ " " + UserSettings.getString("server.sync.interval")));
		summaryList.add(Localizer.getInstance().getString("summary.httpqueuesize")
				+ " "
				+ ServiceManager.getInstance().getPersistenceService().countAll(DispatchMessage.SCHEMA));

		summaryList.add(Localizer.getInstance().getString("summary.mediaqueuesize")
				+ " " + ServiceManager.getInstance().getCommunicationService().getMultimediaQueueSize());
		summaryList.add(Localizer.getInstance().getString("summary.currentdatetime")
				+ " " + DateFormatter.formatDate(currentDate) + " "
				+ DateFormatter.formatTime(currentDate));

		// getRawOffset is in milliseconds and ignores daylight saving; for example, a zone one
		// hour ahead of UTC shows "Offset: 3600000".
		summaryList.add(Localizer.getInstance().getString("summary.calendartimezone")
				+ " " + Calendar.getInstance().getTimeZone().getID()
				+ " Offset: "
				+ Calendar.getInstance().getTimeZone().getRawOffset());
        
        // The adapter shows the strings in the order they were added above.
        adapter = new SummaryAdapter(context, summaryList);
        ListView listView = new ListView(context);
        // Rows have no tap action.
        listView.setOnItemClickListener(null);
        listView.setAdapter(adapter);
        listView.setBackgroundResource(R.drawable.list_background);
        linearLayout.addView(listView);
      
		return new BottomBarLayout(context, linearLayout, null, null,
				-2);
	}


    /**
     * Shows each string in a multi-line, vertically centred TextView built in code rather than
     * inflated from the layout id passed to super.
     */
    private class SummaryAdapter extends ArrayAdapter<String>
    {
        private SummaryAdapter(Context context, ArrayList<String> objects)
        {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	Context context = getContext();
            String item = (String) getItem(position);
            TextView view;

            // A new TextView is styled only when no recycled view is offered. A recycled one is
            // reused as is and only its text is replaced, so all styling must stay inside this
            // branch.
            if (convertView == null)
            {
                view = new TextView(context);
                view.setId(1);
                view.setTag(item);
                view.setPadding(Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5);
                ViewStyler.getInstance().applyStyle(view, "summary.list.text");
                view.setSingleLine(false);
                view.setGravity(Gravity.CENTER_VERTICAL);

                if (NativeActivity.instance.isTouchScreenDevice())
                {
                    // On touch devices each row is at least as tall as the list background image.
                    view.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
                }

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
                view.setLayoutParams(params);
                
            }
            else
            {
            	view = (TextView) convertView;
            }

            if (item != null)
            {
                view.setText(item);
            }
            
            return view;
        }
    }
}
