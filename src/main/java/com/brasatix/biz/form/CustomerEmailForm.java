/*
 * Customer variant of the email form. It preloads the token field with the given customer address
 * and, on submit, hands the comma-joined address list to the task's setSubtitle. Its title and
 * header come from customer-specific keys, and its submit message key is the same one
 * GeneralEmailForm uses.
 */
package com.brasatix.biz.form;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;

import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.token.Contact;
import com.brasatix.device.ui.token.EmailTokenField;

public class CustomerEmailForm extends EmailFormController {
    /**
     * Customer address given to the constructor; it becomes the first token when configureInput
     * runs.
     */
    private String prefilledEmail;

    public CustomerEmailForm(FormTask controller, String customerEmail) {
        super(controller);
        prefilledEmail = customerEmail;
    }

  @Override
  public void configureInput(Context context, ArrayAdapter<Contact> mainList) {
    // This must assign the inherited field, because createView uses addressField right after
    // calling configureInput.
    addressField = new EmailTokenField(context, 1000, 3, 1);
    addressField.setHint(Localizer.getInstance().getString("email.form.hint"));
    // A null or empty address adds no token, so the field starts blank.
    if (prefilledEmail != null && prefilledEmail.length() > 0) {
        addressField.addObject(new Contact(prefilledEmail, prefilledEmail));
    }
    addressField.setAdapter(mainList);
    addressField.setAllowDuplicates(false);
    addressField.setTokenClickStyle(EmailTokenField.ClickStyle.SelectDeselect);
    addressField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    addressField.setGravity(Gravity.TOP);
    addressField.setId(3);
  }

  @Override
  public void onSubmit(String address) {
    // Receives the comma-joined valid addresses, or an empty string if none were entered.
    controller.setSubtitle(address);
  }

  @Override
  public String getFormTitle() {
    return Localizer.getInstance().getString("email.cust.title");
  }

  @Override
  public String getHeader() {
    return Localizer.getInstance().getString("email.cust.header");
  }

  @Override
  public String getSubmitMessage() {
    return Localizer.getInstance().getString("email.form.submit.message");
  }
}
