/*
 * Builds a slide-out action menu for one job and runs the action the user taps. The constructor
 * fills the item list once, using the job's contact address and phone and the trip settings to
 * decide which entries appear; createView then binds that list to a ListView through ItemAdapter.
 * Each tap is routed by the item's actionId rather than its row position, so entries can be left
 * out without shifting the handlers. The trip entry reads and writes the "mileage.trip.job.id"
 * setting, which links a running trip to a job.
 */
package com.brasatix.biz.job;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.collections.SortableList;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;

/**
 * The item list is decided only in the constructor, so later changes to the job's contact or the
 * trip state appear only in a newly built controller.
 */
public class JobContextMenuListController extends AbstractViewController {

    private ItemAdapter adapter;
    private ArrayList<JobActionItem> items;
    private ListView listView;
    private Job jobContext;

    /**
     * Holds a row's two child views in that row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
    }

    private class ItemAdapter extends BaseAdapter {
        ArrayList<JobActionItem> items;
        Context context;

        public ItemAdapter(Context context, ArrayList<JobActionItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The id is the item's drawable resource id, not its position in the list.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).iconResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentView = null;
            ViewHolder viewHolder;

            // A new row is inflated with attachToRoot false because the ListView adds the row
            // itself; otherwise the holder already stored in the recycled row's tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_action_item_layout, parent, false);
                viewHolder.icon = (ImageView) currentView.findViewById(R.id.iv_item);
                viewHolder.title = (TextView) currentView.findViewById(R.id.tv_item_title);
                currentView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                currentView = convertView;
            }

            // Icon and title are set on both new and recycled rows, so a recycled row never keeps
            // the previous item's content.
            JobActionItem item = items.get(position);
            viewHolder.icon.setImageResource(item.iconResId);
            viewHolder.title.setText(item.title);

            return currentView;
        }
    }

    public JobContextMenuListController(Job jobContext) {
        super("JobContextMenuListController");
        this.jobContext = jobContext;

        // Action ids 0 to 4 stand for summary, actions, navigation, call and trip in the click
        // switch; the first two entries are always added.
        items = new ArrayList<JobActionItem>();
        items.add(new JobActionItem(Localizer.getInstance().getString("jobs.list.summary"), R.drawable.slidout_job_summary, 0));
        items.add(new JobActionItem(Localizer.getInstance().getString("jobs.actions"), R.drawable.slidout_job_action, 1));
        JobLocation jobLocation = jobContext.getContact();
        if (jobLocation != null) {
            Address address = jobLocation.getAddress();
            if (address != null) {
                // Navigation is offered only when the formatted address differs from the localized
                // no-address text. A null address drops only navigation, while a null contact
                // drops both navigation and call.
                if (!address.format(false).equals(Localizer.getInstance().getString("address.noaddress")))
                    items.add(new JobActionItem(Localizer.getInstance().getString("navigation.title"), R.drawable.slidout_job_marker, 2));
            }
            if (!StringUtils.isEmpty(jobLocation.getContactPhone())) {
                items.add(new JobActionItem(Localizer.getInstance().getString("call.title"), R.drawable.slidout_job_call, 3));
            }
        }

            // The trip entry needs both "show.triplinkjob" and "show.trip", each defaulting to
            // false. For example, with a trip linked to job 7 running, the menu for job 7 shows
            // the end entry, and the menu for job 9 shows start with the disabled icon.
            if (UserSettings.getBoolean("show.triplinkjob", false) && UserSettings.getBoolean("show.trip", false)) {
                // The trip item ends the trip only for the job the running trip is linked to
                if (TripState.isTripStarted()) {
                    if (jobContext.getId() == UserSettings.getInt("mileage.trip.job.id", -1))
                        items.add(new JobActionItem(Localizer.getInstance().getString("jobs.list.trip.end"), R.drawable.slidout_trip, 4));
                    else
                        items.add(new JobActionItem(Localizer.getInstance().getString("jobs.list.trip.start"), R.drawable.slidout_trip_disabled, 4));
                } else
                    items.add(new JobActionItem(Localizer.getInstance().getString("jobs.list.trip.start"), R.drawable.slidout_trip, 4));
            }

    }

    @Override
    public View createView(final Context context) {

        // viewLayout only supplies layout parameters during inflation; because attachToRoot is
        // false, mainView is returned on its own.
        RelativeLayout viewLayout = new RelativeLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View mainView = inflater.inflate(R.layout.job_actionitem_list_layout, viewLayout, false);
        listView = (ListView) mainView.findViewById(R.id.lv_job_actions);

        adapter = new ItemAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                JobActionItem item = (JobActionItem) parent.getItemAtPosition(position);
                JobLocation jobLocation = jobContext.getContact();
                switch (item.actionId) {
                    case 0:
                        AnalyticsUtil.logEvent("JobsList.Summary.Tap");
                        DialogManager.getInstance().push(new JobSummaryController(jobContext));
                        break;
                    case 1:
                        AnalyticsUtil.logEvent("JobsList.Actions.Tap");
                        JobActionBase.show(jobContext, false, ViewOrigin.ISFROM_JOBCONTEXTMENULIST);
                        break;
                    case 2:
                        // Navigation is dispatched to the provider chosen by selectProvider, with
                        // an empty string as the first request argument.
                        if (jobLocation != null) {
                            Address address = jobLocation.getAddress();
                            AnalyticsUtil.logEvent("JobsList.Nav.Tap");
                            ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(new DirectionsRequest("", address));
                        }
                        break;
                    case 3:
                        // This case has no null check of its own and depends on the constructor
                        // adding the call item only for a contact with a non-empty phone.
                        String phoneNumber = jobLocation.getContactPhone();
                        AnalyticsUtil.logEvent("JobsList.Call.tap");
                        ServiceManager.getInstance().getPhoneService().placeCall(phoneNumber, true);
                        break;
                    case 4:
                    {
                        // A tap while a trip runs for a different job shows an error and leaves
                        // the menu open; the break leaves the switch before any analytics or
                        // navigation.
                        if (TripState.isTripStarted() && (UserSettings.getInt("mileage.trip.job.id", -1) != jobContext.getId())) {
                            showTripError(Localizer.getInstance().getString("job.list.trip.error.message"));
                            break;
                        }

                        AnalyticsUtil.logEvent("Trips.Tap");

                        // Open trips are the stored trips whose END_TIME is missing.
                        RecordCondition ongoingTripCondition = new RecordCondition("END_TIME", 1, RecordCondition.MISSING);
                        SortableList ongoingTrips = ServiceManager.getInstance().getPersistenceService().query(Trip.tripType, ongoingTripCondition);
                        // The menu is popped before TripController is pushed, so the trip screen
                        // takes the menu's place.
                        DialogManager.getInstance().back();
                        if (ongoingTrips.size() > 0) {
                            // With an open trip, the first result from the query is the one
                            // reopened.
                            Trip mostRecentPendingTrip = (Trip) ongoingTrips.get(0);
                            DialogManager.getInstance().push(new TripController(mostRecentPendingTrip.getClientId(), AbstractViewController.ViewOrigin.ISFROM_JOBCONTEXTMENULIST));
                        } else {
                            // The job id is stored before a new trip starts, so later menus for
                            // this job show the end entry and menus for other jobs are blocked.
                            UserSettings.setLong("mileage.trip.job.id", jobContext.getId());
                            DialogManager.getInstance().push(new TripController(true));
                        }
                    }
                        break;
                }

            }
        });

        return mainView;
    }

    /**
     * Shows a quiet dialog that beeps when shown; its single OK button only dismisses it. The
     * title and button are passed as keys, while the message arrives already localized.
     */
    private void showTripError(String errorMsg) {
        DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        MessageDialog dialogConfig = new MessageDialog("job.list.trip.error.title", errorMsg, "confirm.ok", cb);
        dialogConfig.setQuiet(true);
        dialogConfig.setBeepOnShow(true);
        DialogManager.getInstance().showDialog(dialogConfig);
    }
}
