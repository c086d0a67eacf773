/*
 * Robolectric tests of the sign-in path: how MainActivity starts, LoginActivity, the postal
 * address form in AddressActivity and the DashBoardActivity tabs. Tests set up their state through
 * shared preferences (the "API_Token" entry) and the inherited signIn and giveAddress helpers.
 * They then open activities and check visible widgets, toasts, alert texts and replies read back
 * through api. The start checks depend on order: with a token alone, start leads to the address
 * form, and only after giveAddress does a fresh MainActivity lead to the dashboard.
 */
package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.midara.email.classes.EmailApp;
import com.midara.email.contacts.ContactList_Fragment;
import com.midara.email.emails.ReportSplash_Fragment;
import com.midara.email.media.Media_Fragment;
import com.midara.email.settings.Settings_Fragment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1 to J4: start, log in, postal address, dashboard. */
public class SignInTest extends AppTest {

	/**
	 * With no stored token, the login button stays visible and pressing it must lead to
	 * LoginActivity.
	 */
	@Test
	public void startWithoutTokenShowsLogin() {
		MainActivity main = open(MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
		click(main, R.id.btnLogin);
		next(main, LoginActivity.class);
	}

	@Test
	public void startWithTokenOpensAddressFormThenDashboardOnceAddressIsGiven() {
		// With only signIn done and no address stored, the start hides the login button and must
		// go to the address form rather than the dashboard.
		signIn();
		MainActivity main = open(MainActivity.class);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
		next(main, AddressActivity.class);

		giveAddress();
		// A fresh MainActivity is opened so that the start check runs again with the address now
		// stored, and this time it must lead to DashBoardActivity.
		main = open(MainActivity.class);
		next(main, DashBoardActivity.class);
	}

	@Test
	public void startWithUnknownTokenShowsLogin() {
		// A stored token that the service does not accept must be treated like a missing one, so
		// the login button shows again.
		prefs().edit().putString("API_Token", "stale").commit();
		MainActivity main = open(MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void loginStoresTokenAndOpensAddressForm() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.etUserName, "dana");
		type(login, R.id.etPassword, "orchid-42");
		click(login, R.id.btnLogin);
		// With the default of "", a missing token fails the length check plainly instead of
		// throwing a NullPointerException.
		String token = prefs().getString("API_Token", "");
		assertEquals(32, token.length());
		assertEquals("dana", prefs().getString("login", ""));
		// The client id must be known to the app's helper right after login, before the address
		// form asks for that client's contact info.
		assertEquals("4711", EmailApp.helper.getCurrentClientID());
		next(login, AddressActivity.class);
		assertEquals("4711", new JSONObject(api("clientgetcontactinfo")).getString("client_id"));
	}

	@Test
	public void loginRefusals() {
		LoginActivity login = open(LoginActivity.class);
		// The password field must mask its input: a text field with the web-password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
				((TextView) login.findViewById(R.id.etPassword)).getInputType());
		// The refusals come in field order: an empty user name first, then an empty password, then
		// a wrong pair, and each click gives its own toast.
		click(login, R.id.btnLogin);
		assertEquals(string(R.string.enter_username), toast());
		type(login, R.id.etUserName, "dana");
		click(login, R.id.btnLogin);
		assertEquals(string(R.string.enter_password), toast());
		type(login, R.id.etPassword, "wrong");
		click(login, R.id.btnLogin);
		assertEquals(string(R.string.invalid_username_password), toast());
		// After the wrong password, no token may be stored and no activity may start.
		assertEquals("", prefs().getString("API_Token", ""));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void addressFormNeedsAllFourFieldsAndSavesThem() throws Exception {
		signIn();
		AddressActivity form = open(AddressActivity.class);
		type(form, R.id.etAddress, "1 Elm St");
		type(form, R.id.etState, "OR");
		type(form, R.id.etZip, "97301");
		// City is left out on purpose: one missing field of the four must block the save with an
		// alert and keep the form open.
		click(form, R.id.btnSave);
		assertEquals(string(R.string.enter_city_msg), alertMessage());
		assertEquals(null, shadowOf(form).getNextStartedActivity());

		type(form, R.id.etCity, "Salem");
		click(form, R.id.btnSave);
		// The saved fields are read back from the service and joined with spaces, so "1 Elm St",
		// "Salem", "OR" and "97301" must give exactly this line; first_name "Dana" shows that
		// fields the form does not set are kept.
		JSONObject info = new JSONObject(api("clientgetcontactinfo"));
		assertEquals("1 Elm St Salem OR 97301", info.getString("address") + " " + info.getString("city") + " "
				+ info.getString("state") + " " + info.getString("zip"));
		assertEquals("Dana", info.getString("first_name"));
		next(form, DashBoardActivity.class);
	}

	@Test
	public void dashboardTabsShowTheirFragmentsAndBackLeaves() {
		signIn();
		ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
		DashBoardActivity dashboard = controller.get();
		settle();
		TabHost tabs = (TabHost) dashboard.findViewById(android.R.id.tabhost);
		Class<?>[] fragments = { ReportSplash_Fragment.class, ContactList_Fragment.class, Media_Fragment.class, Settings_Fragment.class };
		int[] titles = { R.string.emails, R.string.contacts, R.string.media, R.string.settings };
		// Tabs are visited as index 1, 2, 3, 0, so the first tab is also checked after switching
		// back to it; the tag is "Tab" + (i + 1), so index 0 is "Tab1" (emails) and index 3 is
		// "Tab4" (settings).
		for (int i : new int[] { 1, 2, 3, 0 }) {
			View tab = shadowOf(shadowOf(tabs).getSpecByTag("Tab" + (i + 1))).getIndicatorAsView();
			assertEquals(string(titles[i]), ((TextView) tab.findViewById(R.id.tabLabel)).getText().toString());
			showTab(dashboard, "Tab" + (i + 1));
			assertEquals(string(titles[i]), dashboard.getTitle().toString());
			Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			assertTrue(fragments[i].isInstance(shown) && shown.isVisible());
		}
		// Switching Media, Emails and Media again must reuse one Media_Fragment: the fragment
		// manager dump is searched for "Media_Fragment{" and the identifier after it, and the set
		// of identifiers must hold exactly one.
		showTab(dashboard, "Tab3");
		showTab(dashboard, "Tab1");
		showTab(dashboard, "Tab3");
		StringWriter dump = new StringWriter();
		dashboard.getSupportFragmentManager().dump("", null, new PrintWriter(dump), null);
		Set<String> media = new HashSet<String>();
		for (Matcher m = Pattern.compile("Media_Fragment\\{(\\w+)").matcher(dump.toString()); m.find();)
			media.add(m.group(1));
		assertEquals(1, media.size());
		// Back on the dashboard finishes it, and a MainActivity opened afterwards must finish at
		// once as well.
		dashboard.onBackPressed();
		assertTrue(dashboard.isFinishing());
		MainActivity main = open(MainActivity.class);
		assertTrue(main.isFinishing());
	}
}
