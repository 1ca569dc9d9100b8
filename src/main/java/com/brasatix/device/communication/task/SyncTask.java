/*
 * Runs one data sync round between the device and the server. writeRequest sends the device's
 * stored record ids, stored last-sync timestamps and device flags as one MDM2005 tag.
 * parseResponse reads the reply's header and child tags into this instance's pending lists,
 * counters and snapshots. onComplete then applies those lists to persistence and UserSettings in a
 * fixed order, builds a SyncStatus and hands it to the listener, so parseResponse must run first.
 * notificationText is shared by both phases and gathers the alert lines that onSyncComplete passes
 * to onNotification; invoiceAlertText becomes the SyncStatus text.
 */
package com.brasatix.device.communication.task;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.gps.GpsService;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.notification.Notification2;
import com.brasatix.device.notification.NotificationService;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;
import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.biz.form.CascadeDataLog;
import com.brasatix.biz.form.FormField;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.InvoicePart;
import com.brasatix.biz.invoice2.PartCatalog;
import com.brasatix.biz.invoice2.PartCategory;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobAction;
import com.brasatix.biz.job.JobAttribute;
import com.brasatix.biz.job.JobLocation;
import com.brasatix.biz.job.JobReference;
import com.brasatix.biz.job.JobType;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.message.Message;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripCategory;
import com.brasatix.biz.mileage.TripMetaData;
import com.brasatix.biz.mileage.TripPurpose;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.biz.timecard.ManagedTimecardActionTask;
import com.brasatix.biz.timecard.ManagedWorker;
import com.brasatix.biz.timecard.TimecardAction;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimecardActionTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Nothing in the class clears its lists or buffers, so one instance carries the results of one
 * response; onComplete acts on whatever those lists hold.
 */
public class SyncTask extends NetworkTask
{

	/**
	 * syncListener may be null; every listener call in the class is guarded by a null check. s
	 * becomes networkId, which writeRequest sends as NID when it is not empty.
	 */
	public SyncTask(SyncListener syncListener, String s)
	{
		// The second argument is the same tag name that writeRequest uses for the request root.
		super("Synchronizing Data", "MDM2005", "MDM57");
		lastSyncDatetime = null;
		lastJobSyncDatetime = null;
		lastMessageSyncDatetime = null;
		lastPreferenceSyncDatetime = null;
		lastFormSyncDatetime = null;
		lastJobTypeSyncDatetime = null;
		passwordExpiryDate = null;
		authId = null;
		authMethod = null;
		timeCardChanged = false;
		timeCardStatus = null;
		timeCardDate = null;
		rejectedJobCount = 0;
		rejectedLineCount = 0;
		rejectedMessageCount = 0;
		rejectedJobTypeId = 0;
		// Every collection starts empty, so the isEmpty and size checks in onComplete and in the
		// SyncStatus flags see only what this response delivered.
		deletedJobIds = new SortableList<>();
		messages = new SortableList<>();
		jobs = new SortableList<>();
		locations = new SortableList<>();
		deletedFormIds = new SortableList<>();
		forms = new SortableList<>();
		jobTypes = new SortableList<>();
		deletedJobTypeIds = new SortableList<>();
		deletedLocationIds = new SortableList<>();
		partCategories = new SortableList<>();
		partCatalogs = new SortableList<>();
		deletedPartIds = new SortableList<>();
		deletedPartCatalogIds = new SortableList<>();
		deletedServiceOrgIds = new SortableList<>();
		updatedFormIds = new SortableList<>();
		messageWaits = new SortableList<>();
		properties = new SortableList<>();
		notificationText = new StringBuffer();
		invoiceAlertText = new StringBuffer();
		deletedTripIds = new SortableList<>();
		deletedTripCategoryIds = new SortableList<>();
		deletedTripPurposeIds = new SortableList<>();
		trips = new SortableList<>();
		tripCategories = new SortableList<>();
		tripPurposes = new SortableList<>();
		cascadeDataLogs = new SortableList<>();
		deletedFormCount = 0;
		// Six slots, one per tab number 0 to 5 taken from a form's TS attribute. updateFormIds
		// pairs slot i with TimecardActionManager action i, and a 0 slot means no form claimed
		// that tab in this response.
		tabFormIds = (new int[] {
				0, 0, 0, 0, 0, 0
		});
		fullDataSync = false;
		networkId = null;
		tripJobPending = false;
		sessionExpiryPeriod = 0;
		// Overwritten in parseResponse with the stored "100075" setting, taken before the received
		// properties are saved, so onComplete can tell whether the response changed it.
		pref100075 = false;
		this.syncListener = syncListener;
		// Set last, after the null reset above, so the value passed in is the one kept.
		networkId = s;
	}

	/**
	 * Builds one field of the current form from an FF tag. index is the field's position within
	 * its form, counted by parseResponse from 0 for each FM tag. Cascade log entries collected
	 * here are saved later by onComplete.
	 */
	private FormField parseFormField(int formId, int index, EnumerableHashMap attributes)
	{
		String defaultValue = (String)attributes.get("DV");
		// FFID, SIZE and DTI are parsed with no guard, so a missing or non-numeric value throws
		// NumberFormatException and stops the parse; DTID alone falls back to "0" when absent.
		FormField formField = new FormField(Integer.parseInt((String)attributes.get("FFID")), formId, (String)attributes.get("FFD"), null, Integer.parseInt((String)attributes.get("SIZE")), Integer.parseInt((String)attributes.get("DTI")), index, isAffirmative((String)attributes.get("R")), (String)attributes.get("C"), defaultValue, Integer.parseInt((String)(attributes.get("DTID") != null ? attributes.get("DTID") : "0")));
		// The P, U, M, Q and FV values are stored as received, with no parsing.
		formField.setValue("EXTRA_DATA", attributes.get("P"));
		formField.setValue("URL_DATA", attributes.get("U"));
		formField.setValue("URL_METHOD", attributes.get("M"));
		formField.setValue("URL_QUERY", attributes.get("Q"));
		formField.setValue("CASCADE_FILE_VERSION", attributes.get("FV"));
		// fields of data type 119 are logged for the cascade list sync
		if(Integer.parseInt((String)attributes.get("DTI")) == 119 && DeviceProperties.getInstance().getBoolean("cascade.list.enabled", true))
			cascadeDataLogs.add(new CascadeDataLog(formId, Integer.parseInt((String)attributes.get("FFID")), (String)attributes.get("FV")));
		// TFS is optional. A non-numeric value such as "abc" is logged and the field simply gets
		// no NEW_FIELD_SIZE instead of failing the whole sync; an empty value skips the block.
		if(!StringUtils.isEmpty((String)attributes.get("TFS")))
			try
			{
				formField.setInt("NEW_FIELD_SIZE", Integer.parseInt((String)attributes.get("TFS")));
			}
			catch(NumberFormatException e)
			{
				LOG.error("SyncTask", "New Field size is not a number...", e);
			}
		// NOL follows the same rule as TFS: empty skips, non-numeric is logged and ignored.
		if(!StringUtils.isEmpty((String)attributes.get("NOL")))
			try
			{
				formField.setInt("MIN_NUMBER_OF_LINES", Integer.parseInt((String)attributes.get("NOL")));
			}
			catch(NumberFormatException e)
			{
				LOG.error("SyncTask", "Number of lines is not a number...", e);
			}
		// A missing FM becomes an empty string, so CALCULATION_FORMULA holds a String even when
		// the server sends no formula.
		formField.setValue("CALCULATION_FORMULA", (Object)(String)(attributes.get("FM") != null ? attributes.get("FM") : ""));
		// FS defaults to 1 when absent. Unlike TFS and NOL, a non-numeric FS is not caught and
		// throws.
		formField.setInt("FONT_SIZE", attributes.get("FS") != null ? Integer.parseInt(attributes.get("FS").toString()) : 1);
		return formField;
	}

	/**
	 * Builds the contact and address of the job that encloses an AD tag. parseResponse sets JOB_ID
	 * on the result and attaches it to that job.
	 */
	private JobLocation parseContactInfo(EnumerableHashMap attributes)
	{
		// The caller's attribute map is changed in place: a missing CO is stored as "", so the
		// Address constructor's last argument is an empty string, not absent.
		if(!attributes.containsKey("CO"))
			attributes.put("CO", "");
		JobLocation jobLocation = new JobLocation();
		jobLocation.setValue("CONTACT_NAME", attributes.get("N"));
		jobLocation.setValue("CONTACT_PHONE", attributes.get("P"));
		// LOCATION_NAME falls back to "" when LN is absent; CONTACT_NAME and CONTACT_PHONE take N
		// and P as they come.
		jobLocation.setValue("LOCATION_NAME", attributes.get("LN") != null ? attributes.get("LN") : "");
		Address address = new Address((String)attributes.get("STR"), (String)attributes.get("APT"), (String)attributes.get("C"), (String)attributes.get("S"), (String)attributes.get("Z"), (String)attributes.get("CO"));
		// CUSTOMER_EMAIL_ID is written only when EA is present, so a missing EA leaves the field
		// unset.
		if(attributes.get("EA") != null)
			jobLocation.setValue("CUSTOMER_EMAIL_ID", (Object)String.valueOf((String)attributes.get("EA")));
		String latitude = (String)attributes.get("LAT");
		String longitude = (String)attributes.get("LON");
		// Coordinates are set only when both LAT and LON are non-empty; one of them alone leaves
		// both unset. A non-numeric value throws from Double.valueOf.
		if(latitude != null && !latitude.equals("") && longitude != null && !longitude.equals(""))
		{
			address.setValue("LATITUDE", Double.valueOf(latitude));
			address.setValue("LONGITUDE", Double.valueOf(longitude));
		}
		address.setBoolean("IS_OVERRIDDEN_COORDINATE", isAffirmative((String)attributes.get("OVCO")));
		jobLocation.setValue("ADDRESS", address);
		return jobLocation;
	}

	/**
	 * Appends the ids of one header attribute to target. A null value adds nothing. With
	 * asIntegers each part must be numeric, or Integer.valueOf throws; without it the parts stay
	 * strings, as used for location ids.
	 */
	private void parseIdList(SortableList target, String value, boolean asIntegers)
	{
		if(value == null)
			return;
		SortableList parts = StringUtils.splitOnChar(value, '\u007F');
		for(int i = 0; i < parts.size(); i++)
			if(asIntegers)
				target.add(Integer.valueOf((String)parts.get(i)));
			else
				target.add((String)parts.get(i));

	}

	/**
	 * Reports the finished sync to the listener, and does nothing at all when the application is
	 * no longer running. onSyncStatus is called last, after the auth, notification and refresh
	 * steps.
	 */
	private void onSyncComplete(SyncStatus syncStatus)
	{
		if(Application.getInstance().isRunning())
		{
			// Authentication is passed on only when the UC tag supplied both an AID and an M
			// value.
			if(!StringUtils.isEmpty(authId) && !StringUtils.isEmpty(authMethod) && syncListener != null)
				syncListener.onAuthenticate(authId, authMethod);
			// Rejected counts and the gathered alert text reach the listener only when
			// job.notification is on and device.suppress.notifications is off; the text itself is
			// built either way.
			if(UserSettings.getBoolean("job.notification", false) && !UserSettings.getBoolean("device.suppress.notifications", false))
			{
				if((rejectedMessageCount > 0 || rejectedLineCount > 0 || rejectedJobCount > 0) && syncListener != null)
					syncListener.showRejectedCounts(rejectedJobCount, rejectedLineCount, rejectedMessageCount);
				String text = notificationText.toString();
				if(!StringUtils.isEmpty(text) && syncListener != null)
					syncListener.onNotification(text);
			}
			// The dialog refresh needs a listener that reports an active UI and an application
			// that has started.
			if(Application.getInstance().isRunning() && syncListener != null && syncListener.isUiActive() && Application.isStarted())
				DialogManager.getInstance().refresh();
			// The status goes out even when notifications were suppressed above.
			if(syncListener != null)
				syncListener.onSyncStatus(syncStatus);
		}
	}

	/**
	 * True when a stored form definition with this id can be loaded. notifyFormChanges calls it
	 * before it removes the stored copy.
	 */
	private boolean hasForm(int formId)
	{
		return ServiceManager.getInstance().getPersistenceService().load(FormRecord.formDefinition, new Integer(formId)) != null;
	}

