/*
 * Searches local jobs, forms, locations, messages and managed workers for a text fragment and lets
 * the user open a hit. runSearch turns the text into SQL LIKE where-clauses, queries each record
 * table through the persistence service and concatenates the hits; SearchDataProvider uses it too
 * for Android search suggestions. The constructor runs the search and shows the hits in an
 * AlertDialog backed by SearchResultAdapter, whose taps reach onClick. openSearchResult is the
 * static path for a chosen suggestion: it loads one record from a SearchDataProvider type code and
 * an id and pushes the matching screen.
 */
package com.brasatix.biz.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.FormListController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobLocation;
import com.brasatix.biz.job.JobSummaryController;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.location.LocationListController;
import com.brasatix.biz.message.Message;
import com.brasatix.biz.message.MessageDetailsController;
import com.brasatix.biz.message.MessageListController;
import com.brasatix.biz.timecard.ManagedWorker;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.biz.workers.WorkerListController;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;

/**
 * Acts as its own list click listener: showResults registers this instance on the dialog, and
 * onClick resolves the tapped row through resultAdapter.
 */
public class SearchController implements DialogInterface.OnClickListener {
	private static final Logger2 log = Logger2.getLogger("UIInfo");

	/** show search results **/
	private SearchResultAdapter resultAdapter;

	/**
	 * Set only by the constructor and never refreshed, so the dialog reflects the data found at
	 * construction time.
	 */
	private SortableList<PersistentObject> results;

	/**
	 * The search runs on the calling thread and finishes before the dialog is built on
	 * NativeActivity.instance.
	 */
	public SearchController(final String query) {
		results = runSearch(query);
		showResults(NativeActivity.instance);
	}

