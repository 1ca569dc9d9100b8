/*
 * Keeps a persisted object's attributes in one list stored under the ATTRIBUTE_LIST value, ordered
 * by sequence number. The list is created on first use, and addAttribute keeps each id unique and
 * the order intact. getAttribute and elements read that same list, and register saves the whole
 * object through the persistence service.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Enumeration;

public abstract class BaseMessage extends PersistentObject
{
    /**
     * Only holds whatever attributes() last read; each call reloads it from the stored value
     * first.
     */
    private SortableList attributeList = null;

    private SortableList attributes()
    {
        attributeList = (SortableList)getValue("ATTRIBUTE_LIST");
        // The list is created and stored on first use, so callers never receive null and later
        // calls see the same list.
        if (attributeList == null)
        {
            attributeList = new SortableList();
            setValue("ATTRIBUTE_LIST", attributeList);
        }
        return attributeList;
    }

    public JobAttribute getAttribute(int id)
    {
    	JobAttribute attribute;
    	// Linear scan in list order; the first attribute with a matching id wins.
    	for (Enumeration attributeElements = attributes().elements() ; attributeElements.hasMoreElements() ;)
    	{
    		attribute = (JobAttribute)attributeElements.nextElement();
    		if (attribute.getId() == id){
    			return attribute;
    		}
    	}
    	
    	// A missing id is an error, never a null return.
    	throw new IllegalArgumentException ("Unable to locate attribute with id " + id);
    }

    public Enumeration elements()
    {
        return attributes().elements();
    }

    protected BaseMessage(ObjectType type)
    {
        super(type);
    }

    public void addAttribute(JobAttribute attribute)
    {
        SortableList list = attributes();

        // Any attribute with the same id is removed first, so re-adding an id replaces it rather
        // than duplicating it.
        for (int i = 0; i < list.size(); i++)
        {
            JobAttribute temp = (JobAttribute)list.get(i);
            if (temp.getId() == attribute.getId())
            {
                list.remove(i);
                break;
            }
        }

        // The new attribute goes in before the first one whose sequence is equal or higher. For
        // example, adding sequence 3 to 1,3,5 puts it at index 1, ahead of the old 3; adding 7
        // reaches the append below.
        for (int i = 0; i < list.size(); i++)
        {
            JobAttribute temp = (JobAttribute)list.get(i);
            if (temp.getSequenceNumber() >= attribute.getSequenceNumber())
            {
                list.add(i, attribute);
                return;
            }
        }

        list.add(attribute);
    }

    protected void register()
    {
        ServiceManager.getInstance().getPersistenceService().save(this);
    }
}
