/*
 * Base for a storage back end that saves, queries, counts and deletes PersistentObject records
 * grouped by ObjectType. Its static registry maps each record type's name to its descriptor and is
 * filled when the class is initialized; PersistentObject.readObject resolves the type name written
 * in each record stream through it, so a type missing here cannot be read back. Every storage
 * operation is an abstract package-private method left to subclasses, which receive the
 * descriptor, optional RecordCondition filters, paging by start index and count, and sort or
 * filter fields.
 */
package com.brasatix.device.persistence;

import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.biz.form.CascadeListDraftData;
import com.brasatix.biz.form.FormDraftFieldsRecord;
import com.brasatix.biz.form.FormDraftRecord;
import com.brasatix.biz.form.FormField;
import com.brasatix.biz.form.FormFields;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.biz.invoice2.Invoice;
import com.brasatix.biz.invoice2.InvoicePart;
import com.brasatix.biz.invoice2.PartCatalog;
import com.brasatix.biz.invoice2.PartCategory;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobAction;
import com.brasatix.biz.job.JobActionsMessage;
import com.brasatix.biz.job.JobAttribute;
import com.brasatix.biz.job.JobAttributesMessage;
import com.brasatix.biz.job.JobLocation;
import com.brasatix.biz.job.JobReference;
import com.brasatix.biz.job.JobType;
import com.brasatix.biz.job.JobTypeActions;
import com.brasatix.biz.job.JobTypeAttributes;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.message.Message;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripCategory;
import com.brasatix.biz.mileage.TripMetaData;
import com.brasatix.biz.mileage.TripPurpose;
import com.brasatix.biz.poi.Poi;
import com.brasatix.biz.timecard.ManagedWorker;
import com.brasatix.biz.timecard.Shift;
import com.brasatix.biz.timecard.ShiftAction;
import com.brasatix.biz.timecard.TimecardAction;
import com.brasatix.biz.timecard.TimecardHistory;
import com.brasatix.biz.timecard.WeeklySummary;
import com.brasatix.biz.vehicle.Vehicle;
import com.brasatix.collections.SortableList;
import com.brasatix.device.DeviceProperty;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.directions.DrivingDirectionStep;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.resources.PropertyRecord;

import java.util.Hashtable;

public abstract class RecordStore {
    // Object types by name, used to rebuild stored objects
    protected static final Hashtable registry = new Hashtable();