	/**
	 * Replaces the stored ManagedWorker rows with the workers from MW tags and reports the
	 * differences. Returns true when any worker was added, updated or dropped. Example: stored {1
	 * A, 2 B}, received {2 B2, 3 C}: worker 2 differs and is listed as updated under its old name
	 * B, worker 3 is new, and worker 1 is left over as deleted.
	 */
	private boolean processSupervisorChanges(SortableList workers)
	{
		boolean changed = false;
		// An empty list leaves the stored workers untouched and returns false. A list whose only
		// worker has id -1 still enters here; that entry is dropped, so the table is cleared and
		// every stored worker counts as deleted.
		if(workers.size() > 0)
		{
			if(workers.size() == 1)
			{
				ManagedWorker onlyWorker = (ManagedWorker)workers.get(0);
				// A lone worker with id -1 is removed before anything is saved, so it never
				// reaches the table.
				if(onlyWorker.getId() == -1)
					workers.remove(onlyWorker);
			}
			// The old rows are read before the delete below, because the comparison needs them
			// after the table has been replaced.
			SortableList storedWorkers = ServiceManager.getInstance().getPersistenceService().queryAll(ManagedWorker.schema);
			// The whole table is cleared and then refilled from the received list, so the list
			// becomes the complete set of stored workers.
			ServiceManager.getInstance().getPersistenceService().delete(ManagedWorker.schema);
			saveEntries(workers);
			SortableList addedNames = new SortableList<>();
			SortableList updatedNames = new SortableList<>();
			for(int i = 0; i < workers.size(); i++)
			{
				ManagedWorker worker = (ManagedWorker)workers.get(i);
				// Searches the old rows for one with the same id. j ends equal to
				// storedWorkers.size() when none matches.
				int j = 0;
				do
				{
					if(j >= storedWorkers.size())
						break;
					ManagedWorker storedWorker = (ManagedWorker)storedWorkers.get(j);
					if(worker.sameIdAs((Object)storedWorker))
					{
						if(!worker.equals(storedWorker))
							updatedNames.add(storedWorker.getDisplayName());
						break;
					}
					j++;
				} while(true);
				// Removing each matched row leaves only unmatched old rows in storedWorkers, which
				// the block below reports as deleted.
				if(j < storedWorkers.size())
					storedWorkers.remove(j);
				else
					addedNames.add(worker.getDisplayName());
			}

			// Each group adds a localized heading line and then one display name per line to
			// notificationText.
			if(!updatedNames.isEmpty())
			{
				changed = true;
				// The heading text is resolved through Localizer, while onAlert below receives the
				// raw key.
				notificationText.append(Localizer.getInstance().getText("supervisor.alert.updated.message")).append("\n");
				for(int k = 0; k < updatedNames.size(); k++)
					notificationText.append(updatedNames.get(k)).append("\n");

				// onAlert gets the key and the count with a leading space, for example " 2".
				if(syncListener != null)
					syncListener.onAlert("supervisor.alert.updated.message", " " + updatedNames.size());
			}
			if(!addedNames.isEmpty())
			{
				changed = true;
				notificationText.append(Localizer.getInstance().getText("supervisor.alert.new.message")).append("\n");
				for(int l = 0; l < addedNames.size(); l++)
					notificationText.append(addedNames.get(l)).append("\n");

				if(syncListener != null)
					syncListener.onAlert("supervisor.alert.new.message", " " + addedNames.size());
			}
			// workers left over were not sent again and count as deleted
			if(!storedWorkers.isEmpty())
			{
				changed = true;
				notificationText.append(Localizer.getInstance().getText("supervisor.alert.deleted.message")).append("\n");
				for(int m = 0; m < storedWorkers.size(); m++)
					notificationText.append(((ManagedWorker)storedWorkers.get(m)).getDisplayName()).append("\n");

				if(syncListener != null)
					syncListener.onAlert("supervisor.alert.deleted.message", " " + storedWorkers.size());
			}
		}
		return changed;
	}

	/**
	 * Builds one attribute of the enclosing job or job type from an AT tag. ID, AT and SN are
	 * required and numeric; JAID is optional.
	 */
	private JobAttribute parseJobAttribute(EnumerableHashMap attributes)
	{
		JobAttribute jobAttribute = new JobAttribute();
		jobAttribute.setValue("ID", Integer.valueOf((String)attributes.get("ID")));
		if(attributes.get("JAID") != null)
			jobAttribute.setValue("JOB_ATTRIBUTE_ID", Integer.valueOf((String)attributes.get("JAID")));
		jobAttribute.setValue("NAME", attributes.get("N"));
		jobAttribute.setValue("VALUE", attributes.get("V"));
		jobAttribute.setValue("DATA_TYPE", Integer.valueOf((String)attributes.get("AT")));
		jobAttribute.setValue("SEQUENCE_NUMBER", Integer.valueOf((String)attributes.get("SN")));
		// HIDDEN_FLAG is true only for the exact string "1"; "true" or "2" give false.
		jobAttribute.setBoolean("HIDDEN_FLAG", "1".equals(attributes.get("MS")));
		// REQUIRED is written only when RQ is present, and only the exact string "true" sets it.
		// This differs from parseJobAction, which reads RQ as a number greater than 0.
		if(attributes.get("RQ") != null)
			jobAttribute.setBoolean("REQUIRED", "true".equals(attributes.get("RQ")));
		// The trace line reads the stored values back, so it shows them after conversion.
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing JobAttribute : ID = ").append(jobAttribute.getInt("ID")).append(", JOB_ATTRIBUTE_ID = ").append(jobAttribute.getInt("JOB_ATTRIBUTE_ID")).append(", NAME = ").append(jobAttribute.getString("NAME")).append(", VALUE = ").append(jobAttribute.getString("VALUE")).append(", DATA_TYPE = ").append(jobAttribute.getInt("DATA_TYPE")).append(", SEQUENCE_NUMBER = ").append(jobAttribute.getInt("SEQUENCE_NUMBER")).append(", HIDDEN_FLAG = ").append(jobAttribute.getBoolean("HIDDEN_FLAG")).append(", REQUIRED = ").append(jobAttribute.getBoolean("REQUIRED")).toString());
		return jobAttribute;
	}

	/**
	 * Saves each received location and counts the results, with save returning 1 counted as
	 * created and 2 as updated. A null list saves nothing and raises no alert.
	 */
	private void notifyLocationChanges(SortableList locationList)
	{
		int created = 0;
		int updated = 0;
		if(locationList != null)
		{
			for(int i = 0; i < locationList.size(); i++)
			{
				Location2 location = (Location2)locationList.get(i);
				// CREATED_DATE is set to the current time before every save, including for
				// locations that are updated.
				location.setValue("CREATED_DATE", (Object)new Date());
				int result = ServiceManager.getInstance().getPersistenceService().save(location);
				// Results other than 1 and 2 are neither counted nor alerted.
				if(result == 2)
				{
					updated++;
					continue;
				}
				if(result == 1)
					created++;
			}

		}
		if(created > 0)
		{
			notificationText.append(Localizer.getInstance().getText("locations.alert.new.message")).append(" ").append(created).append("\n");
			if(syncListener != null)
				syncListener.onAlert("locations.alert.new.message", " " + created);
		}
		if(updated > 0)
		{
			notificationText.append(Localizer.getInstance().getText("locations.alert.update.message")).append(" ").append(updated).append("\n");
			if(syncListener != null)
				syncListener.onAlert("locations.alert.update.message", " " + updated);
		}
	}

	/**
	 * Copies the tab form ids into the timecard actions. Slot i goes to action i. A non-zero slot
	 * replaces the action's form; a zero slot clears the form only when that form was updated or
	 * deleted in this sync. Example: slots {0, 7, 0, ...} with action 0 holding form 5 and 5 in
	 * deletedFormIds give action 0 form 0 and action 1 form 7. Returns true only when a form was
	 * cleared.
	 */
	private boolean updateFormIds(int formIds[])
	{
		boolean changed = false;
		for(int i = 0; i < formIds.length; i++)
		{
			TimecardAction timecardAction = TimecardActionManager.getInstance().getAction(i);
			int currentFormId = timecardAction.getFormId();
			// Assigning a new form id does not set changed; only clearing does.
			if(formIds[i] != 0)
				timecardAction.setInt("FORM_ID", formIds[i]);
			else
			if(currentFormId != 0 && (updatedFormIds.contains(new Integer(currentFormId)) || deletedFormIds.contains(new Integer(currentFormId))))
			{
				timecardAction.setInt("FORM_ID", 0);
				changed = true;
			}
			// Each action is saved whether or not it changed.
			ServiceManager.getInstance().getPersistenceService().save(timecardAction);
		}

		return changed;
	}

	private String[] splitFields(String value)
	{
		SortableList parts = StringUtils.splitOnChar(value, '\u007F');
		String fields[] = new String[parts.size()];
		for(int i = 0; i < fields.length; i++)
		{
			String field = (String)parts.get(i);
			// Callers that pass a nulled field to Integer.parseInt or Long.parseLong will get an
			// exception.
			if("null".equals(field))
				field = null;
			fields[i] = field;
		}

		return fields;
	}

	/**
	 * Builds one action of the enclosing job or job type from an AC tag. ID, SN, RP, RQ, TO and C
	 * must be numeric, while F is optional.
	 */
	private JobAction parseJobAction(EnumerableHashMap attributes)
	{
		JobAction jobAction = new JobAction();
		jobAction.setValue("ID", Integer.valueOf((String)attributes.get("ID")));
		jobAction.setValue("NAME", attributes.get("N"));
		jobAction.setValue("ACTION_STRING", attributes.get("AS"));
		jobAction.setValue("SEQUENCE_NUMBER", Integer.valueOf((String)attributes.get("SN")));
		// RP, RQ and C are counted as true for any value greater than 0, so "2" counts the same as
		// "1".
		jobAction.setBoolean("REPEATABLE", Integer.parseInt((String)attributes.get("RP")) > 0);
		jobAction.setBoolean("REQUIRED", Integer.parseInt((String)attributes.get("RQ")) > 0);
		jobAction.setValue("TIMER_OPTIONS_ID", Integer.valueOf((String)attributes.get("TO")));
		jobAction.setBoolean("COMPLETED", Integer.parseInt((String)attributes.get("C")) > 0);
		String formId = (String)attributes.get("F");
		if(formId != null)
			jobAction.setValue("FORM_ID", Integer.valueOf(formId));
		// EXECUTION_DATE follows the completion flag: with C=1 and EDTM given the date is parsed;
		// with C=0 it is set to null even when EDTM is present; with C=1 and no EDTM it is left
		// unset.
		if(!StringUtils.isEmpty((String)attributes.get("EDTM")) && jobAction.isCompleted())
			jobAction.setValue("EXECUTION_DATE", (Object)DateUtils2.parse((String)attributes.get("EDTM")));
		else
		if(!jobAction.isCompleted())
			jobAction.setValue("EXECUTION_DATE", (Object)null);
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing JobAction : ID = ").append(jobAction.getInt("ID")).append(", NAME = ").append(jobAction.getString("NAME")).append(", ACTION_STRING = ").append(jobAction.getString("ACTION_STRING")).append(", SEQUENCE_NUMBER = ").append(jobAction.getInt("SEQUENCE_NUMBER")).append(", REPEATABLE = ").append(jobAction.getInt("REPEATABLE")).append(", REQUIRED = ").append(jobAction.getInt("REQUIRED")).append(", TIMER_OPTIONS_ID = ").append(jobAction.getInt("TIMER_OPTIONS_ID")).append(", COMPLETED = ").append(jobAction.getInt("COMPLETED")).append(", FORM_ID = ").append(jobAction.getInt("FORM_ID")).append(", EXECUTION_DATE = ").append(jobAction.getDate("EXECUTION_DATE")).toString());
		return jobAction;
	}

	/**
	 * Saves each job; saveJob returning 1 is counted as created and 2 as updated.
	 */
	private void notifyJobChanges(SortableList jobList)
	{
		int created = 0;
		int updated = 0;
		if(jobList != null)
		{
			for(int i = 0; i < jobList.size(); i++)
			{
				Job job = (Job)jobList.get(i);
				switch(job.saveJob())
				{
				case 1:
					created++;
					break;

				case 2:
					updated++;
					break;

				// Results other than 1 and 2 are neither counted nor alerted.
				default:
					break;
				}
			}

		}
		// The created and updated counts each produce one notificationText line and one onAlert
		// call, and only when the count is above 0.
		if(created > 0)
		{
			notificationText.append(Localizer.getInstance().getText("jobs.alert.new.message")).append(" ").append(created).append("\n");
			if(syncListener != null)
				syncListener.onAlert("jobs.alert.new.message", " " + created);
		}
		if(updated > 0)
		{
			notificationText.append(Localizer.getInstance().getText("jobs.alert.updated.message")).append(" ").append(updated).append("\n");
			if(syncListener != null)
				syncListener.onAlert("jobs.alert.updated.message", " " + updated);
		}
	}

	/**
	 * Builds a message from the D attribute. Field 0 is the id, 2 the author, 3 the creation time
	 * in milliseconds, 4 the subject and 5 the text; field 1 is not read.
	 */
	private Message parseMessage(EnumerableHashMap attributes)
	{
		// At least six fields are needed, and field 0 must be numeric or parseInt throws.
		String fields[] = splitFields((String)attributes.get("D"));
		Message message = new Message(Integer.parseInt(fields[0]));
		message.setValue("AUTHOR", (Object)fields[2]);
		message.setValue("CREATED_DATE", (Object)new Date(Long.parseLong(fields[3])));
		message.setValue("SUBJECT", (Object)fields[4]);
		message.setValue("TEXT", (Object)fields[5]);
		return message;
	}

