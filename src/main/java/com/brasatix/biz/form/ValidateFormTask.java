/*
 * Checks the form's on-screen Items and reports one result through the callback: an error text
 * plus the position of the first failing view, or a null or undefined-value message with -1 when
 * no required title is empty.
 */
package com.brasatix.biz.form;

import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.ui.Item;
import com.brasatix.device.util.StringUtils;
import com.brasatix.collections.SortableList;

import java.util.Vector;

public class ValidateFormTask extends Task
{
    Vector views = null;
    ValidationCallback callback;

    public ValidateFormTask(Vector views, ValidationCallback callback)
    {
        super("Validating Form");
        this.views = views;
        this.callback = callback;
    }

    @Override
    protected void doWork()
    {
        StringBuffer buffer = new StringBuffer();
        int index = -1;
        // With no views there is nothing to check, so the result is no error and index -1.
        if(views == null)
        {
            callback.onResult(null, index);
            return;
        }
        SortableList errorMessages = new SortableList();

        boolean containUndefinedField = false;

        for(int i = 0; i < views.size(); i++)
        {

            if(views.elementAt(i) instanceof Item)
            {
                Item item = (Item) views.elementAt(i);
                // A selected Item with a null or empty title fails, and its description becomes
                // one error line.
                if(item.isSelected() && (item.getTitle() == null || StringUtils.isEmpty(item.getTitle())))
                {
                    // remember the first field that failed validation
                    if(index == -1)
                    {
                        // index counts positions in views, including entries that are not Items.
                        index = i;
                    }
                    errorMessages.add(item.getDescription());
                }

                // Titles equal to the localized undefined placeholder, compared ignoring case, are
                // flagged apart and only matter when no other error was found.
                if(item.getTitle() != null && item.getTitle().equalsIgnoreCase(Localizer.getInstance().getString("forms.validation.undefined.value")))
                {
                    containUndefinedField = true;
                }
            }

        }

        // Two or more errors get a header line; a single error instead gets the localized suffix
        // appended to its description, giving one line starting with "-  ".
        if(errorMessages.size() > 1)
        {
            buffer.append(Localizer.getInstance().getString("forms.validation.multi.error.message"));
        }
        else if(errorMessages.size() == 1)
        {

            errorMessages.set(0, errorMessages.get(0).toString() + Localizer.getInstance().getString("forms.validation.error.message"));
        }

        for(int i = 0; i < errorMessages.size(); i++)
        {
            // The newline check puts each line after the header or the first entry on a line of
            // its own.
            if(buffer.length() > 0)
            {
                buffer.append("\n");
            }
            buffer.append("-  ").append(errorMessages.get(i));
        }

        String validationErrorMessage = buffer.toString();

        if(StringUtils.isEmpty(validationErrorMessage))
        {
            if(containUndefinedField)
            {
                validationErrorMessage = Localizer.getInstance().getString("forms.validation.incorrect.values.message");
                callback.onResult(validationErrorMessage, -1);
            }
            else
            {
                callback.onResult(null, -1);
            }
        }
        else
        {
            callback.onResult(validationErrorMessage, index);
        }
    }

    public interface ValidationCallback
    {
        void onResult(String validationErrorMessage, int index);
    }
}
