/*
 * Runs in the background, clearing the form's stored field values and then copying each on-screen
 * Item's title into the VALUE of the FormField found under that Item's count in fieldsById.
 */
package com.brasatix.biz.form;

import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.ui.Item;

import java.util.Hashtable;
import java.util.Vector;

public class SaveFormDataTask extends Task
{
    Vector views = null;
    FormRecord form = null;
    Hashtable fieldsById = null;

    public SaveFormDataTask(FormRecord form, Hashtable fieldsById, Vector views)
    {
        super("Saving Form Data");
        this.form = form;
        this.views = views;
        this.fieldsById = fieldsById;
    }

    @Override
    protected void doWork()
    {
        form.clearPages();

        for(int i = 0; i < views.size(); i++)
        {
            if(views.elementAt(i) instanceof Item)
            {
                // The Item's count is the key into fieldsById; a count with no entry gives null,
                // and the cast call then throws.
                Item item = (Item) views.elementAt(i);
                ((FormField) fieldsById.get(new Integer(item.getCount()))).setValue("VALUE", item.getTitle());
            }
        }
    }

}
