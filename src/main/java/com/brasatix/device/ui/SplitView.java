/*
 * Base controller for a screen whose content area stacks an upper and a lower panel around a
 * two-button bar. It switches with animation between three modes: both panels sharing the space,
 * the upper panel filling it, or the lower panel filling it. createView asks the subclass for the
 * title, content view, panel contents, bottom view and menu bar, then wraps everything in a
 * BottomBarLayout. The button captions double as the current state: each toggle reads a caption to
 * choose the next mode, and each transition rewrites captions and icons shortly before its
 * animation ends.
 */
package com.brasatix.device.ui;

import android.animation.IntEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.streetsmart.feature.R;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

public abstract class SplitView extends AbstractViewController implements SyncTask.SyncCallback{
	protected static final String TAG = "ag";
	protected static final Logger2 LOG3 = Logger2.getLogger("UIInfo");
	public boolean splitEnabled = false;
	/**
	 * Every transition animates over 300 ms and updates captions 50 ms before the end.
	 */
	private final long  animDuration = 300;
	public LinearLayout rootLayout;
	private Handler handler;
	private boolean topBarHidden = false;
	private boolean simpleLayout = false;
	/**
	 * These are constant strings so that setViewMode can switch on them; any other mode string is
	 * ignored.
	 */
	public final String splitViewMode = "SPILT_VIEW";
	public final String expandTopMode = "EXPAND_TOP_VIEW";
	public final String expandBottomMode = "EXPAND_BOTTOM_VIEW";
	
	public abstract View createBottomView();
	public abstract void setupViews();
	private IntEvaluator intEvaluator;
	public LinearLayout contentLayout, upperPanel;
	public LinearLayout buttonBar;
	public LinearLayout lowerPanel;
	/**
	 * Ids given to the lower and upper panels in createView.
	 */
	public final int lowerId = 3;
	public final int upperId = 1;
	public Button splitButton;
	public Button mapButton;
	public ImageButton splitUpButton;
	public ImageButton splitDownButton;
	public MenuBar menuBar;
	/**
	 * Static, so every SplitView shares the menu height saved by the last expandTopView; it stays
	 * 0 until one runs.
	 */
	public static int menuHeight;
	
	public abstract String getMenuTitle();	
	
	public abstract MenuBar createMenuBar();
        
	public boolean isSplitSupported(){
		return true;
	}
	
	public abstract void onViewStateChanged(boolean expandedTop);
	
	public abstract void buildSimpleLayout();
	
