package com.brasatix.biz.job;

import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.PartCatalog;
import com.brasatix.biz.invoice2.PartCategory;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.location.Location2;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;
import java.util.Enumeration;

/** A job stored on the device, together with its timers, parts and contact.
  */
public class Job extends PersistentObject
{
	public static long lastSyncTime = 0;
	public static final RecordCondition EMPTY_FILTER = null;

	public static final RecordCondition VIEWED_FILTER =
		new RecordCondition("IS_VIEWED", 2, Boolean.TRUE);

	private static final EnumerableHashMap columnsByType;

	// column types: 2 integer, 5 date/time, 6 boolean, 7 string; flag 1 marks the primary key
	static
	{
		columnsByType = new EnumerableHashMap();

		// Each set extends the one below it, so newer schemas keep the older column order. Set "3"
		// adds IS_PUBLIC_FORM_ASSOCIATED, CUST_EMAIL_SCREEN_SHOWN and CAN_UPDATE_CUST_EMAIL to set
		// "2".
		columnsByType.put(Integer.toString(3), new Column[]{
			new Column("ID", (byte) 2, 1),
			new Column("REFERENCE_NUMBER", (byte) 7),
			new Column("NAME", (byte) 7),
			new Column("PRIORITY_ID", (byte) 2),
			new Column("PRIORITY_DESCRIPTION", (byte) 7),
			new Column("SCHEDULED_START", (byte) 5),
			new Column("SCHEDULED_END", (byte) 5),
			new Column("DURATION", (byte) 2),
			new Column("ACTUAL_END", (byte) 5),
			new Column("CREATED_DATE", (byte) 5),
			new Column("IS_VIEWED", (byte) 6),
			new Column("CURRENT_STATUS", (byte) 7),
			new Column("JOB_TYPE_ID", (byte) 2),
			new Column("EMAIL_FLAG", (byte) 6),
			new Column("EMAIL_SCREEN_SHOWN", (byte) 6),
			new Column("SERVICE_ORGANIZATION_ID", (byte) 7),
			new Column("JOB_DESCRIPTION", (byte) 7),
			new Column("IS_JOB_ATTACH_TO_INVOICE", (byte) 6), 
			new Column("IS_PUBLIC_FORM_ASSOCIATED", (byte) 6),
			new Column("CUST_EMAIL_SCREEN_SHOWN", (byte) 6), 
			new Column("CAN_UPDATE_CUST_EMAIL", (byte) 6),
			});

		columnsByType.put(Integer.toString(2), new Column[]{
			new Column("ID", (byte) 2, 1),
			new Column("REFERENCE_NUMBER", (byte) 7),
			new Column("NAME", (byte) 7),
			new Column("PRIORITY_ID", (byte) 2),
			new Column("PRIORITY_DESCRIPTION", (byte) 7),
			new Column("SCHEDULED_START", (byte) 5),
			new Column("SCHEDULED_END", (byte) 5),
			new Column("DURATION", (byte) 2),
			new Column("ACTUAL_END", (byte) 5),
			new Column("CREATED_DATE", (byte) 5),
			new Column("IS_VIEWED", (byte) 6),
			new Column("CURRENT_STATUS", (byte) 7),
			new Column("JOB_TYPE_ID", (byte) 2),
			new Column("EMAIL_FLAG", (byte) 6),
			new Column("EMAIL_SCREEN_SHOWN", (byte) 6),
			new Column("SERVICE_ORGANIZATION_ID", (byte) 7),
			new Column("JOB_DESCRIPTION", (byte) 7),
			new Column("IS_JOB_ATTACH_TO_INVOICE", (byte) 6)
			});

		columnsByType.put(Integer.toString(1), new Column[]{
			new Column("ID", (byte) 2, 1),
			new Column("REFERENCE_NUMBER", (byte) 7),
			new Column("NAME", (byte) 7),
			new Column("PRIORITY_ID", (byte) 2),
			new Column("PRIORITY_DESCRIPTION", (byte) 7),
			new Column("SCHEDULED_START", (byte) 5),
			new Column("SCHEDULED_END", (byte) 5),
			new Column("DURATION", (byte) 2),
			new Column("ACTUAL_END", (byte) 5),
			new Column("CREATED_DATE", (byte) 5),
			new Column("IS_VIEWED", (byte) 6),
			new Column("CURRENT_STATUS", (byte) 7),
			new Column("JOB_TYPE_ID", (byte) 2),
			new Column("EMAIL_FLAG", (byte) 6),
			new Column("EMAIL_SCREEN_SHOWN", (byte) 6)
			});

		columnsByType.put(Integer.toString(0), new Column[]{
			new Column("ID", (byte) 2, 1),
			new Column("REFERENCE_NUMBER", (byte) 7),
			new Column("NAME", (byte) 7),
			new Column("PRIORITY_ID", (byte) 2),
			new Column("PRIORITY_DESCRIPTION", (byte) 7),
			new Column("SCHEDULED_START", (byte) 5),
			new Column("SCHEDULED_END", (byte) 5),
			new Column("DURATION", (byte) 2),
			new Column("ACTUAL_END", (byte) 5),
			new Column("CREATED_DATE", (byte) 5),
			new Column("IS_VIEWED", (byte) 6),
			new Column("CURRENT_STATUS", (byte) 7),
			new Column("JOB_TYPE_ID", (byte) 2)
			});
	}