	// doubles single quotes so the search text cannot end the SQL string literal
	private static String escapeQuotes(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns a non-null list in every case; it is empty when search is blocked, nothing matches,
	 * or a query throws.
	 */
	static SortableList<PersistentObject> runSearch(final String query) {
		SortableList<PersistentObject> results = new SortableList<PersistentObject>();
		SortableList<PersistentObject> temp_results = null;

		SortableList<PersistentObject> scrGetResult = null;
		SortableList<PersistentObject> formGetResult = null;
		SortableList<PersistentObject> locGetResult = null;
		SortableList<PersistentObject> msgGetResult = null;
		SortableList<PersistentObject> jobGetResult = null;
		SortableList<PersistentObject> wrkGetResult = null;

		try {
			// The settings flag '100075' combined with an end-shift status of 0, 4 or 5 blocks
			// search, returning the empty list before any query runs.
			int _shiftState = TimecardActionManager.getInstance().getEndShiftStatus();
			if (UserSettings.getBoolean("100075", false)
					&& (_shiftState == 4 || _shiftState == 5 || _shiftState == 0)) {
				return results;
			}
			// LIKE holds the whole, unprefixed text wrapped in %...% and is used only by the
			// untagged branch; each tagged branch rebuilds like from the text after its tag.
			StringBuilder like = new StringBuilder();
			like.append(" like '%");
			like.append(escapeQuotes(query));
			like.append("%'");

			final String LIKE = like.toString();
			// A null query passes escapeQuotes and this log, then throws at toUpperCase below,
			// which the catch turns into an empty result.
			log.debug("SearchController", "Query received is : " + query);

			// Tags match case-insensitively, but the stripped remainder keeps its case; for
			// example 'job: Smith' matches JOB:, substring(4) gives ' Smith', trim gives 'Smith',
			// and the clause becomes NAME like '%Smith%' OR REFERENCE_NUMBER like '%Smith%'.
			boolean _flag = query.toUpperCase().startsWith(SearchController.JOBS_TAG);
			if (_flag) {
				// An empty remainder, as in 'JOB:' alone, yields like '%%', which matches every
				// row whose column is not null.
				like = new StringBuilder();
				like.append(" like '%");
				like.append(escapeQuotes(query.substring(SearchController.JOBS_TAG.length()).trim()));
				like.append("%'");

				StringBuilder jobQuery = new StringBuilder();
				jobQuery.append("NAME").append(like).append(SearchController.OR).append("REFERENCE_NUMBER").append(like);

				jobGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(Job.JOB_TABLE, jobQuery.toString(), null);

				// A second query finds jobs through their job-location rows by location name,
				// contact name or contact phone; its hits go to temp_results and are appended
				// after messages.
				jobQuery = new StringBuilder();
				jobQuery.append("ID in (select JOB_ID from ").append(JobLocation.JOB_LOCATION.name);
				jobQuery.append(" where LOCATION_NAME").append(like);
				jobQuery.append(" OR CONTACT_NAME").append(like);
				jobQuery.append(" OR CONTACT_PHONE").append(like);
				jobQuery.append(")");
				temp_results = ServiceManager.getInstance().getPersistenceService().queryWhere(Job.JOB_TABLE, jobQuery.toString(), null);

			} else if (query.toUpperCase().startsWith(SearchController.FORMS_TAG)) {
				like = new StringBuilder();
				like.append(" like '%");
				like.append(escapeQuotes(query.substring(SearchController.FORMS_TAG.length()).trim()));
				like.append("%'");
				StringBuilder formsQuery = new StringBuilder();
				formsQuery.append("TITLE");
				formsQuery.append(like);

				// Tagged form hits land in scrGetResult while the untagged branch uses
				// formGetResult; both are merged, and only one of them is filled per call.
				scrGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(FormRecord.formDefinition, formsQuery.toString(), FormRecord.adHocFlag);

			} else if (query.toUpperCase().startsWith(SearchController.LOCATIONS_TAG)) {

				like = new StringBuilder();
				like.append(" like '%");
				like.append(escapeQuotes(query.substring(SearchController.LOCATIONS_TAG.length()).trim()));
				like.append("%'");

				StringBuilder locattionQuery = new StringBuilder();
				locattionQuery.append("NAME");
				locattionQuery.append(like);

				locGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(Location2.LOCATION_TYPE, locattionQuery.toString(), null);

			} else if (query.toUpperCase().startsWith(SearchController.MESSAGES_TAG)) {
				like = new StringBuilder();
				like.append(" like '%");
				like.append(escapeQuotes(query.substring(SearchController.MESSAGES_TAG.length()).trim()));
				like.append("%'");

				StringBuilder messageQuery = new StringBuilder();
				messageQuery.append("SUBJECT");
				messageQuery.append(like);
				messageQuery.append(SearchController.OR);
				messageQuery.append("TEXT");
				messageQuery.append(like);

				msgGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(Message.TABLE, messageQuery.toString(), null);

			} else if (query.toUpperCase().startsWith(SearchController.MANAGEDWORKERS_TAG)) {
				like = new StringBuilder();
				like.append(" like '%");
				like.append(escapeQuotes(query.substring(SearchController.MANAGEDWORKERS_TAG.length()).trim()));
				like.append("%'");

				StringBuilder workerQuery = new StringBuilder();
				workerQuery.append("DISPLAY_NAME");
				workerQuery.append(like);

				wrkGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(ManagedWorker.schema, workerQuery.toString(), null);
			} else {
				// Without a recognized tag every table is searched with the full text, including
				// the job-location subquery.
				StringBuilder jobQuery = new StringBuilder();
				jobQuery.append("NAME").append(LIKE).append(SearchController.OR).append("REFERENCE_NUMBER").append(LIKE);
				jobGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(Job.JOB_TABLE, jobQuery.toString(), null);
				formGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(FormRecord.formDefinition, "TITLE" + LIKE, FormRecord.adHocFlag);
				locGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(Location2.LOCATION_TYPE, "NAME" + LIKE, null);
				msgGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(Message.TABLE, "SUBJECT" + LIKE + SearchController.OR + "TEXT" + LIKE, null);
				StringBuilder JOB_LOCATION_QUERY = new StringBuilder();

				JOB_LOCATION_QUERY.append("ID in (select JOB_ID from ");
				JOB_LOCATION_QUERY.append(JobLocation.JOB_LOCATION.name);

				JOB_LOCATION_QUERY.append(" where LOCATION_NAME").append(LIKE).append(" OR CONTACT_NAME");
				JOB_LOCATION_QUERY.append(LIKE).append(" OR CONTACT_PHONE");
				JOB_LOCATION_QUERY.append(LIKE).append(")");

				temp_results = ServiceManager.getInstance().getPersistenceService().queryWhere(Job.JOB_TABLE, JOB_LOCATION_QUERY.toString(), null);
				wrkGetResult = ServiceManager.getInstance().getPersistenceService().queryWhere(ManagedWorker.schema, "DISPLAY_NAME" + LIKE, null);

			}
			// Merge order fixes display order: name-matched jobs, locations, untagged forms,
			// tagged forms, messages, location-matched jobs, then workers. Lists are concatenated
			// as they are, so a job matching both job queries appears twice.
			if (jobGetResult != null) {
				results.addAll(jobGetResult);
			}
			if (locGetResult != null) {
				results.addAll(locGetResult);
			}
			if (formGetResult != null) {
				results.addAll(formGetResult);
			}
			if (scrGetResult != null) {
				results.addAll(scrGetResult);
			}
			if (msgGetResult != null) {
				results.addAll(msgGetResult);
			}
			if (temp_results != null) {
				results.addAll(temp_results);
			}
			if (wrkGetResult != null) {
				results.addAll(wrkGetResult);
			}
		} catch (Exception e) {
			// All queries run before the merge, so an exception from any of them leaves the caller
			// with an empty list rather than partial hits.
			log.error("SearchController", "Error while searching for the data : " + e);
		}
		return results;
	}

	/**
	 * resultType takes the SearchDataProvider type codes and id is the record key passed to load;
	 * the switch cases must stay in step with the codes the provider writes into its suggestion
	 * rows.
	 */
	public static void openSearchResult(int resultType, String id, boolean shouldVerifyPolicy) {
		Application app;
		// An application instance that is null or throws on access ends the call silently with no
		// navigation.
		try {
			app = Application.getInstance();

			if (app == null) {
				return;
			}
		} catch (RuntimeException e) {
			return;
		}

		try {
			// If either the terms or the EULA check returns false, the dialog stack is only
			// refreshed and nothing is opened.
			if (!app.shouldShowTerms() || !app.shouldShowEula()) {
				DialogManager.getInstance().refresh();
				return;
			}
			// Opening goes ahead when shouldVerifyPolicy is true or the user settings report
			// search as allowed; otherwise nothing happens.
			if (shouldVerifyPolicy || app.getUserSettings().isSearchAllowed()) {
				Job job;
				Message msg;
				ManagedWorker worker;
				Location2 loc;
				FormRecord form;
				switch (resultType) {
				case SearchDataProvider.TYPE_JOB:
					// Each case loads the record by id; when it no longer exists the matching list
					// screen is pushed instead, so a stale suggestion still opens that type's
					// list.
					job = (Job) ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, id);
					if (job != null) {
						DialogManager.getInstance().push(new JobSummaryController(job));
					} else {
						DialogManager.getInstance().push(new JobsScreen());
					}
					break;
				case SearchDataProvider.TYPE_LOCATION:
					loc = (Location2) ServiceManager.getInstance().getPersistenceService().load(Location2.LOCATION_TYPE, id);
					if (loc != null) {
						// Locations open no screen: a directions request with the name and address
						// goes to the provider chosen by the directions service.
						DirectionsRequest directionsRequest = new DirectionsRequest(loc.getName(), loc.getAddress());
						ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(directionsRequest);
					} else {
						DialogManager.getInstance().push(new LocationListController());
					}
					break;
				case SearchDataProvider.TYPE_MESSAGE:
					msg = (Message) ServiceManager.getInstance().getPersistenceService().load(Message.TABLE, id);
					if (msg != null) {
						DialogManager.getInstance().push(new MessageDetailsController(msg));
					} else {
						DialogManager.getInstance().push(new MessageListController());
					}
					break;
				case SearchDataProvider.TYPE_FORM:
					form = (FormRecord) ServiceManager.getInstance().getPersistenceService().load(FormRecord.formDefinition, id);
					if (form != null) {
						DialogManager.getInstance().push(new FormController(form, null, null, null, false, false));
					} else {
						DialogManager.getInstance().push(new FormListController());
					}
					break;
				case SearchDataProvider.TYPE_MANAGEDWORKER:
					worker = (ManagedWorker) ServiceManager.getInstance().getPersistenceService().load(ManagedWorker.schema, id);
					if (worker != null) {
						DialogManager.getInstance().push(new TimesheetController(worker));
					} else {
						DialogManager.getInstance().push(new WorkerListController());
					}
					break;
				// Unknown type codes return without navigating.
				default:
					return;
				}

			}

		} catch (Exception e) {
			log.exception("SearchController", "Error while showing the search results...", e);
		}
	}

