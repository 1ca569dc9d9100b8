/*
 * Persists the action list of one job type under that type's id in JOB_TYPE_ID, with the list in
 * ATTRIBUTE_LIST. It has a single column set (key "0"). The add and element methods JobType calls
 * come from Message.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;

public class JobTypeActions extends Message {
	private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
    static {
    	fieldDefinitions.put(Integer.toString(0),new Column[] {
    			new Column("JOB_TYPE_ID", (byte) 2, 1),
    			new Column("ATTRIBUTE_LIST", (byte) 9)
            });
    }
	public static final ObjectType JOB_TYPE_ACTIONS = new ObjectType("JobTypeActions", fieldDefinitions, JobTypeActions.class);

    public JobTypeActions() {
        super(JOB_TYPE_ACTIONS);
    }
    
    /**
     * Used by JobType when storage holds no actions for the type id.
     */
    public JobTypeActions(int id) {
    	super(JOB_TYPE_ACTIONS);
        
        setInt("JOB_TYPE_ID", id);
    }
}
