package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.classes.AppHelper;
import com.midara.email.classes.BMEAPI;
import com.midara.email.classes.EmailApp;
import com.midara.email.stub.ApiServer;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against a fresh API stand-in, with the helpers a user's actions need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected ApiServer server;
	protected File outbox;
	/** The intent that next() opened last. */
	protected Intent lastIntent;
	/** What the app fetched on the main thread, which Android refuses with NetworkOnMainThreadException. */
	protected final List<String> mainThreadFetches = new ArrayList<String>();
	private ProxySelector proxies;

	@Before
	public void startService() throws Exception {
		outbox = tmp.newFolder("outbox");
		server = ApiServer.start(0, outbox);
		System.setProperty("api.url", server.apiUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		EmailApp.helper = new AppHelper();
		final Thread main = Thread.currentThread();
		proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The app's own steps run from Android's frames; the tests' own calls do not.
				if (Thread.currentThread() == main)
					for (StackTraceElement frame : new Throwable().getStackTrace())
						if (frame.getClassName().startsWith("android.")) {
							mainThreadFetches.add(uri.toString());
							break;
						}
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
	}

	@After
	public void stopService() {
		ProxySelector.setDefault(proxies);
		server.stop();
		assertEquals("fetched on the main thread", new ArrayList<String>(), mainThreadFetches);
	}

	/** What LoginActivity stores after a good login, so a test can start behind it. */
	protected String signIn() {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("username", "dana"));
		fields.add(new BasicNameValuePair("password", "orchid-42"));
		String token = new BMEAPI().postdata("logindevice", fields);
		prefs().edit().putString("API_Token", token).putString("login", "dana").commit();
		return token;
	}

	/** Calls the stand-in as the app does, for a fact a test sets up or checks. */
	protected String api(String method, String... fields) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("token", prefs().getString("API_Token", "")));
		for (int i = 0; i < fields.length; i += 2)
			pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		return new BMEAPI().postdata(method, pairs);
	}

	/** Gives the account its postal address on the stand-in. */
	protected void giveAddress() {
		api("clientsetcontactinfo", "email", "dana@reedshop.example", "first_name", "Dana", "last_name", "Reed",
				"company", "Reed Garden Shop", "address", "1 Elm St", "city", "Salem", "state", "OR", "zip", "97301", "phone", "555-0100");
	}

	protected android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen that from started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		if (!intent.getComponent().getClassName().equals(expected.getName()))
			fail("started " + intent.getComponent().getClassName());
		lastIntent = intent;
		return open(expected, intent);
	}

	/** Hands the result that a finished screen set back to the screen that asked for it. */
	protected void returnResult(Activity caller, Intent request, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		settle();
	}

	/** Runs the main looper until no request is under way. */
	protected void settle() {
		for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (busy()) {
				quiet = 0;
				sleep(20);
			} else
				quiet++;
		}
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			sleep(20);
		}
		fail("condition not met");
	}

	/** A progress dialog shows, or the app's code runs on a worker thread. */
	private static boolean busy() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.midara.email.") && !frame.getClassName().startsWith("com.midara.email.stub."))
						return true;
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * What a tap on a tab does in Android: TabHost selects it and calls its listener once.
	 * Robolectric's TabHost calls the listener again on every select, even of the tab shown.
	 */
	protected void showTab(DashBoardActivity dashboard, String tag) {
		android.widget.TabHost tabs = (android.widget.TabHost) dashboard.findViewById(android.R.id.tabhost);
		tabs.setOnTabChangedListener(null);
		tabs.setCurrentTabByTag(tag);
		dashboard.onTabChanged(tag);
		tabs.setOnTabChangedListener(dashboard);
		settle();
	}

	/** A tap in the field: it takes the focus, which Robolectric's getCurrentFocus() reports when told. */
	protected static void focus(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.requestFocus();
		shadowOf(activity).setCurrentFocus(view);
	}

	protected void click(View view) {
		view.performClick();
		settle();
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** A horizontal swipe across the row, as a finger makes it. */
	protected void swipe(View row) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 12, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 12, 0));
		settle();
	}

	/** The row on screen at position. */
	protected View row(ListView list, int position) {
		settle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " is not on screen", row);
		return row;
	}

	protected void tapItem(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		settle();
	}

	protected List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog shown that is not a progress dialog. */
	protected AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	protected String alertMessage() {
		AlertDialog dialog = alert();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected void press(int button) {
		alert().getButton(button).performClick();
		settle();
	}

	protected void confirm() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	protected void chooseItem(int index) {
		shadowOf(alert()).clickOnItem(index);
		settle();
	}

	protected String outboxText() throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = outbox.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files)
			sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return sb.toString();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