	/**
	 * Saves each part catalog with the same 1 created / 2 updated counting as locations. The lines
	 * go only to invoiceAlertText, with no listener alert and no notificationText entry;
	 * onComplete passes that text on in the SyncStatus.
	 */
	private void notifyInvoiceChanges(SortableList catalogList)
	{
		if(catalogList == null)
			return;
		int created = 0;
		int updated = 0;
		for(int i = 0; i < catalogList.size(); i++)
		{
			PartCatalog partCatalog = (PartCatalog)catalogList.get(i);
			switch(ServiceManager.getInstance().getPersistenceService().save(partCatalog))
			{
			case 1:
				created++;
				break;

			case 2:
				updated++;
				break;

			default:
				break;
			}
		}

		// A count line is written only when its count is above 0.
		if(created > 0)
			invoiceAlertText.append(Localizer.getInstance().getText("invoice.alert.new.message")).append(" ").append(created).append("\n");
		if(updated > 0)
			invoiceAlertText.append(Localizer.getInstance().getText("invoice.alert.updated.message")).append(" ").append(updated).append("\n");
	}

	/**
	 * Collects the ids of every stored message; writeRequest sends them as MIL.
	 */
	private int[] getMessageIds()
	{
		SortableList messageList = ServiceManager.getInstance().getPersistenceService().queryAll(Message.TABLE);
		int ids[] = new int[messageList.size()];
		for(int i = 0; i < messageList.size(); i++)
			ids[i] = ((Message)messageList.get(i)).getInt("ID");

		return ids;
	}

	/**
	 * Builds a location from an L tag, using the same address, coordinate and OVCO rules as
	 * parseContactInfo.
	 */
	private Location2 parseLocation(EnumerableHashMap attributes)
	{
		// As in parseContactInfo, a missing CO is written into the caller's map as "".
		if(!attributes.containsKey("CO"))
			attributes.put("CO", "");
		Location2 location = new Location2();
		location.setValue("GUID", attributes.get("G"));
		location.setValue("NAME", attributes.get("N"));
		// REFERENCE_NUMBER, CONTACT_NAME and CONTACT_PHONE are written only when present; SN below
		// is required and numeric.
		if(attributes.get("REFN") != null)
			location.setValue("REFERENCE_NUMBER", attributes.get("REFN"));
		if(attributes.get("CN") != null)
			location.setValue("CONTACT_NAME", attributes.get("CN"));
		if(attributes.get("CP") != null)
			location.setValue("CONTACT_PHONE", attributes.get("CP"));
		Address address = new Address((String)attributes.get("STR"), (String)attributes.get("APT"), (String)attributes.get("C"), (String)attributes.get("S"), (String)attributes.get("Z"), (String)attributes.get("CO"));
		String latitude = (String)attributes.get("LAT");
		String longitude = (String)attributes.get("LON");
		if(latitude != null && !latitude.equals("") && longitude != null && !longitude.equals(""))
		{
			address.setValue("LATITUDE", Double.valueOf(latitude));
			address.setValue("LONGITUDE", Double.valueOf(longitude));
		}
		address.setBoolean("IS_OVERRIDDEN_COORDINATE", isAffirmative((String)attributes.get("OVCO")));
		location.setValue("ADDRESS", address);
		// SEQUENCE_NUMBER has no default, so a missing SN throws.
		location.setValue("SEQUENCE_NUMBER", Integer.valueOf((String)attributes.get("SN")));
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing Location : GUID = ").append(location.getString("GUID")).append(", NAME = ").append(location.getString("NAME")).append(", REFERENCE_NUMBER = ").append(location.getString("REFERENCE_NUMBER")).append(", ADDRESS = ").append(location.getAddress().format(false)).append(", SEQUENCE_NUMBER = ").append(location.getInt("SEQUENCE_NUMBER")).toString());
		return location;
	}

	/**
	 * Saves each received job type as well as logging it. A save result of 1 is logged as Inserted
	 * and any other result as Updated.
	 */
	private void logJobTypes(SortableList jobTypeList)
	{
		if(jobTypeList != null)
		{
			for(int i = 0; i < jobTypeList.size(); i++)
			{
				JobType jobType = (JobType)jobTypeList.get(i);
				int result = jobType.save();
				// The result is used only for the log text.
				LOG.trace("SyncTask", (new StringBuilder()).append("JobType ").append(result != 1 ? "Updated" : "Inserted").append(" With ID = ").append(jobType.getInt("ID")).append(", NAME = ").append(jobType.getString("NAME")).toString());
			}

		}
	}

