/*
 * Shows a title-less interstitial dialog with a trip starting or ending message, then moves the
 * screen stack on. onCreate inflates the layout and launches a background task that waits one
 * second, refreshes the dialog stack for trip creation or goes back for trip ending, and dismisses
 * the dialog; for an ended trip the trip list is pushed 300 ms later when showNext is set.
 */
package com.brasatix.biz.mileage;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.DialogManager;

public class TripTransitionDialog extends Dialog{

	private static final int MODE_CREATE_TRIP = 1;
	private static final int MODE_END_TRIP = 2;

	private LayoutInflater inflater;
	int mode;
	boolean showNext;
	/**
	 * mode is compared against 1 (create) and 2 (end); any other value leaves the layout text
	 * unchanged and the task only waits and dismisses.
	 */
	public TripTransitionDialog(Context context,int mode,boolean showNext) {
		super(context);
		this.showNext = showNext;
		this.mode = mode;
	}
	
	
	 @Override
	    protected void onCreate(Bundle params) {
	        super.onCreate(params);
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        if (inflater == null) {
	            inflater = LayoutInflater.from(NativeActivity.instance);
	        }
	        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.trip_transition_screen, null);
	        TextView txt = (TextView) ll.findViewById(R.id.transition_tripstarting);
	        if(mode ==MODE_CREATE_TRIP){
	        	txt.setText(Localizer.getInstance().getString("trip.create.trip.starting"));
	        }else if(mode ==MODE_END_TRIP){
	        	txt.setText(Localizer.getInstance().getString("trip.end.trip.ending"));
	        }
	   
	        setContentView(ll);
	        new TripTransitionTask().execute("");
	        
	    }
	 
	    private class TripTransitionTask extends AsyncTask<String, Integer, String> {

			@Override
	        protected String doInBackground(String... params) {
	            String result = runTransition(params);
	            return result;
	        }

	        protected String runTransition(String... params) {
	        	try {
	        		// The one-second pause keeps the message visible; exceptions from the sleep or
	        		// the navigation call are swallowed, and dismiss still runs because it sits
	        		// outside the try.
	        		Thread.sleep(1000);
	        		if(mode == MODE_CREATE_TRIP){
	        			 DialogManager.getInstance().refresh();
	                }else if(mode == MODE_END_TRIP){
	                	DialogManager.getInstance().back();
	                }
				} catch (Exception e) {
				}
	            dismiss();
				return null;
	        }
			@Override
			protected void onPostExecute(final String result)
		    {
				onTransitionDone(result);
		    }
	        protected void onTransitionDone(String result) {
				if(mode == MODE_END_TRIP){
					// onPostExecute runs on the main thread, so this Handler posts to the main
					// looper; the push happens 300 ms after the task finishes, only in end mode
					// with showNext true.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					   public void run() {
						   if(showNext){
							   DialogManager.getInstance().push(new TripListController());
						   }
					   }
					}, 300);
				}
	        }

	    }


	  
}
