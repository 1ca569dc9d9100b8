/*
 * Runs the trip screen as one controller that builds either a start form or an end form, depending
 * on whether a trip is open. createView finds that trip, inflates the shared layout and fills it
 * through buildStartView or buildEndView; the buttons call startTrip or endTrip, which save the
 * trip, queue its event and show a transition dialog. Unused start-form input is kept in the
 * trip.screen.data settings when the screen hides or the list opens, and dropped once a trip
 * starts. The static returnView and refreshPending let other screens hand a view back or ask for a
 * rebuild.
 */
package com.brasatix.biz.mileage;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.job.Job;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.persistence.PersistenceService;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

/**
 * The trip screen. Without an open trip it asks for the start odometer (with the category,
 * purpose, vehicle id and notes the mileage settings enable) and starts a trip: event 50. With an
 * open trip it asks for the end odometer and commuter distance and ends it: event 51. The end
 * odometer is kept in "mileage.trip.end.odometer" as the next start's reading.
 */
public class TripController extends AbstractViewController {

	/** The open trip shown, or null while a new trip is being entered. */
	public Trip trip;

	/** Set by the gallery opened from this screen; the screen is rebuilt when it shows again. */
	public static boolean refreshPending = false;

	/** View to show again when an annotation started from this screen returns. */
	private static View returnView;

	/**
	 * Which form is built; also passed to TripTransitionDialog to choose the transition shown.
	 */
	private static final int MODE_START = 1;
	private static final int MODE_END = 2;

	/** Where the screen was opened from. */
	ViewOrigin origin = ViewOrigin.IS_DEFAULT;

	/**
	 * The inflated trip layout; every field and label is looked up in it, so it is set before
	 * either form is filled.
	 */
	private View content;
	/**
	 * Shared by both forms: it holds the start odometer in one and the end odometer in the other.
	 */
	private EditText odometerEdit;
	/**
	 * Set to null in buildEndView when commuter calculations are off, which endTrip reads as no
	 * commuter distance.
	 */
	private EditText commuterEdit;
	/**
	 * Stays null unless vehicle ids are enabled; startTrip then stores an empty vehicle id.
	 */
	private EditText vehicleEdit;
	private EditText notesEdit;
	/**
	 * Null when the picker is not shown; startTrip then falls back to the stored default or to no
	 * value.
	 */
	private Spinner categorySpinner;
	private Spinner purposeSpinner;

	public TripController() {
		this(false);
	}

	/**
	 * @param fromJob true when opened from a job, which has set "mileage.trip.job.id": the new
	 *                trip is linked to that job (any id set there is linked)
	 */
	public TripController(boolean fromJob) {
		super("TripController");
		if (fromJob) {
			origin = ViewOrigin.ISFROM_JOBS;
		}
	}

	public TripController(int clientId, ViewOrigin origin) {
		super("TripController");
		this.origin = origin;
		// If the load finds no trip, trip stays null and createView looks for any open trip, else
		// builds the start form.
		this.trip = (Trip) ServiceManager.getInstance().getPersistenceService().load(Trip.tripType, Integer.valueOf(clientId));
	}

	/**
	 * " km" when the "distance" setting is on, else " mi".
	 */
	public static String getDistanceUnit() {
		return UserSettings.getBoolean("distance", false) ? " km" : " mi";
	}

	/**
	 * Held statically, so whichever TripController next builds its view shows it, once.
	 */
	public static void setReturnView(View view) {
		returnView = view;
	}

	private static PersistenceService store() {
		return ServiceManager.getInstance().getPersistenceService();
	}

	private static Trip findOpenTrip() {
		// Open trips are records with END_TIME missing; if several match, only the first is used.
		SortableList trips = store().query(Trip.tripType, new RecordCondition("END_TIME", 1, RecordCondition.MISSING));
		return trips.size() > 0 ? (Trip) trips.get(0) : null;
	}

