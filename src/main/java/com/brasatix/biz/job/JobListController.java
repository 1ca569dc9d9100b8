/*
 * Shows the stored jobs as a searchable, sortable list. Each row shows the job's reference, name,
 * distance from the last GPS fix, scheduled start and status, and the selected row can open an
 * action strip below it. Search text goes through filterJobs or createAdapter into a
 * JobListAdapter, and the chosen sort item picks a comparator from createComparator. GPS fixes
 * arrive through onSyncComplete(GpsFix), which redraws the rows and re-sorts them when the list is
 * sorted by distance. The selection is kept in static fields and cleared whenever positions may
 * have shifted. The view origin decides whether a tap sets the trip job, sets the invoice job or
 * expands the row.
 */
package com.brasatix.biz.job;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.device.AppConfig;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask.SyncStatus;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.gps.GpsFixCallback;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.AbstractViewController.ViewOrigin;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.DistanceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the job list screen and, while shown, as the GPS fix listener. onShow registers it and
 * onHide removes it.
 */
public class JobListController extends ListController implements GpsFixCallback {

	/**
	 * Static, so every instance shares it. It holds the job at selectedPosition and is used to
	 * check that a rebuilt list still has the same job at that position.
	 */
	protected static Job selectedJob;
	/**
	 * Index of the expanded row in the adapter. -1 means no row is selected. Also static and
	 * shared.
	 */
	private static int selectedPosition;

	/**
	 * Trimmed text from the search box. Empty means no filter is applied.
	 */
	protected String searchText = "";
	/**
	 * Set only when a touch tap selects a new row.
	 */
	protected int lastClickedPosition;
	/**
	 * createComparator matches the chosen item to one of these five by comparing labels
	 * case-insensitively, so each label must differ from the other four.
	 */
	private MenuItem2 sortByName = new MenuItem2(0, nextId(), "jobs.sort.name", R.drawable.menu_sort_az,
			"jobs.sort.name", R.drawable.menu_sort_za);
	private MenuItem2 sortByDistance = new MenuItem2(1, nextId(), "jobs.sort.distance.asc", R.drawable.menu_distance,
			"jobs.sort.distance.desc", R.drawable.menu_distance);

	private MenuItem2 sortBySchedule = new MenuItem2(2, nextId(), "jobs.sort.schedule", R.drawable.menu_schedule);

	private MenuItem2 sortByStatus = new MenuItem2(3, nextId(), "jobs.sort.status", R.drawable.menu_status);

	private MenuItem2 sortByPriority = new MenuItem2(4, nextId(), "jobs.sort.priority", R.drawable.menu_highpriority,
			"jobs.sort.priority", R.drawable.menu_lowpriority);

	/**
	 * Chooses what a row tap does: set the trip job, set the invoice job, or expand the row. It
	 * also hides the add button for trips and invoices and greys out rows in invoice mode.
	 */
	protected ViewOrigin origin;

	/** Fragment callbacks in case a split screen view is displayed */
	private JobsScreen tripCallback;
	/**
	 * When set, it receives the query results in createAdapter, marker updates on selection, and
	 * the current job order after a sort.
	 */
	protected JobsMapFragment callback;

	/**
	 * Last GPS fix, used by distanceTo. While it is null, every row shows the distance as
	 * unavailable.
	 */
	protected GpsFix locationService;

	/**
	 * Scratch list that onClick rebuilds from the adapter and passes to the map fragment.
	 */
	protected SortableList<Job> selectedJobs;

	/**
	 * Overwritten each time createSlideOut builds a trip button, so it refers to the most recently
	 * built one.
	 */
	private TextView tripButton;

