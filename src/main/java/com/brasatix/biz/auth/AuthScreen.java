package com.brasatix.biz.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.AppConfig;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.biz.home.GpsStatusNotifier;
import com.brasatix.biz.home.HomeController;
import com.brasatix.biz.home.SyncAppBarItem;

import java.util.HashMap;

/**
 * Abstract base for the authentication screens.
 */
public abstract class AuthScreen extends AbstractViewController implements android.view.View.OnKeyListener {
	/**
	 * Only these ten characters get through the listener built by createDigitKeyListener, whatever
	 * the alphanumeric flag says.
	 */
	private static final char[] digits= "0123456789".toCharArray();
    private static final Logger2 uiInfoLog = Logger2.getLogger("UIInfo");

	/**
	 * Stays null until createView runs, so every helper that builds a view must be called from
	 * addFields or later.
	 */
	protected Context context = null;
	/**
	 * Points at scrollContent once createView has run, so every create and add helper appends
	 * inside the scrolling area.
	 */
	protected ViewGroup container;

	protected LinearLayout rootLayout;
	protected ScrollView scrollView;
	LinearLayout scrollContent;

	/** Set once the first key has cleared the prefilled hint. */
	boolean ready = false;

	/** Paddings and margins of the auth screens, on the scale of Screen's BUTTON_ID_* values. */
	protected int defaultPadding = BUTTON_ID_5;
	protected int topPadding = BUTTON_ID_10;
	protected int leftPadding = BUTTON_ID_20;
	protected int smallMargin = BUTTON_ID_5;
	protected int mediumMargin = BUTTON_ID_10;
	protected int largeMargin = BUTTON_ID_20;
	protected static final int INPUT_PADDING = BUTTON_ID_2;

	protected TextView errorView;

	/**
	 * Set only by the first constructor; screens built with a hint leave it null.
	 */
	protected ActivationUser model;
	protected AuthTask host;

	/**
	 * Built by addSubmitButton, so it stays null on screens that never call it.
	 */
	protected Button submitButton;
	/**
	 * Holds the row from the latest createPasswordField call; child 0 is the text field and child
	 * 1 the eye toggle.
	 */
	public ViewGroup passwordRow;

	/**
	 * Assigned by addBiometricRow and null before it.
	 */
	public CheckBox biometricCheckBox;

	/**
	 * Read by createErrorView; a null value means no error view is built.
	 */
	protected String errorMessage;
	
	String title2;
	/**
	 * Set only by the second constructor and null otherwise.
	 */
	protected String hint;
	
	/**
	 * Stores the user model and leaves hint null; the title also goes to the superclass.
	 */
	public AuthScreen(AuthTask host,ActivationUser authUser, String errorMessage,String title){
		super(title);
		this.host = host;
		this.model = authUser;
		this.errorMessage = errorMessage;
		title2 = title;
	}
	
