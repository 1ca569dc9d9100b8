/*
 * Maps one job action to persisted columns such as name, flags, form id, timer option, execution
 * date and e-mail ids. A static block builds three column layouts keyed "0" to "2", each adding
 * one column to the one before. getOptions turns a version number into one of those keys.
 * Accessors read columns by name, and two alias methods expose the e-mail columns under other
 * names. Two actions are equal when their ID and JOB_ID match.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

import java.util.Date;

public class JobAction extends PersistentObject
{
    /**
     * Key of the newest layout, the one that includes CUSTOMER_EMAIL_ID.
     */
    private static final int VERSION_MAX = 2;
    /**
     * Maps a layout key, the version number as a string, to that version's Column array.
     */
    private static final EnumerableHashMap COLUMNS = new EnumerableHashMap();
    public static final ObjectType TYPE;
    
    static
    {
        // column type codes: 2 int, 5 date, 6 boolean, 7 string
        Column[] c1 =
       {
           new Column("ID", (byte) 2, 1),
           new Column("JOB_ID", (byte) 2),
           new Column("SEQUENCE_NUMBER", (byte) 2),
           new Column("NAME", (byte) 7),
           new Column("REQUIRED", (byte) 6),
           new Column("REPEATABLE", (byte) 6),
           new Column("COMPLETED", (byte) 6),
           new Column("ACTION_STRING", (byte) 7),
           new Column("FORM_ID", (byte) 2),
           new Column("EXECUTION_DATE", (byte) 5),
           new Column("TIMER_OPTIONS_ID", (byte) 2),
        };
       // Layout "0" has eleven columns and no e-mail fields.
       COLUMNS.put(Integer.toString(0), c1);

       //The EMAIL_IDS field was added in this version.
       Column[] c2 =
       {
           new Column("ID", (byte) 2, 1),
           new Column("JOB_ID", (byte) 2),
           new Column("SEQUENCE_NUMBER", (byte) 2),
           new Column("NAME", (byte) 7),
           new Column("REQUIRED", (byte) 6),
           new Column("REPEATABLE", (byte) 6),
           new Column("COMPLETED", (byte) 6),
           new Column("ACTION_STRING", (byte) 7),
           new Column("FORM_ID", (byte) 2),
           new Column("EXECUTION_DATE", (byte) 5),
           new Column("TIMER_OPTIONS_ID", (byte) 2),
           new Column("EMAIL_IDS", (byte) 7),
        };
        COLUMNS.put(Integer.toString(1), c2);

        //The CUSTOMER_EMAIL_ID field was added in this version.
        Column[] c3 =
       {
           new Column("ID", (byte) 2, 1),
           new Column("JOB_ID", (byte) 2),
           new Column("SEQUENCE_NUMBER", (byte) 2),
           new Column("NAME", (byte) 7),
           new Column("REQUIRED", (byte) 6),
           new Column("REPEATABLE", (byte) 6),
           new Column("COMPLETED", (byte) 6),
           new Column("ACTION_STRING", (byte) 7),
           new Column("FORM_ID", (byte) 2),
           new Column("EXECUTION_DATE", (byte) 5),
           new Column("TIMER_OPTIONS_ID", (byte) 2),
           new Column("EMAIL_IDS", (byte) 7),
           new Column("CUSTOMER_EMAIL_ID", (byte) 7),
        };
        COLUMNS.put(Integer.toString(VERSION_MAX), c3);

        // The anonymous subclass supplies the rule that picks a column layout for a given version.
        TYPE = new ObjectType("JobAction", COLUMNS, JobAction.class)
        {
            @Override
            public int getOptions(int version)
            {
				// Versions up to 13 map to 0, 14 through 21 to 1, and anything higher to 2. Each
				// result matches a COLUMNS key; for example, version 20 gives 1, the layout with
				// EMAIL_IDS but no CUSTOMER_EMAIL_ID.
				if (version <= 13)
                    return 0;
                else if (version > 13 && version <= 21)
                    return 1;
                else
                    return 2;
            }
        };
    }           
    
    public void setEmailIds(String emailIds)
    {
        setValue("EMAIL_IDS", emailIds);
    }           
    
    public Date getExecutionDate()
    {
        return getDate("EXECUTION_DATE");
    }
    
    public void setCustomerEmailId(String customerEmailId)
    {
        setValue("CUSTOMER_EMAIL_ID", customerEmailId);
    }           
    
    /**
     * TIMER_OPTIONS_ID 3 means stop. The start and pause checks below use 1 and 2, so any other
     * value matches none of the three.
     */
    public boolean isTimerStopOption()
    {
        int checked = getInt("TIMER_OPTIONS_ID");
        return (checked == 3);
    }           
    
    public boolean isCompleted()
    {
        return getBoolean("COMPLETED");
    }           
    
    public boolean isTimerPauseOption()
    {
        int checked = getInt("TIMER_OPTIONS_ID");
        return (checked == 2);
    }           
    
    public int getFormId()
    {
        return getInt("FORM_ID");
    }           
    
    /**
     * Identity is ID plus JOB_ID, so the same action id under a different job is not equal. Null
     * or non-JobAction arguments give false.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean rc = false;

        if (obj != null)
        {
            if (obj == this)
            {
                rc = true;
            }
            else if (obj instanceof JobAction)
            {
                JobAction other = (JobAction)obj;

                // Only these two columns are compared; name, flags and dates are ignored.
                rc = (other.getInt("ID") == getInt("ID")
                        && other.getInt("JOB_ID") == getInt("JOB_ID"));
            }
        }

        return rc;
    }           
    
    public String getActionString()
    {
        return getString("ACTION_STRING");
    }           
    
    public int getId()
    {
        return getInt("ID");
    }           
    
    public int getJobId()
    {
        return getInt("JOB_ID");
    }                       
    
    public String getName()
    {
        return getString("NAME");
    }           
    
    public boolean isTimerStartOption()
    {
        int checked = getInt("TIMER_OPTIONS_ID");
        return (checked == 1);
    }           
    
    public boolean isRepeatable()
    {
        return getBoolean("REPEATABLE");
    }           
    
    public boolean isRequired()
    {
        return getBoolean("REQUIRED");
    }           
    
    public int getSequenceNumber()
    {
        return getInt("SEQUENCE_NUMBER");
    }           

    /**
     * Starts empty with the shared TYPE; columns are filled by setters or by the persistence
     * layer.
     */
    public JobAction()
    {
        super(TYPE);
    }           

    public String getEmailIds()
    {
        return getString("EMAIL_IDS");
    }

    public String getCustomerEmailId()
    {
        return getString("CUSTOMER_EMAIL_ID");
    }

    /** The e-mail ids the event carries as EID: those JobEmailForm gathered (EMAIL_IDS). */
    public String getFormEntryId()
    {
        return getEmailIds();
    }

    /** The customer e-mail the event carries as PFEID: CustomerEmailForm's (CUSTOMER_EMAIL_ID). */
    public String getParentEntryId()
    {
        return getCustomerEmailId();
    }
}
