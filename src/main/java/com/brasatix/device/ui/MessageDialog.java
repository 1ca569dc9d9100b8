/*
 * Holds everything DialogManager.showDialog needs to build one dialog: texts, icon, optional
 * custom view, three button listeners, dismiss and cancel listeners, and flags for replacing,
 * cancelling and beeping. Every constructor chains to the nine-argument one, which runs the title
 * and all three button texts through the Localizer but keeps the message as given. Further options
 * are set through setters before showDialog reads them.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.DialogDismissListener;

/**
 * Class is for fully customizable message dialog. Contains context, title, layout, message and user actions with listeners.
 */
public class MessageDialog {

	/**
	 * Empty marker type; showDialog registers the IndeterminateProgressDialog it builds for a
	 * custom-layout message through setCallback.
	 */
	public interface Callback {

	}

	private String title;

	private String message;

	private String positiveText;

	private String negativeText;

	private String neutralText;

	private View customView;

	/**
	 * -1 means no explicit icon, and showDialog then falls back to the prompt icon for titled
	 * dialogs. Only useErrorIcon changes it after construction.
	 */
	private int iconRes;

	private DialogInterface.OnClickListener positiveListener;

	private DialogInterface.OnClickListener negativeListener;

	private DialogInterface.OnClickListener neutralListener;

	/**
	 * When this is null, showDialog installs a plain DialogDismissListener instead.
	 */
	private DialogDismissListener onDismiss;

	private DialogInterface.OnCancelListener cancelListener;

	private Callback callback;

	private boolean customLayout;

	/**
	 * showDialog may dismiss a replaceable current message in favour of a new one; a
	 * non-replaceable one makes showDialog drop the new message.
	 */
	private boolean replaceable = true;

	private boolean beepOnShow = false;

	/**
	 * Read by showDialog together with the beepVolume setting; beepOnShow adds a beep before
	 * showing whatever that setting is.
	 */
	private boolean quiet = false;

	/**
	 * Fixed at 200; no setter changes it.
	 */
	private int duration = 200;

	/**
	 * Defaults to false, so unless setCancelable(true) or setModal(false) is called, BACK and
	 * outside touches do not cancel the dialog.
	 */
	private boolean cancelable = false;

	/**
	 * Taken from NativeActivity.instance when the object is constructed, not when it is shown;
	 * plain dialogs are built on this context.
	 */
	private Context context = NativeActivity.instance;

	/**
	 * A one-button dialog: only the positive button, and no dismiss listener.
	 */
	public MessageDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener) {
		this(title, message, positiveText, null, null, positiveListener, null, null, null);
	}

	public MessageDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnClickListener negativeListener) {
		this(title, message, positiveText, negativeText, null, positiveListener, negativeListener, null, null);
	}

	public MessageDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnClickListener negativeListener, DialogDismissListener onDismiss) {
		this(title, message, positiveText, negativeText, null, positiveListener, negativeListener, null, onDismiss);
	}

	public MessageDialog(String title, String message, String positiveText, String negativeText, String neutralText,
		DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
		DialogInterface.OnClickListener neutralListener) {
		this(title, message, positiveText, negativeText, neutralText, positiveListener, negativeListener, neutralListener, null);
	}

	public MessageDialog(String title, String message, String positiveText, String negativeText, String neutralText,
		DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
		DialogInterface.OnClickListener neutralListener, DialogDismissListener onDismiss) {
		super();
		this.title = Localizer.getInstance().translate(title);
		this.message = message;
		this.positiveText = Localizer.getInstance().translate(positiveText);
		this.negativeText = Localizer.getInstance().translate(negativeText);
		this.neutralText = Localizer.getInstance().translate(neutralText);
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		this.neutralListener = neutralListener;
		this.onDismiss = onDismiss;
		this.iconRes = -1;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		this.cancelListener = onCancelListener;
	}

	public void setCustomView(View customView) {
		this.customView = customView;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public boolean isQuiet() {
		return quiet;
	}

	public String getPositiveText() {
		return positiveText;
	}

	public void setBeepOnShow(boolean beepOnShow) {
		this.beepOnShow = beepOnShow;
	}

	public String getNegativeText() {
		return negativeText;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public String getNeutralText() {
		return neutralText;
	}

	public void setReplaceable(boolean replaceable) {
		this.replaceable = replaceable;
	}

	public int getIconRes() {
		return iconRes;
	}

	public DialogInterface.OnClickListener getPositiveListener() {
		return positiveListener;
	}

	public DialogInterface.OnClickListener getNegativeListener() {
		return negativeListener;
	}

	public DialogInterface.OnClickListener getNeutralListener() {
		return neutralListener;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public DialogDismissListener getOnDismiss() {
		return onDismiss;
	}

	public boolean isBeepOnShow() {
		return beepOnShow;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public View getCustomView() {
		return customView;
	}

	public DialogInterface.OnCancelListener getCancelListener() {
		return cancelListener;
	}

	public boolean isCustomLayout() {
		return customLayout;
	}

	public Context getContext() {
		return context;
	}

	public boolean isReplaceable() {
		return replaceable;
	}

	public void useErrorIcon() {
		this.iconRes = R.drawable.error_icon;
	}

	/**
	 * A modal dialog can't be cancelled with BACK or a touch outside it.
	 */
	public void setModal(boolean modal) {
		setCancelable(!modal);
	}

	/**
	 * A persistent dialog stays on screen while another dialog is asked for.
	 */
	public void setPersistent(boolean persistent) {
		setReplaceable(!persistent);
	}

	/**
	 * A blocking dialog is both modal and persistent: one of its buttons must be chosen.
	 */
	public void setBlocking(boolean blocking) {
		// setBlocking(true) leaves cancelable and replaceable both false. setBlocking(false) makes
		// both true, which also undoes an earlier setModal or setPersistent.
		setModal(blocking);
		setPersistent(blocking);
	}

	/**
	 * Same effect as markAsError: only the icon changes, and the texts and buttons stay as they
	 * are.
	 */
	public void setErrorStyle() {
		useErrorIcon();
	}

	public void markAsError() {
		useErrorIcon();
	}
}