	/**
	 * Re-runs the text search and reloads the adapter. The selection is cleared first because the
	 * rows at each position change.
	 */
	private void filterJobs(String searchText) {
		selectedPosition = -1;
		selectedJob = null;
		SortableList<Job> jobs;

		// Escape the LIKE wildcards of the search text; Job.findByText doubles the quotes
		String searchType = searchText.replace("_", "\\_").replace("%", "\\%");
		jobs = Job.findByText(searchType);

		// A blank search gets the "no jobs" subtitle. Any other text gets the "no jobs found"
		// subtitle.
		if (TextUtils.getTrimmedLength(searchText) == 0) {
			setSubtitle(Localizer.getInstance().getString("jobs.list.nojobsitem"));
		} else {
			setSubtitle(Localizer.getInstance().getString("jobs.list.nojobsfound"));
		}

		if (adapter != null) {
			adapter.clear();

			// ArrayAdapter.addAll exists only from API level 11. Older platforms add the jobs one
			// at a time.
			if (Build.VERSION.SDK_INT >= 11) {
				adapter.addAll(jobs);
			} else {
				for (Job _job : jobs) {
					adapter.add(_job);
				}
			}

			// The sort menu is offered only when there is something to sort.
			setSortMenuVisible(adapter.getCount() != 0);
			// Sorting happens before notifyDataSetChanged so the list draws once, already in the
			// chosen order.
			sortAdapter(selectedItem, adapter, sortDescending);
			adapter.notifyDataSetChanged();
		}
		// The query list is reused. It is emptied and refilled in adapter order so the split-view
		// map gets the sorted and filtered jobs.
		jobs.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			jobs.add((Job) adapter.getItem(i));
		}
		// The map is refreshed only when a split-screen host exists and the split view is on.
		if (tripCallback != null && JobsScreen.toggleSplitView()) {
			tripCallback.mapFragment.refreshMap(jobs);
		}
	}

	/**
	 * Reads the id of the job at an adapter position. The position must be within the adapter's
	 * range.
	 */
	private int getJobIdAt(int position) {
		final Job job = (Job) adapter.getItem(position);
		return job.getId();
	}

	/**
	 * Called when a trip job is chosen, or with -1 from onBack. It first looks for trips that have
	 * no END_TIME and whose EVENT_SOURCE is auto-detect.
	 */
	private void startTrip(final int jobId) {
		// Open trips that were detected automatically
		RecordCondition endTimeCondition = new RecordCondition("END_TIME", 1, RecordCondition.MISSING);
		RecordCondition sourceCondition = new RecordCondition("EVENT_SOURCE", 1,
				Integer.valueOf(Trip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue()));
		final SortableList<Trip> trips = ServiceManager.getInstance().getPersistenceService()
				.query(Trip.tripType, new RecordCondition(endTimeCondition, 7, sourceCondition));

		// If a trip is running and an open auto-detected trip exists, the list is closed and an OK
		// dialog is shown. OK opens the first such trip. Otherwise the job id is stored as the
		// trip job and the list is closed.
		if (TripState.isTripStarted() && trips.size() > 0) {
			DialogManager.getInstance().back();
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirm button
					dialog.dismiss();
					// back() is called a second time here, after the one before the dialog, before
					// TripController is pushed for the open trip.
					DialogManager.getInstance().back();
					DialogManager.getInstance()
							.push(new TripController(trips.get(0).getClientId(), ViewOrigin.ISFROM_JOBS));

				}
			};

			MessageDialog showDialog = new MessageDialog("job.list.trip.error.title", Localizer.getInstance()
					.getString("job.list.trip.error.message"), "confirm.ok", listener);
			showDialog.setQuiet(true);
			showDialog.setBeepOnShow(true);
			DialogManager.getInstance().showDialog(showDialog);

		} else {
			// onBack passes -1, so leaving the list with no conflicting trip stores -1 as the trip
			// job id.
			UserSettings.setLong("mileage.trip.job.id", jobId);
			DialogManager.getInstance().back();
		}
	}

	@Override
	public View createView(Context context) {
		return super.createView(context);
	}
	
	/**
	 * Returns null when the job has no contact, no fix is known, the contact has no address, or
	 * the address has no coordinates. Otherwise it returns the fix's compareDoubles result, which
	 * bind displays as miles. Comparators and bind both depend on the null case.
	 */
	protected Double distanceTo(Job job) {
		JobLocation location = job.getContact();
		if (location != null && locationService != null && location.getAddress() != null
				&& location.getAddress().hasCoordinates()) {
			return locationService.compareDoubles(location.getAddress().getLatitude(),
					location.getAddress().getLongitude());
		}
		return null;
	}

	/**
	 * The sort items are added in index order before restoreSortState, so the restored index can
	 * find its item. Taking the last valid fix lets distances show before the first new fix
	 * arrives.
	 */
	public JobListController() {
		super("JobListController");
		setContextMenuDisabled(true);
		addSortedItem(sortByName);
		addSortedItem(sortByDistance);
		addSortedItem(sortBySchedule);
		addSortedItem(sortByStatus);
		addSortedItem(sortByPriority);
		restoreSortState();

		locationService = ServiceManager.getInstance().getGpsService().getLastValidFix();

		selectedPosition = -1;
		selectedJob = null;

		selectedJobs = new SortableList<Job>();
	}

	/**
	 * Split-screen variant. The header (search bar) and the menu are turned off.
	 */
	public JobListController(JobsScreen tripCallback) {
		this();
		this.tripCallback = tripCallback;
		setHeaderHidden(true);
		setMenuDisabled(true);
	}

	/**
	 * Returns the comparator for the chosen sort item, or null when no item or an unknown item is
	 * given. Each comparator gets a descending order by swapping its two arguments.
	 */
	@Override
	public Comparator<? extends PersistentObject> createComparator(final MenuItem2 menuItem, final boolean descending) {
		// Nothing to do
		if (menuItem == null) {
			return null;
		}

		// Sort by name comparator
		if (menuItem.getLabel().equalsIgnoreCase(sortByName.getLabel())) {
			return new Comparator<Job>() {
				@Override
				public int compare(Job first, Job second) {
					Job j2 = second;
					Job j1 = first;
					if (descending) {
						j1 = second;
						j2 = first;
					}
					// A job with no NAME sorts as an empty string, so it comes before any named
					// job in ascending order.
					String firstName = j1.getStringOr("NAME", "");
					String secondName = j2.getStringOr("NAME", "");
					return firstName.compareToIgnoreCase(secondName);
				}
			};

		}
		// Sort by distance
		else if (menuItem.getLabel().equalsIgnoreCase(sortByDistance.getLabel())) {
			return new Comparator<Job>() {
				@Override
				public int compare(Job first, Job second) {
					Job job1 = first;
					Job job2 = second;
					if (descending) {
						job1 = second;
						job2 = first;
					}

					Double firstDistance = distanceTo(job1);
					Double secondDistance = distanceTo(job2);

					// Null distances go last in both directions. Ascending: compare(a, b) with
					// only a null returns 1, so a goes after b. Descending: the arguments are
					// swapped, so b null returns -1, a goes before b, and b ends last.
					if (firstDistance == null && secondDistance == null) {
						return 0;
					} else if (firstDistance == null) {
						return descending ? -1 : 1;
					} else if (secondDistance == null) {
						return descending ? 1 : -1;
					}

					return firstDistance.compareTo(secondDistance);
				}
			};

		}

		// Sort by schedule
		else if (menuItem.getLabel().equalsIgnoreCase(sortBySchedule.getLabel())) {
			return new Comparator<Job>() {
				@Override
				public int compare(Job first, Job second) {
					Job job1 = first;
					Job job2 = second;
					if (descending) {
						job1 = second;
						job2 = first;
					}
					Date firstDate = job1.getDate("SCHEDULED_START");
					Date secondDate = job2.getDate("SCHEDULED_START");
					// No descending adjustment is made here. Jobs without SCHEDULED_START
					// therefore come last when ascending but first when descending, because of the
					// argument swap.
					if (firstDate == null && secondDate == null) {
						return 0;
					} else if (firstDate == null) {
						return 1;
					} else if (secondDate == null) {
						return -1;
					}
					return firstDate.compareTo(secondDate);
				}
			};

		}
		// Sort by status
		else if (menuItem.getLabel().equalsIgnoreCase(sortByStatus.getLabel())) {
			return new Comparator<Job>() {
				@Override
				public int compare(Job first, Job second) {
					Job job1 = first;
					Job job2 = second;
					if (descending) {
						job1 = second;
						job2 = first;
					}

					// Status labels are compared as text, case-insensitively, so the order is
					// alphabetical rather than by workflow.
					return job1.getStatusText().compareToIgnoreCase(job2.getStatusText());
				}
			};
		}
		// Sort by priority
		else if (menuItem.getLabel().equalsIgnoreCase(sortByPriority.getLabel())) {
			return new Comparator<Job>() {
				@Override
				public int compare(Job first, Job second) {
					Job job1 = first;
					Job job2 = second;

					if (descending) {
						job1 = second;
						job2 = first;
					}
					// Priority ids are compared as strings, so the order is lexical. For example,
					// "10" sorts before "2".
					return job1.getPriorityId().compareToIgnoreCase(job2.getPriorityId());
				}
			};

		}

		return null;
	}

	/**
	 * Redraws the screen after a sync only when language, messages or jobs changed, since those
	 * alter the labels or the rows.
	 */
	@Override
	public void onSyncComplete(SyncStatus syncStatus) {
		if (syncStatus.isLanguageChanged() || syncStatus.isMessagesChanged() || syncStatus.isJobsChanged()) {
			DialogManager.getInstance().refresh();
		}
	}

	/**
	 * Refresh the list view after GPS fix.
	 */
	@Override
	public void onSyncComplete(GpsFix fix) {
		// The fix is stored right away so distanceTo uses it. The redraw is posted through the
		// wake provider instead of running inside this callback.
		locationService = fix;
		
		ServiceManager.getInstance().getWakeProvider().post(new Runnable() {
			
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					// Only the distance order depends on the fix. Other orders are just redrawn.
					if (selectedItem == sortByDistance) {
						sortAdapter(selectedItem, adapter, sortDescending);
					}
				}
			}
		});
	}

	/**
	 * Simulates a tap on the row, building a new view for it with getView, and then scrolls there.
	 * The tap goes through onItemClick, so on a touch device it collapses a row that is already
	 * selected.
	 */
	protected void scrollToItem(Integer position) {
		listView.performItemClick(listView.getAdapter().getView(position, null, null), position,
				listView.getAdapter().getItemId(position));
		listView.smoothScrollToPosition(position);
	}

	/**
	 * Builds a new adapter from a search with the current searchText, sorted by the current sort
	 * item.
	 */
	@Override
	public ArrayAdapter createAdapter(Context context) {

		// Escape the LIKE wildcards of the search text; Job.findByText doubles the quotes
		String searchType = searchText.replace("_", "\\_").replace("%", "\\%");

		SortableList<Job> jobs = Job.findByText(searchType);

		if (adapter != null) {
			adapter.clear();
		}

		if (jobs.size() > 0) {
			adapter = new JobListAdapter(context, jobs);
			sortAdapter(selectedItem, adapter, sortDescending);
		} else {
			// Any existing adapter was just cleared, so an empty result produces a new empty
			// adapter and clears the selection.
			if (adapter == null || adapter.getCount() == 0) {
				selectedPosition = -1;
				selectedJob = null;
				adapter = new JobListAdapter(context, new ArrayList<Job>());
			}
		}

		// Keeps the old selection only if the same job is still at the stored position. A
		// different job, or a position beyond the list that throws, clears it.
		if (selectedPosition >= 0) {
			try {
				if (!((Job) adapter.getItem(selectedPosition)).equals(selectedJob)) {
					selectedPosition = -1;
					selectedJob = null;
				}
			} catch (Exception e) {
				selectedPosition = -1;
				selectedJob = null;
			}

		}

		// The map fragment's job list is replaced with the query results.
		if (callback != null) {
			callback.jobs.clear();
			callback.jobs.addAll(jobs);
		}

		return adapter;
	}

	@Override
	protected View createHeaderView(Context context) {
		// No search header is built in split-screen mode.
		if (tripCallback != null) {
			return null;
		}

		return createSearchLayout(context);
	}

	@Override
	public String getTypeCode() {
		// The localized title is also the prefix of the stored sort-option key in onClick, so that
		// key changes with the language.
		return Localizer.getInstance().getString("jobs.title");
	}

	/**
	 * Builds the search bar: a text box that filters as the user types, and an add button that
	 * opens CreateJobController.
	 */
	public View createSearchLayout(final Context context) {
		LinearLayout searchLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.job_search_layout,
				null);
		// Text watcher to search the list in realtime
		EditText searchEditText = (EditText) searchLayout.findViewById(R.id.et_search);
		// The previous search text is restored before the watcher is attached, so restoring it
		// does not start a search.
		searchEditText.setText(searchText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Nothing to do after text change
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do before text change
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing while both the new and the previous search text are blank.
				if (TextUtils.getTrimmedLength(s) <= 0 && TextUtils.getTrimmedLength(searchText) <= 0) {
					return;
				}

				// Stored trimmed, so "ab " searches the same as "ab" but still starts a new
				// filterJobs call.
				searchText = s.toString().trim();
				filterJobs(searchText);
			}
		});

		final ImageButton addButton = (ImageButton) searchLayout.findViewById(R.id.img_btn_add);
		// Hides the soft keyboard before pushing the create screen, so the keyboard does not stay
		// open over it.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v != null) {
					InputMethodManager inputManager = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				DialogManager.getInstance().push(new CreateJobController());
			}
		});

		final SortableList<JobType> jobTypes = ServiceManager.getInstance().getPersistenceService()
				.queryAll(JobType.JOB_TYPE_DESCRIPTOR);

		// Creating a job makes no sense without job types, or when the list was opened to pick a
		// job for a trip or an invoice.
		if (jobTypes.size() == 0 || origin == ViewOrigin.ISFROM_TRIPS || origin == ViewOrigin.ISFROM_INVOICE) {
			addButton.setVisibility(View.GONE);
		}

		// Calculate number of locations.
		int locations = ServiceManager.getInstance().getPersistenceService()
				.count(Location2.LOCATION_TYPE, Location2.DELETED_DATE_DEFAULT);

		// With the device.mjc setting on and job types present, the add button is disabled once
		// the job table holds MaxJobs rows (default 50). Under the "vfm" product code, this cap
		// applies only when at least one location exists.
		if (UserSettings.getBoolean("device.mjc", false) && jobTypes.size() > 0) {

			if (!AppConfig.productCode.equals("vfm") || locations > 0) {
				if (ServiceManager.getInstance().getPersistenceService().countAll(Job.JOB_TABLE) >= UserSettings.getInt("MaxJobs",
						50)) {
					addButton.setImageResource(R.drawable.job_create_disabled);
					addButton.setEnabled(false);
				}
			}
		}
		return searchLayout;
	}

	@Override
	public String getEmptyMessage() {
		// Matches the subtitle rule in filterJobs.
		return (TextUtils.getTrimmedLength(searchText) > 0) ? Localizer.getInstance().getString("jobs.list.nojobsfound")
				: Localizer.getInstance().getString("jobs.list.nojobsitem");
	}

	@Override
	public void onHide() {
		super.onHide();
		// Stops fix callbacks while the list is hidden. onShow registers this listener again.
		ServiceManager.getInstance().getGpsService().setFixListener((GpsFixCallback) null);
	}

	@Override
	public void onShow() {
		super.onShow();

		NotificationHelper.cancel(1);
		ServiceManager.getInstance().getGpsService().setFixListener(this);
	}

	@Override
	public void onBack() {
		// Closing the list goes through startTrip(-1), so an open auto-detected trip during a
		// running trip still raises the trip dialog.
		startTrip(-1);
	}

	/**
	 * Handles sort menu taps. Each one logs an analytics event, stores the item's key under
	 * "<title>.sort.option" and sets the sort index from that key.
	 */
	@Override
	public void onClick(View view) {
		log.debug("ListController", "Clicked view with id : " + view.getId());
		boolean shouldSort = false;
		selectedJobs.clear();
		if (view.getId() == sortByName.getViewId()) {
			AnalyticsUtil.logEvent("JobsList.SortName.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option", sortByName.getKey());
			setSortIndex(Integer.parseInt(sortByName.getKey()));
			shouldSort = true;
		} else if (view.getId() == sortByDistance.getViewId()) {
			AnalyticsUtil.logEvent("JobsList.SortDistance.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option", sortByDistance.getKey());
			setSortIndex(Integer.parseInt(sortByDistance.getKey()));
			shouldSort = true;
		} else if (view.getId() == sortBySchedule.getViewId()) {
			AnalyticsUtil.logEvent("JobsList.SortSchedule.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option", sortBySchedule.getKey());
			setSortIndex(Integer.parseInt(sortBySchedule.getKey()));
			shouldSort = true;
		} else if (view.getId() == sortByStatus.getViewId()) {
			AnalyticsUtil.logEvent("JobsList.SortStatus.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option", sortByStatus.getKey());
			setSortIndex(Integer.parseInt(sortByStatus.getKey()));
			shouldSort = true;
		} else if (view.getId() == sortByPriority.getViewId()) {
			AnalyticsUtil.logEvent("JobsList.SortPriority.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option", sortByPriority.getKey());
			setSortIndex(Integer.parseInt(sortByPriority.getKey()));
			shouldSort = true;
		}

		// Re-sorting moves rows, so the stored position would point at another job. The selection
		// is cleared instead.
		if (shouldSort && selectedPosition > -1) {
			selectedPosition = -1;
			selectedJob = null;
		}

		// In split view the map gets the jobs in the adapter's current order.
		if (JobsScreen.toggleSplitView() && callback != null) {
			// Refresh map.
			for (int i = 0; i < adapter.getCount(); i++) {
				selectedJobs.add((Job) adapter.getItem(i));
			}
			callback.refreshMap(selectedJobs);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		// Hides the soft keyboard so the search box does not cover the reaction to the tap.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		Job job = (Job) this.adapter.getItem(position);
		final int jobId = getJobIdAt(position);

		// If job is already attached to an invoice and the list was opened to
		// attach a job to an invoice, display an error message
		if (job.isAttachedToInvoice() && origin == ViewOrigin.ISFROM_INVOICE) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			String errMsg = Localizer.getInstance().getString("invoices.job.select.error");
			MessageDialog showDialog = new MessageDialog("error.title", errMsg, "confirm.ok", listener);
			showDialog.useErrorIcon();
			DialogManager.getInstance().showDialog(showDialog);
		} else {

			// Job id currently stored for the invoice. A value of 0 or less means none has been
			// chosen yet.
			final int lastTripId = UserSettings.getInt("invoice.trip.job.id", -1);

			if (origin == ViewOrigin.ISFROM_TRIPS) {
				startTrip(job.getId());
			} else if (origin == ViewOrigin.ISFROM_INVOICE) {

				// No job chosen yet: store this one and close the list. A different job chosen:
				// ask before replacing it. The same job: just close.
				if (lastTripId <= 0) {
					// Start new trip with this job id
					UserSettings.setLong("invoice.trip.job.id", jobId);
					DialogManager.getInstance().back();
				} else if (lastTripId != job.getId()) {
					// Ask user if he wants to change job trip assigned to this
					// job.
					DialogInterface.OnClickListener postPositiveActionListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserSettings.setLong("invoice.trip.job.id", jobId);
							DialogManager.getInstance().back();
						}
					};

					DialogInterface.OnClickListener postNegativeActionListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};

					MessageDialog showDialog = new MessageDialog(
							"invoices.job.change.title",
							Localizer.getInstance().getString("invoices.job.change.message"),
							"confirm.yes",
							"confirm.no",
							postPositiveActionListener,
							postNegativeActionListener
					);
					showDialog.useErrorIcon();
					DialogManager.getInstance().showDialog(showDialog);

				} else if (lastTripId == job.getId()) {
					// Do nothing nor display error message, since it is already
					// assigned to this job
					DialogManager.getInstance().back();
				} else {
					DialogManager.getInstance().back();
				}

			} else {
				// Tapping a job whose status reads as the localized "new" text marks it viewed,
				// saves it and redraws, so its status label can change at once.
				if (Localizer.getInstance().getString("jobs.status.new").equals(job.getStatusText())) {
					job.setBoolean("IS_VIEWED", true);
					job.saveJob();
					this.adapter.notifyDataSetChanged();
				}
				
				// Touch devices expand the row in place. Other devices open a context menu for the
				// job.
				if (NativeActivity.instance.isTouchScreenDevice()) {
					// Tapping the expanded row collapses it.
					if (selectedPosition == position) {
						selectedPosition = -1;
						selectedJob = null;
					} else {
						lastClickedPosition = position;
						selectedPosition = position;
						selectedJob = job;
						AnalyticsUtil.logEvent("JobsList.Select.Tap");
						// Runs when the row is in the last two visible slots or is the first
						// visible row, so its slide-out may be cut off. requestRectangleOnScreen
						// asks to bring the row into view.
						if (position >= listView.getLastVisiblePosition() - 1
								|| position == listView.getFirstVisiblePosition()) {
							// For the last visible row, the list is scrolled so the row's top sits
							// two row heights above the bottom. For example, an 800 px list with
							// 100 px rows places it 600 px from the top, leaving room for the
							// strip.
							if (position == listView.getLastVisiblePosition()) {
								adapter.notifyDataSetChanged();
								listView.setSelectionFromTop(position, listView.getHeight() - view.getHeight() * 2);
								view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(),
										view.getBottom()));
								if (callback != null)
									callback.updateMarker(selectedJob, position);
								// Returns early, so the notify below does not run a second time.
								return;
							}
							view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(),
									view.getBottom()));
						}
					}
					// After a collapse, selectedJob is null here, so the map receives a null job
					// for the marker.
					if (callback != null)
						callback.updateMarker(selectedJob, position);
					adapter.notifyDataSetChanged();
				} else {
					DialogManager.getInstance().push(new JobContextMenuListController(job));
				}
			}
		}
	}

	/**
	 * Passes a system item layout to the superclass, but getView builds its own JobItemView rows
	 * and never inflates that layout.
	 */
	private class JobListAdapter extends ArrayAdapter<Job> {
		private JobListAdapter(Context context, ArrayList<Job> items) {
			super(context, android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemLayout;
			TextView progressBar;

			// A new row binds itself in its constructor. A recycled row first hides the trip label
			// (id 3333) so it does not carry over from the job shown before, then binds again.
			if (convertView == null) {
				itemLayout = new JobItemView(getContext(), position);
			} else {

				itemLayout = convertView;
				progressBar = (TextView) itemLayout.findViewById(3333);
				progressBar.setVisibility(View.GONE);
				((JobItemView) itemLayout).bind(position, (selectedPosition == position));
			}

			// The "trip in progress" label is shown only on the row whose job id equals the stored
			// trip job, when both trip settings are on and a trip has started.
			if (UserSettings.getBoolean("show.triplinkjob", false)
					&& UserSettings.getBoolean("show.trip", false) && TripState.isTripStarted()) {
				Job job = ((JobListAdapter) adapter).getItem(position);
				final int tripJobId = UserSettings.getInt("mileage.trip.job.id", -1);

				if (job.getId() == tripJobId) {
					progressBar = (TextView) itemLayout.findViewById(3333);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			final Job job = (Job) JobListController.this.adapter.getItem(position);
			// Each row's tag holds its job.
			itemLayout.setTag(job);

			// If job is already attached to an invoice, then display it in grey
			if (job.isAttachedToInvoice() && origin == ViewOrigin.ISFROM_INVOICE) {
				if(NativeActivity.instance.isTouchScreenDevice()){
					itemLayout.setBackgroundResource(R.drawable.list_background_disabled);
				}else{
					itemLayout.setBackgroundResource(R.drawable.job_list_disabled_background);
				}
			} else if(NativeActivity.instance.isTouchScreenDevice()){
				itemLayout.setBackgroundResource(R.drawable.list_background);
			}

			return itemLayout;
		}
	}
		
	/**
	 * One list row: the content layout, plus a slide-out action strip added below it while the row
	 * is selected. bind updates the job field, and the strip's click handlers read that field when
	 * they run.
	 */
	private class JobItemView extends RelativeLayout {
		
		private Job job;		
		private RelativeLayout contentLayout;
		private LinearLayout slideOut;
		
		public JobItemView(Context context, int position) {
			super(context);
			
			job = ((JobListAdapter) adapter).getItem(position);			
			contentLayout = createItemLayout();
			
			// Rows use the system list selector while selected or pressed and the app's list
			// background otherwise.
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
			background.addState(new int[] { android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
			background.addState(new int[] { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));
			setBackgroundDrawable(background);
			
			// Bound before contentLayout is attached. bind finds the child views by id inside the
			// detached layout, and may add the slide-out, whose BELOW rule uses contentLayout's
			// id.
			bind(position, (selectedPosition == position));
			addView(contentLayout);
		}
		
		private ImageView createDivider(Context context) {
			ImageView dividerView = new ImageView(context);
			dividerView.setImageResource(R.drawable.common_divider_black);
			dividerView.setPadding(0, Screen.BUTTON_ID_2, 0, Screen.BUTTON_ID_2);
			return dividerView;
		}
		
		/**
		 * Builds the row content: icon on the left, title, summary and trip label in the middle,
		 * and a status table on the right. bind and getView look up children by the literal ids
		 * set here (2, 3, 22, 32, 41, 42, 3333), so changing an id here means changing those
		 * lookups too.
		 */
		private RelativeLayout createItemLayout() {
			final int JOB_PICTURE_ID = 1;
			final int JOB_TITLE_ID = 2;
			final int JOB_SUMMARY_ID = 3;
			final int STATUS_VIEW_ID = 4;
			
			Context context = getContext();		
			RelativeLayout itemLayout = new RelativeLayout(context);
			// The row is made at least as tall as the list background drawable.
			itemLayout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
			
			ImageView jobImageView = new ImageView(context);
			jobImageView.setId(JOB_PICTURE_ID);
			jobImageView.setPadding(Screen.ICON_PADDING, Screen.BUTTON_ID_10, Screen.BUTTON_ID_4, 0);
			jobImageView.setImageResource(R.drawable.jobs_icon);		
			LayoutParams jobImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			jobImageViewParams.addRule(ALIGN_PARENT_LEFT);
			itemLayout.addView(jobImageView, jobImageViewParams);
			
			TextView titleView = new TextView(context);
			titleView.setId(JOB_TITLE_ID);
			titleView.setPadding(Screen.BUTTON_ID_4, 0, Screen.BUTTON_ID_4, 0);
			ViewStyler.getInstance().applyStyle(titleView, "joblist.item.title");
			titleView.setTextColor(Colors.getInstance().getColor("joblist.item.title"));
			titleView.setMaxLines(1);
			titleView.setSingleLine();
			titleView.setEllipsize(TruncateAt.END);
			
			TextView summaryView =  new TextView(context);
			summaryView.setId(JOB_SUMMARY_ID);
			summaryView.setPadding(Screen.BUTTON_ID_4, 0, Screen.BUTTON_ID_4, 0);
			ViewStyler.getInstance().applyStyle(summaryView, "joblist.item.text");
			summaryView.setTextColor(Colors.getInstance().getColor("joblist.item.text"));
			summaryView.setMaxLines(1);
			summaryView.setSingleLine();
			summaryView.setEllipsize(TruncateAt.END);
			
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.addView(titleView);
			textLayout.addView(summaryView);		
			
			TextView progressBar = new TextView(context);
			// id 3333 is the id that getView uses to show or hide this trip label.
			progressBar.setId(3333);
			progressBar.setPadding(Screen.BUTTON_ID_4, 0, Screen.BUTTON_ID_4, 0);
			ViewStyler.getInstance().applyStyle(progressBar, "joblist.item.text");
			progressBar.setTextColor(Colors.getInstance().getColor("joblist.item.text"));
			progressBar.setMaxLines(1);
			progressBar.setSingleLine();
			progressBar.setEllipsize(TruncateAt.END);
			progressBar.setVisibility(View.GONE);
			progressBar.setText(Localizer.getInstance().getString("jobs.list.trip.progress"));
			
			textLayout.addView(progressBar);		
				
			TableLayout statusView = new TableLayout(context);
			statusView.setId(STATUS_VIEW_ID);
			LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The text block is placed between the icon and the status table. statusView gets its
			// id before this rule so LEFT_OF can refer to it.
			textLayoutParams.addRule(RelativeLayout.LEFT_OF, statusView.getId());
			textLayoutParams.addRule(RelativeLayout.RIGHT_OF, jobImageView.getId());
			itemLayout.addView(textLayout, textLayoutParams);
			
			LayoutParams statusViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			statusViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			itemLayout.addView(statusView, statusViewParams);
			
			// The width of a sample string in the sub-item style caps each status cell, so long
			// values are cut off with an ellipsis instead of widening the table.
			float maxTextWidth = ViewStyler.getInstance().measureText("88 xxxxxxx xxx", "joblist.subitem.text");
			int imageViewXPadding = Screen.BUTTON_ID_3;
			int imageViewMinWidth = DeviceUtils.scaleInt(23);
			
			/* Distance row */
			final int DISTANCE_ROW_ID = 20;
			final int DISTANCE_ICON_ID = 21;
			final int DISTANCE_TEXT_ID = 22;	
			
			TableRow distanceRow = new TableRow(context);
			distanceRow.setId(DISTANCE_ROW_ID);
			ImageView distanceIcon = new ImageView(context);	
			distanceIcon.setId(DISTANCE_ICON_ID);
			distanceIcon.setPadding(imageViewXPadding, Screen.BUTTON_ID_3, Screen.BUTTON_ID_5, Screen.BUTTON_ID_3);
			distanceIcon.setMinimumWidth(imageViewMinWidth);
			distanceIcon.setScaleType(ScaleType.CENTER);
			distanceIcon.setImageResource(R.drawable.common_distance);
			
			TextView distanceText = new TextView(context);
			distanceText.setId(DISTANCE_TEXT_ID);
			distanceText.setGravity(Gravity.RIGHT);
			ViewStyler.getInstance().applyStyle(distanceText, "joblist.subitem.text");
			distanceText.setTextColor(Colors.getInstance().getColor("joblist.subitem.text"));
			distanceText.setMaxWidth(DeviceUtils.scaleFloat(maxTextWidth));
			distanceText.setSingleLine();
			distanceText.setEllipsize(TruncateAt.END);
			
			// The text is added before the icon, so each status row reads as text on the left and
			// icon on the right.
			distanceRow.addView(distanceText);
			distanceRow.addView(distanceIcon);
			statusView.addView(distanceRow);
			/* Distance row */
	
			/* Schedule row */
			final int SCHEDULE_ROW_ID = 30;
			final int SCHEDULE_ICON_ID = 31;
			final int SCHEDULE_TEXT_ID = 32;		
	
			TableRow scheduleRow = new TableRow(context);	
			scheduleRow.setId(SCHEDULE_ROW_ID);
			ImageView scheduleIcon = new ImageView(context);
			scheduleIcon.setId(SCHEDULE_ICON_ID);
			scheduleIcon.setPadding(imageViewXPadding, Screen.BUTTON_ID_3, Screen.BUTTON_ID_5, Screen.BUTTON_ID_3);
			scheduleIcon.setMinimumWidth(imageViewMinWidth);
			scheduleIcon.setScaleType(ScaleType.CENTER);
			scheduleIcon.setImageResource(R.drawable.jobs_schedule);
			
			TextView scheduleText = new TextView(context);
			scheduleText.setId(SCHEDULE_TEXT_ID);
			scheduleText.setGravity(Gravity.RIGHT);
			ViewStyler.getInstance().applyStyle(scheduleText, "joblist.subitem.text");
			scheduleText.setTextColor(Colors.getInstance().getColor("joblist.subitem.text"));
			scheduleText.setMaxWidth(DeviceUtils.scaleFloat(maxTextWidth));
			scheduleText.setSingleLine();
			scheduleText.setEllipsize(TruncateAt.END);
			
			scheduleRow.addView(scheduleText);
			scheduleRow.addView(scheduleIcon);
			statusView.addView(scheduleRow);			
			/* Schedule row */
			
			/* Status row */
			final int STATUS_ROW_ID = 40;
			final int STATUS_ICON_ID = 41;
			final int STATUS_TEXT_ID = 42;		
	
			TableRow statusRow = new TableRow(context);
			statusRow.setId(STATUS_ROW_ID);
			ImageView statusIcon = new ImageView(context);
			statusIcon.setId(STATUS_ICON_ID);
			statusIcon.setPadding(imageViewXPadding, Screen.BUTTON_ID_3, Screen.BUTTON_ID_5, Screen.BUTTON_ID_3);
			statusIcon.setMinimumWidth(imageViewMinWidth);
			// No image is set here. bind picks it from the job's status key.
			statusIcon.setScaleType(ScaleType.CENTER);
			
			TextView statusText = new TextView(context);
			statusText.setId(STATUS_TEXT_ID);
			statusText.setGravity(Gravity.RIGHT);
			ViewStyler.getInstance().applyStyle(statusText, "joblist.subitem.text");
			statusText.setTextColor(Colors.getInstance().getColor("joblist.subitem.text"));
			statusText.setMaxWidth(DeviceUtils.scaleFloat(maxTextWidth));
			statusText.setSingleLine();
			statusText.setEllipsize(TruncateAt.END);
			
			statusRow.addView(statusText);
			statusRow.addView(statusIcon);
			statusView.addView(statusRow);			
			/* Status row */
			
			itemLayout.setId(1111);
			
			// The id 1111 is set on itemLayout so the slide-out can be placed BELOW it in bind.
			return itemLayout;
		}
		
		/**
		 * Shows a trip error dialog. After OK, focus returns to the given view if one was passed.
		 */
		private void showTripError(String dialogMessage, final View focusedOnError) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirm button
					dialog.dismiss();
					if (focusedOnError != null) {
						focusedOnError.requestFocus();
					}
				}
			};

			MessageDialog showDialog = new MessageDialog("job.list.trip.error.title", dialogMessage, "confirm.ok",
					listener);
			showDialog.setQuiet(true);
			showDialog.setBeepOnShow(true);
			DialogManager.getInstance().showDialog(showDialog);
		}
		
		/**
		 * Builds the action strip. Summary and Actions are always shown. Navigate appears when the
		 * address has readable text or coordinates. Call appears when the contact phone is not
		 * blank. The trip button appears when both trip settings are on. Each button gets weight
		 * 0.25 and dividers separate them.
		 */
		private LinearLayout createSlideOut() {
			final LinearLayout slideOutView = new LinearLayout(getContext());
			slideOutView.setOrientation(LinearLayout.HORIZONTAL);
			slideOutView.setBackgroundResource(R.drawable.common_orange_layer);
			slideOutView.setMinimumHeight(getContext().getResources().getDrawable(R.drawable.common_orange_layer).getIntrinsicHeight());
			slideOutView.setGravity(Gravity.CENTER);
			slideOutView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.25f);		
			
			/* Summary button */
			TextView summaryView = new TextView(getContext());
			summaryView.setText(Localizer.getInstance().getString("jobs.list.summary"));
			summaryView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_summary, 0, 0);
			summaryView.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
			summaryView.setGravity(Gravity.CENTER);	
			ViewStyler.getInstance().applyStyle(summaryView, "joblist.slidout.text");
			summaryView.setTextColor(Colors.getInstance().getColor("joblist.slidout.text"));	
			summaryView.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View view) {
					AnalyticsUtil.logEvent("JobsList.Summary.Tap");
					DialogManager.getInstance().push(new JobSummaryController(job));
				}
			});	
			slideOutView.addView(summaryView, weightParams);
			slideOutView.addView(createDivider(getContext()));
			
			/* Actions button */
			TextView actionsView = new TextView(getContext());
			actionsView.setText(Localizer.getInstance().getString("jobs.actions"));
			actionsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_action, 0, 0);
			actionsView.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
			actionsView.setGravity(Gravity.CENTER);	
			ViewStyler.getInstance().applyStyle(actionsView, "joblist.slidout.text");
			actionsView.setTextColor(Colors.getInstance().getColor("joblist.slidout.text"));	
			actionsView.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View view) {
					AnalyticsUtil.logEvent("JobsList.Actions.Tap");
					JobActionBase.show(job, false, origin);
				}
			});		
			slideOutView.addView(actionsView, weightParams);
			
			JobLocation contact = job.getContact();
			if (contact != null) {				
				final Address address = contact.getAddress();
				if (address != null) {							
					// A formatted address equal to the localized "no address" text counts as
					// missing unless coordinates exist.
					if (!address.format(false).equals(Localizer.getInstance().getString("address.noaddress")) || address.hasCoordinates()) {
						slideOutView.addView(createDivider(getContext()));
						
						TextView navigateView = new TextView(getContext());
						navigateView.setText(Localizer.getInstance().getString("navigation.title"));
						navigateView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_marker, 0, 0);
						navigateView.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
						navigateView.setGravity(Gravity.CENTER);
						ViewStyler.getInstance().applyStyle(navigateView, "joblist.slidout.text");
						navigateView.setTextColor(Colors.getInstance().getColor("joblist.slidout.text"));		
						navigateView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								AnalyticsUtil.logEvent("JobsList.Nav.Tap");
								ServiceManager.getInstance().getDirectionsService().selectProvider()
										.dispatch(new DirectionsRequest("", address));
							}
						});
								
						slideOutView.addView(navigateView, weightParams);
					}
				}
				
				final String contactPhone = contact.getStringOr("CONTACT_PHONE", "");
		
				if (!StringUtils.isBlank(contactPhone)) {
					slideOutView.addView(createDivider(getContext()));
					
					TextView callView = new TextView(getContext());
					callView.setText(Localizer.getInstance().getString("call.title"));
					callView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_call, 0, 0);
					callView.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
					callView.setGravity(Gravity.CENTER);
					ViewStyler.getInstance().applyStyle(callView, "joblist.slidout.text");
					callView.setTextColor(Colors.getInstance().getColor("joblist.slidout.text"));		
					callView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							AnalyticsUtil.logEvent("JobsList.Call.tap");
			                ServiceManager.getInstance().getPhoneService().placeCall(contactPhone, true);
						}
					});
							
					slideOutView.addView(callView, weightParams);
				}
			}
			
			slideOutView.addView(createDivider(getContext()));
			
			// Trip via button
			if (UserSettings.getBoolean("show.triplinkjob", false)
					&& UserSettings.getBoolean("show.trip", false)) {

				tripButton = new TextView(getContext());
				tripButton.setTextColor(Colors.getInstance().getColor("joblist.slidout.text"));
				
				// With a trip running, only that trip's job shows "End trip". Other jobs get
				// "Start trip" in a red tint with a disabled icon.
				if (TripState.isTripStarted()) {
					// If a trip is started for another job, show a disabled "Start Trip" button,
					// otherwise show an "End Trip" button
					if (job.getId() == UserSettings.getInt("mileage.trip.job.id", -1)) {
						tripButton.setText(Localizer.getInstance().getString("jobs.list.trip.end"));
						tripButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_trip, 0, 0);
					} else {
						tripButton.setText(Localizer.getInstance().getString("jobs.list.trip.start"));
						tripButton.setTextColor(Color.parseColor("#bb5745"));
						tripButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_trip_disabled, 0, 0);
					}
				} else {
					tripButton.setText(Localizer.getInstance().getString("jobs.list.trip.start"));
					tripButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_trip, 0, 0);
				}

				tripButton.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
				tripButton.setGravity(Gravity.CENTER);
				ViewStyler.getInstance().applyStyle(tripButton, "joblist.slidout.text");

				tripButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A trip running for a different job blocks this action with an error
						// dialog.
						if (TripState.isTripStarted()
								&& UserSettings.getInt("mileage.trip.job.id", -1) != job.getId()) {

							showTripError(Localizer.getInstance().getString("job.list.trip.error.message"), tripButton);
						} else {
							AnalyticsUtil.logEvent("Trips.Tap");
							final SortableList<Trip> trips = ServiceManager
									.getInstance()
									.getPersistenceService()
									.query(Trip.tripType,
											new RecordCondition("END_TIME", 1, RecordCondition.MISSING));

							// Any open trip, whatever its source, is opened instead of starting a
							// new one. Only when none is open is this job stored as the trip job
							// before TripController(true) is pushed.
							if (trips.size() > 0) {
								DialogManager.getInstance().push(
										new TripController(trips.get(0).getClientId(), ViewOrigin.ISFROM_JOBS));

							} else {
								UserSettings.setLong("mileage.trip.job.id", job.getId());
								DialogManager.getInstance().push(new TripController(true));
							}
						}
					}
				});

				slideOutView.addView(tripButton, weightParams);
			}

			LinearLayout layout = new LinearLayout(getContext());
			layout.addView(slideOutView);
			// The strip is wrapped in a container that carries the layout animation.
			layout.setLayoutAnimation(createLayoutAnimation());
			
			return layout;
		}		
		
		/**
		 * Fills the row from the job at the position and then adds or hides the slide-out. It is
		 * called by the constructor and by getView for recycled rows.
		 */
		public void bind(int position, boolean isSelected) {		
			job = ((JobListAdapter) adapter).getItem(position);
			String title = job.getDisplayJobId();
			String summary = job.getString("NAME");
			
			TextView titleView = (TextView) contentLayout.findViewById(2);
			titleView.setText(title);
			// A job with no reference number gets a greyed title style.
			if (title.equals(Localizer.getInstance().getString("job.reference.num.not.available"))) {
				ViewStyler.getInstance().applyStyle(titleView, "joblist.item.title.greyed");
			}else{
				ViewStyler.getInstance().applyStyle(titleView, "joblist.item.title");
			}
			
			((TextView) contentLayout.findViewById(3)).setText(summary);	
			
			/* Distance row */
			TextView tableText = (TextView) contentLayout.findViewById(22);
			Double distance = distanceTo(job);
			if (distance == null) {
				tableText.setText(Localizer.getInstance().getString("list.unavailable"));
			} else {
				// US symbols keep "." as the decimal mark in any locale. For example, a distance
				// of 3.456 shows as "3.5 mi", or in km when the "distance" setting is on.
				DecimalFormat decimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
				String milesValue = decimalFormat.format(DeviceUtils.roundDouble(distance, 1));
				String distanceText;
				if (UserSettings.getBoolean("distance", false)) {
					String kilometersValue = decimalFormat.format(DeviceUtils.roundDouble(DistanceUtils.milesToKilometers(distance), 1));
					distanceText = kilometersValue + " km";
				} else {
					distanceText = milesValue + " mi";
				}
				tableText.setText(distanceText);
			}		
			/* Distance row */
			
			/* Schedule row */
			tableText = (TextView) contentLayout.findViewById(32);
			Date jobSchedule = job.getDate("SCHEDULED_START");
			// A missing schedule shows as unavailable. Otherwise a relative time such as "in 2
			// hours" is measured from now and passed through DateFormatter.
			String scheduleText = jobSchedule == null ? Localizer.getInstance().getString("list.unavailable") : DateFormatter
					.reformatDate(DateUtils.getRelativeTimeSpanString(jobSchedule.getTime(), System.currentTimeMillis(), 0)
							.toString());
			tableText.setText(scheduleText);
			/* Schedule row */
			
			/* Status row */
			ImageView tableImage = (ImageView) contentLayout.findViewById(41);
			String imageLabel = job.getStatusKey();
			// The status icon is looked up by drawable name from the job's status key, so each key
			// needs a matching drawable.
			tableImage.setImageResource(getResources().getIdentifier(imageLabel, "drawable", NativeActivity.instance.getPackageName()));
		
			tableText = (TextView) contentLayout.findViewById(42);
			String statusText = job.getStatusText();
			// A job with an actual end shows "completed" whatever its status text says.
			tableText.setText((job.getActualEnd() == null) ? statusText : Localizer.getInstance().getString(
					"jobs.status.completed"));
			/* Status row */		
			
			if (isSelected) {
				// The old strip is removed and a new one is built, so its buttons match the
				// current trip state and job.
				if (slideOut != null) {
					slideOut.setVisibility(View.GONE);
					removeView(slideOut);
					slideOut = null;
				}
				
				slideOut = createSlideOut();
				slideOut.setVisibility(View.VISIBLE);
				LayoutParams slideOutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				slideOutParams.addRule(RelativeLayout.BELOW, contentLayout.getId());
				addView(slideOut, slideOutParams);	
			} else if(slideOut != null) {
				slideOut.setVisibility(View.GONE);
			}
		}
	}
}