	/**
	 * Written into the shortcut-id column of every suggestion row; the value matches Android's
	 * SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT, which keeps the search framework from storing
	 * these suggestions as shortcuts.
	 */
	static final String SHORTCUT_ID_TYPE_DONT_ADD_TO_SUGGESTED_RESULTS = "_-1";

	/**
	 * Prefixes that narrow a search to one record type; runSearch compares them against the
	 * upper-cased query, so they must stay upper case.
	 */
	private static final String JOBS_TAG = "JOB:";
	private static final String FORMS_TAG = "FORM:";
	private static final String LOCATIONS_TAG = "LOCATION:";
	private static final String MESSAGES_TAG = "MESSAGE:";
	private static final String MANAGEDWORKERS_TAG = "MANAGEDWORKER:";

	/**
	 * Spaces on both sides keep joined clauses separated.
	 */
	private static final String OR = " OR ";

	/**
	 * A null or empty result list shows a single localized no-results message; otherwise the hits
	 * are listed with an OK button, cancel is allowed, and item taps go to onClick.
	 */
	public void showResults(final Context context) {
		DialogInterface.OnClickListener closeDialog = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		};

		if (results == null || results.size() == 0) {
			MessageDialog config = new MessageDialog("search.result.title", Localizer.getInstance().getString("search.no.result.message"), "confirm.ok", closeDialog);
			DialogManager.getInstance().showDialog(config);
		} else {
			// create the datasource and provide it to the dialog
			PersistentObject[] findObjects = new PersistentObject[results.size()];
			// ArrayAdapter is given an array, so the list is copied once here; later changes to
			// results do not reach the adapter.
			results.toArray(findObjects);
			resultAdapter = new SearchResultAdapter(context, findObjects);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context).setAdapter(resultAdapter, this);
			dialog.setTitle(Localizer.getInstance().getString("search.result.title"));
			dialog.setCancelable(true);
			dialog.setIcon(R.drawable.prompt_icon);
			dialog.setNeutralButton(Localizer.getInstance().getString("confirm.ok"), closeDialog);
			dialog.show();
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// which is the tapped row position, valid because the adapter holds the same items in the
		// same order as the dialog list.
		PersistentObject po = resultAdapter.getItem(which);

