/*
 * Builds a read-only details screen for one Trip: a localized header above an inflated layout
 * whose rows are filled from the trip and shown or hidden by user settings. createView does all
 * the work in one pass. It calls setLabel for captions and formatDuration for the elapsed time,
 * and both read fields that createView and the constructor set. The edit button pushes an edit
 * form over the same Trip object. The linked-job row can also rename the trip's job and save the
 * trip while the view is being built.
 */
package com.brasatix.biz.mileage;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.job.Job;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Screen controller for a single trip, registered under the name "TripDetailsController"; the trip
 * is fixed at construction.
 */
public class TripDetailsView extends AbstractViewController
{
    private LayoutInflater inflater;
    HeaderView titleBar;
    LinearLayout rootLayout;
    View detailsLayout;
	DecimalFormat distanceFormat = new DecimalFormat("0.0");
    /**
     * Read throughout createView, changed in place by the linked-job refresh, and handed as the
     * same instance to TripEditForm.
     */
    Trip trip;

    public TripDetailsView(Trip trip) {
		super("TripDetailsController");
    	this.trip = trip;
	}


    @Override
	public View createView(Context context) {
        // The inflater is created on the first call and reused; the view tree below is rebuilt on
        // every call, so the fields always point at the latest views.
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        String title = Localizer.getInstance().getString("trip.details.title");
        titleBar = new HeaderView(context, title);

        detailsLayout = inflater.inflate(R.layout.mileage_details_layout, null);
        TextView tripDate = (TextView) detailsLayout.findViewById(R.id.trip_start_date);

        String startDateTxt = "";
        // Today takes priority, and the "yesterday" label is used only on touch-screen devices.
        // For example, a trip started yesterday on a non-touch device shows the full formatted
        // date.
        if (DateUtils.isToday(trip.getStartTime().getTime()))
        	startDateTxt = Localizer.getInstance().getString("timecards.date.today");
        else if (DateFormatter.isYesterday(trip.getStartTime()) && NativeActivity.instance.isTouchScreenDevice())
        	startDateTxt = Localizer.getInstance().getString("timecards.date.yesterday");
        else
        	startDateTxt = DateFormatter.formatDate(trip.getStartTime());

        tripDate.setText(startDateTxt);

        /* trip start Time */
        TextView endTV = (TextView) detailsLayout.findViewById(R.id.trip_start_time);
        // The leading space separates the time from the date on one line; the non-touch branch
        // below overwrites this text without the space.
        endTV.setText(" " + DateFormatter.formatTime(trip.getStartTime()));

        Button editButton = (Button) detailsLayout.findViewById(R.id.trip_details_edit_button);
        ViewStyler.getInstance().applyStyle((TextView)editButton, "form.button.text");
        editButton.setText(Localizer.getInstance().getString("trip.details.edit"));
        // Visibility is only ever switched to VISIBLE here, so when the setting is off the button
        // keeps whatever visibility the layout gives it.
        if (UserSettings.getBoolean("show.edit.trip", false))
            editButton.setVisibility(View.VISIBLE);

        editButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                // The form receives this view's Trip instance, not a copy made here, so its edits
                // act on the object this screen reads.
                DialogManager.getInstance().push(new TripEditForm("TripEditController", trip));
            }
        });

        // On non-touch devices the time is moved onto its own line: the date keeps wrap-content
        // params and the time is placed BELOW it with a RelativeLayout rule tied to the date's id.
        if (!NativeActivity.instance.isTouchScreenDevice())
        {
            endTV.setText(DateFormatter.formatTime(trip.getStartTime()));
            tripDate.setPadding(0, 6, 0, 0);
            tripDate.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.BELOW, tripDate.getId());
            endTV.setLayoutParams(rl);
        }

        /* Distance */
        setLabel(R.id.trip_distance_lbl, "trip.details.distance.label");
        TextView distance = (TextView) detailsLayout.findViewById(R.id.trip_distance_txt);
        // Distance is end minus start odometer. It is rounded to one place by
        // DeviceUtils.roundDouble, then formatted with US symbols so the separator is always a
        // dot, e.g. 12.36 shows as "12.4" plus the unit.
        Double tripDistance = trip.getEndOdometer() - trip.getStartOdometer();
        String kms = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(DeviceUtils.roundDouble(tripDistance, 1));
        // A zero distance is shown as a bare "0" rather than "0.0".
        if(kms.equalsIgnoreCase("0.0"))
            kms = "0";
        distance.setText(kms + TripController.getDistanceUnit());

        /* Commuter Distance */
        Double commuterDist = trip.getCommuterDistance();
        if (UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false))
        {
            RelativeLayout commuterDistLayout = (RelativeLayout)detailsLayout.findViewById(R.id.trip_distance_commuter_layout);
            commuterDistLayout.setVisibility(View.VISIBLE);

            setLabel(R.id.trip_distance_commuter_lbl, "trip.details.commuter.distance");
            TextView commuterDistance = (TextView) detailsLayout.findViewById(R.id.trip_distance_commuter_txt);
            // Unlike the total distance, this value is not rounded: a positive value goes through
            // Double.toString (5.0 shows as "5.0"), and zero or a negative value shows as "0",
            // each followed by the unit.
            String commuterDistTxt = commuterDist <= 0 ? ("0" + TripController.getDistanceUnit()) : (commuterDist + TripController.getDistanceUnit());
            commuterDistance.setText(commuterDistTxt);
        }

        /* Reimbursement */
        setLabel(R.id.trip_reim_lbl, "trip.details.reimbursement.label");
        TextView reimbursement = (TextView) detailsLayout.findViewById(R.id.trip_reim_txt);
        DecimalFormat currencyFormatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        // The cost is rounded half-up to two places and printed with a dot separator and no
        // currency sign, e.g. 12.5 shows as "12.50". A zero cost shows as "0".
        String dollars = currencyFormatter.format(DeviceUtils.roundHalfUp(trip.getTotalCost(), 2));
        if(dollars.equalsIgnoreCase("0.00"))
            dollars = "0";
        reimbursement.setText(dollars);

        /* Category */
        String category = trip.getCategoryName();
        // The row appears only when the trip has a category name and the setting is on; otherwise
        // it keeps the layout's default visibility.
        if(!StringUtils.isEmpty(category) && UserSettings.getBoolean("mileage.enablecategories.worker", false)) {
            RelativeLayout categoryLayout = (RelativeLayout) detailsLayout.findViewById(R.id.trip_category_layout);
            categoryLayout.setVisibility(View.VISIBLE);

            setLabel(R.id.trip_category_lbl, "trip.details.category.label");
            TextView categoryValue = (TextView) detailsLayout.findViewById(R.id.trip_category_txt);
            categoryValue.setText(category);
        }

        /* Purpose */
        String purpose = trip.getPurposeName();
        // The same rule as for category: the row needs a non-empty name and the worker setting.
        if(!StringUtils.isEmpty(purpose) && UserSettings.getBoolean("mileage.enablepurpose.worker", false)) {
            RelativeLayout purposeLayout = (RelativeLayout)detailsLayout.findViewById(R.id.trip_purpose_layout);
            purposeLayout.setVisibility(View.VISIBLE);

            setLabel(R.id.trip_purpose_lbl, "trip.details.purpose.label");
            TextView purposeValue = (TextView) detailsLayout.findViewById(R.id.trip_purpose_txt);
            purposeValue.setText(purpose);
        }

        /* Linked Job for Trip */
        String linkedJobName = trip.getJobName();
        if(!StringUtils.isEmpty(linkedJobName) && UserSettings.getBoolean("show.triplinkjob", false)) {
            RelativeLayout linkedjobLayout = (RelativeLayout)detailsLayout.findViewById(R.id.trip_linkedjob_layout);
            linkedjobLayout.setVisibility(View.VISIBLE);

            setLabel(R.id.trip_linkedjob_lbl, "trip.create.forjob");
            TextView linkedjobValue = (TextView) detailsLayout.findViewById(R.id.trip_linkedjob_txt);
            int linkedJobId = trip.getJobId();
            // Loads the current Job by the trip's job id. If that job has a non-empty display name
            // that differs, ignoring case, from the stored name, the trip takes the new name and
            // is saved, so opening this screen persists job renames.
            Job tripJob = (Job) ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(linkedJobId));
            if (tripJob != null && !StringUtils.isEmpty(tripJob.getDisplayName()) && !linkedJobName.equalsIgnoreCase(tripJob.getDisplayName()))
            {
                linkedJobName = tripJob.getDisplayName();
                trip.setJobName(linkedJobName);
                ServiceManager.getInstance().getPersistenceService().save(trip);
            }
            // "-" replaces the name only when the trip's stored job name is empty and the device
            // setting is "0", its default; otherwise the name, possibly refreshed above, is shown.
            linkedjobValue.setText((StringUtils.isEmpty(trip.getJobName()) && UserSettings.getStringOrDefault("job.displayjobid.device", "0").equals("0")) ? "-" : linkedJobName);
        }

        /* Duration */
        setLabel(R.id.trip_duration_lbl, "trip.details.duration.label");
        TextView durationValue = (TextView) detailsLayout.findViewById(R.id.trip_duration_txt);
        // The duration text comes from formatDuration, e.g. "1d:1h:1m".
        durationValue.setText(formatDuration());

        /* Start Odometer */
        setLabel(R.id.trip_sodo_lbl, "trip.details.startodo.label");
        TextView startOdometer = (TextView) detailsLayout.findViewById(R.id.trip_sodo_txt);
        Double sOdo = trip.getStartOdometer();
        // The end value is read here together with the start value and is displayed in the next
        // section.
        Double eOdo = trip.getEndOdometer();
        // Odometer readings are shown with Double.toString and no rounding, e.g. 1200.0 shows as
        // "1200.0".
        startOdometer.setText(sOdo.toString());

        /* End Odometer */
        setLabel(R.id.trip_eodo_lbl, "trip.details.end.odo.label");
        TextView endOdometer = (TextView) detailsLayout.findViewById(R.id.trip_eodo_txt);
        endOdometer.setText(eOdo.toString());

        /* Vehicle Id */
        String vehicleId = trip.getVehicleId();
        if(UserSettings.getBoolean("mileage.enableVehicleIdForAllTrips", false))
        {
            RelativeLayout vechileIDLayout = (RelativeLayout)detailsLayout.findViewById(R.id.trip_vechileid_layout);
            vechileIDLayout.setVisibility(View.VISIBLE);

            setLabel(R.id.trip_vechileid_lbl, "trip.create.vehicle.id");
            TextView vehicleIdValue = (TextView) detailsLayout.findViewById(R.id.trip_vechileid_txt);
            // The row is shown whenever the setting is on, even for trips without a vehicle id; an
            // empty id leaves the field blank.
            vehicleIdValue.setText((StringUtils.isEmpty(vehicleId))?"":vehicleId);
        }

        /* Notes */
        setLabel(R.id.trip_notes_lbl, "trip.create.notes.hint");
        TextView notes = (TextView) detailsLayout.findViewById(R.id.trip_notes_txt);
        String tnotes = trip.getTripNotes();
        // When the trip has no notes, the field keeps the layout's own text.
        if(!StringUtils.isEmpty(tnotes))
            notes.setText(tnotes);

        // The header is added first so it sits above the details in the vertical layout.
        rootLayout.addView(titleBar);
        rootLayout.addView(detailsLayout);
        return rootLayout;
    }

    /**
     * Sets a caption from a localization key. It does nothing when the id is not found in
     * detailsLayout or the key is empty, and it must run only after createView has inflated
     * detailsLayout.
     */
    public void setLabel(int id, String labelKey) {
        TextView view = (TextView)detailsLayout.findViewById(id);
        if(view != null && !StringUtils.isEmpty(labelKey))
            view.setText(Localizer.getInstance().getString(labelKey));
    }

    /**
     * Turns trip.getDuration(), treated as milliseconds, into a compact text that starts at the
     * largest non-zero unit. Once a unit appears, every smaller unit is printed, even when zero:
     * eight days gives "1w:1d:0h:0m".
     */
    public String formatDuration()
    {
    	// Integer division drops the millisecond part; any leftover seconds are dropped again at
    	// the minutes step.
    	long durationSecs = trip.getDuration() / 1000;

        // Each unit takes what is left over from the larger one (365-day years, 30-day months)
        int years  = (int) (durationSecs / (60*60*24*365));
        // The unit sizes are int products; the largest, 31,536,000 seconds, fits in an int.
        long remainder = durationSecs % (60*60*24*365);
        int months = (int) (remainder / (60*60*24*30));
        remainder = remainder % (60*60*24*30);
        int weeks  = (int) (remainder / (60*60*24*7));
        remainder = remainder % (60*60*24*7);
        int days   = (int) (remainder / (60*60*24));
        remainder = remainder % (60*60*24);
        int hours   = (int) (remainder / (60*60));
    	// Only whole minutes are kept, so 119 seconds gives 1 minute.
    	int minutes = (int) (remainder % (60*60) / 60);

        //Format: Y:M:w:d:h:m, leading zero units left out
        StringBuilder durationText = new StringBuilder();
        // Worked case: 90061 seconds gives 0 years, months and weeks, then 1 day with 3661 left, 1
        // hour with 61 left, and 1 minute, so the text is "1d:1h:1m".
        if (years > 0)
        	durationText.append(years).append("Y").append(":").
        		append(months).append("M").append(":").
        		append(weeks).append("w").append(":").
        		append(days).append("d").append(":").
        		append(hours).append("h").append(":").
        		append(minutes).append("m");
        else if (months > 0)
        	durationText.append(months).append("M").append(":").
				append(weeks).append("w").append(":").
				append(days).append("d").append(":").
				append(hours).append("h").append(":").
				append(minutes).append("m");
        else if (weeks > 0)
        	durationText.append(weeks).append("w").append(":").
        		append(days).append("d").append(":").
        		append(hours).append("h").append(":").
        		append(minutes).append("m");
        else if (days > 0)
        	durationText.append(days).append("d").append(":").
        		append(hours).append("h").append(":").
        		append(minutes).append("m");
        else if (hours > 0)
        	durationText.append(hours).append("h").append(":").
        		append(minutes).append("m");
        else if (minutes > 0)
        	durationText.append(minutes).append("m");
        else
        	durationText.append("0m");

        // A duration under one minute produces "0m", so the text is never empty.
        return durationText.toString();
    }

    @Override
    public void onBack() {
        // Back handling is left entirely to the base controller.
        super.onBack();
    }
}
