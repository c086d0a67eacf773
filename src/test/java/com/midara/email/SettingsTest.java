/*
 * Tests the settings tab, the dashboard's fourth tab, and the screens it opens: the account
 * overview and logout, the address and personal details, sender address verification with its
 * daily limit, the YouTube login, and the about, how-to and legal pages. Saved values are read
 * back through api and the app's preferences. saveBeforeLoad holds back AsyncTask work so that a
 * save can be tapped before a form's details arrive.
 */
package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.midara.email.settings.About_Activity;
import com.midara.email.settings.Legal_Activty;
import com.midara.email.settings.UpdateAdress_Activity;
import com.midara.email.settings.UpdateInfo_Activity;
import com.midara.email.settings.UseApp_Activity;
import com.midara.email.settings.VerifyEmail_Activity;
import com.midara.email.settings.YoutubeInfo_Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J22 to J26: account overview, address and details, sender addresses, YouTube, about pages. */
public class SettingsTest extends AppTest {

	/**
	 * Signs in, opens the dashboard and shows Tab4, where the settings rows are.
	 */
	private DashBoardActivity settingsTab() {
		signIn();
		DashBoardActivity dashboard = open(DashBoardActivity.class);
		showTab(dashboard, "Tab4");
		return dashboard;
	}

	@Test
	public void overviewShowsPlanAndUsageAndLogsOut() {
		DashBoardActivity dashboard = settingsTab();
		assertEquals(string(R.string.account) + ":dana", text(dashboard, R.id.tvUsername));
		assertEquals("Garden 300", text(dashboard, R.id.tvPlanName));
		// 337 emails against a limit of 300 is 112 %, and the bar shows 100.
		assertEquals("337 " + string(R.string.emails_of) + "300", text(dashboard, R.id.tvUsageDetails));
		assertEquals(100, ((ProgressBar) dashboard.findViewById(R.id.pbEmailUsage)).getProgress());

		click(dashboard, R.id.trFeedBack);
		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		// Feedback starts a chooser whose wrapped intent is a SENDTO mail to support.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		menu(dashboard, R.id.action_logout);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dashboard.isFinishing());
		// Joining both values shows that both are empty: logout clears the token and the saved
		// login.
		assertEquals("", prefs().getString("API_Token", "") + prefs().getString("login", ""));
		MainActivity main = open(MainActivity.class);
		// With no saved login, the start screen shows its login button.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void addressAndPersonalDetailsAreShownAndSaved() throws Exception {
		DashBoardActivity dashboard = settingsTab();
		// giveAddress is called before the screen opens, so the form loads the address it sets.
		giveAddress();
		click(dashboard, R.id.trAddressInfo);
		UpdateAdress_Activity address = next(dashboard, UpdateAdress_Activity.class);
		assertEquals("Salem", text(address, R.id.etCity));
		type(address, R.id.etCity, "Portland");
		menu(address, R.id.action_save);
		assertEquals(string(R.string.contact_info_saved_msg), alertMessage());

		click(dashboard, R.id.trPersonalInfo);
		UpdateInfo_Activity details = next(dashboard, UpdateInfo_Activity.class);
		assertEquals("Reed Garden Shop", text(details, R.id.etCompany));
		type(details, R.id.etCompany, "Reed Nursery");
		menu(details, R.id.action_save);
		assertEquals(string(R.string.contact_info_saved_msg), alertMessage());
		// Both saves reach the server: city and company changed, while first name and street are
		// kept.
		JSONObject info = new JSONObject(api("clientgetcontactinfo"));
		assertEquals("Portland Reed Nursery Dana 1 Elm St", info.getString("city") + " " + info.getString("company") + " "
				+ info.getString("first_name") + " " + info.getString("address"));
	}

