/*
 * Persists the attribute list of one job type under that type's id. It uses the same column names
 * as JobTypeActions but a different object type name, so the two kinds of record are stored apart
 * even for the same id. List handling comes from BaseMessage.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;

public class JobTypeAttributes extends BaseMessage {
    private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
    static {
    	fieldDefinitions.put(Integer.toString(0),new Column[] {
    			new Column("JOB_TYPE_ID", (byte) 2, 1),
    			new Column("ATTRIBUTE_LIST", (byte) 9)
            });
    }

    public static final ObjectType JOB_TYPE_ATTRIBUTES = new ObjectType("JobTypeAttributes", fieldDefinitions, JobTypeAttributes.class);

    private SortableList items = null;
    
    public JobTypeAttributes() {
         super(JOB_TYPE_ATTRIBUTES);
    }
    
    /**
     * Used by JobType when storage holds no attributes for the type id.
     */
    public JobTypeAttributes(int id) {
    	super(JOB_TYPE_ATTRIBUTES);
        
        setInt("JOB_TYPE_ID", id);
    }
}
