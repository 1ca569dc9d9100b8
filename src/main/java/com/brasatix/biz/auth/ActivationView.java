/*
 * Builds the activation screen: a title, an optional error message, a label, one PIN entry row, a
 * submit button, a spacer and version info, all placed in a BottomBarLayout. addFields fills
 * container, and createPasswordRow returns a row whose first child is the input, which addFields
 * keeps in pinInput for submit and focus. On submit the entered text goes to host.activate. For
 * three specific errors, when a support contact property is set, the error text shows that number
 * as an underlined link that places a call when tapped.
 */
package com.brasatix.biz.auth;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.AppConfig;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.ErrorMessages;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.StringUtils;

public class ActivationView extends AuthScreen {

	EditText pinInput;

	public ActivationView(AuthTask task, String title, String message) {
		// Passes the fixed name "AuthenticationController" as the base class's fourth argument,
		// next to the task, title and message.
		super(task, title, message, "AuthenticationController");
	}

	@Override
	public View createView(Context context) {
		// Must run first so that rootLayout exists before it is wrapped below.
		super.createView(context);

		return new BottomBarLayout(context, rootLayout, null, null,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void addFields() {

		super.addLabel("activation.title");

		// createErrorView returns null when errorMessage is null, so the screen then has no error
		// area.
		errorView = createErrorView(context);
		if (errorView != null) {
			container.addView(errorView);
		}

		TextView textView = createLabel("activation.label");
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setPadding(BUTTON_ID_5, BUTTON_ID_10, BUTTON_ID_5, BUTTON_ID_5);

		ViewGroup fragment2 = createPasswordRow();

		container.addView(fragment2);
		// Relies on createPasswordRow adding the input as the row's first child; reordering that
		// row breaks this cast.
		pinInput = (EditText) fragment2.getChildAt(0);

		// Allows 15 characters when deviceTypeId is 60 and 13 otherwise; createPasswordRow
		// measures the same lengths for minWidth, so keep the two in step.
		if (AppConfig.deviceTypeId == 60) {
			pinInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					15) });
		} else {
			pinInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					13) });
		}
		pinInput.setKeyListener(createDigitKeyListener(false));

		addSubmitButton("activation.button");
		this.addSpacer();

		createVersionView();
	}

	@Override
	protected TextView createErrorView(Context context) {
		TextView messageView = null;
		// With no errorMessage nothing is built and null is returned.
		if (errorMessage != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(BUTTON_ID_4, BUTTON_ID_5, 0, 0);

			messageView = new TextView(context);
			messageView.setId(nextId());

			// show the support phone number and allow calling customer support
			String phoneNumber;
			// The linked version is used only when the message equals one of three ErrorMessages
			// entries and the contact property is not blank; phoneNumber is assigned inside the
			// condition, so it is read only on that branch.
			if ((errorMessage.equals(ErrorMessages
					.getMessage("5")) ||
					errorMessage.equals(ErrorMessages
							.getMessage("7")) ||
					errorMessage
							.equals(ErrorMessages
									.getMessage("2")))
					&& !StringUtils.isBlank(phoneNumber = DeviceProperties
							.getInstance().getString(
							"customer.support.contact", null))) {
				// Non-digits are stripped for dialing only, e.g. "(555) 123-4567" becomes
				// "5551234567", while the shown text keeps the original format.
				final String phoneNumberDigits = phoneNumber.replaceAll(
						"\\D+", "");
				StringBuilder messageBuilder = new StringBuilder(Localizer.getInstance()
						.getString("error.activationError.message.phone.number")
						.replace("XXXXX", phoneNumber));
				SpannableString linkedMessage = new SpannableString(
						messageBuilder);

				ClickableSpan clickSpan = new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						AnalyticsUtil.logEvent("SalesCall.Tap");
						ServiceManager.getInstance().getPhoneService()
								.placeCall(phoneNumberDigits, true);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(true);
					}
				};

				// The span covers the first occurrence of phoneNumber in the message after "XXXXX"
				// has been replaced with it.
				linkedMessage
						.setSpan(clickSpan, messageBuilder.indexOf(phoneNumber),
								(messageBuilder.indexOf(phoneNumber) + phoneNumber
										.length()),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				messageView.setText(linkedMessage);
				messageView.setClickable(true);
				messageView.setHighlightColor(context.getResources().getColor(
						R.color.orange));
				// ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				messageView.setText(this.errorMessage);
			}

			ViewStyler.getInstance().applyStyle(messageView, "auth.message.text");
			messageView.setTextColor(Colors.getInstance().getColor("auth.message.text"));
			messageView.setBackgroundResource(R.drawable.error_background);
			messageView.setLayoutParams(lp);
		}
		return messageView;
	}

	/**
	 * Focus changes of the PIN field need no handling on this screen, so the override does
	 * nothing.
	 */
	@Override
	public void onPasswordFocusChanged(boolean hasFocus, PasswordField v) {
	}

	@Override
	protected ViewGroup createPasswordRow() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same params object is used for both the row and the input, so both get these side
		// margins.
		params.setMargins(BUTTON_ID_10, 0, BUTTON_ID_10, 0);

		LinearLayout passRow = new LinearLayout(context);
		passRow.setLayoutParams(params);
		passRow.setGravity(Gravity.CENTER);
		passRow.setPadding(BUTTON_ID_10, 0, BUTTON_ID_10, 0);
		// The text-entry background is drawn only on touch screen devices.
		if (NativeActivity.instance.isTouchScreenDevice()) {
			passRow.setBackgroundResource(R.drawable.text_entry_bgrd);
		}

		PasswordField passwordInput = new PasswordField(context);
		passwordInput.setId(nextId());
		passwordInput.setLayoutParams(params);
		passwordInput.setOnKeyListener(this);

		ViewStyler.getInstance().applyStyle(passwordInput, "auth.edittext.text");
		passwordInput.setPadding(INPUT_PADDING, 0, INPUT_PADDING, 0);
		// Sizes the field to the measured width of 15 or 13 zeros in the input's style, matching
		// the length limit set in addFields, so a full entry fits.
		int minWidth;
		if (AppConfig.deviceTypeId == 60) {
			minWidth = (int) ViewStyler.getInstance().measureText("000000000000000",
					"auth.edittext.text");
		} else {
			minWidth = (int) ViewStyler.getInstance().measureText("0000000000000",
					"auth.edittext.text");
		}

		passwordInput.setMinWidth(minWidth);
		passwordInput.setGravity(Gravity.CENTER);
		passwordInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the input hides any shown error message.
				if (errorView != null) {
					errorView.setVisibility(View.GONE);
				}
			}
		});

		// long click listener for disabling the long click and avoiding the
		// native context menu
		passwordInput.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long click, so the system context menu never opens.
				return true;
			}
		});

		passRow.addView(passwordInput);

		return passRow;
	}

	@Override
	protected void onSubmit() {
		// Sends the field text exactly as typed, without trimming.
		this.host.activate(pinInput.getText().toString());
	}

	@Override
	public void onShow() {
		super.onShow();
		// After the base onShow, focus moves to the PIN field each time the screen is shown.
		this.pinInput.requestFocus();
	}

}
