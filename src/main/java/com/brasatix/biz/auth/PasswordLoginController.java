/*
 * Builds the password step of login on top of AuthScreen, using its containers, margins and helper
 * builders. The PIN from the model is shown in a read-only field with a pencil button that returns
 * to the PIN screen. The password field enables the submit button only while its trimmed text is
 * non-empty. Submitting, by button or by the keyboard Done action, removes any error view, stores
 * the biometric checkbox choice and calls host.login with the model and the raw password. The code
 * also links focus between the pencil, password, hide and submit views for key navigation.
 */
package com.brasatix.biz.auth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.DialogManager;

/**
 * Represents the UI for entering username and password.
 * 
 */
class PasswordLoginController extends AuthScreen implements
	TextWatcher, View.OnClickListener {

    TextView pinLabel;
    TextView passwordLabel;
    EditText pinField;
    EditText passwordField;
     /**
      * Fixed ids let the focus links below refer to these views; hideButtonId must match the id
      * the hide button already has inside passwordRow, because it is looked up by that id.
      */
     private static int pencilButtonId = 1;
     private static int passwordFieldId = 2;
     private static int hideButtonId = 8;

    public PasswordLoginController(AuthTask host, ActivationUser model,
	    String message) {
	super(host, model, message, "PasswordLoginViewController");

    }

    @Override
    public View createView(Context context) {
	super.createView(context);
	// super.createView builds rootLayout, which is then used as the body of a BottomBarLayout.
	return new BottomBarLayout(context, rootLayout, null,null,LinearLayout.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void addFields() {

	// pin number label and button
	addLabel("login.title");

	// error if exists
	errorView = createErrorView(context);
	// The error view exists only when there is a message to show, and it sits directly under the
	// title.
	if (null != errorView)
	    container.addView(errorView);

	// pin number label and button

	pinLabel = createLabel("password.pinnumber");
	// label layout params
	pinLabel.setGravity(Gravity.LEFT);
	pinLabel.setPadding(largeMargin, mediumMargin, smallMargin, smallMargin);

	ViewGroup pinrow = createPasswordRow();
	// The first child of a password row is its EditText; here it is turned into a non-editable,
	// non-focusable display of the PIN.
	pinField = (EditText) pinrow.getChildAt(0);
	pinField.setEnabled(false);
	pinField.setFocusable(false);
	
	pinField.setText(model.getPin());
	pinField.setTextColor(Color.WHITE);
	pinField.setInputType(InputType.TYPE_CLASS_TEXT); // default
	
	GradientDrawable shape = new GradientDrawable();
	float cornerRadius;
	shape.setShape(GradientDrawable.RECTANGLE);
	shape.setColor(Color.parseColor("#787878"));
	
	// Touch devices get vertical padding, an 8px corner radius and a 2px stroke; other devices get
	// a 4px radius and a 1px stroke.
	if (NativeActivity.instance.isTouchScreenDevice()) {
		pinField.setPadding(0, 4, 0, 4);
		cornerRadius = 8f;
	    shape.setStroke(2, Color.BLACK);
	} else {
		cornerRadius = 4f;
	    shape.setStroke(1, Color.BLACK);
	}
	shape.setCornerRadius(cornerRadius);
	pinField.setBackgroundDrawable(shape);
	
	Button pencilButton = new Button(context);
	pencilButton.setBackgroundResource(R.drawable.pencil_icon);
	pencilButton.setPadding(0, 0, 0, 0);
	pencilButton.setFocusable(true);
	pencilButton.setEnabled(true);
	pencilButton.setId(pencilButtonId);
	// Swaps the icon on focus so key-driven devices show which control is selected.
	pencilButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus)
		    pencilButton.setBackgroundResource(R.drawable.pencil_icon_focussed);
		else
		    pencilButton.setBackgroundResource(R.drawable.pencil_icon);
	    }
	});

	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.CENTER_VERTICAL);
	params.rightMargin = smallMargin;
	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	pencilButton.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		
		// Editing the PIN means going back: onBack clears the dialog stack and shows the PIN
		// screen.
		onBack();
	    }
	});
	pinrow.addView(pencilButton, params);
	container.addView(pinrow);

	createDivider();
	// password label and button
	passwordLabel = createLabel("password.title");
	// label layout params
	passwordLabel.setGravity(Gravity.LEFT);
	passwordLabel.setPadding(largeMargin, mediumMargin, smallMargin, smallMargin);

	passwordField = createPasswordField();
	passwordField.setId(passwordFieldId);
	// Vertical focus is linked both ways between the pencil button and the password field.
	passwordField.setNextFocusUpId(pencilButton.getId());
	pencilButton.setNextFocusDownId(passwordField.getId());

	// passwordRow must already hold a button with this id; if findViewById finds none, setId
	// throws NullPointerException.
	Button hideButton = (Button) passwordRow.findViewById(hideButtonId);

	hideButton.setId(hideButtonId);
	// Only non-touch devices get focus icons; the icon set depends on the current input type: text
	// plus password variation uses hide icons, and the bare password variation uses eye icons.
	if (!NativeActivity.instance.isTouchScreenDevice()) {
	hideButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus && passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
		    hideButton.setBackgroundResource(R.drawable.hide_password_pressed);
		else if(!hasFocus && passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
		    hideButton.setBackgroundResource(R.drawable.hide_password);
		else if(hasFocus && passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)
		    hideButton.setBackgroundResource(R.drawable.eye_icon_pressed);
		else if(!hasFocus && passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)
		    hideButton.setBackgroundResource(R.drawable.eye_icon);
	    }
	});
	}
	addSubmitButton("login.button");
	// biometric checkbox
	if(ServiceManager.getInstance().getBiometricService().isAvailable() && errorView != null) {
		addBiometricRow(ServiceManager.getInstance().getBiometricService().isEnabled());
		ServiceManager.getInstance().getBiometricService().setEnabled(ServiceManager.getInstance().getBiometricService().isChecked());
	}
	else if(ServiceManager.getInstance().getBiometricService().isAvailable())
		addBiometricRow(ServiceManager.getInstance().getBiometricService().isChecked());
	addSpacer();
	
	// create the version view
	createVersionView();

	// The focus chain runs up from submit to hide to the password field; the right of hide and the
	// left of pencil point to themselves so focus stays in place at those edges.
	submitButton.setNextFocusUpId(hideButton.getId());
	hideButton.setNextFocusUpId(passwordField.getId());
	hideButton.setNextFocusRightId(hideButton.getId());
	pencilButton.setNextFocusLeftId(pencilButton.getId());
	
	passwordField.addTextChangedListener(this);
	passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		
			// Done from the soft keyboard submits as well; returning false still lets the default
			// editor handling run.
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				onSubmit();
			}
			return false;
		}
	});
	
    }

    @Override
    public void onPasswordFocusChanged(boolean isFocused,
	    com.brasatix.biz.auth.AuthScreen.PasswordField field) {
    }

    @Override
    public void afterTextChanged(Editable s) {
	// A value of only spaces keeps submit disabled, but onSubmit sends the untrimmed text.
	if (passwordField.getText().toString().trim().length() != 0) {
	    submitButton.setEnabled(true);
	    submitButton.setFocusable(true);
	} else {
	    submitButton.setEnabled(false);
	    submitButton.setFocusable(false);
	}

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
	    int after) {
    }

    @Override
    protected void onSubmit() {
	// The error view is removed before a new attempt, so an old error does not stay on screen
	// during login.
	if (null != errorView) {
	    container.removeView(errorView);
	}
	// The checkbox choice is written to the biometric service only when it is available.
	if(ServiceManager.getInstance().getBiometricService().isAvailable())
		ServiceManager.getInstance().getBiometricService().setEnabled(biometricCheckBox.isChecked());
	String remPass = passwordField.getText().toString();
	host.login(model, remPass, false);
    }

    @Override
    public void onShow() {

	// Submit starts disabled each time the screen is shown, even if text remains, until the next
	// text change enables it.
	super.onShow();
	passwordField.requestFocus();
	submitButton.setEnabled(false);
	submitButton.setFocusable(false);
    }

    @Override
    public void onBack() {
	super.onBack();
	// The stack is cleared first, so the PIN screen replaces every screen instead of sitting on
	// top of this one.
	DialogManager.getInstance().clearStack();
	DialogManager.getInstance().push(
		new PinAuthenticateViewController(host, null, null));
    }

    @Override
    public void onClick(View v) {
	// When this listener fires, the cursor is made visible and any error view is removed.
	passwordField.setCursorVisible(true);
	if (null != errorView)
	    container.removeView(errorView);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
	
    }
    
}