	public static final ObjectType JOB_TABLE = new ObjectType("Job", columnsByType, Job.class)
	{
		// maps a schema id to the key of its column set
		@Override
		public int getOptions(int schemaId)
		{
			// Schema ids up to 13 use column set "0", 14 uses "1", 15 to 21 use "2", and anything
			// above 21 uses "3". The returned number must match one of the string keys put into
			// columnsByType above.
			if (schemaId <= 13) return 0;

			if (schemaId == 14) return 1;

			if (schemaId > 14 && schemaId <= 21) return 2;

			return 3;
		}
	};

	private boolean endPending;
	private JobActionsMessage timers;
	private JobAttributesMessage parts;
	private JobLocation contact;
	private SortableList serviceOrders;         // list of part categories of the service organization
	private SortableList serviceOrderResults;
	private SortableList barcodeParts;          // list of barcode parts
	private SortableList partNames;             // list of barcode part names
	private SortableList partNumbers;           // list of barcode part numbers
	boolean contactLoaded = false;
	boolean emailScreenShown = false;

	public Job()
	{
		super(JOB_TABLE);
	}

	public Job(Integer theId)
	{
		super(JOB_TABLE);
		setValue("ID", theId);
	}

	/**
	 * Returns the invoices whose RELATED_JOB_ID is the given job id.
	      */
		public static SortableList byRelatedJobId(int relatedJobId)
		{
			StringBuffer query = new StringBuffer("RELATED_JOB_ID")
			.append(" = '")
			.append(relatedJobId)
			.append("'"); //$NON-NLS-1$
			return com.brasatix.device.system.service.ServiceManager.getInstance()
																	.getPersistenceService()
																	.queryWhere(Invoice.INVOICE_TABLE, query.toString(), null);
		}

/**
 * Checks whether the job contact differs from the contact filter.
 */
public static boolean matchesContactFilter(JobLocation jobContact, Location2 contactFilter) 
	{
		// This returns true when the contact differs or cannot be compared. A null filter, a null
		// job contact or a contact without an address all count as different. False comes back
		// only when the address, contact name and contact phone all match.
		if (contactFilter == null) return true;
		
		if(jobContact != null)
		{
			if(jobContact.getAddress() == null)
				return true;
			
			if (differsFromAddressFilter(jobContact.getAddress(), contactFilter)) return true;

			String contactName = contactFilter.getContactName();
			String contactPhone = contactFilter.getContactPhone();

			if (contactName != null)
			{
				// A null filter value matches only a null job value. A non-null filter value must
				// be equal to the job value.
				if (!contactName.equals(jobContact.getContactName())) return true;
			}
			else if (jobContact.getContactName() != null)
				return true;

			if (contactPhone != null)
			{
				if (!contactPhone.equals(jobContact.getContactPhone())) return true;
			}
			else if (jobContact.getContactPhone() != null)
				return true;

			return false;
		}
		return true;
	}


	/**
	 * Used for address matching.
	 * @param jobLocationAddress - JobLocation to address compare.
	 * @param filter - Location2 filter.
	 * @return - true if any address field differs, false if all match.
	 *
	 */
	public static boolean differsFromAddressFilter(Address jobLocationAddress, Location2 filter)
	{
		// contact filter is blank
		if(filter == null)
			return true;

		Address filterAddress = filter.getAddress();

		if (filterAddress.getStreet() != null)
		{
			if (!filterAddress.getStreet().equals(jobLocationAddress.getStreet()))
				return true;
		}
		else if (jobLocationAddress.getStreet() != null)
			return true;

		if (filterAddress.getSuite() != null)
		{
			if (!filterAddress.getSuite().equals(jobLocationAddress.getSuite()))
				return true;
		}
		else if (jobLocationAddress.getSuite() != null)
			return true;

		if (filterAddress.getCity() != null)
		{
			if (!filterAddress.getCity().equals(jobLocationAddress.getCity()))
				return true;
		}
		else if (jobLocationAddress.getCity() != null)
			return true;

		if (filterAddress.getState() != null)
		{
			if (!filterAddress.getState().equals(jobLocationAddress.getState()))
				return true;
		}
		else if (jobLocationAddress.getState() != null)
			return true;

		if (filterAddress.getZip() != null)
		{
			if (!filterAddress.getZip().equals(jobLocationAddress.getZip()))
				return true;
		}
		else if (jobLocationAddress.getZip() != null)
			return true;

		return false; // everything has matched
	}
	/*
	 * checks whether any of the 5 parameters is not blank
	 */
	public static boolean anyFilled(String param1,String param2,String param3,String param4,String param5)
	{
		if(!StringUtils.isBlank(param1))
			return true;
		
		if(!StringUtils.isBlank(param2))
			return true;
		
		if(!StringUtils.isBlank(param3))
			return true;
		
		if(!StringUtils.isBlank(param4))
			return true;
		
		if(!StringUtils.isBlank(param5))
			return true;
		
		return false;
	}
	
