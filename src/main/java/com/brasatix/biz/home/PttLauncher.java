/*
 * Header action that opens a push-to-talk app named by the ptt.app.package.id setting. A tap reads
 * the package id and launches that package if the system has a launch intent for it; otherwise it
 * opens the package's Play Store details page. A blank setting makes the tap do nothing.
 */
package com.brasatix.biz.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.ui.HeaderLayout;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;

public class PttLauncher implements HeaderLayout.ActionItem {
    protected static final Logger2 logger = Logger2.getLogger("UIInfo");
    private String packageId;
    
    private static PttLauncher instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static PttLauncher getInstance() {
        if (instance == null) {
            instance = new PttLauncher();
        }
        return instance;
    }
    
    /**
     * Uses packageId from the most recent onClick call.
     */
    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        // Opens the store's web details URL for the package; ACTION_VIEW lets the system choose
        // the app that handles it.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ packageId));
        NativeActivity.instance.startActivity(intent);
    }
    
    @Override
    public Drawable getIcon() {
        return NativeActivity.instance.getResources().getDrawable(R.drawable.icon_ptt);
    }

    @Override
    public Drawable getBackground() {
    	return null;
    }

    @Override
    public void onClick(View view) {
        // Read on every tap, so a changed setting takes effect without recreating the item.
        packageId = UserSettings.getString("ptt.app.package.id");
        if (!StringUtils.isBlank(packageId)) {
            logger.info("PTTappBaritem", "PTT package id is " + packageId);
            Intent i;
            PackageManager manager = NativeActivity.instance.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which sends the user to the store instead.
            i = manager.getLaunchIntentForPackage(packageId);
            if (i != null) {
                NativeActivity.instance.startActivity(i);
            } else {
                logger.info("PTTappBaritem", "PTT app is not install on device : package : " + packageId);
                openPlayStore();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
