/*
 * Abstract base for email-entry screens. createView builds a header, a subclass-built token field
 * and a Skip/Send bar, and fills an autocomplete adapter from the device contacts. Send gathers
 * addresses from both tokens and typed text and checks each one against
 * EmailTokenField.EMAIL_PATTERN. The first bad address stops the send with an error dialog;
 * otherwise the joined list goes to onSubmit. Both Send and Skip end by running the shared
 * FormTask, either directly or through the wake provider's queue.
 */
package com.brasatix.biz.form;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.token.Contact;
import com.brasatix.device.ui.token.EmailTokenField;
import com.brasatix.device.ui.token.FilteringAdapter;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

abstract public class EmailFormController extends AbstractViewController {
  /**
   * Task that subclasses update in onSubmit and that submitForm runs or enqueues at the end.
   */
  public FormTask controller;
  /**
   * Created in createButtonBar; the address field's text watcher turns it on and off.
   */
  private Button sendButton;
  /**
   * Stays null until a subclass's configureInput assigns it; createView depends on that
   * assignment.
   */
  public EmailTokenField addressField = null;

  public EmailFormController(FormTask controller) {
    super("EmailController");
    this.controller = controller;
  }

  /**
   * Must assign addressField; createView then attaches the Send-enabling watcher and places the
   * field below the header.
   */
  abstract public void configureInput(Context context, ArrayAdapter<Contact> mainList);

  abstract public void onSubmit(String address);

  abstract public String getFormTitle();

  abstract public String getHeader();

  abstract public String getSubmitMessage();

  @Override
  public boolean isTabsVisible() {
    return false;
  }

  @Override
  public void onShow() {
    super.onShow();
    if (addressField != null) {
      addressField.requestFocus();
    }
    // Resize mode shrinks the layout when the keyboard opens, so the bottom-aligned button bar
    // stays visible; onHide switches back to pan.
    NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public void onHide() {
    super.onHide();
    NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  /**
   * Overridden with no body, so the back key triggers no action from this controller.
   */
  @Override
  public void onBack() {
  }

  private void submitForm(boolean skip) {
    if (! skip && addressField != null && (addressField.getText() != null || addressField.getObjects().size() > 0)) {
      String value = "";
      StringBuilder buffer = new StringBuilder();
      List<Contact> objects = (List<Contact>) (List) addressField.getObjects();
      for (Contact pc: objects) {
        // Null tokens and blank addresses are passed over silently; only non-blank ones are
        // checked against the pattern.
        if (pc != null && ! StringUtils.isBlank(pc.getEmail())) {
          if (EmailTokenField.EMAIL_PATTERN.matcher(pc.getEmail().trim()).matches()) {
            if (buffer.length() > 0) {
              buffer.append(",");
            }
            buffer.append(pc.getEmail().trim());
          } else {
            // An invalid token is marked in the field and reported. The return means neither
            // onSubmit nor the task runs, so the user can correct it and press Send again.
            addressField.markInvalid(pc.getEmail());
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            };
            value = Localizer.getInstance().getString("email.form.error.prefix") + pc.getEmail() + Localizer.getInstance().getString("email.form.error.postfix");
            com.brasatix.device.ui.MessageDialog dialog = new com.brasatix.device.ui.MessageDialog("email.form.error.title", value, "confirm.ok", ok);
            DialogManager.getInstance().showDialog(dialog);
            return;
          }
        }
      }
      // Typed text may hold further addresses separated by comma, semicolon or space
      String[] parts = addressField.getText().toString().split("[,; ]");
      for (String str: parts) {
        if (! StringUtils.isBlank(str)) {
          if (EmailTokenField.EMAIL_PATTERN.matcher(str.trim()).matches()) {
            if (buffer.length() > 0) {
              buffer.append(",");
            }
            buffer.append(str.trim());
          } else {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            };
            String postfix = Localizer.getInstance().getString("email.form.error.postfix");
            // Same error path as for tokens, except nothing is marked, because typed text has no
            // token to highlight.
            value = Localizer.getInstance().getString("email.form.error.prefix") + str + postfix;
            com.brasatix.device.ui.MessageDialog dialog = new com.brasatix.device.ui.MessageDialog("email.form.error.title", value, "confirm.ok", ok);
            DialogManager.getInstance().showDialog(dialog);
            return;
          }
        }
      }
      value = buffer.toString();
      // onSubmit runs even when the result is empty, but the confirmation dialog below appears
      // only if at least one address was collected.
      onSubmit(value);
      if (! StringUtils.isBlank(value)) {
        MessageDialog dialog = new MessageDialog();
        dialog.show();
      }
    }
    // With no listener, the task runs synchronously on this thread, and its failures are only
    // logged and flushed. Otherwise it is handed to the wake provider's queue.
    if (controller.getListener() == null) {
      try {
        controller.execute();
      } catch (Exception e) {
        LOG.debug("Email Form Controller", "FormPostTask failed ", e);
        Logger2.flush(true);
      }
    } else {
      ServiceManager.getInstance().getWakeProvider().enqueue(controller);
    }
  }

