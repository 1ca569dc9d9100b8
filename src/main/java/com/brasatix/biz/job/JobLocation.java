/*
 * Defines a persistent record of where a job takes place: contact name and phone, address,
 * location name and, in one of two column layouts, a customer email. The two layouts are stored in
 * fieldTable under the keys "1" and "0". The JOB_LOCATION type's getOptions returns 1 for versions
 * above 21 and 0 otherwise, matching those keys. The getters read columns by name through the
 * inherited PersistentObject accessors. register hands the instance to the persistence service to
 * be saved.
 */
package com.brasatix.biz.job;

import com.brasatix.biz.location.Address;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

/**
 * Class that encapsulates a job location instance
 */
public class JobLocation extends PersistentObject {

    private static final EnumerableHashMap fieldTable = new EnumerableHashMap();

    static {
        fieldTable.put(Integer.toString(1),
                              new Column[]{
                                      new Column("JOB_ID", (byte) 2, 1),
                                      new Column("CONTACT_NAME", (byte) 7),
                                      new Column("CONTACT_PHONE", (byte) 7),
                                      new Column("ADDRESS", (byte) 11),
                                      new Column("LOCATION_NAME", (byte) 7),
                                      new Column("CUSTOMER_EMAIL_ID", (byte) 7)
                              }
        );
        // Layout "0" has the same columns as layout "1" except CUSTOMER_EMAIL_ID.
        fieldTable.put(Integer.toString(0),
                              new Column[]{
                                      new Column("JOB_ID", (byte) 2, 1),
                                      new Column("CONTACT_NAME", (byte) 7),
                                      new Column("CONTACT_PHONE", (byte) 7),
                                      new Column("ADDRESS", (byte) 11),
                                      new Column("LOCATION_NAME", (byte) 7)
                              }
        );
    }

    /**
     * The constructor passes this type descriptor to the superclass. Its anonymous subclass
     * overrides getOptions.
     */
    public final static ObjectType JOB_LOCATION = new ObjectType("JobLocation", fieldTable, JobLocation.class) {
        @Override
        public int getOptions(int version) {
            // Example: version 22 gives 1 and version 21 gives 0.
            if (version > 21) {
                return 1;
            }

            return 0;
        }
    };

    public JobLocation() {
        super(JobLocation.JOB_LOCATION);
    }

    public Address getAddress() {
        return (Address) getValue("ADDRESS");
    }

    /**
     * Contact name and phone use getStringOr with an empty-string fallback, unlike the location
     * name and customer email, which use plain getString.
     */
    public String getContactName() {
        return getStringOr("CONTACT_NAME", "");
    }

    public String getContactPhone() {
        return getStringOr("CONTACT_PHONE", "");
    }

    public String getLocationName() {
        return getString("LOCATION_NAME");
    }

    public void register() {
        ServiceManager.getInstance().getPersistenceService().save(this);
    }

    public String getCustomerEmail() {
        return getString("CUSTOMER_EMAIL_ID");
    }

}
