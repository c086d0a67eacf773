/*
 * Opens each activity declared for com.midara.email in turn, each with one shared intent that
 * carries every extra its callers pass, and fails at the first activity destroyed on start.
 */
package com.midara.email;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Every activity in the manifest opens with the extras its callers pass. */
public class ScreensTest extends AppTest {

	@Test
	public void everyActivityOpens() throws Exception {
		signIn();
		// The first email template from the server supplies the templatedata extra.
		String template = new org.json.JSONArray(api("emailTemplateGetList1", "pageNumber", "1", "pageSize", "1")).getString(0);
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.midara.email", PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
					.putExtra("external_url", "http://www.newsletter-host.example/web/254")
					.putExtra("videoCode", "vid00000001").putExtra("videoSrc", "http://www.youtube.com/embed/vid00000001")
					.putExtra("videoPath", "/sdcard/clip.mp4").putExtra("reportType", 1).putExtra("reportCount", 8)
					.putExtra("mailSent", "14").putExtra("templatedata", template).putExtra("is_master_unsub", "0")
					.putExtra("IMG_URL", "http://images.newsletter-host.example/client4711/image_500.png");
			Activity activity = open(type, intent);
			// The failure message is the activity's class name, so a failure names the screen.
			assertFalse(info.name, activity.isDestroyed());
		}
	}
}
