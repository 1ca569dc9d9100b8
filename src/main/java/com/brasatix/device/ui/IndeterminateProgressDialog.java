package com.brasatix.device.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A simple subtype of {@link ProgressDialog} which handles content visibility
 * so the internal progress bar is guaranteed to be visible if it is supposed to
 * be in indeterminate format (i.e. don't show an actual progress, just a spinner).
 * 
 */
public class IndeterminateProgressDialog extends ProgressDialog
    implements MessageDialog.Callback
{

    public IndeterminateProgressDialog(Context context)
    {
        super(context);
    }
    
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The progress view is looked up by its framework id. If it is missing or is not a
        // ProgressBar, onStart does nothing extra.
        View progressParent = findViewById(android.R.id.progress);
        if(progressParent instanceof ProgressBar)
        {
            progressBar = (ProgressBar)progressParent;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        if(isIndeterminate() && progressBar != null)
        {
            // Setting the bar to GONE and then VISIBLE forces a visibility change, so the spinner
            // is drawn even if it was hidden before.
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }        
    }
}
