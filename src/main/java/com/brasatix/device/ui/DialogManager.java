/*
 * Keeps a stack of screens and at most one message dialog for the single activity, and builds the
 * activity's content from them. push, popTo, back and refresh attach the top screen under a shared
 * header filled from the registered tabs, and the screen leaving the top gets onHide while the
 * arriving one gets onShow. View work is posted to the UI thread. When NativeActivity.instance is
 * null, push, back and popTo only change the stack, and refresh, refreshTabs, showDialog and
 * dismissDialogByTitle return. showDialog turns a MessageDialog into an AlertDialog and keeps both
 * until closeDialog clears them.
 */
package com.brasatix.device.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DialogDismissListener;
import com.brasatix.device.util.UserSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class DialogManager {

	/**
	 * Created lazily by getInstance; after reset, the next getInstance starts with an empty stack,
	 * no tabs and no dialog.
	 */
	private static DialogManager instance;

	protected Stack<Screen> screenStack = new Stack<Screen>();

	/**
	 * Insertion-ordered, so the header lists tabs in registration order; registering an id again
	 * replaces its item in place.
	 */
	protected Map<String, HeaderLayout.ActionItem> tabs = new LinkedHashMap<String, HeaderLayout.ActionItem>();

	/**
	 * Current opened dialog or null if there is no dialog currently opened
	 */
	public MessageDialog currentDialog;
	public AlertDialog dialog;

	/**
	 * The listener that the last showDialog installed on dialog; closeDialog clears and detaches
	 * it, so dismissing there does not call it.
	 */
	private DialogDismissListener dismissListener;

	protected DialogManager() {

	}

	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}

		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * The first call builds a RelativeLayout with id 5000 as the content view, with the header as
	 * child 0 and the screen as child 1; later calls drop child 1. Every attach asks createView
	 * for a fresh view, and every caller runs this on the UI thread.
	 */
	private void attachScreen(Screen screen) {
		View view = screen.createView(NativeActivity.instance);

		// top container is not inited - populate start screen
		RelativeLayout top = (RelativeLayout) NativeActivity.instance.findViewById(5000);
		if (top == null) {
			top = new RelativeLayout(NativeActivity.instance);
			top.setId(5000);

			HeaderLayout tabLayout;

			// Without a touch screen the compact header gets a fixed 30 pixels; touch devices let
			// the header size itself.
			int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			if (!NativeActivity.instance.isTouchScreenDevice()) {
				height = 30;
				tabLayout = new CompactHeaderLayout(NativeActivity.instance, tabs.values());
			}
			else {
				tabLayout = new HeaderLayout(NativeActivity.instance, tabs.values());
			}

			RelativeLayout.LayoutParams topLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
			topLparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			top.addView(tabLayout, topLparams);

			// add container with header and recreated screen
			NativeActivity.instance.setContentView(top);
		}
		else {
			// top container and header have already been set, remove the previous screen view after the header
			top.removeViewAt(1);
		}

		// The header is refilled on every attach and shows tabs only if the new screen wants them;
		// the screen view takes id 5002 and sits below the header.
		HeaderLayout headerLayout = (HeaderLayout) NativeActivity.instance.findViewById(5001);
		headerLayout.populateItems(tabs.values(), screen.isTabsVisible());
		view.setId(5002);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lparams.addRule(RelativeLayout.BELOW, 5001);
		top.addView(view, lparams);
	}

	public void onConfigurationChanged(Configuration newConfig) {

		if (!screenStack.empty()) {
			screenStack.peek().onConfigurationChanged(newConfig);
		}

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!screenStack.empty()) {
			screenStack.peek().onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * With no activity only the stack changes: the old top gets onHide, and the new screen is
	 * neither attached nor shown. Otherwise the whole change is posted, running onHide, add,
	 * attach and onShow in that order on the UI thread.
	 */
	public void push(final Screen screen) {
		if (NativeActivity.instance == null) {
			if (!screenStack.empty()) {
				screenStack.peek().onHide();
			}

			screenStack.addElement(screen);
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!screenStack.empty()) {
					screenStack.peek().onHide();
				}

				screenStack.addElement(screen);
				attachScreen(screen);
				screen.onShow();
			}

		});
	}

	public void showDialog(final MessageDialog message) {
		if (NativeActivity.instance == null || message == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// While the current message is not replaceable, the new message is dropped without
				// notice.
				if (currentDialog != null && !currentDialog.isReplaceable()) {
					return;
				}

				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				// Custom-layout messages get an IndeterminateProgressDialog, which is also
				// registered as the message's callback; all others get a plain AlertDialog built
				// on the message's context.
				if (message.isCustomLayout()) {
					dialog = new IndeterminateProgressDialog(NativeActivity.instance);
					message.setCallback((IndeterminateProgressDialog) dialog);
				}
				else {
					dialog = new AlertDialog.Builder(message.getContext()).create();
				}

				dialog.setCancelable(message.isCancelable());
				if (message.getTitle() != null) {
					dialog.setTitle(message.getTitle());
				}

				if (message.getMessage() != null) {
					dialog.setMessage(message.getMessage());
				}

				// An explicit icon wins; otherwise a titled dialog gets the prompt icon and an
				// untitled one gets none.
				if (message.getIconRes() != -1) {
					dialog.setIcon(message.getIconRes());
				}
				else if (message.getTitle() != null) {
					dialog.setIcon(R.drawable.prompt_icon);
				}

				if (message.getCustomView() != null) {
					dialog.setView(message.getCustomView());
				}

				// Each button needs both its text and its listener; text alone shows no button.
				if (message.getPositiveText() != null && message.getPositiveListener() != null) {
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, message.getPositiveText(), message.getPositiveListener());
				}
				if (message.getNegativeText() != null && message.getNegativeListener() != null) {
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, message.getNegativeText(), message.getNegativeListener());
				}
				if (message.getNeutralText() != null && message.getNeutralListener() != null) {
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, message.getNeutralText(), message.getNeutralListener());
				}

				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
					}
				});

				// The plain listener, which lets go of the dialog once it is gone, is installed when the
				// message has none.
				dismissListener = (message.getOnDismiss() != null) ? message.getOnDismiss()
						: new DialogDismissListener() {

						};
				dialog.setOnDismissListener(dismissListener);

				if (message.getCancelListener() != null) {
					dialog.setOnCancelListener(message.getCancelListener());
				}

				// The volume defaults to 100. A quiet message beeps once when the volume is -1,
				// and plays a sound after showing when the volume is above 0. Both go through the
				// phone service's tone, the user's selected sound (its length is the phone's own).
				int volume = UserSettings.getInt("beepVolume", 100);
				// Example: with the default volume 100, a quiet message without beepOnShow beeps
				// once, after show. The same message with beepOnShow beeps twice, once before and
				// once after. With volume 0 it does not beep at all.
				if (message.isBeepOnShow() || (message.isQuiet() && volume == -1)) {
					ServiceManager.getInstance().getPhoneService().playBeep(-1);
				}

				dialog.show();
				currentDialog = message;

				if (message.isQuiet() && volume > 0) {
					ServiceManager.getInstance().getPhoneService().playBeep(-1);
				}
			}

		});
	}

	/**
	 * Unlike closeDialog, this keeps currentDialog and the installed dismiss listener, which runs
	 * on this dismissal. A different title leaves the dialog up.
	 */
	public void dismissDialogByTitle(final String title) {
		if (NativeActivity.instance == null || currentDialog == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && (currentDialog.getTitle().equals(title))) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}

	public void registerTab(String id, HeaderLayout.ActionItem tab) {
		tabs.put(id, tab);
	}

	/**
	 * The screen decides without receiving the Menu; with no screen the result is false and the
	 * menu is not cleared.
	 */
	public boolean prepareOptionsMenu(Menu menu) {
		if (screenStack.empty()) {
			return false;
		}

		if (menu != null) {
			menu.clear();
		}
		return screenStack.peek().prepareOptionsMenu();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return (!screenStack.empty() && screenStack.peek().onContextItemSelected(item));
	}

	/**
	 * Returns false and changes nothing when no screen of exactly that class is stacked. Otherwise
	 * it pops on the caller's thread down to the topmost match, and only the former top gets
	 * onHide. Example: with stack [A, B, C], popTo(A.class) hides C, pops C and B, then posts
	 * attaching A and A.onShow. A match already on top just returns true.
	 */
	public boolean popTo(Class<? extends Screen> screenClass) {
		if (!containsScreen(screenClass)) {
			return false;
		}

		if (!screenStack.lastElement().getClass().equals(screenClass)) {
			screenStack.pop().onHide();
			while (!screenStack.lastElement().getClass().equals(screenClass)) {
				screenStack.pop();
			}

			if (NativeActivity.instance != null) {
				NativeActivity.instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!screenStack.empty() && !screenStack.empty()) {
							attachScreen(screenStack.peek());
							screenStack.peek().onShow();
						}
					}
				});
			}
		}

		return true;
	}

	/**
	 * Pops like popTo but attaches and shows nothing. A screen of exactly screenClass must be on
	 * the stack, because lastElement is read until one turns up.
	 */
	public void popQuietly(Class<? extends Screen> screenClass) {
		if (!screenStack.lastElement().getClass().equals(screenClass)) {
			screenStack.pop().onHide();
			while (!screenStack.lastElement().getClass().equals(screenClass)) {
				screenStack.pop();
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		return (!screenStack.empty() && screenStack.peek().onOptionsItemSelected(item));
	}

	/**
	 * Rebuilds the top screen's view and the header without calling onShow.
	 */
	public void refresh() {
		if (NativeActivity.instance == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!screenStack.empty()) {
					attachScreen(screenStack.peek());
				}
			}

		});

	}

	/**
	 * Classes must match exactly, so a subclass does not count; the search runs from the top down.
	 */
	public boolean containsScreen(Class<? extends Screen> screenClass) {
		for (int i = screenStack.size() - 1; i >= 0; i--) {
			if (screenStack.get(i).getClass().equals(screenClass)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * At the root (one screen or none) the task is moved to the background and the stack stays;
	 * with no activity nothing happens in that case. Otherwise the top is hidden and popped, and
	 * the screen beneath is attached and shown.
	 */
	public void back() {
		if (NativeActivity.instance == null) {
			if (screenStack.size() <= 1) {
				return;
			}

			screenStack.pop().onHide();
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (screenStack.size() <= 1) {
					NativeActivity.instance.moveTaskToBack(true);
					return;
				}

				screenStack.pop().onHide();
				attachScreen(screenStack.peek());
				screenStack.peek().onShow();
			}

		});
	}

	/**
	 * Runs on the caller's thread; only the top screen gets onHide, and no view changes.
	 */
	public void clearStack() {
		if (screenStack.size() > 0) {
			screenStack.pop().onHide();
			while (screenStack.size() > 0) {
				screenStack.pop();
			}
		}
	}

	public Class<? extends Screen> getCurrentScreenClass() {
		if (screenStack.isEmpty()) {
			return null;
		}

		return screenStack.peek().getClass();
	}

	public void clearTabs() {
		tabs.clear();
	}

	/**
	 * Refills only the header and keeps the screen view; nothing happens while no header exists
	 * yet.
	 */
	public void refreshTabs() {
		if (NativeActivity.instance == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!screenStack.isEmpty()) {
					Screen screen = screenStack.peek();
					HeaderLayout headerLayout = (HeaderLayout) NativeActivity.instance.findViewById(5001);
					if (headerLayout != null)
						headerLayout.populateItems(tabs.values(), (screen != null) && screen.isTabsVisible());
				}
			}

		});
	}

	public boolean isRoot() {
		return screenStack.size() <= 1;
	}

	public void closeDialog() {
		if (dialog != null) {
			dismissListener = null;
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
			currentDialog = null;
		}
	}

	public String getCurrentTitle() {
		if (screenStack.empty()) {
			return "HomeController";
		}

		return screenStack.peek().getTitle();
	}

	public Screen getCurrentScreen() {
		if (screenStack.empty()) {
			return null;
		}

		return screenStack.peek();
	}

}