  private View createButtonBar(Context context) {
    // Both buttons use weight 1, so they split the bar's width evenly.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
    LinearLayout footer = new LinearLayout(context);
    footer.setBackgroundResource(android.R.drawable.bottom_bar);
    footer.setOrientation(LinearLayout.HORIZONTAL);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    Button btn = new Button(context);
    btn.setLayoutParams(params);
    btn.setText(Localizer.getInstance().getString("email.form.skip"));
    ViewStyler.getInstance().applyStyle((TextView)btn, "form.button.text");
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager mgr = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        AnalyticsUtil.logEvent("EmailForm.Skip");
        // Skip passes true, so nothing typed is validated or submitted before the task runs.
        submitForm(true);
      }
    });
    sendButton = new Button(context);
    sendButton.setLayoutParams(params);
    sendButton.setText(Localizer.getInstance().getString("email.form.send"));
    ViewStyler.getInstance().applyStyle((TextView)sendButton, "form.button.text");
    // Send starts disabled and is enabled only while the field holds non-blank text.
    sendButton.setEnabled(false);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager mgr = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        AnalyticsUtil.logEvent("EmailForm.Send");
        submitForm(false);
      }
    });
    footer.addView(btn);
    footer.addView(sendButton);
    return footer;
  }

  /**
   * Builds autocomplete entries from the contacts provider and drops rows with a blank address. If
   * the cursor is null or has no rows, the result is an empty array, and the adapter then offers
   * no suggestions.
   */
  private Contact[] loadContacts(Context context) {
    String[] mProjection = new String[] {"display_name", Email.DATA};
    ContentResolver cr = context.getContentResolver();
    // Contacts whose display name is not itself an address come first
    Cursor cur = cr.query(Email.CONTENT_URI, mProjection, Email.DATA + " NOT LIKE ''", null, "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, display_name, " + Email.DATA + " COLLATE NOCASE");
    if (cur != null && cur.getCount() > 0) {
      int nameColumn = cur.getColumnIndex("display_name");
      int emailColumn = cur.getColumnIndex(Email.DATA);
      List<Contact> list = new ArrayList<Contact>();
      Contact[] result;
      try {
        while (cur.moveToNext()) {
          String name = cur.getString(nameColumn);
          String email = cur.getString(emailColumn);
          if (! StringUtils.isBlank(email)) {
            list.add(new Contact(name, email));
          }
        }
        result = new Contact[list.size()];
        list.toArray(result);
      } finally {
        // The cursor is closed in finally, so an exception while reading rows still releases it.
        cur.close();
      }
      return result;
    }
    return new Contact[0];
  }

  @Override
  public View createView(Context context) {
    // Children are stacked with RelativeLayout rules: title at the top, header below the title's
    // id, address field below the header's id, and the button bar at the bottom.
    RelativeLayout layout = new RelativeLayout(context);
    layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    layout.setBackgroundResource(R.drawable.background_no_watermark);
    int padding = headerPadding;
    TextView form_title = new TextView(context);
    form_title.setBackgroundResource(R.drawable.forms_form_header);
    form_title.setTextColor(Colors.getInstance().getColor("page.header.text"));
    ViewStyler.getInstance().applyStyle(form_title, "page.header.text");
    form_title.setShadowLayer(3.0F, 0.0F, 0.0F, Colors.getInstance().getColor("default.shadow"));
    form_title.setPadding(5, 0, 5, padding);
    form_title.setText(getFormTitle());
    // Ids 1 and 2 are what the BELOW rules refer to; the address field uses 3, so all three stay
    // distinct.
    form_title.setId(1);
    form_title.setMaxLines(1);
    form_title.setEllipsize(TextUtils.TruncateAt.END);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    layout.addView(form_title, params);
    TextView header = new TextView(context);
    header.setId(2);
    ViewStyler.getInstance().applyStyle(header, "email.form.header");
    header.setPadding(10, 20, 10, 20);
    header.setText(getHeader());
    params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.BELOW, form_title.getId());
    layout.addView(header, params);
    Contact[] contacts = loadContacts(context);
    ArrayAdapter<Contact> adapter = new FilteringAdapter<Contact>(context, R.layout.person_layout, contacts) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused; a new one is inflated only when none is passed in.
        if (convertView == null) {
          LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = li.inflate(R.layout.person_layout, parent, false);
        }
        Contact person = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(person.getName());
        ((TextView) convertView.findViewById(R.id.email)).setText(person.getEmail());
        return convertView;
      }

      @Override
      protected boolean matches(Contact item, String constraint) {
        String str = constraint.toLowerCase();
        return item.getName().toLowerCase().startsWith(str) || item.getEmail().toLowerCase().startsWith(str);
      }
    };
    View footer = createButtonBar(context);
    // On touch devices the bar is added before the address field and on others after it. Its
    // bottom alignment is the same either way; only the child drawing order changes.
    if (NativeActivity.instance.isTouchScreenDevice()) {
      params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      layout.addView(footer, params);
    }
    // This call has to come before the watcher is added, since it is what creates addressField.
    configureInput(context, adapter);
    addressField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Whitespace-only text keeps Send disabled.
        sendButton.setEnabled(s != null && ! StringUtils.isBlank(s.toString()));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.BELOW, header.getId());
    params.setMargins(10, 0, 10, 0);
    layout.addView(addressField, params);
    if (! NativeActivity.instance.isTouchScreenDevice()) {
      params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      layout.addView(footer, params);
    }
    return layout;
  }

  /**
   * Transient, non-cancelable confirmation with a transparent window background. It shows
   * getSubmitMessage and dismisses itself.
   */
  private class MessageDialog extends Dialog {
    public MessageDialog() {
      super(NativeActivity.instance);
      setCancelable(false);
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      LinearLayout layout = new LinearLayout(NativeActivity.instance);
      layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER);
      layout.setBackgroundResource(R.drawable.transition_shape);
      DisplayMetrics dims = new DisplayMetrics();
      NativeActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dims);
      // The minimum size scales with the screen; on a 1080x1920 display the box is at least 810
      // pixels wide and 480 high.
      layout.setMinimumHeight(dims.heightPixels / 4);
      layout.setMinimumWidth(3 * dims.widthPixels / 4);
      TextView view = new TextView(NativeActivity.instance);
      view.setTextColor(Color.WHITE);
      view.setText(getSubmitMessage());
      view.setTextSize(18.0f);
      view.setPadding(40, 40, 40, 40);
      view.setGravity(Gravity.CENTER);
      layout.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      setContentView(layout);
      Runnable task = new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      };
      // The dialog closes itself 2500 ms after creation, with no user action needed.
      layout.postDelayed(task, 2500);
    }
  }
}
