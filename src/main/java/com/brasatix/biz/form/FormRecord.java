/*
 * Persists a form's header row (id, version, title, flags, description and email settings) and
 * attaches its FormFields, which are stored separately under the same id. Readers call getPages or
 * getElements, which load the FormFields on first use and cache them in pages. Writers add fields
 * or a field list, then call save, which writes this row and then the cached fields. removeForm
 * deletes both stores by id, while loadForm fetches only the header row.
 */
package com.brasatix.biz.form;

import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;

import java.util.Enumeration;

public class FormRecord extends PersistentObject
{
    /**
     * Column sets keyed by option number as a string; key "1" holds the seven columns of key "0"
     * plus EMAIL_FORM_FLAG and EMAIL_FORM_IDS.
     */
    private static final EnumerableHashMap definitionCache = new EnumerableHashMap();

    static
    {
        definitionCache.put(Integer.toString(1),
                new Column[] {
                        new Column("ID", (byte) 2, 1),
                        new Column("VERSION", (byte) 2),
                        new Column("TITLE", (byte) 7),
                        new Column("IS_AD_HOC", (byte) 6),
                        new Column("IS_VIEWED", (byte) 6),
                        new Column("IS_SYNCHRONOUS_SUBMIT", (byte) 6),
                        new Column("DESCRIPTION", (byte) 7),
                        new Column("EMAIL_FORM_FLAG", (byte) 2),
                        new Column("EMAIL_FORM_IDS", (byte) 7)
                });
        definitionCache.put(Integer.toString(0),
                new Column[] { new Column("ID", (byte) 2, 1), new Column("VERSION", (byte) 2),
                        new Column("TITLE", (byte) 7), new Column("IS_AD_HOC", (byte) 6),
                        new Column("IS_VIEWED", (byte) 6), new Column("IS_SYNCHRONOUS_SUBMIT", (byte) 6),
                        new Column("DESCRIPTION", (byte) 7) });
    }

    public static final ObjectType formDefinition = new ObjectType("Form", definitionCache, FormRecord.class)
    {
        // Schema versions up to 12 map to option 0 and later ones to option 1, the two keys of
        // definitionCache, so schema 12 gives 0 and schema 13 gives 1.
        @Override
        public int getOptions(int schemaVersion)
        {
            if(schemaVersion <= 12)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    };

    public static final RecordCondition adHocFlag = new RecordCondition("IS_AD_HOC", 1, Boolean.TRUE);

    private FormFields pages;
    private KeyStateFlags fields;


    public FormRecord()
    {
        super(formDefinition);
    }

    /**
     * Sets only these header columns; IS_VIEWED and the email columns stay unset, and no
     * FormFields exists until a field is added or getPages runs.
     */
    public FormRecord(int formId, int formVersion, String title, boolean isAdHOc, boolean isSynSubmit, String description)
    {
        super(formDefinition);
        this.setInt("ID", formId);
        this.setInt("VERSION", formVersion);
        this.setValue("TITLE", title);
        this.setBoolean("IS_AD_HOC", isAdHOc);
        this.setBoolean("IS_SYNCHRONOUS_SUBMIT", isSynSubmit);
        this.setValue("DESCRIPTION", description);
    }

    /**
     * Removes the header row first and then the FormFields row stored under the same id.
     */
    public static void removeForm(int id)
    {
        ServiceManager.getInstance().getPersistenceService().deleteObject(formDefinition, new Integer(id));
        ServiceManager.getInstance().getPersistenceService().deleteObject(FormFields.descriptor, new Integer(id));
    }

    public static FormRecord loadForm(int id)
    {
        return (FormRecord) ServiceManager.getInstance().getPersistenceService().load(formDefinition, new Integer(id));

    }

    public Enumeration getElements()
    {
        return this.getPages().getFieldElements();
    }

    /**
     * When nothing is cached, an empty FormFields for this id is created without loading the
     * stored one, and its FIELD_LIST is then overwritten with the draft's list.
     */
    public void setFieldList(FormDraftFieldsRecord fieldList)
    {
        int id = getId();
        if(pages == null && pages == null)
        {
            pages = new FormFields(id);
        }
        pages.setValue("FIELD_LIST", fieldList.getFieldList());
    }

    /**
     * When nothing is cached, a new empty FormFields is started rather than loading the stored
     * one, so the field joins only what this instance holds.
     */
    public void addField(FormField field)
    {
        if(pages == null)
        {
            pages = new FormFields(getId());
        }
        pages.addField(field);
    }

    public void setPages(FormFields pages)
    {
        this.pages = pages;
    }

    public void setEmailFormIds(String emailFormIds)
    {
        setValue("EMAIL_FORM_IDS", emailFormIds);
    }

    /**
     * Loads the FormFields stored under this form's ID on the first call and caches it; when none
     * is stored an empty one with the same id is used, so callers never get null. ID must be set
     * before the first call because it is read up front.
     */
    public FormFields getPages()
    {
        int id = getId();
        if(pages == null)
        {
            pages = (FormFields) ServiceManager.getInstance().getPersistenceService().load(FormFields.descriptor, new Integer(id));
            if(pages == null)
            {
                pages = new FormFields(id);
            }
        }
        return pages;
    }

    /**
     * Goes through getPages, so a stored field set is loaded before its values are cleared.
     */
    public void clearPages()
    {
        getPages().clearValues();
    }

    public void setEmailFormFlag(int intEmailFormFlag)
    {
        setInt("EMAIL_FORM_FLAG", intEmailFormFlag);
    }

    public boolean isSynchronousSubmit()
    {
        return getBoolean("IS_SYNCHRONOUS_SUBMIT");
    }

    public int getId()
    {
        return getInt("ID");
    }

    public String getTitle()
    {
        return getString("TITLE");
    }

    public boolean isAdHoc()
    {
        return getBoolean("IS_AD_HOC");
    }

    /**
     * One KeyStateFlags is reused across calls, and every field of the current pages is loaded
     * into it on each call rather than into a fresh instance.
     */
    public KeyStateFlags getFieldList()
    {
        if(fields == null)
        {
            fields = new KeyStateFlags();
        }
        SortableList formFields = getPages().getFields();

        for(int i = 0; i < formFields.size(); i++)
        {
            FormField field = ((FormField) formFields.get(i));
            fields.loadFrom(field);
        }
        return fields;
    }

    public void save()
    {

        // The header is saved first; the fields are written only when a FormFields has been loaded
        // or set and is not empty, so an untouched form writes no field row.
        ServiceManager.getInstance().getPersistenceService().save(this);
        if(pages != null && !pages.isEmpty())
        {
            ServiceManager.getInstance().getPersistenceService().save(pages);
        }
    }

    public String getEmailFormIds()
    {
        return getString("EMAIL_FORM_IDS");
    }

    /**
     * EMAIL_FORM_FLAG is a bit set where 1 enables email, 2 allows attaching and 4 allows sending;
     * a missing value counts as 0, and all three checks also need the show.form.email setting,
     * default false. For example, flag 5 with the setting on is enabled and sendable but not
     * attachable.
     */
    public boolean isEmailEnabled()
    {
        return UserSettings.getBoolean("show.form.email", false) && (getIntOr("EMAIL_FORM_FLAG", 0) & 1) == 1;
    }

    public boolean isEmailAttachable()
    {
        return UserSettings.getBoolean("show.form.email", false) && (getIntOr("EMAIL_FORM_FLAG", 0) & 2) == 2;
    }

    public boolean isEmailSendable()
    {
        return UserSettings.getBoolean("show.form.email", false) && (getIntOr("EMAIL_FORM_FLAG", 0) & 4) == 4;
    }
}