	/*
	 * checks whether any of the 7 parameters is not blank
	 */
	public static boolean anyFilled(String param1,String param2,String param3,String param4,String param5,String param6,String param7)
	{
		// Checks the two extra arguments first, then hands the other five on. The result is the
		// same as checking all seven.
		if(!StringUtils.isBlank(param6))
			return true;
		
		if(!StringUtils.isBlank(param7))
			return true;
		
		return anyFilled(param1, param2, param3, param4, param5);
	}
	
	/**
	 * Updates the value of the 'LockingJobId' property in settings in two ways
	 *    (1) Removes the property if this action ends or pauses the locking job's timer, otherwise 
	 *    (2) Adds the Job id as LockingJobId when no job is locking and this action starts a timer
	 **/
	public static void updateLockingJob(JobAction action)
	{
		// Locking is ignored unless job.allowlocking is on. The release check runs before the
		// acquire check, so ending or pausing the locking job never re-locks that same job.
		if (UserSettings.getBoolean("job.allowlocking", false))
		{
			if (action.getJobId() == UserSettings.getInt("LockingJobId", -1) //$NON-NLS-1$
				&& (action.isTimerStopOption() || action.isTimerPauseOption()))
			{
                UserSettings.removeSetting("LockingJobId"); //$NON-NLS-1$
                
				// if a timer is still running on some other job, that job
				// becomes the locking job
				refreshLockingJob();
				return;
			}
			// A start only takes the lock when no job holds it; -1 means no locking job.
			if (-1 == UserSettings.getInt("LockingJobId", -1) && action.isTimerStartOption()) //$NON-NLS-1$
			{
				UserSettings.setString("LockingJobId", "" + action.getJobId()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Returns a list of jobs matching the search text.  If the search text is empty,
	 * all the jobs in the system are returned.
	 *

	 * @param searchText The text to search for.
	 * @return a list of matching jobs.
	 */
	public static SortableList findByText(String searchText)
	{
		// A null, empty or whitespace-only text loads every job without a filter.
		if (StringUtils.trimmedLength(searchText) == 0)
		{
			return com.brasatix.device.system.service.ServiceManager.getInstance().getPersistenceService()
															.query(Job.JOB_TABLE, EMPTY_FILTER);
		}
		else
		{
			return com.brasatix.device.system.service.ServiceManager.getInstance().getPersistenceService()
															.queryWhere(Job.JOB_TABLE, buildSearchQuery(searchText));
		}
	}

	/**
	 * Builds the SQL query for getting the list of matching jobs.  Jobs must contain
	 * the search text in either their locations names, reference numbers, or names
	 *
	 * @param searchText The text to search for.
	 * @return The SQL search statement.
	 */
	
	private static String buildSearchQuery(String searchText)
	{
		// Quotes are doubled so the text stays inside the SQL literal; for example, O'Neil becomes
		// O''Neil. The LIKE clauses declare backslash as the escape character.
		String safeText = escapeQuotes(searchText);

		StringBuffer query = new StringBuffer();
		query.append("select")
		.append(" * from ")
		.append("Job") 
		.append(" where ")
		.append("ID").append(" in ").append("(select ").append("JOB_ID").append(" from JobLocation where ")
		.append("LOCATION_NAME").append(" like ").append("'%").append(safeText).append("%'")
		.append(" escape").append(" '").append("\\").append("')")
		.append(" OR ")
		.append("NAME").append(" like ").append("'%").append(safeText).append("%'")
		.append(" escape").append(" '").append("\\").append("'")
		.append(" OR ")
		.append("REFERENCE_NUMBER").append(" like ").append("'%").append(safeText).append("%'")
		.append(" escape").append(" '").append("\\").append("'");
		return query.toString();
	}	

	/**
	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
	 */
	private static String escapeQuotes(String value)
	{
		// Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
 	public static void evictCaches(int jobId)
	{
		// Deletes the stored parts, timers, contact and job rows of this job id.
		Integer id = new Integer(jobId);

		ServiceManager.getInstance().getPersistenceService().deleteObject(JobAttributesMessage.descriptor, id);

		ServiceManager.getInstance().getPersistenceService().deleteObject(JobActionsMessage.descriptor, id);

		ServiceManager.getInstance().getPersistenceService().deleteObject(JobLocation.JOB_LOCATION, id);

		ServiceManager.getInstance().getPersistenceService().deleteObject(Job.JOB_TABLE, id);
	}

	/**
	 * Evicts the caches of jobs that ended more than the given number of hours ago.
	 * Does nothing if it already ran within the last hour.
	 * @return the number of jobs found, or -1 if skipped.
	 */
	public static int evictEndedJobs(int hours)
	{
		long now = System.currentTimeMillis();
		// This runs at most once per hour (3600000 ms). lastSyncTime starts at 0, so the first
		// call always runs. The time is recorded only after a completed run.
		if (now - lastSyncTime < 3600000L)
		{
			return -1;
		}
		Object nullValue = RecordCondition.MISSING;
		RecordCondition noEnd = new RecordCondition("ACTUAL_END", 2, nullValue);
		// The long literal makes the multiplication use long arithmetic, so large hour counts do
		// not overflow int. For example, hours = 24 puts the cutoff 86400000 ms before now.
		Date cutoff = new Date(now - hours * 3600000L);
		RecordCondition endedBefore = new RecordCondition("ACTUAL_END", 5, cutoff);
		// Combines the no-end condition with the ended-before-cutoff condition. Every selected job
		// has its caches evicted.
		RecordCondition condition = new RecordCondition(noEnd, 7, endedBefore);
		SortableList jobs = ServiceManager.getInstance().getPersistenceService().query(Job.JOB_TABLE, condition);
		for (int i = 0; i < jobs.size(); i++)
		{
			((Job)jobs.get(i)).refreshCaches();
		}
		lastSyncTime = now;
		return jobs.size();
	}

	public static String formatMinutes(int minutes)
	{
	    StringBuffer sb = new StringBuffer();
	    int value;
	    
	    // Larger units are tested first because any multiple of 10080 is also a multiple of 1440
	    // and 60. For example, 10080 gives "1 week", 2880 gives "2 days", 120 gives "2 hours" and
	    // 90 gives "90 minutes".
	    if (minutes >= 10080 && minutes%10080 == 0) // convert to weeks
	    { 
	    	value = minutes/10080;
	    	sb.append(value);
	    	sb.append(" "); //$NON-NLS-1$ 
	    	sb.append(value > 1 ? Localizer.getInstance().getString("time.weeks") : Localizer.getInstance().getString("time.week")); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    else if (minutes >= 1440 && minutes%1440 == 0) // convert to days
	    { 
			value = minutes/1440;
	    	sb.append(value);
	    	sb.append(" "); //$NON-NLS-1$ 
	    	sb.append(value > 1 ? Localizer.getInstance().getString("time.days") : Localizer.getInstance().getString("time.day")); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    else if (minutes >= 60  && minutes%60 == 0) // convert to hours
	    {
	    	value = minutes/60;
	    	sb.append(value);
	    	sb.append(" "); //$NON-NLS-1$ 
	    	sb.append(value > 1 ? Localizer.getInstance().getString("time.hours") : Localizer.getInstance().getString("time.hour")); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    else // minutes
	    {
	    	// Zero and one use the singular text, so 0 gives "0 minute". Values not evenly
	    	// divisible by a larger unit stay in minutes.
	    	sb.append(minutes);
	    	sb.append(" ");  //$NON-NLS-1$
                sb.append(minutes <= 1 ? Localizer.getInstance().getString("time.minute") : Localizer.getInstance().getString("time.minutes")); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    
	    return sb.toString();
	}

	
/**
       * This method checks if there is any 'running' job. If yes, then it
       * updates the value of 'LockingJobId' property in settings. If the locking
       * job no longer has a running timer then the property is removed from settings.
       **/
 	public static void refreshLockingJob()
	{
		if (!UserSettings.getBoolean("job.allowlocking", false))
			return;
		
		int lockingJobId = UserSettings.getInt("LockingJobId", -1);//$NON-NLS-1$ 

        if (lockingJobId ==-1)
        {
        	//If there is no locking job id in the UserSettings then 
        	//then find a job (if any) which has a current timer running
        	//and mark that job as the Locking job and save that into 
        	//UserSettings
        	SortableList jobs =  ServiceManager.getInstance().getPersistenceService().queryAll(Job.JOB_TABLE);
        	
        	// Jobs are scanned in load order, and the first started timer found takes the lock.
        	for (int i = 0; i < jobs.size(); i++)
        	{
        		JobAction timer = ((Job)jobs.get(i)).getCurrentTimer();
        		if (timer != null &&  timer.isTimerStartOption())
        		{
        			UserSettings.setString("LockingJobId", "" + timer.getJobId()); //$NON-NLS-1$ //$NON-NLS-2$
        			return;  // the first running timer found decides the locking job
        		}
        	}
        }
        else
		{
        	//If there is a Locking job id in user settings then
        	// 1. Get the job with which this id is associated
        	// 2. Check whether the current timer of that job has not
        	//    ended or paused then continue to mark it as a Locking Job
        	//    but if it has ended or paused, then the lock must be released
        	//    hence removing the LockingJobId from UserSettings
        	
			Job job = (Job)ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, new Integer(lockingJobId));
			JobAction timer = null;
			
			if(job!=null)
				timer = job.getCurrentTimer();
			
			// The lock is released when the locking job no longer exists, has no active timer, or
			// its latest timer is paused or ended.
			if (job == null || timer == null || timer.isTimerPauseOption() || timer.isTimerStopOption())
			{
				UserSettings.removeSetting("LockingJobId"); //$NON-NLS-1$
			}
		}
	}
	/*
	 * checks whether any job has a running timer;
	 * returns true if a timer is running otherwise false
	 */
	public static boolean hasRunningTimer()
	{
		Job job = null;
		
	      // An empty search text loads every job.
	      SortableList jobs =  findByText("");
	      System.out.println("Jon Status : job list size : " + jobs.size());
	      for (int i = 0; i < jobs.size(); i++)
	      {
	    	  job = (Job)jobs.get(i);
	    	  if(job == null)
	    		  continue;
	    	  JobAction timer = job.getCurrentTimer();
	    	 
	    	  if(timer != null && timer.isTimerStartOption())
	    	  {	  
	    		  return true;
	    	  }
	      }
	      return false;
	}
	/**
	      * Whether the customer e-mail screen has been shown for this job.
	      **/
	public boolean isCustEmailScreenShown(){
		return getBoolean("CUST_EMAIL_SCREEN_SHOWN");
	}

	@Override
  	public int compareKeys(PersistentObject obj)
  	{
   		// Sort order is ACTUAL_END first, then PRIORITY_ID, SCHEDULED_START and NAME. Each later
   		// key only breaks ties in the earlier ones.
   		int result = compareValues(getValue("ACTUAL_END"), obj.getValue("ACTUAL_END"));
   		if (result != 0) return result;
  		result = compareValues(getValue("PRIORITY_ID"), obj.getValue("PRIORITY_ID"));
   		if (result != 0) return result;
   		result = compareValues(getValue("SCHEDULED_START"), obj.getValue("SCHEDULED_START"));
  		if (result != 0) return result;
   		return compareValues(getValue("NAME"), obj.getValue("NAME"));
   	}
    /**
	* Returns the part categories of the given service organization, ordered by sequence number.
	*/
	public SortableList getServiceOrders(String serviceOrgId) 
	{ 
		// The field is cleared first, so every call queries storage again instead of reusing the
		// previous list.
		serviceOrders = null;
		serviceOrderResults = new SortableList();
		if( serviceOrders == null )
		{     
			StringBuffer query = new StringBuffer("SERVICE_ORGANIZATION_ID")
			                                    .append(" = '")
				                                .append(escapeQuotes(serviceOrgId)).append("'")
				                                .append(" ORDER BY ")
				                                .append("SEQ_NUM")  
				                                .append(" ASC ");   
			serviceOrders = com.brasatix.device.system.service.ServiceManager.getInstance()
                                                                    .getPersistenceService()
                                                                    .queryWhere(PartCategory.PART_CATEGORY_TABLE, query.toString(), null); 
		}
		return serviceOrders;   
	}  
	/**
	* Finds the parts whose name or number contains the given text, in the given categories.
	*/
	public SortableList findPartsByCategory(String string, SortableList categories) 
	{
	    StringBuffer categoryIdStr = new StringBuffer();
	   
	    //remove unwanted default string added to category list
	    if(categories.get(0).toString().equalsIgnoreCase("-1") && categories.size() > 1)
	    	categories.remove(0);
	    	 
	    // Ids are joined with ", " for the IN list; for example, [-1, 4, 7] becomes "4, 7". A list
	    // holding only "-1" produces an empty IN ().
	    for(int i=0; i<categories.size(); i++)
	    {
	    	if(i == 0)
	    	{
	    		if (categories.get(0).toString().equalsIgnoreCase("-1"))	
	    			categoryIdStr.append("");
	    		else
	    			categoryIdStr.append(categories.get(i).toString());
	    	}
	    	else
	    	{
	    		categoryIdStr.append(", ");
	    		categoryIdStr.append(categories.get(i).toString());
	    	}	
	    }
	    
	    String searchStr = " like '%" + escapeQuotes(string) + "%'";
		  StringBuffer query = new StringBuffer("(")
          	 .append("PARTS_NAME")
              .append(searchStr)
              .append(" OR ")
              .append("PARTS_NUMBER")
              .append(searchStr)
              .append(")")
              .append(" AND ")
			  .append("PARTS_CATEGORY_ID")
			  .append(" IN (")
			  .append(categoryIdStr)
			  .append(")");
	return com.brasatix.device.system.service.ServiceManager.getInstance()
                                                              .getPersistenceService()
                                                              .queryWhere(PartCatalog.PART_CATALOG_TABLE, query.toString(), null);
    }
	public PartCatalog getPart(String string, int position) 
	{
		String  searchStr = " = '" + escapeQuotes(string) + "'";
		  StringBuffer query = new StringBuffer("PARTS_NAME")
                .append(searchStr)
                .append(" OR ")
                .append("PARTS_NUMBER")
                .append(searchStr);                
		SortableList parts = com.brasatix.device.system.service.ServiceManager.getInstance()
                                                              .getPersistenceService()
                                                              .queryWhere(PartCatalog.PART_CATALOG_TABLE, query.toString(), null);
		PartCatalog part = null;
		if(parts != null && parts.size() > 0)
		{
		   // A position of 0, or one past the end of the list, falls back to the first match. The
		   // method returns null when nothing matches.
		   if (position >= parts.size() || position == 0)
			   return (PartCatalog)parts.get(0);
		   else
			    return (PartCatalog)parts.get(position);
		} 
		return part; 
    } 
	public String getDisplayName()
    {
	 String jobText = getString("NAME");
	 
     // The name is preferred. When the name is blank and job.displayjobid.device is "0" (the
     // default), "-" is returned instead of the reference number.
     if (StringUtils.isBlank(jobText))
     {
     	jobText = getString("REFERENCE_NUMBER");
    
     	//based on setting whether to display JobId
     	String setting = UserSettings.getStringOrDefault("job.displayjobid.device", "0"); //$NON-NLS-1$ //$NON-NLS-2$
  
     	if (setting.equals("0")) //$NON-NLS-1$ job.displayjobid.device - hide job ID on phone.	    
     	{
      	// the job Reference Id is hidden on the phone, so return a dash.
      	return "-"; //$NON-NLS-1$
     	}
     	// An empty reference number is replaced by a pending text with the creation time, or by a
     	// not-available text when there is no creation date.
     	if (StringUtils.isEmpty(jobText))
     	{
     		Date date = getDate("CREATED_DATE");
     		if (date != null)
     			jobText = "(" + Localizer.getInstance().getString("job.reference.num.pending") + " " + DateUtils2.formatDateTime(date) + ")";
     		else
     			jobText = Localizer.getInstance().getString("job.reference.num.not.available");
     	}
     }
     	return jobText;
    }

	public void addTimer(JobAction timer)
	{
		getTimers().addAttribute(timer);
	}

	public void addPart(JobAttribute part)
	{
		getParts().addAttribute(part);
	}

	public void setContact(JobLocation newContact)
	{
		this.contact = newContact;
	}

	public void setEmailScreenShown(boolean shown)
	{
		setBoolean("EMAIL_SCREEN_SHOWN", shown);
	}

	/**
	 * Returns the invoice id of the first invoice related to the given job, or 0.
	 */
	public int getRelatedJobValue(int relatedJobId)
	{
			// Only the first invoice returned is used. 0 means no related invoice was found.
			StringBuffer query = new StringBuffer("RELATED_JOB_ID")
							.append(" = '")
							.append(relatedJobId)
							.append("'");// $NON-NLS-1$
			SortableList invoices =  com.brasatix.device.system.service.ServiceManager.getInstance()
                                                                    .getPersistenceService()
                                                                    .queryWhere(Invoice.INVOICE_TABLE, query.toString(), null);
		    if(invoices != null && invoices.size() >0)
		    {
		       Invoice invoice = (Invoice)invoices.get(0);
		       return invoice.getInvoiceId();
		    }
		    return 0;
		    
	}
	
	public SortableList findPartsByBarcode(String barcode)
	{
		  // Each call resets the barcode results. partNames and partNumbers stay index-aligned
		  // with barcodeParts, using "" in place of null.
		  barcodeParts = null;
		  partNames = new SortableList();
		  partNumbers = new SortableList();
		  
		  if(barcodeParts == null)
		  {
				StringBuffer query = new StringBuffer("BARCODE")
                .append(" = '")
                .append(escapeQuotes(barcode))
                .append("'");   
				barcodeParts = com.brasatix.device.system.service.ServiceManager.getInstance()
                                                                 .getPersistenceService()
                                                                 .queryWhere(PartCatalog.PART_CATALOG_TABLE, query.toString(), null);
				
				if(barcodeParts != null)
				{
					for(int i = 0; i < barcodeParts.size(); i++)
					{
						PartCatalog part = (PartCatalog)barcodeParts.get(i);
						partNames.add(part.getPartsName() != null ? part.getPartsName() : "");
						partNumbers.add(part.getPartsNumber() != null ? part.getPartsNumber() : "");
					}
				}
		  }
		  return barcodeParts;
	}
	/**
	 *  Returns the job Id to be displayed in NotifcationList Item
	 */
	public String getDisplayJobId()
	{
		// the contact's location name takes precedence.
		JobLocation contact = getContact();
		// A non-empty contact location name wins over every other choice.
		if (contact != null && !StringUtils.isEmpty(contact.getLocationName()))
		{
			return contact.getLocationName();
		}
		// check setting whether to display JobId
		String setting = UserSettings.getStringOrDefault("job.displayjobid.device", "0"); //$NON-NLS-1$ //$NON-NLS-2$
	
		// When the job id is hidden, "-" is returned if there is no name, and "" is returned if a
		// name exists.
		if ((setting.equals("0")) && (getString("NAME").trim().equals(""))) //$NON-NLS-1$ job.displayjobid.device - hide job ID on phone.	    
		{
			// Reference Id is hidden and there is no Name
			return "-"; //$NON-NLS-1$
		}
		else if((setting.equals("0")) && (!(getString("NAME").trim().equals("")))) 
		{
      	// Reference Id is hidden and the Name is displayed instead
      	return "";
		}	 
	
		String contents = getString("REFERENCE_NUMBER");
	
		// if value is null or empty then ...
		if (StringUtils.isEmpty(contents))
		{
			Date date = getDate("CREATED_DATE");
			if (date != null)
				contents = "(" + Localizer.getInstance().getString("job.reference.num.pending") + " " + DateUtils2.formatDateTime(date) + ")";
			else
				contents = Localizer.getInstance().getString("job.reference.num.not.available");
		}
	
		return contents;
	}	
	/**
	* Sets whether or not the job has been ended, but not synced up.
	* @param newEndPending Whether the job has been ended, but not 
	* synced up.
	*/
  	public void setEndPending(boolean newEndPending)
 	{
 		this.endPending = newEndPending;
 	}
 	public PartCategory getPartsCategory(int categoryId)
    {
	  StringBuffer query = new StringBuffer("PARTS_CATEGORY_ID")
                                    .append(" = '")
                                    .append(categoryId)
                                    .append("'");                
     SortableList parCatLst = com.brasatix.device.system.service.ServiceManager.getInstance()
                                                                .getPersistenceService()
                                                                .queryWhere(PartCategory.PART_CATEGORY_TABLE, query.toString(), null);
     if(parCatLst != null && parCatLst.size() > 0)
     return (PartCategory)parCatLst.get(0);
     else
     return null;
    } 
	/**
	 * @return the current status, or the localized viewed/new text if there is none
	 */
	public String getStatusText()
	{
		String statusText = getString("CURRENT_STATUS");
		
		if(StringUtils.isBlank(statusText))
		{
			statusText = getBoolean("IS_VIEWED") ? Localizer.getInstance().getString("jobs.status.viewed") : Localizer.getInstance().getString("jobs.status.new");
		}
		
		return statusText;
	}
	
	public JobAction findTimer(int actionId)
	{
		 Enumeration timers;
		 
		 for (timers = getTimerEnumeration(); timers.hasMoreElements();)
	     {
	    	 JobAction timer = (JobAction)timers.nextElement();
	    	 if (timer.getId() == actionId) return timer;
	     }
	     
	     return null;
	}
	public String getStatusKey()
	{
		String statusKey ;
		
		if(StringUtils.isBlank(getString("CURRENT_STATUS")))
		{
			statusKey = getBoolean("IS_VIEWED") ? "job_viewed" : "job_new";
		}
		else
		{
			// A non-blank CURRENT_STATUS is expected to come with an active timer; a null timer
			// here would fail on the next call.
			JobAction timer = getCurrentTimer();
	    
			if(timer.isTimerStartOption())
	    	statusKey = "job_timer_start";
			else if(timer.isTimerPauseOption())
	    	statusKey = "job_timer_paused";
			else if (timer.isTimerStopOption())
	    	statusKey = "job_timer_end";
			else
				statusKey = "jobs_status";
		}
		return statusKey;
	}

	public JobAttribute getPartById(int partId)
	{
		return getParts().getAttribute(partId);
	}

	public String getPriorityId()
	{
		return getString("PRIORITY_ID"); //$NON-NLS-1$
	}

	public String getServiceOrganizationId(){ 
		return getString("SERVICE_ORGANIZATION_ID");
	}

 	public JobActionsMessage getTimers()
	{
    	if (this.timers == null)
    	{
    		// The timers are loaded once and cached. When none are stored, an empty message for
    		// this job id is created so callers never receive null.
    		this.timers = (JobActionsMessage)ServiceManager.getInstance().getPersistenceService().load(JobActionsMessage.descriptor, new Integer(getId()));
    		
    		if (this.timers == null) this.timers = new JobActionsMessage(getId());
    	}
    	
    	return this.timers;
	}

	/**
	 * Returns the active timer with the latest execution date.
	 */
	public JobAction getCurrentTimer()
	{
		 long maxExec = 0;
	     JobAction current = null;
	     Enumeration timers;
		
		 for (timers = getTimerEnumeration(); timers.hasMoreElements();)
		 {
			 JobAction timer = (JobAction)timers.nextElement();
		     long exec = timer.getLong("EXECUTION_DATE");
		
		     // <= lets a later timer with an equal execution date replace an earlier one. Because
		     // maxExec starts at 0, timers with a negative date are never chosen.
		     if (timer.isCompleted() && maxExec <= exec)
		     {
		    	 maxExec = exec;
		    	 current = timer;
		     }
		 }
		
		 return current;
	}

	/**
	 * Returns the active, ended timer with the latest execution date.
	 */
	public JobAction getEndedTimer()
	{
		 long maxExec = 0;
	     JobAction ended = null;
	     Enumeration timers;
		
		 for (timers = getTimerEnumeration(); timers.hasMoreElements();)
		 {
			 JobAction timer = (JobAction)timers.nextElement();
		     long exec = timer.getLong("EXECUTION_DATE");
		
		     // Same selection as getCurrentTimer, but only among timers that are ended. Returns
		     // null if no such timer exists.
		     if (timer.isCompleted() && timer.isTimerStopOption() && maxExec <= exec)
		     {
		    	 maxExec = exec;
		    	 ended = timer;
		     }
		 }
		
		 return ended;
	}

 	public boolean hasJobType()
	{
		return getInt("JOB_TYPE_ID") > 0;
	}

	public int getId()
	{
		return getInt("ID"); //$NON-NLS-1$
	}

 	public JobAttributesMessage getParts()
	{
		int jobId = getInt("ID"); //$NON-NLS-1$

		if (this.parts == null)
		{
			// Loaded once and cached. An empty message is created when nothing is stored.
			this.parts = (JobAttributesMessage)ServiceManager.getInstance().getPersistenceService().load(JobAttributesMessage.descriptor, new Integer(jobId));
		
			if (this.parts == null) this.parts = new JobAttributesMessage(jobId);
		}
		
		return this.parts;
	}

	public JobLocation getContact()
	{
		int jobId = getInt("ID"); //$NON-NLS-1$

		// contactLoaded stops a missing contact from being looked up again on every call. A
		// contact passed to setContact is returned without any load.
		if (!contactLoaded && this.contact == null)
		{
			this.contact = (JobLocation)ServiceManager.getInstance().getPersistenceService().load(JobLocation.JOB_LOCATION, new Integer(jobId));
			contactLoaded = true;
		}

		return this.contact;
	}

	/**
	* Gets the time at which the job has ended.
	* @return The time at which the job ended.
	*/
  	public java.util.Date getActualEnd()
  	{
  		return getDate("ACTUAL_END"); //$NON-NLS-1$
  	}

  	public Enumeration getTimerEnumeration()
  	{
  		return getTimers().elements();
  	}

  	public Enumeration getPartEnumeration()
  	{
  		return getParts().elements();
  	}

  	public void refreshCaches()
  	{
  		evictCaches(getId());
  	}

	/**
	 * Updates the status fields from the current timer and saves the job.
	 */
	public synchronized int saveJob()
	{
		// The cached child lists are saved along with the job, like the contact below.
		if (this.timers != null) timers.register();
	    if (this.parts != null) parts.register();
	    if (this.contact != null)
	    {
	        this.contact.register();
	    }
	
	    JobAction current = getCurrentTimer();
	
	    // When a current timer exists, the job is marked viewed and takes the timer's status.
	    // Without one, both status and end time are cleared.
	    if (current != null)
	    {
	    	setBoolean("IS_VIEWED", true);
	        setValue("CURRENT_STATUS", (Object) current.getName());
	        
	        // This applies only when an end is pending and ACTUAL_END is already set. The end time
	        // is replaced by the latest ended timer's end time, or cleared if there is none, and
	        // the pending flag is reset.
	        if (this.endPending && getDate("ACTUAL_END") != null) // scenario: completed the day before
	        {
	        	JobAction timer = getEndedTimer();
	        	
	        	if (timer == null)
	            {
	        		setValue("ACTUAL_END", (Object) null);
	            }
	        	else
	        	{
	        		setValue("ACTUAL_END", (Object) timer.getExecutionDate());
	        	}
	        	
	            this.endPending = false;
	        }
	    }
	    else
	    {
	        setValue("CURRENT_STATUS", (Object) null);
	        setValue("ACTUAL_END", (Object) null);
	    }
	
	    return ServiceManager.getInstance().getPersistenceService().save(this);
	}

	/**
	*  If job locking is turned on, this method tells whether this
    * job is THE LOCKING JOB. If job locking is turned off, this always
    * returns true.
    */
	public boolean isLockingJob()
	{
		// The job's own id is the default, so while no locking job is stored, every job counts as
		// the locking job.
		if (!UserSettings.getBoolean("job.allowlocking", false)) return true; //job locking is turned off
		else return this.getId() == UserSettings.getInt("LockingJobId", this.getId()); //$NON-NLS-1$
	}
	@Override
	public String toString()
	{
		return getDisplayName();
	}
	
	public boolean isEmailFlagShown()
	{
    	// The flag is shown only if the job flag is set and the show.job.email setting is on. That
    	// setting defaults to off.
    	return (getBoolean("EMAIL_FLAG") && UserSettings.getBoolean("show.job.email", false));
	}
	public boolean isAttachedToInvoice()
	{
    	return getBoolean("IS_JOB_ATTACH_TO_INVOICE");
	}
	public boolean isEmailScreenShownFlag()
	{
    	return getBoolean("EMAIL_SCREEN_SHOWN");
	}
	public boolean canUpdateCustEmail()
	{
    	return getBoolean("CAN_UPDATE_CUST_EMAIL");
	}
	public boolean isPublicFormAssociated()
	{
    	return getBoolean("IS_PUBLIC_FORM_ASSOCIATED");
	}
	
	
}