	/**
	 * Merges a J tag into a job. D holds the fields in order: 0 id, 1 reference, 2 name, 3
	 * priority id, 4 priority description, 5 scheduled start, 6 scheduled end, 7 duration. An
	 * already stored job is reused and overwritten, so fields not written here keep their stored
	 * values.
	 */
	private Job parseJob(EnumerableHashMap attributes)
	{
		// Fields 3 and 7 must be numeric, and the start and end values must be millisecond numbers
		// or empty.
		String fields[] = splitFields((String)attributes.get("D"));
		Integer jobId = Integer.valueOf(fields[0]);
		// The lookup tries the received id as a local job id first.
		Job storedJob = (Job)ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, jobId);
		if(storedJob == null)
		{
			// When no job has that id, the JobReference rows are queried on SERVER_JOB_ID with the
			// received id, and the first row's client job id is loaded instead.
			RecordCondition condition = new RecordCondition("SERVER_JOB_ID", 1, jobId);
			SortableList references = ServiceManager.getInstance().getPersistenceService().query(JobReference.TYPE, condition);
			if(references != null && references.size() > 0)
			{
				JobReference jobReference = (JobReference)references.get(0);
				storedJob = (Job)ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, new Integer(jobReference.getClientJobId()));
				LOG.debug("SyncTask", (new StringBuilder()).append("Reading Job with ClientJobId = ").append(jobReference.getClientJobId()).append(", ServerJobId = ").append(jobReference.getServerJobId()).toString());
			}
		}
		Job job = storedJob;
		// A new Job is made only when neither lookup found one. Only a new job gets CREATED_DATE,
		// so a reused job keeps its original date.
		if(job == null)
		{
			job = new Job(jobId);
			job.setValue("CREATED_DATE", (Object)new Date());
		}
		job.setValue("REFERENCE_NUMBER", (Object)fields[1]);
		job.setValue("NAME", (Object)fields[2]);
		job.setValue("PRIORITY_ID", Integer.valueOf(fields[3]));
		job.setValue("PRIORITY_DESCRIPTION", (Object)fields[4]);
		job.setValue("DURATION", Integer.valueOf(fields[7]));
		String scheduledStart = fields[5];
		// An empty start or end leaves the earlier value in place; for a reused job that is the
		// stored schedule.
		if(!"".equals(scheduledStart))
			job.setValue("SCHEDULED_START", (Object)new Date(Long.parseLong(scheduledStart)));
		String scheduledEnd = fields[6];
		if(!"".equals(scheduledEnd))
			job.setValue("SCHEDULED_END", (Object)new Date(Long.parseLong(scheduledEnd)));
		boolean isUpdate = "U".equals(attributes.get("A"));
		job.setBoolean("EMAIL_FLAG", isAffirmative((String)attributes.get("EF")));
		// A missing SOID becomes the string "-1", the same fallback parsePartCategory uses.
		job.setValue("SERVICE_ORGANIZATION_ID", attributes.get("SOID") != null ? attributes.get("SOID") : "-1");
		job.setValue("JOB_DESCRIPTION", attributes.get("JDESC") != null ? attributes.get("JDESC") : "");
		job.setEmailScreenShown(isUpdate);
		job.setBoolean("IS_JOB_ATTACH_TO_INVOICE", isAffirmative((String)attributes.get("IP")));
		job.setBoolean("IS_PUBLIC_FORM_ASSOCIATED", isAffirmative((String)attributes.get("FA")));
		job.setBoolean("CAN_UPDATE_CUST_EMAIL", isAffirmative((String)attributes.get("UCE")));
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing Job : ID = ").append(job.getInt("ID")).append(", REFERENCE_NUMBER = ").append(job.getString("REFERENCE_NUMBER")).append(", NAME = ").append(job.getString("NAME")).toString());
		return job;
	}

	/**
	 * Saves each received form and alerts on ad-hoc ones. An ad-hoc form that already exists
	 * counts as updated, and its id goes into updatedFormIds; a new ad-hoc form counts as created;
	 * non-ad-hoc forms are saved but not counted. Example: stored ad-hoc form 9 received again is
	 * counted as updated, removed, then saved.
	 */
	private void notifyFormChanges(SortableList formList)
	{
		if(formList != null)
		{
			int created = 0;
			int updated = 0;
			for(int i = 0; i < formList.size(); i++)
			{
				FormRecord formRecord = (FormRecord)formList.get(i);
				// hasForm must be read before removeForm below, which would otherwise make every
				// form look new.
				boolean exists = hasForm(formRecord.getId());
				if(exists && formRecord.isAdHoc())
				{
					updated++;
					// updatedFormIds is later read by updateFormIds and by
					// CascadeListSyncTask.syncCascades, so those calls have to follow this method.
					updatedFormIds.add(new Integer(formRecord.getId()));
				} else
				{
					if(formRecord.isAdHoc())
						created++;
				}
				// Any stored copy is removed before the save, whether or not the form is ad-hoc.
				if(exists)
					FormRecord.removeForm(formRecord.getId());
				formRecord.save();
			}
			if(created > 0)
			{
				notificationText.append(Localizer.getInstance().getText("forms.alert.new.message")).append(" ").append(created).append("\n");
				if(syncListener != null)
					syncListener.onAlert("forms.alert.new.message", " " + created);
			}
			if(updated > 0)
			{
				notificationText.append(Localizer.getInstance().getText("forms.alert.updated.message")).append(" ").append(updated).append("\n");
				if(syncListener != null)
					syncListener.onAlert("forms.alert.updated.message", " " + updated);
			}
		}
	}

	/**
	 * Collects the ids of all stored forms; writeRequest sends them as FIL.
	 */
	private int[] getFormIds()
	{
		SortableList formList = ServiceManager.getInstance().getPersistenceService().queryAll(FormRecord.formDefinition);
		int ids[] = new int[formList.size()];
		for(int i = 0; i < formList.size(); i++)
			ids[i] = ((FormRecord)formList.get(i)).getInt("ID");

		return ids;
	}

	/**
	 * Builds a part category from a PCAT tag. PCATID is required and numeric; SN falls back to 0
	 * and SOID to "-1".
	 */
	private PartCategory parsePartCategory(EnumerableHashMap attributes)
	{
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing PartCategory : PARTS_CATEGORY_ID = ").append(attributes.get("PCATID")).append(", PARTS_CATEGORY_NAME = ").append(attributes.get("PCN")).append(", SEQ_NUM = ").append(attributes.get("SN")).append(", SERVICE_ORGANIZATION_ID = ").append(attributes.get("SOID")).toString());
		PartCategory partCategory = new PartCategory();
		partCategory.setValue("PARTS_CATEGORY_ID", Integer.valueOf((String)attributes.get("PCATID")));
		partCategory.setValue("PARTS_CATEGORY_NAME", attributes.get("PCN"));
		// A present SN must be numeric, or Integer.valueOf throws.
		if(attributes.get("SN") != null)
			partCategory.setValue("SEQ_NUM", Integer.valueOf((String)attributes.get("SN")));
		else
			partCategory.setInt("SEQ_NUM", 0);
		partCategory.setBoolean("IS_LABOR_CATEGORY", isAffirmative((String)attributes.get("LBR")));
		// The "-1" fallback is the value getServiceOrgIds leaves out of SOIL.
		if(attributes.get("SOID") != null)
			partCategory.setValue("SERVICE_ORGANIZATION_ID", attributes.get("SOID"));
		else
			partCategory.setValue("SERVICE_ORGANIZATION_ID", (Object)"-1");
		return partCategory;
	}

	/**
	 * Saves each received trip; a null list saves nothing.
	 */
	private void saveTrips(SortableList tripList)
	{
		if(tripList != null)
		{
			for(int i = 0; i < tripList.size(); i++)
			{
				Trip trip = (Trip)tripList.get(i);
				ServiceManager.getInstance().getPersistenceService().save(trip);
			}

		}
	}

	/**
	 * Collects the ids of stored jobs for JIL. For a job with a job type, the server id from its
	 * JobReference is sent instead when that id is above 0. Example: local job 5001 whose
	 * reference holds server id 42 is reported as 42.
	 */
	private int[] getJobIds()
	{
		SortableList jobList = ServiceManager.getInstance().getPersistenceService().queryAll(Job.JOB_TABLE);
		int ids[] = new int[jobList.size()];
		for(int i = 0; i < jobList.size(); i++)
		{
			Job job = (Job)jobList.get(i);
			ids[i] = job.getInt("ID");
			// Jobs without a job type are always reported by their own ID.
			if(job.hasJobType())
			{
				RecordCondition condition = new RecordCondition("CLIENT_JOB_ID", 1, new Integer(ids[i]));
				JobReference jobReference = (JobReference)ServiceManager.getInstance().getPersistenceService().query(JobReference.TYPE, condition).get(0);
				// A reference holding server id 0 or below leaves the local id in place.
				if(jobReference.getServerJobId() > 0)
				{
					ids[i] = jobReference.getServerJobId();
					LOG.debug("SyncTask", (new StringBuilder()).append("Updated Job with ClientJobId = ").append(jobReference.getClientJobId()).append(", ServerJobId = ").append(jobReference.getServerJobId()).toString());
				}
			}
		}

		return ids;
	}

	/**
	 * Builds a part catalog entry from a PCL tag. PCID and PCATID are parsed in the trace line
	 * first, so a bad value throws there before anything is built.
	 */
	private PartCatalog parsePartCatalog(EnumerableHashMap attributes)
	{
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing PartCatalog : PARTS_CATALOG_ID = ").append(Integer.valueOf((String)attributes.get("PCID"))).append(", PARTS_CATEGORY_ID = ").append(Integer.valueOf((String)attributes.get("PCATID"))).append(", PARTS_NUMBER = ").append(attributes.get("PN")).append(", PARTS_NAME = ").append(attributes.get("PNA")).append(", BARCODE = ").append(attributes.get("BC")).append(", SUGGESTED_UNIT_PRICE = ").append(attributes.get("SUP")).toString());
		PartCatalog partCatalog = new PartCatalog();
		partCatalog.setValue("PARTS_CATALOG_ID", Integer.valueOf((String)attributes.get("PCID")));
		partCatalog.setValue("PARTS_CATEGORY_ID", Integer.valueOf((String)attributes.get("PCATID")));
		partCatalog.setValue("PARTS_NUMBER", attributes.get("PN"));
		partCatalog.setValue("PARTS_NAME", attributes.get("PNA"));
		String taxRate = (String)attributes.get("TR");
		// TAX_RATE is written only when TR is present.
		if(taxRate != null)
			partCatalog.setValue("TAX_RATE", Double.valueOf(taxRate));
		// BARCODE falls back to "-1" and SUGGESTED_UNIT_PRICE to 0.0.
		partCatalog.setValue("BARCODE", attributes.get("BC") != null ? attributes.get("BC") : "-1");
		if(attributes.get("SUP") != null)
			partCatalog.setDouble("SUGGESTED_UNIT_PRICE", Double.parseDouble((String)attributes.get("SUP")));
		else
			partCatalog.setDouble("SUGGESTED_UNIT_PRICE", 0.0D);
		return partCatalog;
	}

	private void saveTripCategories(SortableList categoryList)
	{
		if(categoryList != null)
		{
			for(int i = 0; i < categoryList.size(); i++)
			{
				TripCategory tripCategory = (TripCategory)categoryList.get(i);
				ServiceManager.getInstance().getPersistenceService().save(tripCategory);
			}

		}
	}

	/**
	 * Collects the ids of the stored ManagedWorker rows, which are the workers received earlier
	 * through MW tags; writeRequest sends them as MWIL.
	 */
	private int[] getMessageWaitIds()
	{
		SortableList workerList = ServiceManager.getInstance().getPersistenceService().queryAll(ManagedWorker.schema);
		int ids[] = new int[workerList.size()];
		for(int i = 0; i < workerList.size(); i++)
			ids[i] = ((ManagedWorker)workerList.get(i)).getId();

		return ids;
	}

	/**
	 * Builds a form from an FM tag and records which tabs it serves in tabFormIds. ID and VID must
	 * be numeric; DESC falls back to "".
	 */
	private FormRecord parseForm(EnumerableHashMap attributes)
	{
		FormRecord formRecord = new FormRecord(Integer.parseInt((String)attributes.get("ID")), Integer.parseInt((String)attributes.get("VID")), (String)attributes.get("T"), isAffirmative((String)attributes.get("DF")), isAffirmative((String)attributes.get("SYNC")), (String)(attributes.get("DESC") != null ? attributes.get("DESC") : ""));
		String emailFlag = (String)attributes.get("EF");
		// An empty or missing EF gives email flag 0; a present one must be numeric.
		if(!StringUtils.isEmpty(emailFlag))
			formRecord.setEmailFormFlag(Integer.parseInt(emailFlag));
		else
			formRecord.setEmailFormFlag(0);
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing form : ID = ").append(formRecord.getId()).append(", Title = ").append(formRecord.getTitle()).toString());
		String tabs = (String)attributes.get("TS");
		if(tabs != null)
		{
			// TS is a comma-separated list of tab numbers, and each entry must be numeric.
			SortableList tabList = StringUtils.splitOnChar(tabs, ',');
			for(int i = 0; i < tabList.size(); i++)
			{
				int tab = Integer.parseInt((String)tabList.get(i));
				// Tabs outside 0 to 5 are ignored. If two forms list the same tab, the one parsed
				// later wins. Example: TS="0,2,9" sets slots 0 and 2 to this form's id and skips
				// 9.
				if(tab >= 0 && tab < tabFormIds.length)
					tabFormIds[tab] = formRecord.getId();
			}

		}
		return formRecord;
	}

	/**
	 * Saves each received trip purpose; a null list saves nothing.
	 */
	private void saveTripPurposes(SortableList purposeList)
	{
		if(purposeList != null)
		{
			for(int i = 0; i < purposeList.size(); i++)
			{
				TripPurpose tripPurpose = (TripPurpose)purposeList.get(i);
				ServiceManager.getInstance().getPersistenceService().save(tripPurpose);
			}

		}
	}

	/**
	 * Collects the ids of stored job types; writeRequest sends them as JTIL.
	 */
	private int[] getJobTypeIds()
	{
		SortableList jobTypeList = ServiceManager.getInstance().getPersistenceService().queryAll(JobType.JOB_TYPE_DESCRIPTOR);
		int ids[] = new int[jobTypeList.size()];
		for(int i = 0; i < jobTypeList.size(); i++)
			ids[i] = ((JobType)jobTypeList.get(i)).getId();

		return ids;
	}

	/**
	 * Builds a job type from a JT tag, marking it modified before any value is set. Actions and
	 * attributes are added later, as parseResponse meets the nested AC and AT tags.
	 */
	private JobType parseJobType(EnumerableHashMap attributes)
	{
		JobType jobType = new JobType();
		jobType.markModified();
		jobType.setValue("ID", Integer.valueOf((String)attributes.get("ID")));
		jobType.setValue("NAME", attributes.get("N"));
		// COMPLEXITY is written only when MJC is present, and is true for any number above 0.
		if(attributes.get("MJC") != null)
			jobType.setBoolean("COMPLEXITY", Integer.parseInt((String)attributes.get("MJC")) > 0);
		// A missing SJN falls back to JobType.NAME_DEFAULT.
		if(attributes.get("SJN") != null)
			jobType.setValue("JOB_NAME_VISIBLE", Integer.valueOf((String)attributes.get("SJN")));
		else
			jobType.setInt("JOB_NAME_VISIBLE", JobType.NAME_DEFAULT);
		jobType.setBoolean("EMAIL_FLAG", isAffirmative((String)attributes.get("EF")));
		// Unlike parseJob, FA and UCE are written only when present, so an absent flag leaves the
		// type's value unset.
		if(attributes.get("FA") != null)
			jobType.setBoolean("IS_PUBLIC_FORM_ASSOCIATED", isAffirmative((String)attributes.get("FA")));
		if(attributes.get("UCE") != null)
			jobType.setBoolean("CAN_UPDATE_CUST_EMAIL", isAffirmative((String)attributes.get("UCE")));
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing JobType : ID = ").append(jobType.getInt("ID")).append(", NAME = ").append(jobType.getString("NAME")).append(", COMPLEXITY = ").append(jobType.getBooleanOr("COMPLEXITY", false)).append(", JOB_NAME_VISIBLE = ").append(jobType.getIntOr("JOB_NAME_VISIBLE", 1)).toString());
		return jobType;
	}

	/**
	 * Saves each received part category; a null list saves nothing.
	 */
	private void savePartCategories(SortableList categoryList)
	{
		if(categoryList != null)
		{
			for(int i = 0; i < categoryList.size(); i++)
			{
				PartCategory partCategory = (PartCategory)categoryList.get(i);
				ServiceManager.getInstance().getPersistenceService().save(partCategory);
			}

		}
	}

	/**
	 * Collects the ids of stored trip categories; writeRequest sends them as TCIL.
	 */
	private int[] getTripCategoryIds()
	{
		SortableList categoryList = ServiceManager.getInstance().getPersistenceService().queryAll(TripCategory.categoryType);
		int ids[] = new int[categoryList.size()];
		for(int i = 0; i < categoryList.size(); i++)
			ids[i] = ((TripCategory)categoryList.get(i)).getId();

		return ids;
	}

	/**
	 * Builds a trip from a TRP tag and, for a trip with no end time, resets the local trip state
	 * as well. TSID and SDTM are required. The other values are applied only when non-empty, and a
	 * numeric one that is not a number throws.
	 */
	private Trip parseTrip(EnumerableHashMap attributes)
	{
		int serverId = Integer.parseInt((String)attributes.get("TSID"));
		RecordCondition condition = new RecordCondition("SERVER_ID", 1, new Integer(serverId));
		// The server id is matched against trip metadata to find the local client id.
		SortableList metaDataList = ServiceManager.getInstance().getPersistenceService().query(TripMetaData.META_DATA, condition);
		int clientId;
		if(metaDataList.size() > 0)
		{
			TripMetaData tripMetaData = (TripMetaData)metaDataList.get(0);
			clientId = tripMetaData.getClientId();
		} else
		{
			// -1 is the client id used when no metadata matches the server id.
			clientId = -1;
		}
		Trip trip;
		// SO falls back to an odometer of 0.0 when absent.
		trip = new Trip(serverId, clientId, DateUtils2.parse((String)attributes.get("SDTM")), attributes.get("SO") == null ? 0.0D : Double.parseDouble((String)attributes.get("SO")), (String)attributes.get("TN"));
		if(!StringUtils.isEmpty((String)attributes.get("PI")))
			trip.setPurposeId(Integer.parseInt((String)attributes.get("PI")));
		if(!StringUtils.isEmpty((String)attributes.get("PN")))
			trip.setPurposeName((String)attributes.get("PN"));
		if(!StringUtils.isEmpty((String)attributes.get("CI")))
			trip.setCategoryId(Integer.parseInt((String)attributes.get("CI")));
		if(!StringUtils.isEmpty((String)attributes.get("CN")))
			trip.setCategoryName((String)attributes.get("CN"));
		if(!StringUtils.isEmpty((String)attributes.get("CV")))
			trip.setCategoryValue(Double.parseDouble((String)attributes.get("CV")));
		if(!StringUtils.isEmpty((String)attributes.get("EDTM")))
			trip.setEndTime(DateUtils2.parse((String)attributes.get("EDTM")));
		else
		{
			// a trip without end time is still open
			clearTripSettings();
			TripState.setTripStarted(true);
			tripJobPending = true;
		}
		if(!StringUtils.isEmpty((String)attributes.get("EO")))
			trip.setEndOdometer(Double.parseDouble((String)attributes.get("EO")));
		if(!StringUtils.isEmpty((String)attributes.get("CD")))
			trip.setCommuterDistance(Double.parseDouble((String)attributes.get("CD")));
		if(!StringUtils.isEmpty((String)attributes.get("PTC")))
			trip.setExtraExpenses(Double.parseDouble((String)attributes.get("PTC")));
		if(!StringUtils.isEmpty((String)attributes.get("GD")))
			trip.setGpsMiles(Double.parseDouble((String)attributes.get("GD")));
		if(!StringUtils.isEmpty((String)attributes.get("VID")))
			trip.setVehicleId((String)attributes.get("VID"));
		if(!StringUtils.isEmpty((String)attributes.get("JI")))
		{
			trip.setJobId(Integer.parseInt((String)attributes.get("JI")));
			// tripJobPending is set just above for the open trip, so its JI is stored as
			// mileage.trip.job.id. The flag stays set until some trip with a JI is parsed.
			if(tripJobPending)
			{
				UserSettings.setLong("mileage.trip.job.id", Integer.parseInt((String)attributes.get("JI")));
				tripJobPending = false;
			}
		}
		if(!StringUtils.isEmpty((String)attributes.get("JN")))
			trip.setJobName((String)attributes.get("JN"));
		if(!StringUtils.isEmpty((String)attributes.get("ES")))
			trip.setEditSource(Integer.parseInt((String)attributes.get("ES")));
		if(!StringUtils.isEmpty((String)attributes.get("TES")))
			trip.setEventSource(Integer.parseInt((String)attributes.get("TES")));
		return trip;
	}

	/**
	 * Saves each P-tag setting through UserSettings. onComplete calls it first, so the setting
	 * reads that follow see the new values.
	 */
	private void saveProperties(SortableList propertyList)
	{
		if(propertyList != null)
		{
			for(int i = 0; i < propertyList.size(); i++)
			{
				UserSettingRecord userSettingRecord = (UserSettingRecord)propertyList.get(i);
				UserSettings.saveSetting(userSettingRecord);
			}

		}
	}

	/**
	 * Collects the ids of stored trip purposes; writeRequest sends them as TPIL.
	 */
	private int[] getTripPurposeIds()
	{
		SortableList purposeList = ServiceManager.getInstance().getPersistenceService().queryAll(TripPurpose.TRIP_PURPOSE);
		int ids[] = new int[purposeList.size()];
		for(int i = 0; i < purposeList.size(); i++)
			ids[i] = ((TripPurpose)purposeList.get(i)).getId();

		return ids;
	}

	/**
	 * Builds a trip category from a TC tag. ID and V are required; V must parse as a double.
	 */
	private TripCategory parseTripCategory(EnumerableHashMap attributes)
	{
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing TripCategory : ID = ").append(Integer.valueOf((String)attributes.get("ID"))).append(", NAME = ").append(attributes.get("N")).append(", VALUE = ").append(attributes.get("V")).append(", DEFAULT = ").append(isAffirmative((String)attributes.get("D"))).toString());
		TripCategory tripCategory = new TripCategory();
		tripCategory.setInt("ID", Integer.parseInt((String)attributes.get("ID")));
		tripCategory.setValue("NAME", attributes.get("N"));
		// VALUE has no fallback, so a missing V throws.
		tripCategory.setDouble("VALUE", Double.parseDouble((String)attributes.get("V")));
		tripCategory.setBoolean("SET_DEFAULT", isAffirmative((String)attributes.get("D")));
		return tripCategory;
	}

	/**
	 * Handles the job ids from the DJ header. Each server id is mapped to a local client id
	 * through JobReference when a reference exists, and the local id is passed to Job.evictCaches.
	 * If that id matches invoice.trip.job.id, the first related invoice and its parts are removed
	 * and the setting is cleared.
	 */
	private void deleteJobs(SortableList jobIds)
	{
		if(!jobIds.isEmpty())
		{
			for(int i = 0; i < jobIds.size(); i++)
			{
				Integer jobId = (Integer)jobIds.get(i);
				// Ids with no JobReference row are used unchanged as local ids.
				RecordCondition condition = new RecordCondition("SERVER_JOB_ID", 1, jobId);
				SortableList references = ServiceManager.getInstance().getPersistenceService().query(JobReference.TYPE, condition);
				if(references != null && references.size() > 0)
				{
					JobReference jobReference = (JobReference)references.get(0);
					jobId = new Integer(jobReference.getClientJobId());
					LOG.debug("SyncTask", (new StringBuilder()).append("Deleting Job with ClientJobId = ").append(jobReference.getClientJobId()).append(", ServerJobId = ").append(jobReference.getServerJobId()).toString());
				}
				// Example: DJ id 42 with a reference to client job 5001 evicts 5001.
				Job.evictCaches(jobId.intValue());
				int id = jobId.intValue();
				// The invoice.trip.job.id setting falls back to -1, which no received job id is
				// expected to match.
				if(UserSettings.getInt("invoice.trip.job.id", -1) == id)
				{
					SortableList invoices = Job.byRelatedJobId(id);
					if(invoices.size() > 0)
					{
						Invoice invoice = (Invoice)invoices.get(0);
						RecordCondition partCondition = new RecordCondition("INVOICE_ID", 1, new Integer(invoice.getInvoiceId()));
						SortableList invoiceParts = ServiceManager.getInstance().getPersistenceService().query(InvoicePart.INVOICE_PART_TABLE, partCondition);
						if(invoiceParts != null)
						{
							int count = invoiceParts.size();
							for(int j = 0; j < count; j++)
								ServiceManager.getInstance().getPersistenceService().remove((InvoicePart)invoiceParts.get(j));

						}
						ServiceManager.getInstance().getPersistenceService().remove(invoice);
						UserSettings.removeSetting("invoice.trip.job.id");
					}
				}
			}

			// The alert counts the ids received, not the jobs actually found.
			notificationText.append(jobIds.size()).append(" ").append(Localizer.getInstance().getText("jobs.deleted")).append("\n");
			if(syncListener != null)
				syncListener.onAlert("jobs.deleted", (new StringBuilder()).append("").append(jobIds.size()).toString());
		}
	}

	/**
	 * Collects trip server ids for TIL from the trip metadata rows that condition 3 selects
	 * against 0 on SERVER_ID.
	 */
	private int[] getTripIds()
	{
		// The 3 is the RecordCondition operator, passed as the code gives it.
		RecordCondition condition = new RecordCondition("SERVER_ID", 3, new Integer(0));
		SortableList metaDataList = ServiceManager.getInstance().getPersistenceService().query(TripMetaData.META_DATA, condition);
		int ids[] = new int[metaDataList.size()];
		for(int i = 0; i < metaDataList.size(); i++)
			ids[i] = ((TripMetaData)metaDataList.get(i)).getServerId();

		return ids;
	}

	/**
	 * Builds a trip purpose from a TP tag; ID must be numeric.
	 */
	private TripPurpose parseTripPurpose(EnumerableHashMap attributes)
	{
		LOG.trace("SyncTask", (new StringBuilder()).append("Parsing TripPurpose : ID = ").append(Integer.valueOf((String)attributes.get("ID"))).append(", NAME = ").append(attributes.get("N")).append(", DEFAULT = ").append(isAffirmative((String)attributes.get("D"))).toString());
		TripPurpose tripPurpose = new TripPurpose();
		tripPurpose.setValue("ID", Integer.valueOf((String)attributes.get("ID")));
		tripPurpose.setValue("NAME", attributes.get("N"));
		tripPurpose.setBoolean("SET_DEFAULT", isAffirmative((String)attributes.get("D")));
		return tripPurpose;
	}

	/**
	 * Builds the SOIL value from the distinct SERVICE_ORGANIZATION_ID values of the part category
	 * table, leaving out the "-1" fallback. A null query result gives "".
	 */
	private String getServiceOrgIds()
	{
		String query = (new StringBuffer("SELECT DISTINCT(")).append("SERVICE_ORGANIZATION_ID").append(") FROM ").append(PartCategory.PART_CATEGORY_TABLE.name).toString();
		// The (byte)7 argument is passed to findByName as given.
		SortableList orgIds = ServiceManager.getInstance().getPersistenceService().findByName(query, (byte)7);
		if(orgIds == null)
			return "";
		StringBuffer buffer = new StringBuffer();
		int count = orgIds.size();
		for(int i = 0; i < count; i++)
		{
			String orgId = (String)orgIds.get(i);
			if(!"-1".equals(orgId))
			{
				buffer.append(orgId);
				// The separator check uses the position in the full list, including skipped "-1"
				// entries.
				if(i != count - 1)
					buffer.append('\u007F');
			}
		}

		return buffer.toString();
	}

	/**
	 * Handles the DPID ids: each part catalog is deleted by id, one line goes to invoiceAlertText,
	 * and the invoice parts that use those catalogs are removed.
	 */
	private void deleteParts(SortableList partIds)
	{
		if(!partIds.isEmpty())
		{
			for(int i = 0; i < partIds.size(); i++)
				PartCatalog.deleteById(((Integer)partIds.get(i)).intValue());

			// The count is appended directly after the localized text, with no space between them.
			invoiceAlertText.append(Localizer.getInstance().getText("invoice.alert.deleted.message")).append(partIds.size()).append("\n");
			// InvoicePart.deleteForCatalogs gets the whole id list in one call.
			InvoicePart.deleteForCatalogs(partIds);
		}
	}

	/**
	 * Removes the trip screen data kept in UserSettings.
	 */
	private void clearTripSettings()
	{
		UserSettings.removeSetting("trip.screen.data.saved");
		UserSettings.removeSetting("trip.screen.data.odo");
		if(!StringUtils.isEmpty(UserSettings.getString("trip.screen.data.imagepath")))
		{
			// The image file is deleted through the camera service before its setting is removed,
			// because its path is read from that setting.
			ServiceManager.getInstance().getCameraService().deleteMedia(UserSettings.getString("trip.screen.data.imagepath"));
			UserSettings.removeSetting("trip.screen.data.imagepath");
		}
		UserSettings.removeSetting("trip.screen.data.expense");
		UserSettings.removeSetting("trip.screen.data.notes");
	}

	/**
	 * In onComplete this receives the DPCID ids. Each id is deleted as a part category, and the
	 * invoice parts tied to those ids are removed in one call.
	 */
	private void deletePartCategories(SortableList categoryIds)
	{
		if(!categoryIds.isEmpty())
		{
			for(int i = 0; i < categoryIds.size(); i++)
				PartCategory.deleteById(((Integer)categoryIds.get(i)).intValue());

			InvoicePart.deleteCategories(categoryIds);
		}
	}

	/**
	 * Handles the DSOID ids: the part categories of those service organizations are deleted in one
	 * call.
	 */
	private void deletePartCategoriesBulk(SortableList serviceOrgIds)
	{
		if(!serviceOrgIds.isEmpty())
			PartCategory.deleteByServiceOrganizations(serviceOrgIds);
	}

	/**
	 * Location ids are the strings from DLID, passed as they are to deleteObject. The alert counts
	 * the ids received.
	 */
	private void deleteLocations(SortableList locationIds)
	{
		if(!locationIds.isEmpty())
		{
			for(int i = 0; i < locationIds.size(); i++)
				ServiceManager.getInstance().getPersistenceService().deleteObject(Location2.LOCATION_TYPE, locationIds.get(i));

			notificationText.append(locationIds.size()).append(" ").append(Localizer.getInstance().getText("locations.deleted")).append("\n");
			if(syncListener != null)
				syncListener.onAlert("locations.deleted", (new StringBuilder()).append("").append(locationIds.size()).toString());
		}
	}

	/**
	 * Received job type ids are only evicted from the JobType cache here; no persistence call is
	 * made.
	 */
	private void deleteJobTypes(SortableList jobTypeIds)
	{
		if(!jobTypeIds.isEmpty())
		{
			for(int i = 0; i < jobTypeIds.size(); i++)
				JobType.evictFromCache(((Integer)jobTypeIds.get(i)).intValue());
		}
	}

	/**
	 * Removes each form listed in DL-flagged FM tags.
	 */
	private void deleteForms(SortableList formIds)
	{
		if(!formIds.isEmpty())
		{
			for(int i = 0; i < formIds.size(); i++)
				FormRecord.removeForm(((Integer)formIds.get(i)).intValue());

			// The alert uses deletedFormCount, which parseResponse raised only for stored ad-hoc
			// forms, so a deletion of other forms gives no alert.
			if(deletedFormCount > 0)
			{
				notificationText.append(deletedFormCount).append(" ").append(Localizer.getInstance().getText("forms.deleted")).append("\n");
				if(syncListener != null)
					syncListener.onAlert("forms.deleted", (new StringBuilder()).append("").append(deletedFormCount).toString());
			}
		}
	}

	/**
	 * Handles the DTID server trip ids. Each one is mapped to a local trip through trip metadata;
	 * unknown ids are skipped.
	 */
	private void deleteTripsById(SortableList tripIds)
	{
		if(!tripIds.isEmpty())
		{
			for(int i = 0; i < tripIds.size(); i++)
			{
				Integer tripId = (Integer)tripIds.get(i);
				RecordCondition condition = new RecordCondition("SERVER_ID", 1, tripId);
				SortableList metaDataList = ServiceManager.getInstance().getPersistenceService().query(TripMetaData.META_DATA, condition);
				// Only the first metadata row for a server id is used.
				if(metaDataList != null && metaDataList.size() > 0)
				{
					TripMetaData tripMetaData = (TripMetaData)metaDataList.get(0);
					Integer clientTripId = new Integer(tripMetaData.getClientId());
					// This looks for the trip whose END_TIME is missing, using
					// RecordCondition.MISSING.
					RecordCondition openCondition = new RecordCondition("END_TIME", 1, RecordCondition.MISSING);
					SortableList openTrips = ServiceManager.getInstance().getPersistenceService().query(Trip.tripType, openCondition);
					if(openTrips.size() > 0 && ((Trip)openTrips.get(0)).getClientId() == tripMetaData.getClientId())
					{
						LOG.debug("SyncTask", "Open Trip deleted, now delete all trip related temporary settings");
						UserSettings.removeSetting("mileage.trip.job.id");
						TripState.clearTripStarted();
						// The trip screen data is cleared only when trip.screen.data.saved is set.
						if(UserSettings.getBoolean("trip.screen.data.saved", false))
							clearTripSettings();
					}
					LOG.debug("SyncTask", (new StringBuilder()).append("Deleting Trip with ClientTripId = ").append(tripMetaData.getClientId()).append(", ServerTripId = ").append(tripMetaData.getServerId()).toString());
					// The delete uses the local client id, not the received server id.
					ServiceManager.getInstance().getPersistenceService().deleteObject(Trip.tripType, clientTripId);
				}
			}
		}
	}

	/**
	 * Deletes the trip categories from DTCID. An id with no stored row is skipped, and the delete
	 * uses the id read back from the stored row.
	 */
	private void deleteTripCategories(SortableList categoryIds)
	{
		if(!categoryIds.isEmpty())
		{
			for(int i = 0; i < categoryIds.size(); i++)
			{
				Integer categoryId = (Integer)categoryIds.get(i);
				RecordCondition condition = new RecordCondition("ID", 1, categoryId);
				SortableList categoryList = ServiceManager.getInstance().getPersistenceService().query(TripCategory.categoryType, condition);
				if(categoryList != null && categoryList.size() > 0)
				{
					TripCategory tripCategory = (TripCategory)categoryList.get(0);
					Integer storedId = new Integer(tripCategory.getId());
					ServiceManager.getInstance().getPersistenceService().deleteObject(TripCategory.categoryType, storedId);
				}
			}
		}
	}

	/**
	 * Deletes the trip purposes from DTPID with the same lookup-then-delete steps as trip
	 * categories.
	 */
	private void deleteTripPurposes(SortableList purposeIds)
	{
		if(!purposeIds.isEmpty())
		{
			for(int i = 0; i < purposeIds.size(); i++)
			{
				Integer purposeId = (Integer)purposeIds.get(i);
				RecordCondition condition = new RecordCondition("ID", 1, purposeId);
				SortableList purposeList = ServiceManager.getInstance().getPersistenceService().query(TripPurpose.TRIP_PURPOSE, condition);
				if(purposeList != null && purposeList.size() > 0)
				{
					TripPurpose tripPurpose = (TripPurpose)purposeList.get(0);
					Integer storedId = new Integer(tripPurpose.getId());
					ServiceManager.getInstance().getPersistenceService().deleteObject(TripPurpose.TRIP_PURPOSE, storedId);
				}
			}
		}
	}

	/**
	 * Saves each entry of a list. Every element has to be a PersistentObject or the cast throws; a
	 * null list saves nothing.
	 */
	private void saveEntries(SortableList entries)
	{
		if(entries != null)
		{
			for(int i = 0; i < entries.size(); i++)
				ServiceManager.getInstance().getPersistenceService().save((PersistentObject)entries.get(i));

		}
	}

	/**
	 * Picks the messages whose subject is exactly "$RESET$"; the compare is case-sensitive.
	 */
	private SortableList filterResetMessages(SortableList messageList)
	{
		SortableList resetMessages = new SortableList<>();
		for(int i = 0; i < messageList.size(); i++)
			if(((Message)messageList.get(i)).getSubject().equals("$RESET$"))
				resetMessages.add(messageList.get(i));

		return resetMessages;
	}

	/**
	 * Handles a reset: each reset message gets DELETED_DATE set to now and is saved, a device
	 * status task is queued, and the next sync is scheduled.
	 */
	private void resetMessages(SortableList messageList)
	{
		for(int i = 0; i < messageList.size(); i++)
		{
			Message message = (Message)messageList.get(i);
			// Only the reset messages are saved; other messages in the same response are not
			// stored.
			message.setValue("DELETED_DATE", (Object)new Date());
			ServiceManager.getInstance().getPersistenceService().save(message);
		}

		// The DeviceStatusTask is created with false, as in the other places it is queued.
		ServiceManager.getInstance().getCommunicationService().queueTask(new DeviceStatusTask(false));
		// 600000 ms puts the next communication ten minutes from now.
		ServiceManager.getInstance().getCommunicationService().setNextCommunicationTime(new Date(System.currentTimeMillis() + 600000L));
		if(syncListener != null)
			syncListener.onDataReset();
	}

	@Override
	protected void onComplete()
	{
		// Captured before any processing, so the next sync time computed below counts from the
		// start of onComplete.
		Date date = new Date();
		// messages with the subject $RESET$ replace the normal sync processing
		SortableList resets = filterResetMessages(messages);
		if(resets.size() > 0)
		{
			resetMessages(resets);
			// The early return skips the whole try block. No timestamps are saved, so the next
			// request repeats the same last-sync values, and setThreadFlag and endThread are not
			// called.
			return;
		}
		try
		{
			// Paired with endThread in the finally block, which runs even when a later step
			// throws.
			ServiceManager.getInstance().getPersistenceService().setThreadFlag(false);
			// Properties go first because the steps below read the settings they carry, such as
			// "100075", device.invehiclepairing and device.brew.language.
			saveProperties(properties);
			// The Thread.yield calls between steps give other threads a turn; they do not change
			// the order of steps.
			Thread.yield();
			Application.getInstance().setEngineState(sessionExpiryPeriod);
			// pref100075 was read in parseResponse before these properties were saved, so a
			// difference means this response changed the setting.
			if(pref100075 != UserSettings.getBoolean("100075", false) && syncListener != null)
				syncListener.onConfigChanged();
			// The license plate is stored only when in-vehicle pairing is on and LPN was
			// non-empty; otherwise any stored plate is removed.
			if(UserSettings.getBoolean("device.invehiclepairing", false) && !StringUtils.isEmpty(licensePlateNumber))
			{
				UserSettings.setString("emrm.pairedLicensePlateNumber", licensePlateNumber);
				UserSettings.setString("emrm.pairingStatus", "1");
			} else
			{
				UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
			}
			// changeLanguage reports a change only when the language differs, but the localizer is
			// reloaded either way.
			String language = UserSettings.getStringOrDefault("device.brew.language", "en");
			boolean languageChanged = Localizer.getInstance().changeLanguage(language);
			if(languageChanged && syncListener != null)
				syncListener.onLanguageChanged();
			// Reloaded before any alert text is built, so the alerts below use the current
			// language.
			Localizer.getInstance().reload();
			notifyLocationChanges(locations);
			Thread.yield();
			saveEntries(messages);
			Thread.yield();
			if(messages.size() > 0)
			{
				notificationText.append(Localizer.getInstance().getText("messages.alert.new.message")).append(" ").append(messages.size()).append("\n");
				if(syncListener != null)
					syncListener.onAlert("messages.alert.new.message", " " + messages.size());
			}
			// Every deletion runs before the new and updated records below are saved.
			deleteParts(deletedPartIds);
			// deletePartCategories is given the DPCID list.
			deletePartCategories(deletedPartCatalogIds);
			deletePartCategoriesBulk(deletedServiceOrgIds);
			// deleteJobs may remove the invoice tied to invoice.trip.job.id, as well as evicting
			// the jobs.
			deleteJobs(deletedJobIds);
			// deleteForms runs before notifyFormChanges, and both run before updateFormIds, which
			// reads deletedFormIds and updatedFormIds.
			deleteForms(deletedFormIds);
			Thread.yield();
			deleteJobTypes(deletedJobTypeIds);
			deleteLocations(deletedLocationIds);
			deleteTripsById(deletedTripIds);
			deleteTripCategories(deletedTripCategoryIds);
			deleteTripPurposes(deletedTripPurposeIds);
			Thread.yield();
			// Jobs are saved with all of their actions, attributes and contact already attached
			// during parsing.
			notifyJobChanges(jobs);
			Thread.yield();
			notifyFormChanges(forms);
			Thread.yield();
			saveTrips(trips);
			Thread.yield();
			saveTripCategories(tripCategories);
			Thread.yield();
			saveTripPurposes(tripPurposes);
			Thread.yield();
			savePartCategories(partCategories);
			Thread.yield();
			notifyInvoiceChanges(partCatalogs);
			// Has to come after notifyFormChanges, which fills updatedFormIds.
			boolean timecardUpdated = updateFormIds(tabFormIds);
			logJobTypes(jobTypes);
			Thread.yield();
			// timeCardStatus is set only when the response header carried A.
			if(timeCardStatus != null)
			{
				LOG.info("SyncTask", "checking time card timestamps");
				// The server status wins when parseResponse flagged a change or when the local
				// last timecard time is not later than UAT. Example: local time 1000 and server
				// time 1500 gives an update.
				if(timeCardChanged || TimecardActionManager.getInstance().getLastTimeCardDateTime() <= timeCardDate.getTime())
				{
					LOG.info("SyncTask", "updating current timecard");
					TimecardActionManager.getInstance().saveStatus(timeCardStatus.intValue(), timeCardDate);
					timecardUpdated = true;
				} else
				{
					LOG.info("SyncTask", "not updating current timecard");
				}
			}
			boolean workersOnBreakEnded;
			// breaks were disabled on the server: end breaks that are still running
			if(!UserSettings.getBoolean("100074", true))
			{
				// Action 3 is sent both through a ManagedTimecardActionTask for supervised workers
				// and through a TimecardActionTask for the user.
				TimecardAction breakAction = TimecardActionManager.getInstance().getAction(3);
				if(UserSettings.getBoolean("show.supervisor", false))
				{
					ManagedTimecardActionTask managedTask = new ManagedTimecardActionTask(breakAction, null, true);
					SortableList workersOnBreak = managedTask.findWorkers(3);
					if(workersOnBreak != null && workersOnBreak.size() > 0)
					{
						try
						{
							// A failure is only logged. Both flags below are still set, so the
							// status reports a change even when the send failed.
							managedTask.execute();
						}
						catch(Exception e)
						{
							LOG.error("SyncTask", "Error in sending end break to server for supervisor. User is already on break while break got disabled from server.", e);
						}
						// Set only when workers were found for that action.
						workersOnBreakEnded = true;
						timecardUpdated = true;
					} else
					{
						workersOnBreakEnded = false;
					}
				} else
				{
					workersOnBreakEnded = false;
				}
				// The user's own task runs only when the end shift status is 2.
				if(TimecardActionManager.getInstance().getEndShiftStatus() == 2)
				{
					try
					{
						new TimecardActionTask(breakAction, true, null).execute();
					}
					catch(Exception e)
					{
						LOG.error("SyncTask", "Error in sending end break to server. User is already on break while break got disabled from server.", e);
					}
					// Set even when execute threw and the error was only logged.
					timecardUpdated = true;
				}
			} else
			{
				workersOnBreakEnded = false;
			}
			Thread.yield();
			// A device status task is queued whenever locations or jobs were received.
			if(!locations.isEmpty() || !jobs.isEmpty())
				ServiceManager.getInstance().getCommunicationService().queueTask(new DeviceStatusTask(false));
			// These values come from the response header and are sent back as SDTM, JIST, MIST,
			// PST and FST by the next writeRequest.
			UserSettings.setString("lastSyncDatetime", lastSyncDatetime);
			UserSettings.setString("lastJobSyncDatetime", lastJobSyncDatetime);
			UserSettings.setString("lastMessageSyncDatetime", lastMessageSyncDatetime);
			UserSettings.setString("lastPreferenceSyncDatetime", lastPreferenceSyncDatetime);
			UserSettings.setString("lastFormSyncDatetime", lastFormSyncDatetime);
			// The trip and job type timestamps are written only when the header had them, so an
			// absent value keeps the stored one.
			if(tripSyncDatetime != null)
				UserSettings.setString("lastTripSyncDatetime", tripSyncDatetime);
			if(lastJobTypeSyncDatetime != null)
				UserSettings.setString("lastJobTypeSyncDatetime", lastJobTypeSyncDatetime);
			Thread.yield();
			if(passwordExpiryDate != null)
				UserSettings.setString("activation.passwordExpiryDate", passwordExpiryDate);
			// The interval is in seconds, defaulting to 3600. Example: 3600 puts the next sync
			// 3,600,000 ms after date.
			int syncInterval = UserSettings.getInt("server.sync.interval", 3600);
			// This replaces any next time set earlier in the run.
			ServiceManager.getInstance().getCommunicationService().setNextCommunicationTime(new Date(date.getTime() + (long)(syncInterval * 1000)));
			// The non-short-circuit | makes sure processSupervisorChanges runs and saves the
			// workers even when workersOnBreakEnded is already true.
			boolean workersChanged = workersOnBreakEnded | processSupervisorChanges(messageWaits);
			Thread.yield();
			if(UserSettings.getBoolean("job.allowlocking", false))
				Job.refreshLockingJob();
			// parseFormField collects cascade logs only under the same property, so the list is
			// empty whenever this is off.
			if(DeviceProperties.getInstance().getBoolean("cascade.list.enabled", true))
			{
				for(int i = 0; i < cascadeDataLogs.size(); i++)
					ServiceManager.getInstance().getPersistenceService().save((CascadeDataLog)cascadeDataLogs.get(i));
			}
			// jobsChanged also covers job types; partsChanged covers DPID and PCL;
			// partCategoriesChanged covers DPCID and PCAT.
			SyncStatus syncStatus = new SyncStatus(timecardUpdated, deletedJobIds.size() > 0 || jobs.size() > 0 || deletedJobTypeIds.size() > 0 || jobTypes.size() > 0, messages.size() > 0, deletedLocationIds.size() > 0 || locations.size() > 0, deletedFormIds.size() > 0 || forms.size() > 0, workersChanged, languageChanged, deletedTripIds.size() > 0 || trips.size() > 0, tripCategories.size() > 0 || deletedTripCategoryIds.size() > 0, tripPurposes.size() > 0 || deletedTripPurposeIds.size() > 0, deletedPartIds.size() > 0 || partCatalogs.size() > 0, deletedPartCatalogIds.size() > 0 || partCategories.size() > 0);
			// The status text holds only the invoice lines, not notificationText.
			syncStatus.setText(invoiceAlertText.toString());
			// Called after all data is stored, so listeners reading persistence see the results of
			// this sync.
			onSyncComplete(syncStatus);
			// The engine is released after the listener has been told, not before.
			Application.getInstance().releaseEngine();
			Logger2.flush();
			Thread.yield();
			JobReference.cleanup();
			TripMetaData.cleanupAll();
			// Gets the forms deleted and updated in this sync.
			CascadeListSyncTask.syncCascades(deletedFormIds, updatedFormIds);
			// Polling stops only when both the user setting and the device property are off;
			// either one being on starts it.
			if(!UserSettings.getBoolean("device.notification.polling", false) && !DeviceProperties.getInstance().getBoolean("device.notification.polling", false))
				NotificationPollerTask.stop();
			else
				NotificationPollerTask.start();
			// FDSS in the response header asks for a config download, which is queued here.
			if(fullDataSync)
				ServiceManager.getInstance().getCommunicationService().queueTask(new ConfigDownloadTask((short)1));
			GpsService gpsService = ServiceManager.getInstance().getGpsService();
			// consentState was read in parseResponse, so a differing value means consent changed
			// during this sync. Consent is then reset to not requested.
			if(consentState != ServiceManager.getInstance().getGpsService().isLocationTrackingConsented() && syncListener != null)
			{
				gpsService.setConsentState(GpsService.ConsentState.CONSENT_NOT_REQUESTED);
				syncListener.onConsentChanged(true);
			}
			// The tracking-active and consent-denied checks run whether or not consent changed.
			if(gpsService.isTrackingActive())
				gpsService.requestConsent(GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId());
			if(gpsService.isConsentDenied())
			{
				gpsService.requestConsent(GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId());
				gpsService.scheduleProviders();
			}
		}
		finally
		{
			// Ends the persistence thread started by setThreadFlag even if any step above threw.
			ServiceManager.getInstance().getPersistenceService().endThread();
		}
	}

	/**
	 * Reads the reply into fields for onComplete. The root tag's attributes hold timestamps,
	 * counters, deletion lists and flags; the child tags are then read one by one, and job,
	 * jobType and formRecord track which element the nested tags belong to.
	 */
	@Override
	public void parseResponse(InputStream inputstream)
	{
		// getAttributes on the new reader returns the root tag's attributes.
		XmlReader xmlReader = readResponse(inputstream);
		EnumerableHashMap header = xmlReader.getAttributes();
		lastSyncDatetime = (String)header.get("DTM");
		// The preference timestamp takes DTM, since the header has no separate value for it.
		lastPreferenceSyncDatetime = lastSyncDatetime;
		lastJobSyncDatetime = (String)header.get("JIST");
		lastMessageSyncDatetime = (String)header.get("MIST");
		lastFormSyncDatetime = (String)header.get("FST");
		lastJobTypeSyncDatetime = (String)header.get("JTIST");
		// OFF, RJI, RLI and RMI are parsed with no guard, so each must be present and numeric or
		// the whole parse throws.
		serverTimeOffset = Long.parseLong((String)header.get("OFF"));
		tripSyncDatetime = (String)header.get("TIST");
		passwordExpiryDate = (String)header.get("PEDTM");
		rejectedJobCount = Integer.parseInt((String)header.get("RJI"));
		rejectedLineCount = Integer.parseInt((String)header.get("RLI"));
		rejectedMessageCount = Integer.parseInt((String)header.get("RMI"));
		fullDataSync = isAffirmative((String)header.get("FDSS"));
		String rejectedJobType = (String)header.get("RJTI");
		// A blank or missing RJTI keeps rejectedJobTypeId at 0.
		if(!StringUtils.isBlank(rejectedJobType))
			rejectedJobTypeId = Integer.parseInt(rejectedJobType);
		boolean gpsRequested = isAffirmative((String)header.get("FGPS"));
		String gpsNotification = (String)header.get("FGPSNI");
		// A present A requires UAT as well; its date is compared with local timecard times in
		// onComplete.
		String timeCardValue = (String)header.get("A");
		if(timeCardValue != null)
		{
			timeCardStatus = Integer.valueOf(timeCardValue);
			timeCardDate = DateUtils2.parse((String)header.get("UAT"));
			// The change alert is raised only when the server status differs from the local end
			// shift status and the last processed communication is later than the last local
			// timecard time.
			if(timeCardStatus.intValue() != TimecardActionManager.getInstance().getEndShiftStatus() && ServiceManager.getInstance().getCommunicationService().getLastProcessedTime() > TimecardActionManager.getInstance().getLastTimeCardDateTime())
			{
				LOG.info("SyncTask", "appending time card status changed to alert text");
				notificationText.append(Localizer.getInstance().getText("timesheets.alert.update.message")).append("\n");
				if(syncListener != null)
					syncListener.onAlert("timesheets.alert.update.message", Localizer.getInstance().getText("timesheets.alert.update.message"));
				timeCardChanged = true;
			}
		}
		// DJ ids become Integers while DLID ids stay strings, matching what deleteJobs and
		// deleteLocations expect.
		parseIdList(deletedJobIds, (String)header.get("DJ"), true);
		parseIdList(deletedLocationIds, (String)header.get("DLID"), false);
		String deletedJobTypes = (String)header.get("DJTID");
		if(!StringUtils.isBlank(deletedJobTypes))
			parseIdList(deletedJobTypeIds, deletedJobTypes, true);
		// The remaining deletion lists are read only when non-empty; DJTID is checked for blank
		// instead.
		if(!StringUtils.isEmpty((String)header.get("DPID")))
			parseIdList(deletedPartIds, (String)header.get("DPID"), true);
		if(!StringUtils.isEmpty((String)header.get("DPCID")))
			parseIdList(deletedPartCatalogIds, (String)header.get("DPCID"), true);
		if(!StringUtils.isEmpty((String)header.get("DSOID")))
			parseIdList(deletedServiceOrgIds, (String)header.get("DSOID"), true);
		if(!StringUtils.isEmpty((String)header.get("DTID")))
			parseIdList(deletedTripIds, (String)header.get("DTID"), true);
		if(!StringUtils.isEmpty((String)header.get("DTCID")))
			parseIdList(deletedTripCategoryIds, (String)header.get("DTCID"), true);
		if(!StringUtils.isEmpty((String)header.get("DTPID")))
			parseIdList(deletedTripPurposeIds, (String)header.get("DTPID"), true);
		// Stored or removed by onComplete depending on in-vehicle pairing.
		licensePlateNumber = (String)header.get("LPN");
		// Read before onComplete saves the received properties, so setEngineState gets the value
		// in effect before this response.
		sessionExpiryPeriod = UserSettings.getInt("pref.device.session.expiry.period", 0);
		pref100075 = UserSettings.getBoolean("100075", false);
		// Snapshot that onComplete compares with the consent state after processing.
		consentState = ServiceManager.getInstance().getGpsService().isLocationTrackingConsented();
		// AD, AT and AC tags belong to the enclosing job or job type, FF tags to the last form
		Job job = null;
		JobType jobType = null;
		String tag = xmlReader.readTag();
		FormRecord formRecord = null;
		int fieldIndex = 0;
		while(tag != null)
		{
			LOG.debug("SyncTask", (new StringBuilder()).append("Tag Name : ").append(tag).toString());
			EnumerableHashMap attributes = xmlReader.getAttributes();
			// J has no else before JT, but it cannot match any later test, so nothing else happens
			// for it.
			if("J".equals(tag))
			{
				if(xmlReader.isStartTagRead())
				{
					// The new job becomes the target for the AD, AT and AC tags that follow it.
					job = parseJob(attributes);
					jobs.add(job);
				}
				// Clearing job at the end tag sends later AT and AC tags to the job type, or drops
				// them.
				if(xmlReader.isEndTag())
					job = null;
			}
			if("JT".equals(tag))
			{
				// A JT start makes the new job type the target for later AT and AC tags, unless a
				// job is open, since job is checked first.
				if(xmlReader.isStartTagRead())
				{
					jobType = parseJobType(attributes);
					// Cached actions and attributes are evicted before the nested tags add new
					// ones.
					jobType.evictActions();
					jobType.evictAttributes();
					jobTypes.add(jobType);
				}
				if(xmlReader.isEndTag())
					jobType = null;
			} else
			if("M".equals(tag))
				messages.add(parseMessage(attributes));
			else
			if("AD".equals(tag))
			{
				// An AD tag has to sit inside a J element, because job is used here without a null
				// check.
				JobLocation jobLocation = parseContactInfo(attributes);
				jobLocation.setInt("JOB_ID", job.getId());
				job.setContact(jobLocation);
			} else
			if("AT".equals(tag))
			{
				JobAttribute jobAttribute = parseJobAttribute(attributes);
				// An AT tag with neither a job nor a job type open is parsed and then dropped.
				if(job != null)
				{
					jobAttribute.setValue("JOB_ID", job.getValue("ID"));
					job.addPart(jobAttribute);
				} else
				if(jobType != null)
					jobType.addAttribute(jobAttribute);
			} else
			if("AC".equals(tag) || tag != null && tag.startsWith("AC") && !tag.equals("ACTN"))
			{
				// Tags such as "AC1" also take this branch; "ACTN" is excluded and ignored.
				LOG.debug("SyncTask", (new StringBuilder()).append("Tag Name for job action : ").append(tag).toString());
				JobAction jobAction = parseJobAction(attributes);
				if(job != null)
				{
					jobAction.setValue("JOB_ID", job.getValue("ID"));
					job.addTimer(jobAction);
					// ACTUAL_END comes from a completed, repeatable action with an execution date;
					// a later such action overwrites an earlier one.
					if(jobAction.isCompleted() && jobAction.getExecutionDate() != null && jobAction.isRepeatable())
						job.setValue("ACTUAL_END", (Object)jobAction.getExecutionDate());
					// Every action attached to a job marks it end-pending, completed or not.
					job.setEndPending(true);
				} else
				if(jobType != null)
					jobType.addAction(jobAction);
			} else
			if("P".equals(tag))
			{
				// Properties are collected here and saved first by onComplete.
				properties.add(new UserSettingRecord((String)attributes.get("N"), (String)attributes.get("V")));
			} else
			if("L".equals(tag))
				locations.add(parseLocation(attributes));
			else
			if("FM".equals(tag))
			{
				// Only the start tag is handled. A DL-flagged FM tag lists a form for deletion;
				// any other starts a new current form.
				if(xmlReader.isStartTagRead())
					if(isAffirmative((String)attributes.get("DL")))
					{
						// Deletion counts toward the alert only when the stored form is ad-hoc;
						// every listed id still goes to deletedFormIds.
						Integer formId = Integer.valueOf((String)attributes.get("ID"));
						deletedFormIds.add(formId);
						FormRecord storedForm = (FormRecord)ServiceManager.getInstance().getPersistenceService().load(FormRecord.formDefinition, formId);
						if(storedForm != null && storedForm.isAdHoc())
							deletedFormCount++;
					} else
					{
						// FF tags after this attach to this form.
						formRecord = parseForm(attributes);
						forms.add(formRecord);
						// Field numbering restarts at 0 for each form.
						fieldIndex = 0;
					}
			} else
			if("FF".equals(tag))
			{
				// An FF tag needs an earlier form in the response, because formRecord is used
				// without a null check. After a DL-flagged FM, fields still go to the previous
				// form.
				FormField formField = parseFormField(formRecord.getInt("ID"), fieldIndex, attributes);
				fieldIndex++;
				formRecord.addField(formField);
			} else
			if("MW".equals(tag))
			{
				// A worker without S gets status 4 and no status date; with S, DTM is parsed as
				// its date.
				String status = (String)attributes.get("S");
				Integer workerStatus = new Integer(4);
				Date statusDate;
				if(status != null)
				{
					workerStatus = new Integer(Integer.parseInt(status));
					statusDate = DateUtils2.parse((String)attributes.get("DTM"));
				} else
				{
					statusDate = null;
				}
				// WID has to be numeric.
				ManagedWorker managedWorker = new ManagedWorker(Integer.parseInt((String)attributes.get("WID")), (String)attributes.get("N"), workerStatus, statusDate);
				messageWaits.add(managedWorker);
			} else
			if("UC".equals(tag))
			{
				// A later UC tag overwrites an earlier one.
				authId = (String)attributes.get("AID");
				authMethod = (String)attributes.get("M");
			} else
			if("TRP".equals(tag))
				trips.add(parseTrip(attributes));
			else
			if("TC".equals(tag))
				tripCategories.add(parseTripCategory(attributes));
			else
			if("TP".equals(tag))
				tripPurposes.add(parseTripPurpose(attributes));
			else
			if("PCAT".equals(tag))
				partCategories.add(parsePartCategory(attributes));
			else
			if("PCL".equals(tag))
				partCatalogs.add(parsePartCatalog(attributes));
			// The loop ends when readTag returns null.
			tag = xmlReader.readTag();
		}
		// The GPS notification is handled after every tag has been read.
		if(gpsRequested)
		{
			// When FGPSNI cannot be parsed into a notification, one is built with protocol 1 in
			// its place.
			Notification2 notification = NotificationService.parseHeaderMessage(gpsNotification);
			if(notification == null)
			{
				notification = new Notification2();
				notification.setProtocol(1);
			}
			notification.setHeader("gps");
			// Without a notification service the GPS request is dropped.
			if(ServiceManager.getInstance().getNotificationService() != null)
				ServiceManager.getInstance().getNotificationService().accept(notification);
		}
	}

	/**
	 * Writes one MDM2005 tag holding the device identity, the stored id lists, the last-sync
	 * timestamps and fixed flags.
	 */
	@Override
	public void writeRequest(OutputStream outputstream)
		throws IOException
	{
		// Runs before the id lists are collected below, with job.purge.age defaulting to 1.
		Job.evictEndedJobs(UserSettings.getInt("job.purge.age", 1));
		XmlTagNode request = new XmlTagNode("MDM2005");
		// U carries the work id from the user settings object.
		request.addAttribute("U", Application.getInstance().getUserSettings().getWorkId());
		request.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
		request.addAttribute("DMNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel());
		request.addAttribute("DTM", DateUtils2.toCompactString(new Date()));
		// Each timestamp falls back to the same fixed string when no sync has been stored yet.
		request.addAttribute("SDTM", UserSettings.getStringOrDefault("lastSyncDatetime", "20010101000000000"));
		request.addAttribute("MJI", UserSettings.getInt("MaxJobs", 50));
		request.addAttribute("MMI", UserSettings.getInt("MaxMessages", 50));
		request.addAttribute("DLM", String.valueOf('\u007F'));
		// JIL may hold server job ids in place of local ones; see getJobIds.
		request.addAttribute("JIL", joinIds(getJobIds()));
		request.addAttribute("MIL", joinIds(getMessageIds()));
		request.addAttribute("FIL", joinIds(getFormIds()));
		request.addAttribute("MWIL", joinIds(getMessageWaitIds()));
		request.addAttribute("JTIL", joinIds(getJobTypeIds()));
		request.addAttribute("TIL", joinIds(getTripIds()));
		request.addAttribute("TCIL", joinIds(getTripCategoryIds()));
		request.addAttribute("TPIL", joinIds(getTripPurposeIds()));
		// SOIL leaves out the "-1" service organization.
		request.addAttribute("SOIL", getServiceOrgIds());
		request.addAttribute("JIST", UserSettings.getStringOrDefault("lastJobSyncDatetime", "20010101000000000"));
		request.addAttribute("MIST", UserSettings.getStringOrDefault("lastMessageSyncDatetime", "20010101000000000"));
		request.addAttribute("PST", UserSettings.getStringOrDefault("lastPreferenceSyncDatetime", "20010101000000000"));
		request.addAttribute("FST", UserSettings.getStringOrDefault("lastFormSyncDatetime", "20010101000000000"));
		request.addAttribute("JTIST", UserSettings.getStringOrDefault("lastJobTypeSyncDatetime", "20010101000000000"));
		request.addAttribute("TIST", UserSettings.getStringOrDefault("lastTripSyncDatetime", "20010101000000000"));
		request.addAttribute("NP", UserSettings.getBoolean("Network.Proxy", false) ? "1" : "0");
		// DSST is read from UserSettings and not written anywhere in this class.
		request.addAttribute("DSST", UserSettings.getStringOrDefault("device.settings.sync.time", "20010101000000000"));
		request.addAttribute("MJ", "2");
		request.addAttribute("DLS", "1");
		request.addAttribute("SMP", "1");
		// Store-and-forward (device property "store.and.forward") is sent as 2, otherwise 1.
		request.addAttribute("STF", DeviceProperties.getInstance().getBoolean("store.and.forward", false) ? "2" : "1");
		// NID is sent only when a non-empty network id was given to the constructor.
		if(!StringUtils.isEmpty(networkId))
			request.addAttribute("NID", networkId);
		// The device info child is added unless device.upload.additional.info is turned off; it
		// defaults to on.
		if(UserSettings.getBoolean("device.upload.additional.info", true))
			request.addChild(buildDeviceInfoRequest());
		// Nothing is written to the stream until the whole tree is built.
		request.write(outputstream);
	}

	/**
	 * Logs under the "NetworkIO" name, while every message is tagged "SyncTask".
	 */
	private static final Logger2 LOG = Logger2.getLogger("NetworkIO");
	protected String lastSyncDatetime;
	protected String lastJobSyncDatetime;
	protected String lastMessageSyncDatetime;
	protected String lastPreferenceSyncDatetime;
	protected String lastFormSyncDatetime;
	protected String lastJobTypeSyncDatetime;
	protected String tripSyncDatetime;
	protected String passwordExpiryDate;
	protected String authId;
	protected String authMethod;
	/**
	 * Set from OFF in parseResponse.
	 */
	protected long serverTimeOffset;
	/**
	 * Set by parseResponse when the server's timecard status differs; it forces the timecard save
	 * in onComplete.
	 */
	protected boolean timeCardChanged = false;
	protected Date timeCardDate;
	protected String licensePlateNumber;
	protected int rejectedJobCount;
	protected int rejectedLineCount;
	protected int rejectedMessageCount;
	protected int rejectedJobTypeId;
	protected SortableList deletedJobIds;
	protected SortableList messages;
	protected SortableList jobs;
	protected SortableList locations;
	protected SortableList deletedFormIds;
	protected SortableList forms;
	protected SortableList jobTypes;
	protected SortableList deletedJobTypeIds;
	protected SortableList deletedLocationIds;
	protected SortableList partCategories;
	protected SortableList partCatalogs;
	protected SortableList deletedPartIds;
	protected SortableList deletedPartCatalogIds;
	protected SortableList deletedServiceOrgIds;
	protected SortableList updatedFormIds;
	/**
	 * Holds the ManagedWorker objects from MW tags, which processSupervisorChanges compares with
	 * the stored ones.
	 */
	protected SortableList messageWaits;
	protected SortableList properties;
	/**
	 * Alert lines, one per line ending in "\n", shown through onNotification when notifications
	 * are enabled.
	 */
	protected StringBuffer notificationText;
	/**
	 * Invoice and part alert lines, passed on as the SyncStatus text.
	 */
	protected StringBuffer invoiceAlertText;
	protected SortableList deletedTripIds;
	protected SortableList deletedTripCategoryIds;
	protected SortableList deletedTripPurposeIds;
	protected SortableList trips;
	protected SortableList tripCategories;
	protected SortableList tripPurposes;
	/**
	 * CascadeDataLog entries from fields of data type 119, saved in onComplete.
	 */
	protected SortableList cascadeDataLogs;
	/**
	 * Counts only DL-flagged forms whose stored copy is ad-hoc.
	 */
	protected int deletedFormCount;
	/**
	 * Re-created in the constructor with the same six zeros.
	 */
	int tabFormIds[] = {
			0, 0, 0, 0, 0, 0
	};
	SyncListener syncListener;
	boolean fullDataSync;
	private boolean consentState;
	private String networkId;
	/**
	 * Set for an open trip so its JI is kept as the mileage trip job; cleared once a JI has been
	 * stored.
	 */
	private boolean tripJobPending;
	public int sessionExpiryPeriod;
	boolean pref100075;
	protected Integer timeCardStatus;

	/**
	 * Carries the outcome of one sync to the listener. Every flag is fixed at construction, and
	 * only the text can be set later. It is a non-static inner class, so it is created through a
	 * SyncTask instance.
	 */
	public class SyncStatus
	{
		String text;
		boolean timecardChanged;
		boolean jobsChanged;
		boolean messagesChanged;
		boolean locationsChanged;
		boolean formsChanged;
		boolean workersChanged;
		boolean languageChanged;
		boolean tripsChanged;
		boolean tripCategoriesChanged;
		boolean tripPurposesChanged;
		boolean partsChanged;
		boolean partCategoriesChanged;

		/**
		 * The argument order must match the call in onComplete, since all twelve are plain
		 * booleans.
		 */
		public SyncStatus(boolean timecardChanged, boolean jobsChanged, boolean messagesChanged, boolean locationsChanged, boolean formsChanged, boolean workersChanged, boolean languageChanged, boolean tripsChanged,
				boolean tripCategoriesChanged, boolean tripPurposesChanged, boolean partsChanged, boolean partCategoriesChanged)
		{
			this.timecardChanged = timecardChanged;
			this.jobsChanged = jobsChanged;
			this.messagesChanged = messagesChanged;
			this.locationsChanged = locationsChanged;
			this.formsChanged = formsChanged;
			this.workersChanged = workersChanged;
			this.languageChanged = languageChanged;
			this.tripsChanged = tripsChanged;
			this.tripCategoriesChanged = tripCategoriesChanged;
			this.tripPurposesChanged = tripPurposesChanged;
			this.partsChanged = partsChanged;
			this.partCategoriesChanged = partCategoriesChanged;
		}

		/**
		 * onComplete sets this to the invoice alert text.
		 */
		public void setText(String text)
		{
			this.text = text;
		}

		public boolean isTimecardChanged()
		{
			return timecardChanged;
		}

		public boolean isLanguageChanged()
		{
			return languageChanged;
		}

		public boolean isJobsChanged()
		{
			return jobsChanged;
		}

		public boolean isMessagesChanged()
		{
			return messagesChanged;
		}

		public boolean isWorkersChanged()
		{
			return workersChanged;
		}

		public boolean isLocationsChanged()
		{
			return locationsChanged;
		}

		public boolean isFormsChanged()
		{
			return formsChanged;
		}

		public boolean isTripsChanged()
		{
			return tripsChanged;
		}

		public boolean isTripCategoriesChanged()
		{
			return tripCategoriesChanged;
		}

		public boolean isTripPurposesChanged()
		{
			return tripPurposesChanged;
		}

		public boolean isPartsChanged()
		{
			return partsChanged;
		}

		public boolean isPartCategoriesChanged()
		{
			return partCategoriesChanged;
		}

		public String getText()
		{
			return text;
		}
	}

	/**
	 * Receives the final SyncStatus; this class itself does not call it.
	 */
	public interface SyncCallback
	{
		void onSyncComplete(SyncStatus status);
	}

	/**
	 * Receives sync events. This class calls onDataReset, showRejectedCounts, onSyncStatus,
	 * onNotification, onAuthenticate, onConsentChanged, onLanguageChanged, onAlert, isUiActive and
	 * onConfigChanged, and only when a listener was given.
	 */
	public interface SyncListener
	{
		/**
		 * Called only from resetMessages, after the reset messages are saved and the next sync
		 * time is set.
		 */
		void onDataReset();

		void showRejectedCounts(int rejectedJobs, int rejectedLines, int rejectedMessages);

		void onSyncCallback(SyncCallback statusListener);

		void onSyncStatus(SyncStatus status);

		void onNotification(String text);

		void onAuthenticate(String authId, String authMethod);

		void onSyncError(String title, String message, Throwable error);

		void onConsentChanged(boolean reset);

		void onLanguageChanged();

		void onCallbackRegistered(SyncCallback statusListener);

		/**
		 * key is the Localizer key; detail is usually the count with a leading space, or the
		 * localized text for the timecard alert.
		 */
		void onAlert(String key, String detail);

		/**
		 * Checked before DialogManager refresh in onSyncComplete.
		 */
		boolean isUiActive();

		void onConfigChanged();
	}

}
