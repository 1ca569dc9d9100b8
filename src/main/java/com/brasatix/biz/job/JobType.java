/*
 * Stores a job type record whose set of columns depends on the storage version. The descriptor
 * maps a version to one of four column sets, keyed "0" to "3", and each set adds columns to the
 * one before it. The attribute and action lists live in separate records keyed by the same id.
 * They load lazily on first access and start empty when storage has none. save registers whichever
 * lists were loaded, then saves the type itself and clears the modified flag. The evict methods
 * delete child records, and evictFromCache deletes all three records.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Enumeration;

public class JobType extends PersistentObject {
	/**
	 * Values of the JOB_NAME_VISIBLE column. getJobNameVisibility returns NAME_DEFAULT when the
	 * column holds no value.
	 */
	public static int NAME_DEFAULT = 1;
	public static int NAME_HIDDEN = 0;
	public static int NAME_VISIBLE = 2;
    
    /**
     * Column sets keyed by an option number written as a string; getOptions below turns a storage
     * version into that number. ID is the only column given a third Column argument.
     */
    private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
    static {
    	// Option 3 is option 2 plus the public-form and customer-email flags.
    	fieldDefinitions.put(Integer.toString(3),new Column[] {
    			new Column("ID", (byte) 2, 1),
    			new Column("NAME", (byte) 7),
    			new Column("COMPLEXITY", (byte) 6),
    			new Column("JOB_NAME_VISIBLE", (byte) 2),
    			new Column("EMAIL_FLAG",(byte) 6),
    			new Column("IS_PUBLIC_FORM_ASSOCIATED",(byte) 6),
    			new Column("CAN_UPDATE_CUST_EMAIL",(byte) 6)            
            });

    	
    	fieldDefinitions.put(Integer.toString(2),new Column[] {
    			new Column("ID", (byte) 2, 1),
    			new Column("NAME", (byte) 7),
    			new Column("COMPLEXITY", (byte) 6),
    			new Column("JOB_NAME_VISIBLE", (byte) 2),
    			new Column("EMAIL_FLAG",(byte) 6)
            });
    	
    	fieldDefinitions.put(Integer.toString(1),new Column[] {
    			new Column("ID", (byte) 2, 1),
    			new Column("NAME", (byte) 7),
    			new Column("COMPLEXITY", (byte) 6),
    			new Column("JOB_NAME_VISIBLE", (byte) 2)    			
            });

    	
		fieldDefinitions.put(Integer.toString(0),new Column[] {
    			new Column("ID", (byte) 2, 1),
    			new Column("NAME", (byte) 7),
    			new Column("COMPLEXITY", (byte) 6)

            });	
    }
    
    /**
     * Worked example: version 6 gives option 0 (ID, NAME and COMPLEXITY only), version 10 gives 1,
     * version 14 gives 2 and version 22 gives 3.
     */
    public static final ObjectType JOB_TYPE_DESCRIPTOR = new ObjectType("JobType", fieldDefinitions, JobType.class){
    	@Override
    	public int getOptions(int version) {
			if(version <= 6)
				return 0;
			if(version <= 13)
				return 1;
			if(version > 13 && version <= 21)
				return 2;
			return 3;
    	}
	};
    
    /**
     * Set only by markModified and cleared only by a successful call through save.
     */
    private boolean modified = false;
    /**
     * Both stay null until first read, so save registers only the lists that this instance
     * actually loaded or created.
     */
    private JobTypeActions actions;
    private JobTypeAttributes attributes;

    public JobType(){
    	super(JOB_TYPE_DESCRIPTOR);
    }
    
    /**
     * Only ID and NAME are set here, so isComplex reads false and getJobNameVisibility reads
     * NAME_DEFAULT until those columns are filled.
     */
    public JobType(int id, String name) {
    	super(JOB_TYPE_DESCRIPTOR);
    	
    	setInt("ID", id);
    	setValue("NAME", (Object) name);
    }

    /**
     * Removes the type and its attribute and action rows from storage, all keyed by the same
     * id.
     */
    public static void evictFromCache(int id) {
    	// Same boxed id key that getActions and getAttributes pass to load.
    	Integer typeId = new Integer(id);
    	ServiceManager.getInstance().getPersistenceService().deleteObject(JobTypeAttributes.JOB_TYPE_ATTRIBUTES, typeId);
    	ServiceManager.getInstance().getPersistenceService().deleteObject(JobTypeActions.JOB_TYPE_ACTIONS, typeId);
        ServiceManager.getInstance().getPersistenceService().deleteObject(JOB_TYPE_DESCRIPTOR, typeId);
    }

    private JobTypeActions getActions() {
    	// Loads once per instance. A stored record wins; otherwise an empty list tied to this
    	// type's id is created but not persisted until save.
    	if(actions == null) {
    		actions = (JobTypeActions)ServiceManager.getInstance().getPersistenceService().load(
    				JobTypeActions.JOB_TYPE_ACTIONS, new Integer(getId()));
    		if(actions == null) {
    			actions = new JobTypeActions(getId());
    		}
    	}
    	return actions;
    }

    public String getDisplayName(){
    	// Only NAME_VISIBLE (2) adds the "(*)" marker; NAME_DEFAULT and NAME_HIDDEN both give the
    	// plain label.
    	if( getJobNameVisibility() == JobType.NAME_VISIBLE){
    		return Localizer.getInstance().getString("jobs.create.job.name")+"(*)";
    	}else{
    		return Localizer.getInstance().getString("jobs.create.job.name");
    	}
    }
    
    public void addAction(JobAction action){
    	// Goes through getActions so any stored list is loaded first and the action is added to it
    	// rather than to a fresh empty list.
    	getActions().addAttribute(action);
    }
    
    public void addAttribute(JobAttribute attribute){
    	getAttributes().addAttribute(attribute);
    }
    
    public void markModified() {
    	modified = true;
    }
    
    public boolean isModified() {
    	return modified;
    }

    public int getId() {
        return getInt("ID");
    }
    
    public boolean isComplex() {
    	return getBooleanOr("COMPLEXITY", false);
    }
    
    public int getJobNameVisibility(){
        return getIntOr("JOB_NAME_VISIBLE", NAME_DEFAULT);
    }
    
    public JobTypeAttributes getAttributes() {
    	int id = getInt("ID");

    	if(attributes == null) {
    		attributes = (JobTypeAttributes)ServiceManager.getInstance().getPersistenceService().load(
    				JobTypeAttributes.JOB_TYPE_ATTRIBUTES, new Integer(id));
    		if(attributes == null) {
    			attributes = new JobTypeAttributes(id);
    		}
    	}
    	return attributes;
    }
    
    public Enumeration enumerateAttributes() {
		return getAttributes().elements();
    }

    public Enumeration enumerateActions() {
		return getActions().elements();
    }
    
    /**
     * Child lists are registered before the type itself is saved; the returned id comes from the
     * persistence service.
     */
    public int save() {
    	if(actions != null) {
    		actions.register();
    	}
    	if(attributes != null) {
    		attributes.register();
    	}
        int id = ServiceManager.getInstance().getPersistenceService().save(this);
        this.modified = false;
        return id;
    }
    
    public void evictActions() {
    	// Deletes only the stored record; an actions list already cached in this instance is kept
    	// and still returned by getActions.
    	ServiceManager.getInstance().getPersistenceService().deleteObject(JobTypeActions.JOB_TYPE_ACTIONS, 
    			new Integer(getInt("ID")));
    }

    public void evictAttributes() {
    	ServiceManager.getInstance().getPersistenceService().deleteObject(JobTypeAttributes.JOB_TYPE_ATTRIBUTES, 
    			new Integer(getInt("ID")));
    }
}