	@Override
	public View createView(Context context) {
		// A handed-back view is used once: the field is cleared so later builds start fresh, and
		// the view is detached first because a view can have only one parent.
		if (returnView != null) {
			View view = returnView;
			returnView = null;
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}
		if (trip == null) {
			// a trip started elsewhere (auto detection, another screen) is shown for ending
			trip = findOpenTrip();
		}
		int mode = trip == null ? MODE_START : MODE_END;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(new HeaderView(context, Localizer.getInstance().getString("trip.title")));

		content = LayoutInflater.from(context).inflate(R.layout.trip_screen, null);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		odometerEdit = (EditText) content.findViewById(R.id.trip_odometer_value);
		commuterEdit = (EditText) content.findViewById(R.id.mileage_endtrip_commuter_distance_value);
		notesEdit = (EditText) content.findViewById(R.id.mileage_Notes);
		notesEdit.setHint(Localizer.getInstance().getString("trip.create.notes_hint"));

		Button listButton = (Button) content.findViewById(R.id.tab_trip_list);
		listButton.setText(Localizer.getInstance().getString("trip.tab.trip.list"));
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Typed start values are saved before the list opens, so they come back when this
				// form is rebuilt.
				saveScreenData();
				DialogManager.getInstance().push(new TripListController());
			}
		});

		if (mode == MODE_START) {
			buildStartView(context);
		} else {
			buildEndView(context);
		}
		return root;
	}

	private void setText(int id, String key) {
		((TextView) content.findViewById(id)).setText(Localizer.getInstance().getString(key));
	}

	private void buildStartView(Context context) {
		setText(R.id.trip_odometer_label, "trip.create.start.odometer");
		setText(R.id.start_button_text, "trip.create.start.trip");
		odometerEdit.setHint(Localizer.getInstance().getString("trip.create.trip.startodo_hint"));

		// -1 means no linked job; with a job whose record no longer loads, the line shows the
		// label with an empty name.
		int jobId = UserSettings.getInt("mileage.trip.job.id", -1);
		if (jobId != -1) {
			TextView jobText = (TextView) content.findViewById(R.id.trip_linked_job_text);
			jobText.setText(Localizer.getInstance().getString("trip.create.forjob") + " " + getJobName(jobId));
			jobText.setVisibility(View.VISIBLE);
		}

		// The picker needs both switches on; with only the global one, startTrip still applies the
		// default category unseen.
		if (UserSettings.getBoolean("mileage.enablecategories", false)
				&& UserSettings.getBoolean("mileage.enablecategories.worker", false)) {
			SortableList categories = sortedByName(store().queryAll(TripCategory.categoryType));
			// With no categories stored, the row stays hidden and categorySpinner stays null.
			if (categories.size() > 0) {
				categorySpinner = (Spinner) content.findViewById(R.id.mileage_category_value);
				setupSpinner(context, categorySpinner, categories, "trip.create.category.spinner.title");
				setText(R.id.mileage_categoryLabel, "trip.create.category");
				content.findViewById(R.id.mileage_category_layout).setVisibility(View.VISIBLE);
			}
		}
		if (UserSettings.getBoolean("mileage.enablepurpose", false)
				&& UserSettings.getBoolean("mileage.enablepurpose.worker", false)) {
			SortableList purposes = sortedByName(store().queryAll(TripPurpose.TRIP_PURPOSE));
			if (purposes.size() > 0) {
				purposeSpinner = (Spinner) content.findViewById(R.id.mileage_purpose_value);
				setupSpinner(context, purposeSpinner, purposes, "trip.create.purpose.spinner.title");
				setText(R.id.mileage_starttrip_purposeLabel, "trip.create.purpose");
				content.findViewById(R.id.mileage_purpose_layout).setVisibility(View.VISIBLE);
			}
		}
		if (UserSettings.getBoolean("mileage.enableVehicleIdForAllTrips", false)) {
			vehicleEdit = (EditText) content.findViewById(R.id.mileage_vehicle_id_value);
			setText(R.id.mileage_vehicle_id_Label, "trip.create.vehicle.id");
			content.findViewById(R.id.mileage_vehicle_id_layout).setVisibility(View.VISIBLE);
		}

		new TripDistanceInput(odometerEdit, content, 1, true).installFilter();

		// values left on this screen earlier, else the last trip's end odometer
		String odometer = UserSettings.getBoolean("trip.screen.data.saved", false)
				? UserSettings.getStringOrDefault("trip.screen.data.odo", "")
				: UserSettings.getStringOrDefault("mileage.trip.end.odometer", "");
		// For example, with nothing saved and a last trip ended at 1234.5, the field shows 1234.5.
		odometerEdit.setText(odometer);
		notesEdit.setText(UserSettings.getStringOrDefault("trip.screen.data.notes", ""));
		if (vehicleEdit != null) {
			vehicleEdit.setText(UserSettings.getStringOrDefault("trip.screen.data.vehicle.id", ""));
		}
		enableStart(!StringUtils.isBlank(odometer));

		content.findViewById(R.id.mileage_starttrip_startButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTrip(v.getContext());
			}
		});
	}

	private void enableStart(boolean enabled) {
		content.findViewById(R.id.mileage_starttrip_startButton).setEnabled(enabled);
		((TextView) content.findViewById(R.id.start_button_text)).setTextColor(enabled ? 0xff000000 : 0xff747678);
		((android.widget.ImageView) content.findViewById(R.id.start_button_icon))
				.setImageResource(enabled ? R.drawable.ico_start : R.drawable.ico_start_disabled);
	}

	private void buildEndView(Context context) {
		((TextView) content.findViewById(R.id.trip_status_text)).setText(Localizer.getInstance().getString("trip.create.start.odometer")
				+ " " + trip.getStartOdometer() + "  " + DateFormatter.formatDate(trip.getStartTime()) + " "
				+ DateFormatter.formatTime(trip.getStartTime()));
		if (!StringUtils.isEmpty(trip.getJobName())) {
			TextView jobText = (TextView) content.findViewById(R.id.trip_linked_job_text);
			jobText.setText(Localizer.getInstance().getString("trip.create.forjob") + " " + trip.getJobName());
			jobText.setVisibility(View.VISIBLE);
		}
		setText(R.id.trip_odometer_label, "trip.end.start.odometer");
		setText(R.id.end_button_text, "trip.end.button.end");
		odometerEdit.setHint(Localizer.getInstance().getString("trip.end.start.odometer"));
		// Notes equal to the marker text TEXT_NULL_TEXT_NULL are not put in the field.
		if (!"TEXT_NULL_TEXT_NULL".equals(trip.getTripNotes())) {
			notesEdit.setText(trip.getTripNotes());
		}
		// The start row is hidden and the end row shown; the whole end row takes the click.
		content.findViewById(R.id.start_trip_button_layout).setVisibility(View.GONE);
		View endLayout = content.findViewById(R.id.end_trip_button_layout);
		endLayout.setVisibility(View.VISIBLE);

		new TripDistanceInput(odometerEdit, content, 2, true).installFilter();
		// With commuter calculations off, commuterEdit is nulled so endTrip records -1 as the
		// commuter distance.
		if (UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false)) {
			setText(R.id.trip_commuter_label, "trip.end.commuter.distance");
			content.findViewById(R.id.trip_commuter_layout).setVisibility(View.VISIBLE);
			new TripDistanceInput(commuterEdit, content, 2, false).installFilter();
		} else {
			commuterEdit = null;
		}

		endLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endTrip(v.getContext());
			}
		});
	}

	private void setupSpinner(Context context, Spinner spinner, SortableList items, String promptKey) {
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, R.layout.simple_spinner);
		// Selection follows the last default flag in list order; with none flagged, the first item
		// stays selected. Items must be TripCategory or TripPurpose, or the casts fail.
		int selected = 0;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			adapter.add(item);
			if (item instanceof TripCategory ? ((TripCategory) item).isSetDefault() : ((TripPurpose) item).isDefault()) {
				selected = i;
			}
		}
		adapter.setDropDownViewResource(R.layout.spinner_layout);
		spinner.setAdapter(adapter);
		spinner.setSelection(selected);
		spinner.setPrompt(Localizer.getInstance().getString(promptKey));
	}

	private static SortableList sortedByName(SortableList list) {
		return list.sorted(new ItemComparator() {
			public int compare(Object a, Object b) {
				// Orders by the NAME field ignoring case, so Apple, banana and Cherry keep that
				// order.
				return ((com.brasatix.device.persistence.PersistentObject) a).getString("NAME")
						.compareToIgnoreCase(((com.brasatix.device.persistence.PersistentObject) b).getString("NAME"));
			}
		});
	}

	/** The default category or purpose of the list, used when the worker does not pick one. */
	private static Object findDefault(SortableList items) {
		// Returns the first default in the order given, where setupSpinner keeps the last one;
		// none flagged gives null.
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof TripCategory ? ((TripCategory) item).isSetDefault() : ((TripPurpose) item).isDefault()) {
				return item;
			}
		}
		return null;
	}

	private static String getJobName(int jobId) {
		Job job = (Job) store().load(Job.JOB_TABLE, Integer.valueOf(jobId));
		return job == null ? "" : job.getDisplayName();
	}

	private static double parseDistance(String text) {
		text = text == null ? "" : text.trim();
		// Blank text or a lone dot gives -1, which callers treat as no entry; other text goes to
		// Double.parseDouble, so " 12 " gives 12.0 and "1,5" throws NumberFormatException.
		return (text.equals("") || text.equals(".")) ? -1 : Double.parseDouble(text);
	}

	void startTrip(Context context) {
		double startOdometer = parseDistance(odometerEdit.getText().toString());
		// With no odometer the tap does nothing and no message is shown.
		if (startOdometer < 0) {
			return;
		}
		AnalyticsUtil.logEvent("Trips.Start.Tap");

		TripCategory category = null;
		// A shown picker wins; otherwise the stored default applies when categories are on
		// globally, else the trip has no category.
		if (categorySpinner != null) {
			category = (TripCategory) categorySpinner.getSelectedItem();
		} else if (UserSettings.getBoolean("mileage.enablecategories", false)) {
			category = (TripCategory) findDefault(store().queryAll(TripCategory.categoryType));
		}
		TripPurpose purpose = null;
		if (purposeSpinner != null) {
			purpose = (TripPurpose) purposeSpinner.getSelectedItem();
		} else if (UserSettings.getBoolean("mileage.enablepurpose", false)) {
			purpose = (TripPurpose) findDefault(store().queryAll(TripPurpose.TRIP_PURPOSE));
		}
		int jobId = UserSettings.getInt("mileage.trip.job.id", -1);
		String jobName = jobId == -1 ? "" : getJobName(jobId);
		String vehicleId = vehicleEdit == null ? "" : vehicleEdit.getText().toString();

		// A missing category or purpose is stored as id -1 with a null name, and a missing
		// category's value as 0.0.
		Trip newTrip = new Trip(new Date(), startOdometer,
				category == null ? -1 : category.getId(), category == null ? null : category.getName(),
				category == null ? 0.0 : category.getValue(),
				purpose == null ? -1 : purpose.getId(), purpose == null ? null : purpose.getName(),
				jobId, jobName, notesEdit.getText().toString(), vehicleId,
				Trip.EventSource.EVENT_SOURCE_MANUAL.getValue());
		store().save(newTrip);

		// Order after saving: mark the trip started, reset GPS trip miles so endTrip's reading
		// covers this trip only, start GPS, then queue event 50.
		TripState.setTripStarted(true);
		ServiceManager.getInstance().getGpsService().resetTripMiles();
		ServiceManager.getInstance().setGpsStarted(true);
		ServiceManager.getInstance().getCommunicationService()
				.queueTask(new SubmitEventRequest(newTrip.getStartTime(), 50, newTrip, null, null));

		// Clearing saved data makes the next start form prefill from the end odometer; setting
		// trip also stops saveScreenData from storing this form when the screen hides.
		clearScreenData();
		trip = newTrip;
		new TripTransitionDialog(context, MODE_START, false).show();
	}

	void endTrip(Context context) {
		double endOdometer = parseDistance(odometerEdit.getText().toString());
		if (endOdometer < 0) {
			return;
		}
		// For example, start 1000 and end 995 is refused, while end 1000 passes as a zero-length
		// trip.
		if (endOdometer < trip.getStartOdometer()) {
			showError(Localizer.getInstance().getString("trip.end.error.odometer.less"));
			return;
		}
		// -1 for an absent or empty commuter entry never exceeds the trip length, so it passes the
		// check below; with start 1000 and end 1050, 50 passes and 60 is refused.
		double commuterDistance = commuterEdit == null ? -1 : parseDistance(commuterEdit.getText().toString());
		if (commuterDistance > endOdometer - trip.getStartOdometer()) {
			showError(Localizer.getInstance().getString("trip.end.error.commuter.distance.greater"));
			return;
		}
		AnalyticsUtil.logEvent("Trips.End.Tap");

		// The end values go onto the open trip object itself before it is saved and event 51 is
		// queued.
		trip.setEndTime(new Date());
		trip.setEndOdometer(endOdometer);
		trip.setCommuterDistance(commuterDistance);
		trip.setTripNotes(notesEdit.getText().toString());
		trip.setGpsMiles(ServiceManager.getInstance().getGpsService().getTripMiles());
		store().save(trip);

		ServiceManager.getInstance().getCommunicationService()
				.queueTask(new SubmitEventRequest(trip.getEndTime(), 51, trip, null, null));

		// the next trip starts where this one ended
		UserSettings.setString("mileage.trip.end.odometer", Double.toString(endOdometer));
		// The job link is removed so the next trip started is not tied to this job.
		UserSettings.removeSetting("mileage.trip.job.id");
		// Local trip state, unsaved GPS miles, the mile counter and the trip timer are all reset
		// so nothing more counts toward the ended trip.
		TripState.clearTripStarted();
		TripState.clearUnsavedGpsMiles();
		ServiceManager.getInstance().getGpsService().resetTripMiles();
		TripMotionDetectionService.cancelTripTimer();

		new TripTransitionDialog(context, MODE_END, true).show();
	}

	private void showError(String message) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		MessageDialog dialog = new MessageDialog("trip.end.title", message, "confirm.ok", ok);
		dialog.useErrorIcon();
		DialogManager.getInstance().showDialog(dialog);
	}

	/** Keeps what was typed on the start screen when the user leaves it without starting. */
	private void saveScreenData() {
		// Only an unused start form is kept: an open trip, a form never built or a blank odometer
		// saves nothing, and older saved values then stay.
		if (trip != null || odometerEdit == null || StringUtils.isBlank(odometerEdit.getText().toString())) {
			return;
		}
		// The flag makes buildStartView prefill from these keys instead of the last end odometer.
		UserSettings.setBoolean("trip.screen.data.saved", true);
		UserSettings.setString("trip.screen.data.odo", odometerEdit.getText().toString());
		UserSettings.setString("trip.screen.data.notes", notesEdit.getText().toString());
		if (vehicleEdit != null) {
			UserSettings.setString("trip.screen.data.vehicle.id", vehicleEdit.getText().toString());
		}
	}

	private static void clearScreenData() {
		UserSettings.removeSetting("trip.screen.data.saved");
		UserSettings.removeSetting("trip.screen.data.odo");
		UserSettings.removeSetting("trip.screen.data.notes");
		UserSettings.removeSetting("trip.screen.data.vehicle.id");
	}

	/** Shows the trip set on this screen (auto detection started one): the end view. */
	public void showTripSummary() {
		DialogManager.getInstance().refresh();
	}

	/** Closes this screen when its trip was deleted (an ignored auto trip). */
	public void closeIfDeleted() {
		// trip is cleared before going back, so a rebuild of this controller looks for an open
		// trip again.
		if (trip != null && store().load(Trip.tripType, Integer.valueOf(trip.getClientId())) == null) {
			trip = null;
			DialogManager.getInstance().back();
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		// The flag is cleared before refreshing, so one request leads to one rebuild.
		if (refreshPending) {
			refreshPending = false;
			DialogManager.getInstance().refresh();
		}
	}

	@Override
	public void onHide() {
		// Every hide keeps unused start-form input, the same as opening the trip list.
		saveScreenData();
		super.onHide();
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}
}
