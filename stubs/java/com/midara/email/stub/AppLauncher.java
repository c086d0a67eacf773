// Stand-in for the Android device: runs the app in Robolectric against the API stand-in (see README).
package com.midara.email.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: starts the API stand-in, points the app's "api.url" setting and the
 * JVM's HTTP proxy at it, starts the app from its launcher activity in Robolectric (the host that
 * replaces Android here) and prints what the first screen shows.
 */
public class AppLauncher {

	public static void main(String[] args) throws Exception {
		ApiServer server = ApiServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("target/outbox"));
		System.setProperty("api.url", server.apiUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Result result = new JUnitCore().run(Device.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Robolectric brings its Android up inside a JUnit runner, so the device is one run of it. */
	@RunWith(RobolectricTestRunner.class)
	public static class Device {
		@Test
		public void launch() throws Exception {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
			for (int i = 0; i < 40; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
			print(activity.getWindow().getDecorView());
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				System.out.println("It opens " + next.getComponent().getShortClassName());
		}

		static void print(View view) {
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof EditText)
				System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
			else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i));
		}
	}
}