	@Test
	public void senderAddressesAreVerifiedAtMostSixTimes() throws Exception {
		DashBoardActivity dashboard = settingsTab();
		click(dashboard, R.id.trVerifyEmail);
		VerifyEmail_Activity verify = next(dashboard, VerifyEmail_Activity.class);
		ListView list = (ListView) verify.findViewById(R.id.lvVerifyEmail);
		assertEquals(Arrays.asList(string(R.string.verified), string(R.string.verified), string(R.string.verification_pending_msg)),
				texts(list, R.id.tvDetailsLabel));
		// The pending row offers a resend button.
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.ibtnResend).getVisibility());

		focus(verify, R.id.etEmail);
		type(verify, R.id.etEmail, "dana@reedshop.example");
		click(verify, R.id.btnSend);
		// The first address is refused; the second is accepted, and a message addressed to it
		// lands in the outbox.
		assertEquals(string(R.string.email_sent_err_msg), alertMessage());
		type(verify, R.id.etEmail, "shop@reedshop.example");
		click(verify, R.id.btnSend);
		assertEquals(string(R.string.email_sent), alertMessage());
		assertTrue(outboxText().startsWith("To: shop@reedshop.example\n"));
		// Reopening reloads the list, which now has the new address fourth, still pending.
		verify = open(VerifyEmail_Activity.class);
		list = (ListView) verify.findViewById(R.id.lvVerifyEmail);
		assertEquals("shop@reedshop.example " + string(R.string.verification_pending_msg),
				texts(list, R.id.tvLabel).get(3) + " " + texts(list, R.id.tvDetailsLabel).get(3));

		// The first send counted as one, so five resends bring dana_COUNT to 6.
		for (int sent = 1; sent < 6; sent++) {
			click(row(list, 2).findViewById(R.id.ibtnResend));
			assertEquals(string(R.string.email_sent), alertMessage());
		}
		assertEquals(6, prefs().getInt("dana_COUNT", 0));
		click(row(list, 2).findViewById(R.id.ibtnResend));
		// A seventh attempt is refused, and the outbox still holds six messages.
		assertEquals(string(R.string.more_than_5_err_msg), alertMessage());
		assertEquals(6, outbox.listFiles().length);

		// Later the same day the limit holds; the next day it starts again.
		prefs().edit().putLong("dana", System.currentTimeMillis()).commit();
		verify = open(VerifyEmail_Activity.class);
		click(row((ListView) verify.findViewById(R.id.lvVerifyEmail), 2).findViewById(R.id.ibtnResend));
		assertEquals(string(R.string.more_than_5_err_msg), alertMessage());
		prefs().edit().putLong("dana", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
		verify = open(VerifyEmail_Activity.class);
		click(row((ListView) verify.findViewById(R.id.lvVerifyEmail), 2).findViewById(R.id.ibtnResend));
		assertEquals(string(R.string.email_sent), alertMessage());
	}

	/** Opens the form and taps its save before the details arrive, then lets them arrive. */
	private Activity saveBeforeLoad(Class<? extends Activity> type) {
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is queued into held instead of being run, so the form is set up with its
		// details still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity form = Robolectric.buildActivity(type).setup().get();
		shadowOf(form).clickMenuItem(R.id.action_save);
		// The executor is restored before the held tasks run on their own threads, and settle then
		// waits for their results.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held)
			new Thread(task).start();
		settle();
		return form;
	}

	@Test
	public void aSaveTappedWhileTheDetailsLoadLeavesTheFormToThem() {
		signIn();
		giveAddress();
		// Both forms show the server values and no alert was raised by the early saves.
		assertEquals("Salem", text(saveBeforeLoad(UpdateAdress_Activity.class), R.id.etCity));
		assertEquals("Reed Garden Shop", text(saveBeforeLoad(UpdateInfo_Activity.class), R.id.etCompany));
		assertEquals(null, alert());
	}

	@Test
	public void youTubeAccountIsShownAndChanged() throws Exception {
		DashBoardActivity dashboard = settingsTab();
		click(dashboard, R.id.trYoutubeSettings);
		YoutubeInfo_Activity youtube = next(dashboard, YoutubeInfo_Activity.class);
		assertEquals("reedtube", text(youtube, R.id.etYTUsername));
		type(youtube, R.id.etYTUsername, "gardenclips");
		type(youtube, R.id.etYTPassword, "wrong");
		menu(youtube, R.id.action_save);
		// A wrong password is refused; the right one saves the new login.
		assertEquals(string(R.string.invalid_username_password), alertMessage());
		type(youtube, R.id.etYTPassword, "clips-pass");
		menu(youtube, R.id.action_save);
		assertEquals(string(R.string.info_saved_msg), alertMessage());
		assertEquals("gardenclips", new JSONObject(api("clientgetyoutubeinfo")).getString("login"));
	}

	private String page(DashBoardActivity dashboard, int row, Class<? extends android.app.Activity> screen) {
		click(dashboard, row);
		// Returns the HTML that the opened page loads into its WebView.
		return shadowOf((WebView) next(dashboard, screen).findViewById(R.id.wvWebContent)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aboutHowToUseAndLegalShowTheirSections() {
		DashBoardActivity dashboard = settingsTab();
		String about = page(dashboard, R.id.trAbout, About_Activity.class);
		assertTrue(about.contains(string(R.string.about_msg1)) && about.contains(string(R.string.about_msg2)));

		String use = page(dashboard, R.id.trUseApp, UseApp_Activity.class);
		for (int id : new int[] { R.string.sec1_title, R.string.sec2_step2, R.string.sec3_note2, R.string.sec4_step3, R.string.sec5_title })
			assertTrue(use.contains(string(id)));

		String legal = page(dashboard, R.id.trLegal, Legal_Activty.class);
		int[][] sections = { { R.string.disclaimer_warranties, R.string.disclaimer_warranties_msg },
				{ R.string.diclaimer_liability, R.string.diclaimer_liability_msg }, { R.string.severability, R.string.severability_msg },
				{ R.string.service_storage_limitations, R.string.service_storage_limitations_msg } };
		for (int[] s : sections)
			assertTrue(legal.contains(string(s[0]) + "</div><br /><div class=t2>" + string(s[1]) + "</div>"));
	}
}