	/**
	 * Creates the container view and calls this.createContentView()
	 */
	@Override
	public View createView(final Context context) {
		
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // The header is left out when setTopBarHidden(true) was called before the view is built.
        if(!topBarHidden){
	        final HeaderView header = new HeaderView(context, getMenuTitle(), true);
            rootLayout.addView(header);
        }
        // The subclass's content view, if any, sits between the header and the panels at its
        // natural height.
        View contentView = createContentView(context);
        if(contentView != null){
	        contentView.setLayoutParams(new LinearLayout.LayoutParams(
	                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        rootLayout.addView(contentView);
        }
        // With a simple layout, none of the panel, button bar or button fields are created here,
        // so the mode methods that read those fields are unusable on that screen.
        if(simpleLayout){
        	buildSimpleLayout();
        } else{
	        contentLayout = new LinearLayout(context);
	        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
	        contentLayout.setOrientation(LinearLayout.VERTICAL);
	        
	        upperPanel = new LinearLayout(context);
	        upperPanel.setId(upperId);
	        // populateUpperView fills both panels. setupViews runs next, before the button bar and
	        // lower panel exist, so on the first build those fields are still null inside it.
	        populateUpperView(upperPanel);
	        upperPanel.setGravity(Gravity.CENTER_VERTICAL);
	        setupViews();
	        contentLayout.addView(upperPanel);
	        buttonBar = new LinearLayout(context);
	        buttonBar.setBackgroundColor(Color.WHITE);
	        buttonBar.setGravity(Gravity.CENTER);
	        // The bar is 85 px tall and split into two equal halves by weight, with a 5 px white
	        // strip between them.
	        buttonBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 85));
	        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
	        buttonBar.setWeightSum(2);
	        
	        LinearLayout button = new LinearLayout(context);
	        button.setBackgroundResource(R.drawable.black_border);
	        button.setGravity(Gravity.CENTER);
	        button.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 1));
	        button.setOrientation(LinearLayout.HORIZONTAL);
	        splitUpButton = new ImageButton(context);
	        splitUpButton.setImageResource(R.drawable.icon_split_up);
	        splitUpButton.setPadding(20, 1, 30, 1);
	        splitUpButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	        // The split half's arrow and caption both go through toggleSplitView, and the map
	        // half's both go through toggleMapView.
	        splitUpButton.setOnClickListener(new View.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(final View v) {
	        		toggleSplitView();
	        	}
	        });        

	        splitUpButton.setBackgroundColor(Color.TRANSPARENT);
	        splitButton = new Button(context);
	        splitButton.setBackgroundColor(Color.TRANSPARENT);
	        // These opening captions match the ones showSplitView sets.
	        splitButton.setText(Localizer.getInstance().getString("button.list.text"));
	        splitButton.setPadding(10, 1, 5, 1);
	        splitButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	        splitButton.setOnClickListener(new View.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(final View v) {
	        		toggleSplitView();
	        	}
	        });
	        button.addView(splitButton);
	        button.addView(splitUpButton);
	        buttonBar.addView(button);
	        
	        View separator = new View(context);
	        separator.setLayoutParams(new LayoutParams(5, LayoutParams.MATCH_PARENT));
	        separator.setBackgroundColor(Color.WHITE);
	        buttonBar.addView(separator);
	        LinearLayout button2 = new LinearLayout(context);
	        button2.setBackgroundResource(R.drawable.black_border);
	        button2.setGravity(Gravity.CENTER);
	        button2.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 1));
	        button2.setOrientation(LinearLayout.HORIZONTAL);
	        splitDownButton = new ImageButton(context);
	        splitDownButton.setImageResource(R.drawable.icon_split_down);
	        splitDownButton.setPadding(20, 1, 30, 1);
	        splitDownButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	        
	        splitDownButton.setOnClickListener(new View.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(final View v) {
	        		toggleMapView();
	        	}
	        });
	        splitDownButton.setBackgroundColor(Color.TRANSPARENT);
	        mapButton = new Button(context);
	        mapButton.setBackgroundColor(Color.TRANSPARENT);
	        mapButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	        mapButton.setPadding(10, 1, 5, 1);
	        mapButton.setText(Localizer.getInstance().getString("button.map.text"));
	        mapButton.setOnClickListener(new View.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(final View v) {
	        		toggleMapView();
	        	}
	        });
	        
	        
	        button2.addView(mapButton);
	        button2.addView(splitDownButton);
	        buttonBar.addView(button2);
	        contentLayout.addView(buttonBar);
	        lowerPanel = new LinearLayout(context);
	        lowerPanel.setId(lowerId);
	        populateUpperView(lowerPanel);
	        lowerPanel.setGravity(Gravity.CENTER_VERTICAL);
	        // The lower panel receives both the populateUpperView content and the subclass's
	        // bottom view.
	        lowerPanel.addView(createBottomView());
	        contentLayout.addView(lowerPanel);
	        rootLayout.addView(contentLayout);
        }
        
        MenuBar menuBar = createMenuBar();
        
        return new BottomBarLayout(context, rootLayout, menuBar, null, LayoutParams.WRAP_CONTENT);
    }
	
	private void toggleSplitView(){
		
		// The caption chooses the move: 'split view' splits the screen and 'list' expands the
		// lower panel; any other caption does nothing.
		if(splitButton.getText().toString().equals(Localizer.getInstance().getString("button.split.view.text")))
			setViewMode(splitViewMode);
		else if(splitButton.getText().toString().equals(Localizer.getInstance().getString("button.list.text")))
			setViewMode(expandBottomMode);
		
	}
	
	private void toggleMapView(){
		// 'map' expands the upper panel and 'list' expands the lower one.
		if(mapButton.getText().toString().equals(Localizer.getInstance().getString("button.map.text")))
			setViewMode(expandTopMode);
		else if(mapButton.getText().toString().equals(Localizer.getInstance().getString("button.list.text")))
			setViewMode(expandBottomMode);
	}
	
	/**
	 * Creates the content view
	 */
	public abstract View createContentView(Context context);
	
	public abstract LinearLayout populateUpperView(LinearLayout container);
	
	public void setViewMode(String mode){
        
        switch(mode){
        case expandBottomMode:
        	expandBottomView();
        	break;
        case splitViewMode:
        	showSplitView();
        	break;
        case expandTopMode:
        	expandTopView();
        	break;
        }
	}
	
	/**
	 * Does nothing while menuBar is null.
	 */
	protected void setMenuVisible(boolean visible){
		if(menuBar != null)
			menuBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// Registers this screen for sync callbacks each time it is shown.
		ServiceManager.getInstance().getCommunicationService().addSyncCallback(this);
	}
	
	@Override
	public void onBack() {
	    // Drops caption updates still pending so they do not run after leaving. The expand and
	    // split methods need the handler, so they cannot be called after this.
	    this.handler.removeCallbacksAndMessages(null);
		this.handler = null;
		super.onBack();
	}
	
	/**
	 * The Handler binds to the constructing thread's looper and is used by all three transitions.
	 */
	public SplitView(final String reference){
		super(reference);
		handler = new Handler();
		intEvaluator = new IntEvaluator();
		
	}
		
	/**
	 * Must be called before createView to take effect.
	 */
	public void setTopBarHidden(boolean hide){
		this.topBarHidden = hide;
		
	}
	
	public void expandTopView(){
		// Saves the menu's height before collapsing it so the other modes can restore it.
		menuHeight = menuBar.getMeasuredHeight();
		// The upper panel takes the lower panel's and the menu's space, e.g. 1000 - 85 + 100 =
		// 1015 for a 1000 px content area, 85 px bar and 100 px menu.
		final ValueAnimator slide = ValueAnimator.ofInt(contentLayout.getMeasuredHeight() - buttonBar.getMeasuredHeight() + menuHeight);
    	slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {		
			    int animatedValue = (Integer) animation.getAnimatedValue();
			    TimeInterpolator interpolator = slide.getInterpolator();
                float animatedFraction = slide.getAnimatedFraction();
                // Each frame moves a height from its current measured value toward the target by
                // the interpolated fraction; the lower panel and menu shrink toward 0.
                upperPanel.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction), upperPanel.getMeasuredHeight(), animatedValue);
                lowerPanel.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction), lowerPanel.getMeasuredHeight(), 0);
                menuBar.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction), menuBar.getMeasuredHeight(), 0);      
          		contentLayout.requestLayout();
			}
		});
    	slide.setDuration(animDuration);
    	slide.start();
    	
    	// Afterwards, the 'split view' and 'list' captions mean the next taps split the screen or
    	// expand the lower panel.
    	handler.postDelayed(new Runnable() {	
			@Override
			public void run() {		    
		    	splitButton.setText(Localizer.getInstance().getString("button.split.view.text"));
		    	mapButton.setText(Localizer.getInstance().getString("button.list.text"));
		    	splitUpButton.setImageResource(R.drawable.icon_split);
		    	splitDownButton.setImageResource(R.drawable.icon_split_up);
		    	// Tells the subclass the upper panel is now expanded.
		    	onViewStateChanged(true);
			}
		}, animDuration - 50);
	}
	
	/**
	 * Like setTopBarHidden, this is read only when createView runs.
	 */
	public void setSimpleLayout(boolean simpleLayout) {
        this.simpleLayout = simpleLayout;
    }
	
	public void expandBottomView(){
		
		int totalHeight  = 0;
		int height2 = 0;
		// A measured menu height of 0 means expandTopView collapsed it, so its saved height is
		// subtracted as it comes back, e.g. 1000 - 85 - 100 = 815. Otherwise the target is 1000 -
		// 85 = 915.
		if(menuBar.getMeasuredHeight() == 0) {
            totalHeight = (contentLayout.getMeasuredHeight()-buttonBar.getMeasuredHeight());
            height2 = menuHeight;
        } else {
            totalHeight = (contentLayout.getMeasuredHeight());
            height2 = buttonBar.getMeasuredHeight();
        }
        
        final ValueAnimator slide = ValueAnimator.ofInt(totalHeight - height2);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {        
                int animatedValue = (Integer) animation.getAnimatedValue();
                TimeInterpolator interpolator = slide.getInterpolator();
                float animatedFraction = slide.getAnimatedFraction();
                upperPanel.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction),  upperPanel.getMeasuredHeight(), 0);
                lowerPanel.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction), lowerPanel.getMeasuredHeight(), animatedValue);
                // The menu is restored only once expandTopView has saved a non-zero height.
                if(menuHeight != 0) {
                    menuBar.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction),menuBar.getMeasuredHeight(), menuHeight);
                }
                contentLayout.requestLayout();
            }
        });
        
        
        slide.setDuration(animDuration);
        slide.start();
        // Unlike the other two transitions, this one does not call onViewStateChanged.
        handler.postDelayed(new Runnable() { 
            @Override
            public void run() {    
                splitButton.setText(Localizer.getInstance().getString("button.split.view.text"));
                mapButton.setText(Localizer.getInstance().getString("button.map.text"));
                splitUpButton.setImageResource(R.drawable.icon_split);
                splitDownButton.setImageResource(R.drawable.icon_split_down);
            }
        }, animDuration - 50);
	}
	
	
	public void showSplitView(){
		// Each panel gets half the space left after the button bar and, while the menu is hidden,
		// the saved menu height, e.g. (1000 - 85 - 100) / 2 = 407.
		int totalHeight  = (contentLayout.getMeasuredHeight() - buttonBar.getMeasuredHeight() - (menuBar.getMeasuredHeight() == 0 ? menuHeight : 0))/2;
		final ValueAnimator slide = ValueAnimator.ofInt(totalHeight);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
			    int animatedValue = (Integer) animation.getAnimatedValue();
			  	TimeInterpolator interpolator = slide.getInterpolator();
                float animatedFraction = slide.getAnimatedFraction();
                upperPanel.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction),  upperPanel.getMeasuredHeight(), animatedValue);
                lowerPanel.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction), lowerPanel.getMeasuredHeight(), animatedValue);
                if(menuHeight != 0)
                	menuBar.getLayoutParams().height = intEvaluator.evaluate(interpolator.getInterpolation(animatedFraction),menuBar.getMeasuredHeight(), menuHeight);
                contentLayout.requestLayout();
			}
		});
    	slide.setDuration(animDuration);
    	slide.start();
    	
    	// Restores the opening captions and icons and reports that the top is not expanded.
    	handler.postDelayed(new Runnable() {	
			@Override
			public void run() {		    
		    	splitButton.setText(Localizer.getInstance().getString("button.list.text"));
		    	mapButton.setText(Localizer.getInstance().getString("button.map.text"));
		    	splitUpButton.setImageResource(R.drawable.icon_split_up);
		    	splitDownButton.setImageResource(R.drawable.icon_split_down);
		    	onViewStateChanged(false);
			}
		}, animDuration - 50);
	}
}
