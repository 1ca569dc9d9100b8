/*
 * Keeps an ordered list of JobAction entries in the persisted ATTRIBUTE_LIST value, sorted by
 * sequence number. The list is created on first access, and addAttribute replaces any entry with
 * the same id. register saves the object through the persistence service.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Enumeration;

public abstract class Message extends PersistentObject
{
    /**
     * Looks the list up on every call and creates and stores an empty one if none exists yet, so
     * callers never see null.
     */
    private SortableList attributeList()
    {        
        SortableList attributeList = (SortableList)getValue("ATTRIBUTE_LIST");
        if (attributeList == null)
        {
            attributeList = new SortableList();
            setValue("ATTRIBUTE_LIST", attributeList);
        }
        return attributeList;
    }   

    public Enumeration elements()
    {
        return attributeList().elements();
    }           
                
    protected Message(ObjectType type)
    {
        super(type);
    }           

    /**
     * Removes an entry with the same id, then inserts before the first entry whose sequence is
     * equal or higher, or appends. Adding sequence 2 to 1,2,4 lands at index 1.
     */
    public void addAttribute(JobAction attribute)
    {
        SortableList list = attributeList();

        for (int i = 0; i < list.size(); i++)
        {
            JobAction temp = (JobAction)list.get(i);
            if (temp.getId() == attribute.getId())
            {
                list.remove(i);
                break;
            }
        }

        for (int i = 0; i < list.size(); i++)
        {
            JobAction temp = (JobAction)list.get(i);
            if (temp.getSequenceNumber() >= attribute.getSequenceNumber())
            {
                list.add(i, attribute);
                return;
            }
        }

        list.add(attribute);
    }           

    /**
     * Saves this whole object, so the attribute list is stored with it.
     */
    protected void register()
    {
        ServiceManager.getInstance().getPersistenceService().save(this);
    }               
}
