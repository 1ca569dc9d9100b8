/*
 * Shows a full-screen terms screen: a header with the given title, the terms text in a scroll
 * view, a row of buttons and a version line, all wrapped in a BottomBarLayout. The constructor
 * decides the mode by comparing the title with the localized accept-terms title, and that mode
 * picks both the buttons and the text styling. In activation mode a single OK button logs an
 * event, stores the launch-on-power-up preference and acknowledges nextScreen. Otherwise a yes
 * button acknowledges nextScreen and a no button starts device setup. Scrolling to the end of the
 * text also opens a blocking accept dialog whose answers go to the same navigator or queue a
 * ClearDataTask.
 */
package com.brasatix.biz.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.AppConfig;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomAwareScrollView;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.PreferenceStore;

public class EulaController extends AbstractViewController implements
	BottomAwareScrollView.OnBottomReachedListener {
    protected String message;
    protected String title3;
    /** Margins around the terms text. */
    private int contentMargin = BUTTON_ID_15;
    /**
     * Used with contentMargin in createView: the non-activation layout gets a small top and right
     * margin and a larger left and bottom margin.
     */
    private int smallMargin = BUTTON_ID_5;
    protected String nextScreen;
    protected AuthTask navigator;
    protected boolean activationMode;

    public EulaController(AuthTask navigator, String title, String message,
	    String nextScreen) {
	super("EulaController");
	this.navigator = navigator;

	title3 = title;
	this.message = message;
	this.nextScreen = nextScreen;
	// Activation mode is on only when the caller passes exactly the localized "acceptterms.title"
	// text as the title; any other title gives the yes/no layout.
	activationMode = Localizer.getInstance().getString("acceptterms.title").equals(title);
    }

    private ViewGroup buildButtons(Context ctx) {

	LinearLayout ll = new LinearLayout(ctx);
	ll.setId(nextId());
	ll.setOrientation(LinearLayout.HORIZONTAL);
	ll.setGravity(Gravity.BOTTOM);

	LinearLayout.LayoutParams p;

	// Each branch builds the same params: fill the parent with weight 1.0, so each button added to
	// the row gets an equal share of its width.
	if (NativeActivity.instance.isTouchScreenDevice()) {
	    p = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
	} else {
	    p = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
	}

	Button btn;

	// Activation mode shows a single centred button instead of the yes/no pair.
	if (activationMode) {
	    p.gravity = Gravity.CENTER_HORIZONTAL;

	    btn = new Button(ctx);
	    btn.setLayoutParams(p);
	    btn.setText(Localizer.getInstance().getString("confirm.ok"));
	    btn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    AnalyticsUtil.logEvent("Activation.Success");
		    // The flag is saved before navigation, so it is already stored when the next screen
		    // runs.
		    PreferenceStore
			    .saveBoolean("launchAppOnPowerUP",true);
		    navigator.acknowledgeEvent(nextScreen);
		}
	    });

	    ll.addView(btn);

	} else {

	    btn = new Button(ctx);
	    btn.setLayoutParams(p);
	    btn.setText(Localizer.getInstance().getString("acceptterms.yes"));
	    btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View p1) {
		    navigator.acknowledgeEvent(nextScreen);
		}
	    });

	    // Declining does not move on to nextScreen; it hands control back to the navigator's
	    // device setup flow.
	    Button btn2 = new Button(ctx);
	    btn2.setLayoutParams(p);
	    btn2.setText(Localizer.getInstance().getString("acceptterms.no"));
	    btn2.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View p1) {
		    navigator.startDeviceSetup();
		}
	    });

	    // Add order fixes the layout: accept on the left, decline on the right, both sharing the
	    // same weighted params.
	    ll.addView(btn);
	    ll.addView(btn2);

	}
	return ll;
    }

    @Override
    public View createView(Context context) {
	LinearLayout l = new LinearLayout(context);
	l.setOrientation(LinearLayout.VERTICAL);
	l.setGravity(Gravity.CENTER_HORIZONTAL);
	l.setLayoutParams(NativeActivity.instance.isTouchScreenDevice() ? new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)
		: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

	HeaderView header = new HeaderView(context, title3, false);
	header.setId(nextId());
	l.addView(header);

	LinearLayout.LayoutParams p;
	// Weight 1.0 on the scroll view lets it take all vertical space left between the header and
	// the button row.
	if (NativeActivity.instance.isTouchScreenDevice()) {
	    p = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
	} else {
	    p = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
	}

	TextView tv = new TextView(context);
	tv.setText(message);
	// A movement method is attached only on touch devices; on other devices the text scrolls only
	// through the surrounding BottomAwareScrollView.
	if(NativeActivity.instance.isTouchScreenDevice()) {
		tv.setMovementMethod(new ScrollingMovementMethod());
	}

	// Activation mode uses the warning background and style and sets only the left and top
	// margins; other modes use the eula style with margins on all four sides.
	if (activationMode) {
	    p.setMargins(contentMargin, smallMargin, 0, 0);
	    tv.setBackgroundResource(R.drawable.error_background);
	    ViewStyler.getInstance().applyStyle(tv, "warning.text");
	    tv.setTextColor(Colors.getInstance().getColor("warning.text"));

	} else {
	    p.setMargins(contentMargin, smallMargin, smallMargin, contentMargin);
	    tv.setTextColor(Colors.getInstance().getColor("eula.text"));
	    ViewStyler.getInstance().applyStyle(tv, "eula.text");
	}
	BottomAwareScrollView scroll = new BottomAwareScrollView(context);
	scroll.setLayoutParams(p);
	scroll.addView(tv);
	// Registering this controller makes onBottomReached run once the user scrolls to the end of
	// the terms.
	scroll.setOnBottomReachedListener(this);
	l.addView(scroll);
	
	l.addView(buildButtons(context));
	
	TextView t = new TextView(context);
	// The version line is the localized label with AppConfig.version appended directly, with no
	// separator added here.
	t.setText(Localizer.getInstance().getString("auth.version") + AppConfig.version);
	ViewStyler.getInstance().applyStyle(t, "auth.version.text");
	t.setTextColor(Colors.getInstance().getColor("auth.version.text"));
	t.setGravity(Gravity.CENTER_HORIZONTAL);
	
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
	l.addView(t);
	
	// The whole vertical layout becomes the body of a BottomBarLayout, with no bottom-bar content
	// passed.
	return new BottomBarLayout(context, l, null,null, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onBottomReached() {
	DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dlg, int which) {
		dlg.dismiss();
		navigator.acknowledgeEvent(nextScreen);
	    }
	};

	DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dlg, int which) {
		dlg.dismiss();
		// Declining in the dialog queues a ClearDataTask on the wake provider instead of doing the
		// work on the UI thread.
		ServiceManager.getInstance().getWakeProvider().enqueue(new ClearDataTask());
	    }
	};

	MessageDialog dlg = new MessageDialog("acceptterms.eula.title",
		Localizer.getInstance().getString("acceptterms.eula.text"), "acceptterms.yes",
		"acceptterms.no", onYes, onNo);
	// The dialog is marked blocking before it is handed to DialogManager.
	dlg.setBlocking(true);
	DialogManager.getInstance().showDialog(dlg);
    }

    /**
     * Always reports full screen, so the screen is shown without other chrome regardless of mode.
     */
    public boolean isFullScreen() {
	return true;
    }

}
