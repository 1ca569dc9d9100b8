package com.brasatix.device.gps;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.content.ComponentName;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.brasatix.AppTestBase;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.Sent;

public class GpsTrackingTest extends AppTestBase {

	@Test
	public void withPollingOnFixesAreCollectedUploadedAndShownInTheHeader() throws Exception {
		Fixes.pollingOn(data);
		Fixes.workingAllDay(data);
		// the device reports the app's activity on top (the GPS tab follows the fixes only then)
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), NativeActivity.class);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));

		startAndLogIn("1111");
		await("MDM2014 with the fix", () -> {
			Fixes.feed(40.75, -73.99, 8);
			return Sent.last(tmp, "MDM2014").contains("CLAT='40.75' CLON='-73.99' CS='0'");
		});
		tap("#5008"); // the header's tabs: home, sync, GPS

		assertEquals("GPS is working", String.valueOf(ShadowToast.getTextOfLatestToast()));
	}
}