    static {
        // Each descriptor is keyed by its own name field, so the key matches exactly what
        // writeObject writes. Names must be distinct: Hashtable.put replaces an earlier entry
        // under the same name, and a null name or descriptor makes put throw while the class
        // initializes.
        registry.put(Address.ADDRESS_TYPE.name, Address.ADDRESS_TYPE);

        registry.put(DispatchMessage.SCHEMA.name, DispatchMessage.SCHEMA);

        registry.put(DrivingDirectionStep.DESCRIPTOR.name, DrivingDirectionStep.DESCRIPTOR);

        registry.put(FormField.descriptor.name, FormField.descriptor);

        registry.put(FormFields.descriptor.name, FormFields.descriptor);

        registry.put(FormRecord.formDefinition.name, FormRecord.formDefinition);

        registry.put(GpsFix.SCHEMA.name, GpsFix.SCHEMA);

        registry.put(Job.JOB_TABLE.name, Job.JOB_TABLE);

        registry.put(JobAction.TYPE.name, JobAction.TYPE);

        registry.put(JobActionsMessage.descriptor.name, JobActionsMessage.descriptor);

        registry.put(JobAttribute.descriptor.name, JobAttribute.descriptor);

        registry.put(JobAttributesMessage.descriptor.name, JobAttributesMessage.descriptor);

        registry.put(JobLocation.JOB_LOCATION.name, JobLocation.JOB_LOCATION);

        registry.put(Location2.LOCATION_TYPE.name, Location2.LOCATION_TYPE);

        registry.put(ManagedWorker.schema.name, ManagedWorker.schema);

        registry.put(Message.TABLE.name, Message.TABLE);

        registry.put(TimecardAction.schema.name, TimecardAction.schema);

        registry.put(UserSettingRecord.descriptor.name, UserSettingRecord.descriptor);

        registry.put(TimecardHistory.TABLE.name, TimecardHistory.TABLE);

        registry.put(JobType.JOB_TYPE_DESCRIPTOR.name, JobType.JOB_TYPE_DESCRIPTOR);
        registry.put(JobTypeActions.JOB_TYPE_ACTIONS.name, JobTypeActions.JOB_TYPE_ACTIONS);
        registry.put(JobTypeAttributes.JOB_TYPE_ATTRIBUTES.name, JobTypeAttributes.JOB_TYPE_ATTRIBUTES);
        registry.put(JobReference.TYPE.name, JobReference.TYPE);

        registry.put(DeviceProperty.schema.name, DeviceProperty.schema);
        registry.put(PropertyRecord.DESCRIPTOR.name, PropertyRecord.DESCRIPTOR);

        registry.put(Poi.SCHEMA.name, Poi.SCHEMA);
        registry.put(MultiMediaMessage.definition.name, MultiMediaMessage.definition);
        // Fully qualified names are used because these classes are not imported.
        registry.put(com.brasatix.biz.form.CascadeListData.table.name, com.brasatix.biz.form.CascadeListData.table);
        registry.put(com.brasatix.biz.form.CascadeDataLog.table.name, com.brasatix.biz.form.CascadeDataLog.table);

        registry.put(GpsStitchData.SCHEMA.name, GpsStitchData.SCHEMA);

        registry.put(Trip.tripType.name, Trip.tripType);
        registry.put(TripCategory.categoryType.name, TripCategory.categoryType);
        registry.put(TripMetaData.META_DATA.name, TripMetaData.META_DATA);
        registry.put(TripPurpose.TRIP_PURPOSE.name, TripPurpose.TRIP_PURPOSE);

        registry.put(PartCategory.PART_CATEGORY_TABLE.name, PartCategory.PART_CATEGORY_TABLE);
        registry.put(PartCatalog.PART_CATALOG_TABLE.name, PartCatalog.PART_CATALOG_TABLE);
        registry.put(Invoice.INVOICE_TABLE.name, Invoice.INVOICE_TABLE);
        registry.put(InvoicePart.INVOICE_PART_TABLE.name, InvoicePart.INVOICE_PART_TABLE);
        registry.put(WeeklySummary.descriptor.name, WeeklySummary.descriptor);

        registry.put(Shift.schema.name, Shift.schema);
        registry.put(ShiftAction.schema.name, ShiftAction.schema);

        registry.put(Vehicle.TYPE.name, Vehicle.TYPE);
        // This Vehicle comes from the poi package and is a different class from the imported
        // Vehicle above, so its descriptor is registered separately.
        registry.put(com.brasatix.biz.poi.Vehicle.SCHEMA.name, com.brasatix.biz.poi.Vehicle.SCHEMA);

        registry.put(FormDraftRecord.DESCRIPTOR.name, FormDraftRecord.DESCRIPTOR);
        registry.put(FormDraftFieldsRecord.DESCRIPTOR.name, FormDraftFieldsRecord.DESCRIPTOR);
        registry.put(CascadeListDraftData.table.name, CascadeListDraftData.table);
    }


    abstract void initialize();

    abstract void deleteAll(ObjectType tableDefinition);

    abstract SortableList queryByName(ObjectType rs, String name);

    /**
     * Takes a whole list of records for one type, alongside the single-record save at the end.
     */
    abstract void saveAll(ObjectType type, SortableList data);

    abstract boolean isTable(String type);

    abstract void delete(ObjectType type, Object key);

    abstract void setEnabled(boolean disabled);

    abstract int countRows(ObjectType type, RecordCondition condition, int direction);

    abstract PersistentObject findRecord(ObjectType type, Object key, int clone);

    abstract boolean exists(String name);

    abstract void close2();

    /**
     * The three query variants take a condition and a window of rows given by start index and
     * count; the sorted one adds a sort field name, and the filtered one adds a filter string as
     * well.
     */
    abstract SortableList queryRecords(ObjectType type, RecordCondition condition, int startIndex, int count);
    abstract SortableList queryRecordsSorted(ObjectType type, RecordCondition condition, int startIdx, int count, String sortField);
    abstract SortableList queryRecordsFiltered(ObjectType type, RecordCondition condition, int startIdx, int count, String sortField, String filter);
    abstract SortableList queryByType(String tablename, byte rowTypeFlag);
    /**
     * Overload of delete that takes the record itself rather than a type and key.
     */
    abstract void delete(PersistentObject record);

    /**
     * Takes a key string, a condition and an int of options together with the type.
     */
    abstract SortableList queryByNameAndKey(ObjectType type, String key, RecordCondition condition, int options);

    abstract int save(PersistentObject o);
}