	/**
	 * Stores a hint instead of a user model, so model stays null for screens built this way.
	 */
	public AuthScreen(AuthTask host,String hint, String errorMessage,String title){
		super(title);
		this.host = host;
		this.hint = hint;
		this.errorMessage = errorMessage;
		title2 = title;
	}
	/**
	 * Shows a persistent dialog whose confirm action opens the system security settings and whose
	 * cancel action only dismisses the dialog.
	 */
	private void showBiometricAlert(final CheckBox biometricCheckBox) {

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				NativeActivity.instance.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
			}
		};

		// Cancel button click listener
		DialogInterface.OnClickListener cancelButtonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		MessageDialog alertDialog = new MessageDialog("biometric.alert.title.enable", Localizer.getInstance().getString("biometric.alert.message.enable"), "settings.title",
				"confirm.cancel", okClickListener, cancelButtonClickListener);
		alertDialog.setPersistent(true);
		DialogManager.getInstance().showDialog(alertDialog);
	}
	
	/**
	 * A single static id, so every toggle built by createPasswordField, on any instance, carries
	 * the same id.
	 */
	public static int eyeButtonId = 8;
	
	/**
	 * The alphanumeric flag changes only the input type the keyboard is asked for; the accepted
	 * characters are always the digits array.
	 */
	protected NumberKeyListener createDigitKeyListener(
			final boolean alphanumeric) {

		NumberKeyListener keyListener = new NumberKeyListener() {

			protected char[] getAcceptedChars() {
				return digits;
			}

			public int getInputType() {
				if (alphanumeric)
					return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD;

				return InputType.TYPE_CLASS_PHONE;
			}
		};
		return keyListener;
	}
	
	@Override
	public View createView(final Context context) {
		// Kept so the create helpers, called later from addFields, can build views with it.
		this.context = context;
 		// Drops tabs registered by an earlier screen; a subclass registers its own through
 		// addNavigationButtons.
 		DialogManager.getInstance().clearTabs();
		LinearLayout.LayoutParams wFlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(wFlp);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Weight 1 lets the scroll view take the height left in rootLayout after any label added
		// there.
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		scrollView = new ScrollView(context);
		scrollView.setLayoutParams(slp);
		// Stretches scrollContent to the viewport height, so a weighted spacer from addSpacer has
		// room to expand.
		scrollView.setFillViewport(true);
		scrollContent = new LinearLayout(context);
		scrollContent.setOrientation(LinearLayout.VERTICAL);
		scrollContent.setGravity(Gravity.CENTER_HORIZONTAL);
		// Must be assigned before addFields runs, because the subclass fields are added to
		// container.
		container = scrollContent;
		addFields();
		scrollView.addView(container);
		rootLayout.addView(scrollView);
		return rootLayout;
	}
	
	/**
	 * Hook for subclasses to fill container through the create and add helpers.
	 */
	public void addFields(){};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the current dialog state after a rotation or other configuration change;
		// nothing is recreated here.
		DialogManager.getInstance().refresh();
	}
	
	/**
	 * EditText with an error flag that refreshBackground maps to the error or default background
	 * drawable.
	 */
	public class PasswordField extends EditText {
		
		public boolean hasError = false;
		
		public PasswordField(Context context) {
			super(context);
		};
		
		public void refreshBackground() {
			if(hasError){
				setBackgroundResource(R.drawable.edittext_error);
			}else{
				setBackgroundResource(R.drawable.edittext_default);
			}
		}
		
	}
	

	/**
	 * Only non-touch devices get this listener; on them the toggle's icon tracks focus. When the
	 * toggle gains focus, the subclass hook and the field background run, and the pressed icon is
	 * chosen from the field's current input type.
	 */
	public void setupFocusToggle(final PasswordField field, final Button toggle) {
		if(!NativeActivity.instance.isTouchScreenDevice()){
			
			toggle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The masked state, class text plus password variation, is paired with the
					// hide_password icons.
					if (hasFocus && field.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						onPasswordFocusChanged(hasFocus, field);
						field.refreshBackground();
						toggle.setBackgroundResource(R.drawable.hide_password_pressed);
					} else if (!hasFocus && field.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						toggle.setBackgroundResource(R.drawable.hide_password);
					} else if (hasFocus && field.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
						onPasswordFocusChanged(hasFocus, field);
						field.refreshBackground();
						toggle.setBackgroundResource(R.drawable.eye_icon_pressed);
					} else if (!hasFocus && field.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
						toggle.setBackgroundResource(R.drawable.eye_icon);
					}
				}

			});
		}
	}

	/**
	 * Appends to rootLayout instead of container, outside the scroll view, so where the label
	 * lands depends on whether it is added before or after createView builds its children.
	 */
	public void addLabel(String string){
		HeaderView label = new HeaderView(context, Localizer.getInstance().getString(string), false);
		rootLayout.addView(label);
	}
	
	
	public abstract void onPasswordFocusChanged(boolean hasFocus, PasswordField passwordEditText);
	
	/**
	 * Builds a password row, starts it in the masked input type, attaches the eye toggle at the
	 * right edge and appends the row to container.
	 */
	protected EditText createPasswordField() {
		passwordRow = createPasswordRow();
		final EditText field = (EditText)passwordRow.getChildAt(0);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		if (NativeActivity.instance.isTouchScreenDevice()) {
			// The right padding comes from a dimension resource, leaving space for the toggle that
			// is aligned to the row's right edge. Touch devices get wider left padding (50 against
			// 15) and taller vertical padding (6 against 2).
			field.setPadding(50, 6, (int) context.getResources().getDimension(R.dimen.password_field_right_padding), 6); 
		}
		else {
			field.setPadding(15, 2, (int) context.getResources().getDimension(R.dimen.password_field_right_padding), 2);
		}
		
		field.setGravity(Gravity.CENTER);
		
		final Button toggle = new Button(context);
		toggle.setBackgroundResource(R.drawable.hide_password);
		toggle.setPadding(0, 5, 0, 5); 
		toggle.setId(eyeButtonId);
		// Lets a key-driven device move focus down from the field to the toggle.
		field.setNextFocusDownId(toggle.getId());
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		param.rightMargin = BUTTON_ID_10;
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Each click flips the field between the two input-type states and swaps the icon. On
		// non-touch devices the pressed variant replaces it at once, since the toggle then holds
		// focus.
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (field.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
					field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					toggle.setBackgroundResource(R.drawable.hide_password);
					if (!NativeActivity.instance.isTouchScreenDevice())
						toggle.setBackgroundResource(R.drawable.hide_password_pressed);
				} else {
					field.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					toggle.setBackgroundResource(R.drawable.eye_icon);
					if (!NativeActivity.instance.isTouchScreenDevice())
						toggle.setBackgroundResource(R.drawable.eye_icon_pressed);
				}
				// Puts the cursor after the last character once the input type has changed.
				field.setSelection(field.getText().length());
			}
		});
		
		passwordRow.addView(toggle, param);
		// Caps input at 128 characters.
		field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		container.addView(passwordRow);
		// Index 0 is still the PasswordField, because the toggle was added after it.
		return (EditText) passwordRow.getChildAt(0);
	}

	/**
	 * Returns null when errorMessage is null, so callers must check before adding the result; the
	 * new view is not added to any layout here.
	 */
	protected TextView createErrorView(Context context) {
		if (errorMessage == null) {
			return null;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(BUTTON_ID_4, BUTTON_ID_5, 0, 0);
		
		TextView msg = new TextView(context);
		msg.setId(nextId());
		msg.setText(errorMessage);
		ViewStyler.getInstance().applyStyle(msg, "auth.message.text");
		msg.setTextColor(Colors.getInstance().getColor("auth.message.text"));
		msg.setBackgroundResource(R.drawable.error_background);
		msg.setLayoutParams(lp);
		return msg;
	}

	/**
	 * Unlike createErrorView, this adds the label to container itself before returning it.
	 */
	protected TextView createLabel(String text) {
		TextView label = new TextView(context);
		label.setText(Localizer.getInstance().getString(text));
		label.setTextColor(Colors.getInstance().getColor("auth.label.text"));
		ViewStyler.getInstance().applyStyle(label, "auth.label.text");
		label.setShadowLayer(3f, 0f, 0f, Colors.getInstance().getColor("auth.label.shadow"));
		container.addView(label);
		return label;
	}
	
	/**
	 * Builds a row about 80 percent of the display width, for example 864 pixels on a 1080-pixel
	 * display. The row holds an icon, a caption and a checkbox preset to state.
	 */
	public void addBiometricRow(boolean state) {

		WindowManager wm = (WindowManager) NativeActivity.instance.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		int width = defaultDisplay.getWidth();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width * 80 / 100,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 25, 0, 25);
		RelativeLayout biometricRow = new RelativeLayout(context);
		biometricRow.setGravity(Gravity.CENTER_VERTICAL);
		biometricRow.setLayoutParams(param);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		imageParams.setMargins(0, 0, 20, 0);
		ImageView biometric = new ImageView(context);
		biometric.setId(1);
		biometric.setImageResource(R.drawable.biometric);
		biometric.setLayoutParams(imageParams);

		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Rule verb 1 is RelativeLayout.RIGHT_OF, so the caption sits right of the icon with id 1.
		textLayoutParams.addRule(1, biometric.getId());
		TextView biometricTextLayout = new TextView(context);
		biometricTextLayout.setText(Localizer.getInstance().getString("biometric.enable.biometric"));
		ViewStyler.getInstance().applyStyle(biometricTextLayout, "auth.label.text");
		biometricTextLayout.setTextColor(Colors.getInstance().getColor("auth.label.text"));
		biometricTextLayout.setLayoutParams(textLayoutParams);

		RelativeLayout.LayoutParams checkBoxLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkBoxLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		checkBoxLParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		biometricCheckBox = new CheckBox(context);
		biometricCheckBox.setLayoutParams(checkBoxLParams);
		biometricCheckBox.setChecked(state);
		biometricCheckBox.setFocusable(true);

		// Any change while the biometric service reports unavailable forces the box back to
		// unchecked and opens the settings alert.
		biometricCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean isBiometricAvailable = ServiceManager.getInstance().getBiometricService().isAvailable();
				if (!isBiometricAvailable) {
					biometricCheckBox.setChecked(false);
					showBiometricAlert(biometricCheckBox);
				}
			}
		});
		biometricRow.addView(biometric);
		biometricRow.addView(biometricTextLayout);
		biometricRow.addView(biometricCheckBox);
		container.addView(biometricRow);
	}
	
	/**
	 * Not added to container; the caller decides where the policy hint text goes.
	 */
	public TextView createSubItem(){
        TextView subTextView = new TextView(context);
        subTextView.setText(PasswordPolicy.getPasswordHint());
        subTextView.setGravity(Gravity.LEFT);
        subTextView.setPadding(BUTTON_ID_20, 0,BUTTON_ID_5, BUTTON_ID_5);
        subTextView.setTextColor(Color.parseColor("#696969"));
        ViewStyler.getInstance().applyStyle(subTextView, "joblist.subitem.text");
        return subTextView;
    }

	/**
	 * Builds the submit button, at least 150 scaled units wide, and appends it to container.
	 */
	protected void addSubmitButton(String label) {
		submitButton = new Button(context);
		submitButton.setId(nextId());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(BUTTON_ID_4, BUTTON_ID_5, 0, 0);
		submitButton.setLayoutParams(lp);

		submitButton.setText(Localizer.getInstance().getString(label));
		
		ViewStyler.getInstance().applyStyle(submitButton, "auth.button.text");
		
		submitButton.setMinWidth(DeviceUtils.scaleInt(150));

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// hide keyboard
				InputMethodManager imm = (InputMethodManager) NativeActivity.instance
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// From Android M onward, onSubmit runs only when requestAppPermissions returns
				// true; older versions submit directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if(NativeActivity.instance.requestAppPermissions()){
						onSubmit();
					}
				}else{
					onSubmit();
				}

			}
		});

		container.addView(submitButton);
	}

	/**
	 * Appends a grey rule of full width. Touch devices get a 5-pixel line with 40 above and 5
	 * below; others get a 2-pixel line with 10 above and 2 below.
	 */
	protected LinearLayout createDivider() {
        LinearLayout.LayoutParams plp;
		int paddingHeight , marginBottom;
        if (NativeActivity.instance.isTouchScreenDevice()) {
        	paddingHeight = 40;
        	marginBottom = 5;
        	plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
        }
		else{
			paddingHeight = 10;
			marginBottom = 2;
			plp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2);
		}
 	LinearLayout line;
		plp.setMargins(0, paddingHeight, 0, marginBottom);
		line = new LinearLayout(context);
		line.setBackgroundColor(Color.parseColor(("#bdbdbd")));
		line.setLayoutParams(plp);
		container.addView(line);
		return line;

	}

	/**
	 * Runs on the UI thread, so it may be called from a worker. Each call builds a new error view
	 * from message and inserts it at the top of container.
	 */
	public void setErrorMessage(final String message) {
		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				errorMessage = message;
				errorView = createErrorView(context);
				if (errorView != null) {
					container.addView(errorView, 0);
				}
				if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
					// Asks the container to bring the new error view into focus so it can be seen.
					container.requestChildFocus(errorView, errorView);

				}
			}
		});
	}

	/**
	 * Weight 1 makes the spacer take the spare vertical height, pushing views added after it
	 * toward the bottom.
	 */
	protected void addSpacer() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		Space spacer = new Space(context);
		spacer.setLayoutParams(lp);
		container.addView(spacer);
	}
	
	/**
	 * The local container here is the new RelativeLayout, not the field; it is what
	 * createPasswordField stores in passwordRow.
	 */
	protected ViewGroup createPasswordRow() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(layoutParams);
		container.setGravity(Gravity.CENTER);
		container.setPadding(BUTTON_ID_20, 0, BUTTON_ID_20, 0);
		PasswordField field = new PasswordField(context);
		field.setId(nextId());
		field.setLayoutParams(layoutParams);
		// Enter in this field reaches onKey below and submits.
		field.setOnKeyListener(this);
		ViewStyler.getInstance().applyStyle(field, "auth.edittext.text");
		
		field.setPadding(BUTTON_ID_2, 0, BUTTON_ID_2, 0);
		
		// The minimum width is the rendered width of 15 zeros when the device type id is 60 and of 13
		// zeros otherwise, measured in the field's own text style.
		int wwwwwww = 0;
		// With deviceTypeId 60 the field is at least as wide as fifteen zeros in its own style,
		// otherwise as wide as thirteen.
		if (AppConfig.deviceTypeId == 60) {
			wwwwwww = (int) ViewStyler.getInstance().measureText("000000000000000", "auth.edittext.text");
		}
		else{
			wwwwwww = (int) ViewStyler.getInstance().measureText("0000000000000", "auth.edittext.text");
		}
		field.setMinWidth(wwwwwww);
		field.setGravity(Gravity.CENTER);
		field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field hides the current error view so the user can retype.
				if (errorView != null) {
					errorView.setVisibility(View.GONE);
				}
			}
		});
		field.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Returning true consumes long presses, so the field's default long-press handling
				// never runs.
				return true;
			}
		});

		container.addView(field);
		return container;
	}
	
	/**
	 * Hook run by the submit button and the Enter key; the base does nothing.
	 */
	protected void onSubmit() {};

	public TextView createVersionView() {
		TextView version = new TextView(context);
		
		// The localized label is concatenated directly with AppConfig.version and the result is
		// added to container.
		version.setText(Localizer.getInstance().getString("auth.version")	+ AppConfig.version);
		ViewStyler.getInstance().applyStyle(version, "auth.version.text");
		version.setTextColor(Colors.getInstance().getColor("auth.version.text"));

		version.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, 0, 0, 10);
		container.addView(version, p);

		return version;
	}
	
	@Override
	public void onHide() {
		super.onHide();
	}
	
	@Override
	public boolean isTabsVisible() {
		return true;
	}
	
	/**
	 * The home tab is registered only on touch devices; the sync and GPS tabs are registered on
	 * all devices.
	 */
	public void addNavigationButtons() {
		if (NativeActivity.instance.isTouchScreenDevice()) {
			DialogManager.getInstance().registerTab("home", new HeaderLayout.ActionItem() {
				@Override
				public void onClick(View v) {
					// The press is logged with the current title before anything else, even when
					// the stack is already at its root.
					HashMap<String, String> properties = new HashMap<String, String>();
					properties.put("From", DialogManager.getInstance().getCurrentTitle());
					AnalyticsUtil.logEvent("Home.Pressed", properties);
					// The user action is always recorded, even when already at the root.
					ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis());
					// Away from the root, it hides the keyboard, destroys the current screen,
					// empties the stack and pushes a fresh home screen.
					if (!DialogManager.getInstance().isRoot()){
						InputMethodManager imm1 = (InputMethodManager) com.brasatix.device.NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm1.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						DialogManager.getInstance().getCurrentScreen().onDestroy();
						DialogManager.getInstance().clearStack();
						DialogManager.getInstance().push(new HomeController());
					}
				}
				
				@Override
				public Drawable getIcon() {
					// Focused and pressed states both use the focused home image; the last entry
					// supplies the plain image.
					StateListDrawable drawable = new StateListDrawable();
					drawable.addState(new int[]{android.R.attr.state_focused}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home_focused));
					drawable.addState(new int[]{android.R.attr.state_pressed}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home_focused));
					drawable.addState(new int[]{0}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home));
					return drawable;
				}
				
				@Override
				public boolean isEnabled() {
					return true;
				}
				
				@Override
				public Drawable getBackground() {
					return null;
				}
			});	
		}
		DialogManager.getInstance().registerTab("sync", (SyncAppBarItem.getInstance()));
		DialogManager.getInstance().registerTab("GPS", (GpsStatusNotifier.getInstance()));
	}
	
	@Override
	public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        // Only Enter on key-down submits, after hiding the keyboard. False is returned in every
        // case, so the event stays unconsumed and the field may still handle it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) com.brasatix.device.NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                     onSubmit();
                    return false;
            }
        }
        return false;
    }
}