		if (po instanceof Job) {
			DialogManager.getInstance().push(new JobSummaryController((Job) po));
		} else if (po instanceof FormRecord) {
			DialogManager.getInstance().push(new FormController((FormRecord) po, null, null, null, false, false));
		} else if (po instanceof Location2) {
			Location2 recordLcoation = (Location2) po;
			DirectionsRequest dreq = new DirectionsRequest(recordLcoation.getName(), recordLcoation.getAddress());
			ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(dreq);
		} else if (po instanceof Message) {
			// Unlike openSearchResult, a message hit opens the message list, not that message's
			// details; types other than those checked are ignored.
			DialogManager.getInstance().push(new MessageListController());
		} else if (po instanceof ManagedWorker) {
			DialogManager.getInstance().push(new TimesheetController((ManagedWorker) po));
		}
	}

	/**
	 * Builds each row in code: an icon on the left and two single-line, end-ellipsized text lines
	 * to its right, styled like job list items.
	 */
	private class SearchResultAdapter extends ArrayAdapter<PersistentObject> {

		private SearchResultAdapter(final Context context, final PersistentObject[] searchItems) {
			super(context, android.R.layout.simple_list_item_1, searchItems);
		}

		@Override
		public View getView(final int position, final View item, final ViewGroup parent) {
			RelativeLayout layout;

			// A recycled row is taken to be a RelativeLayout built by the else branch below, since
			// the views are looked up by the ids 1, 2 and 3 set there; changing those ids means
			// changing both places.
			if (item != null) {
				layout = (RelativeLayout) item;
			} else {
				int marginTop = 0;
				final int widgetMargin = DeviceUtils.scaleInt(4);
				final int defHeight = DeviceUtils.scaleInt(8);
				final Context ctx = getContext();

				layout = new RelativeLayout(ctx);
				final ImageView img = new ImageView(ctx);
				final int imageViewID = 1;
				img.setId(imageViewID);
				marginTop = DeviceUtils.scaleInt(10);
				img.setPadding(defHeight, marginTop, widgetMargin, 0);
				final RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layout.addView(img, imgParams);
				final int textAxisID = 2;
				final int subTextAxisID = 3;

				final TextView line1 = new TextView(ctx);
				line1.setId(textAxisID);
				line1.setPadding(widgetMargin, 0, widgetMargin, 0);
				ViewStyler.getInstance().applyStyle(line1, "joblist.item.title");
				line1.setTextColor(Colors.getInstance().getColor("joblist.item.title"));
				line1.setMaxLines(1);
				line1.setSingleLine();
				line1.setEllipsize(TextUtils.TruncateAt.END);

				final TextView line2 = new TextView(ctx);
				line2.setId(subTextAxisID);
				line2.setPadding(widgetMargin, 0, widgetMargin, 0);
				ViewStyler.getInstance().applyStyle(line2, "joblist.item.text");
				line2.setTextColor(Colors.getInstance().getColor("joblist.item.text"));
				line2.setMaxLines(1);
				line2.setSingleLine();
				line2.setEllipsize(TextUtils.TruncateAt.END);

				final LinearLayout txt = new LinearLayout(ctx);
				txt.setOrientation(LinearLayout.VERTICAL);
				txt.addView(line1);
				txt.addView(line2);

				final RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
				// RIGHT_OF the image id keeps the text column beside the icon even though it is
				// MATCH_PARENT wide.
				txtParams.addRule(RelativeLayout.RIGHT_OF, img.getId());

				layout.addView(txt, txtParams);
			}
			final ImageView img = (ImageView) layout.findViewById(1);
			final TextView line1 = (TextView) layout.findViewById(2);
			final TextView line2 = (TextView) layout.findViewById(3);

			final PersistentObject po = resultAdapter.getItem(position);
			String text1 = null;
			String text2 = null;
			// A type not handled below keeps icon -1 and null text.
			int icon = -1;
			if (po instanceof Job) {
				icon = R.drawable.jobs_icon;
				text1 = ((Job) po).getDisplayName();
			} else if (po instanceof Location2) {
				icon = R.drawable.slidout_job_marker;
				text1 = ((Location2) po).getName();
			} else if (po instanceof FormRecord) {
				icon = R.drawable.slidout_job_summary;
				text1 = ((FormRecord) po).getTitle();
			} else if (po instanceof Message) {
				// Messages get a read or unread icon from their IS_VIEWED flag.
				icon = po.getBoolean("IS_VIEWED") ? R.drawable.message_read : R.drawable.message_unread;
				text1 = ((Message) po).getSubject();
			} else if (po instanceof ManagedWorker) {
				icon = R.drawable.worker;
				text1 = ((ManagedWorker) po).getDisplayName();
			}

			img.setImageResource(icon);
			line1.setText(text1);
			// text2 is never assigned, so the second line is always cleared, which also wipes any
			// text left in a recycled row.
			line2.setText(text2);
			return layout;
		}
	}

}
