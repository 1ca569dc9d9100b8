/*
 * Job email form. It uses the same empty multi-address token field setup as GeneralEmailForm but
 * sends the comma-joined address list to the task's setTitle on submit. Its title, header and
 * submit message all come from job-specific localized keys, and it shares its hint key with
 * GeneralEmailForm.
 */
package com.brasatix.biz.form;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;

import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.token.Contact;
import com.brasatix.device.ui.token.EmailTokenField;

public class JobEmailForm extends EmailFormController {
  public JobEmailForm(FormTask controller) {
    super(controller);
  }

  @Override
  public void configureInput(Context context, ArrayAdapter<Contact> mainList) {
    // This must assign the inherited addressField, because createView uses it right after this
    // call. No token is preloaded, so Send starts disabled.
    addressField = new EmailTokenField(context, 1000, 6, 50);
    addressField.setAdapter(mainList);
    addressField.setAllowDuplicates(false);
    addressField.setTokenClickStyle(EmailTokenField.ClickStyle.SelectDeselect);
    addressField.setHint(Localizer.getInstance().getString("emails.form.hint"));
    addressField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    addressField.setGravity(Gravity.TOP);
    // Id 3 keeps the field distinct from the title and header ids used by the layout's BELOW
    // rules.
    addressField.setId(3);
  }

  @Override
  public void onSubmit(String address) {
    // The text is joined by commas and may be empty if no address was entered.
    controller.setTitle(address);
  }

  @Override
  public String getFormTitle() {
    return Localizer.getInstance().getString("email.job.title");
  }

  @Override
  public String getHeader() {
    return Localizer.getInstance().getString("email.job.header");
  }

  @Override
  public String getSubmitMessage() {
    return Localizer.getInstance().getString("email.job.submit.message");
  }
}
