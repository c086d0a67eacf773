/*
 * Robolectric tests of the writing path: choosing a template, filling in the composer, setting the
 * message options, saving, scheduling, resending from a report, editing a draft and sending a
 * test. The two private helpers, pickImage and setLink, run a child activity by hand. They pause
 * and stop the composer controller, drive the child screen, hand its result back with
 * returnResult, and then restart and resume the composer, which is the lifecycle Android gives an
 * activity covered by a startActivityForResult child. Most tests then check the stored email
 * through api calls such as emailGetDetailIPhone and emailGetCount, so the expected counts depend
 * on the emails the service starts with. Email 311 serves as an existing draft throughout.
 */
package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.midara.email.classes.EmailApp;
import com.midara.email.emails.EditDrafts_Activity;
import com.midara.email.emails.EmailCompose_Activity;
import com.midara.email.emails.EmailLink_Activity;
import com.midara.email.emails.MessageSettings_Activity;
import com.midara.email.emails.ReportDetail_Activity;
import com.midara.email.emails.Resend_Activity;
import com.midara.email.emails.SaveSchedule_Activity;
import com.midara.email.emails.SendTest_Activity;
import com.midara.email.emails.SentList_Activity;
import com.midara.email.emails.Templates_Activity;
import com.midara.email.media.ImageList_Activity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J13 to J15, and editing a draft (J7's Edit): templates, composer, settings, schedule, test send. */
public class WritingTest extends AppTest {

	/** Picks the first library image in the composer, as its user does. */
	private void pickImage(ActivityController<EmailCompose_Activity> composer) {
		// Tapping the slot offers a choice, and item 0 is expected to open ImageList_Activity.
		click(composer.get(), R.id.imgLink);
		chooseItem(0);
		// The composer is paused and stopped before the child is looked up, so its lifecycle
		// matches being covered by the image list.
		composer.pause().stop();
		ImageList_Activity images = next(composer.get(), ImageList_Activity.class);
		// The request intent is kept before anything else starts, because returnResult needs it to
		// deliver the list's answer to the composer.
		Intent request = lastIntent;
		// Tapping row 0 picks the first image in the library.
		click(row((ListView) images.findViewById(R.id.lvImageList), 0));
		returnResult(composer.get(), request, images);
		// Restart and resume complete the round trip; the slot is read only after settle.
		composer.restart().resume();
		settle();
	}

	/** Sets the footer link in EmailLink_Activity; a bad email address is refused first. */
	private void setLink(ActivityController<EmailCompose_Activity> composer) {
		EmailCompose_Activity compose = composer.get();
		click(compose, R.id.btnLink);
		composer.pause().stop();
		EmailLink_Activity link = next(compose, EmailLink_Activity.class);
		Intent request = lastIntent;
		// The link is set as an email link, so its target must be an address:
		// "hello.reedshop.example" has no @, so Back must only show a toast and leave the screen
		// open.
		click(link, R.id.rdEmail);
		type(link, R.id.etTexttoLink, "Write to us");
		type(link, R.id.etLink, "hello.reedshop.example");
		link.onBackPressed();
		assertEquals(string(R.string.invalid_email_error_msg), toast());
		assertFalse(link.isFinishing());
		// With a valid address, Back finishes the screen, and its result then goes to the
		// composer.
		type(link, R.id.etLink, "hello@reedshop.example");
		link.onBackPressed();
		returnResult(compose, request, link);
		composer.restart().resume();
		settle();
	}

	@Test
	public void newEmailFromATemplateIsSavedAsDraft() throws Exception {
		signIn();
		DashBoardActivity dashboard = open(DashBoardActivity.class);
		menu(dashboard, R.id.action_create);
		Templates_Activity templates = next(dashboard, Templates_Activity.class);
		ListView list = (ListView) templates.findViewById(R.id.lvTemplates);
		assertEquals(Arrays.asList("Plain Text", "Cloud", "Green", "Brown", "Envelope"), texts(list, R.id.tvLabel));
		// Five names on the first page and six templates in all give the pager label "1 - 5 of 6".
		assertEquals("1 - 5 of 6", text(templates, R.id.btnCurrentPage));
		// Row 1 is "Cloud", whose image slot holds the grey placeholder that is checked below.
		tapItem(list, 1);

		ActivityController<EmailCompose_Activity> composer = Robolectric
				.buildActivity(EmailCompose_Activity.class, shadowOf(templates).getNextStartedActivity()).setup();
		EmailCompose_Activity compose = composer.get();
		settle();
		ImageView slot = (ImageView) compose.findViewById(R.id.imgLink);
		assertEquals(View.VISIBLE, slot.getVisibility());
		// color reads pixel (1, 1) of the slot's bitmap; before a picture is picked it must be
		// opaque #cccccc grey.
		assertEquals(0xffcccccc, color(slot));
		// The template's default header must already be in the content that the helper holds.
		assertTrue(EmailApp.helper.getEmailContent().contains("<div id=header>Your header</div>"));

		type(compose, R.id.etHeader, "Spring Party");
		// The newline in the message must come out as <br/> in the saved content.
		type(compose, R.id.etMessage, "Bring a friend\nand a plant");
		pickImage(composer);
		// After the pick, the slot shows the library image, whose pixel is 0xff8e44ad.
		assertEquals(0xff8e44ad, color(slot));
		setLink(composer);
		// The link button takes the link text as its label.
		assertEquals("Write to us", text(compose, R.id.btnLink));
		menu(compose, R.id.action_next);

		MessageSettings_Activity settings = next(compose, MessageSettings_Activity.class);
		Spinner from = (Spinner) settings.findViewById(R.id.spFromEmail);
		// The sender spinner has two entries, and entry 1, the second address, is chosen below.
		assertEquals(2, from.getAdapter().getCount());
		assertEquals("news@reedshop.example", from.getAdapter().getItem(1));
		ListView lists = (ListView) settings.findViewById(R.id.lvSelectLists);
		assertEquals(Arrays.asList("Customers", "Newsletter", "Wholesale"), texts(lists, R.id.tvLabel));
		// The app fills in the email name itself; only " Android Email " is fixed within it, so
		// the whole name is kept to compare with the stored one.
		String name = text(settings, R.id.etEmailName);
		assertTrue(name.contains(" Android Email "));
		type(settings, R.id.etFromName, "Reed Garden Shop");
		// Ticking rows 0 and 1 selects Customers and Newsletter.
		tapItem(lists, 0);
		tapItem(lists, 1);
		// This first save has no subject and must be refused with an alert; the second save, with
		// a subject and sender 1, goes through.
		menu(settings, R.id.action_save);
		assertEquals(string(R.string.enter_subject_msg), alertMessage());
		type(settings, R.id.etSubject, "Spring party");
		from.setSelection(1);
		menu(settings, R.id.action_save);

		SaveSchedule_Activity save = next(settings, SaveSchedule_Activity.class);
		// The helper now holds the id of the created email, which is used for every later lookup.
		String id = EmailApp.helper.getEmailID();
		JSONObject email = new JSONObject(api("emailGetDetailIPhone", "emailID", id));
		assertEquals(name, email.getString("emailName"));
		assertEquals("news@reedshop.example", email.getString("fromEmail"));
		String content = email.getString("templateContent");
		assertTrue(content.contains("<div id=header>Spring Party</div>"));
		assertTrue(content.contains("<div id=content>Bring a friend<br/>and a plant</div>"));
		assertTrue(content.contains("<img id=img1 src=\"http://images.newsletter-host.example/client4711/image_500.png\" vid=\"\">"));
		assertTrue(content.contains("<div id=link><a href=\"mailto:hello@reedshop.example\">Write to us</a></div>"));
		// Both ticked lists must be stored for the email, as list ids 11 and 12, in tick order.
		assertEquals("[{\"listid\":\"11\"},{\"listid\":\"12\"}]", api("emailGetList", "emailID", id));
		// Asked as for a new email (id "0"), the name check must now answer "0" for the saved
		// name.
		assertEquals("0", api("emailCheckName", "emailID", "0", "emailName", name));

		// Back in the composer, Next again opens the settings with the saved lists ticked.
		menu(compose, R.id.action_next);
		MessageSettings_Activity again = next(compose, MessageSettings_Activity.class);
		ListView ticked = (ListView) again.findViewById(R.id.lvSelectLists);
		// Tag "1" on imgIndc marks a ticked row and "0" an unticked one: row 1 (Newsletter) must
		// be ticked and row 2 (Wholesale) must not.
		assertEquals("1", ticked.getAdapter().getView(1, null, ticked).findViewById(R.id.imgIndc).getTag());
		assertEquals("0", ticked.getAdapter().getView(2, null, ticked).findViewById(R.id.imgIndc).getTag());

		// The SaveSchedule_Activity opened earlier is still used after the detour back to the
		// composer.
		click(save, R.id.btnPreview);
		SendTest_Activity preview = next(save, SendTest_Activity.class);
		assertTrue(shadowOf((WebView) preview.findViewById(R.id.wvPreviewEmail)).getLastLoadDataWithBaseURL().data
				.contains("To List</b></td><td align=\"left\">Customers"));
		click(save, R.id.btnSaveDraft);
		next(save, DashBoardActivity.class);
		// 14 drafts: the new email is added to the 13 that
		// editingADraftRestoresItAndUpdatesTheSameEmail counts, where an update adds none.
		assertEquals("14", api("emailGetCount", "filter", "", "status", "0"));
	}

	@Test
	public void emailNameCheckEndsWhenTheServiceRefuses() throws Exception {
		signIn();
		// The token is swapped for one the service refuses, and the email id is cleared so the
		// screen treats this as a new email; waitFor must still see the generated name appear, so
		// the refused name check must not leave the field empty.
		prefs().edit().putString("API_Token", "expired").commit();
		EmailApp.helper.setEmailID("");
		final MessageSettings_Activity settings = open(MessageSettings_Activity.class);
		waitFor(() -> text(settings, R.id.etEmailName).contains(" Android Email "));
	}

	/**
	 * Reads one pixel as ARGB; the drawable must be a BitmapDrawable, or the cast throws.
	 */
	private static int color(ImageView view) {
		return ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void editingADraftRestoresItAndUpdatesTheSameEmail() throws Exception {
		signIn();
		// Email 311 is opened as an existing draft, and its saved header, message, link and image
		// must come back in the composer.
		EmailApp.helper.setEmailID("311");
		EditDrafts_Activity draft = open(EditDrafts_Activity.class);
		click(draft, R.id.btnEdit);
		EmailCompose_Activity compose = next(draft, EmailCompose_Activity.class);
		assertEquals("Garden Party", text(compose, R.id.etHeader));
		assertEquals("Come on Saturday", text(compose, R.id.etMessage));
		assertEquals("See the map", text(compose, R.id.btnLink));
		assertEquals(0xff8e44ad, color((ImageView) compose.findViewById(R.id.imgLink)));

		// Only the message changes, so the name and the ticked list must be kept.
		type(compose, R.id.etMessage, "Come on Sunday");
		menu(compose, R.id.action_next);
		MessageSettings_Activity settings = next(compose, MessageSettings_Activity.class);
		assertEquals("Garden Party Invite", text(settings, R.id.etEmailName));
		ListView lists = (ListView) settings.findViewById(R.id.lvSelectLists);
		assertEquals("1", lists.getAdapter().getView(0, null, lists).findViewById(R.id.imgIndc).getTag());
		menu(settings, R.id.action_save);
		next(settings, SaveSchedule_Activity.class);
		assertTrue(new JSONObject(api("emailGetDetailIPhone", "emailID", "311")).getString("templateContent")
				.contains("<div id=content>Come on Sunday</div>"));
		// The draft count stays 13, because updating 311 must not create another email.
		assertEquals("13", api("emailGetCount", "filter", "", "status", "0"));
	}

	/**
	 * Calendar months count from 0, as DatePicker.updateDate expects, and HOUR_OF_DAY gives 0 to
	 * 23, as TimePicker.setHour expects.
	 */
	private static void pickDate(Resend_Activity resend, Calendar when) {
		((DatePicker) resend.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
				when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) resend.findViewById(R.id.timePicker1);
		time.setHour(when.get(Calendar.HOUR_OF_DAY));
		time.setMinute(when.get(Calendar.MINUTE));
	}

	@Test
	public void schedulingStoresTheChosenTimeAndThePastIsRefused() throws Exception {
		signIn();
		giveAddress();
		EmailApp.helper.setEmailID("311");
		EmailApp.helper.setEmailName("Garden Party Invite");
		Resend_Activity resend = open(Resend_Activity.class);
		assertEquals("Garden Party Invite", resend.getTitle().toString());
		Calendar when = Calendar.getInstance();
		// Yesterday, at the current time of day, must be refused as a past date.
		when.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(resend, when);
		click(resend, R.id.btnSchedule);
		assertEquals(string(R.string.Cannot_set_past_date_for_delivery), toast());

		// -1 + 31 days puts the time 30 days ahead, at 15:45; the label shows it in 12-hour form
		// as "03:45 PM", and the stored date must use the "MMM dd yyyy, hh:mm a" shape with the
		// same time.
		when.add(Calendar.DAY_OF_MONTH, 31);
		when.set(Calendar.HOUR_OF_DAY, 15);
		when.set(Calendar.MINUTE, 45);
		pickDate(resend, when);
		assertEquals("03:45 PM", text(resend, R.id.tvTime));
		click(resend, R.id.btnSchedule);
		assertEquals(new SimpleDateFormat("MMM dd yyyy, 03:45 'PM'", Locale.US).format(when.getTime()),
				new JSONObject(api("emailGetDetailIPhone", "emailID", "311")).getString("scheduleDate"));
		// 3 scheduled emails: the 2 that schedulingRefusalsReachTheOverview counts, plus this one.
		assertEquals("3", api("emailGetCount", "filter", "", "status", "1"));

		DashBoardActivity dashboard = next(resend, DashBoardActivity.class);
		// The confirmation alert appears on the dashboard, not on the resend screen.
		assertEquals(string(R.string.schedule_msg), alertMessage());
	}

	@Test
	public void sendNowSchedulesTwoMinutesAfterTheTimeShown() throws Exception {
		signIn();
		giveAddress();
		EmailApp.helper.setEmailID("311");
		Resend_Activity resend = open(Resend_Activity.class);
		Calendar shown = Calendar.getInstance();
		// The shown date and time are parsed back in the screen's own pattern, and send now must
		// store them plus 2 minutes; for example, 03:10 PM shown gives 03:12 PM stored, and
		// Calendar carries a time past midnight over to the next day.
		shown.setTime(new SimpleDateFormat("d MMM, yyyy hh:mm a", Locale.US).parse(text(resend, R.id.tvDate) + " " + text(resend, R.id.tvTime)));
		shown.add(Calendar.MINUTE, 2);
		click(resend, R.id.btnSendNow);
		assertEquals(new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.US).format(shown.getTime()),
				new JSONObject(api("emailGetDetailIPhone", "emailID", "311")).getString("scheduleDate"));
		next(resend, DashBoardActivity.class);
		assertEquals(string(R.string.send_now_msg), alertMessage());
	}

	@Test
	public void schedulingRefusalsReachTheOverview() {
		signIn();
		EmailApp.helper.setEmailID("311");
		// With no address given, send now is refused with resend_err_msg3; once the address is
		// given, email 312 is refused with resend_err_msg1. The scheduled count stays 2, because
		// neither refusal schedules anything.
		Resend_Activity resend = open(Resend_Activity.class);
		click(resend, R.id.btnSendNow);
		next(resend, DashBoardActivity.class);
		assertEquals(string(R.string.resend_err_msg3), alertMessage());

		giveAddress();
		EmailApp.helper.setEmailID("312");
		resend = open(Resend_Activity.class);
		click(resend, R.id.btnSendNow);
		next(resend, DashBoardActivity.class);
		assertEquals(string(R.string.resend_err_msg1), alertMessage());
		assertEquals("2", api("emailGetCount", "filter", "", "status", "1"));
	}

	@Test
	public void aSentEmailIsResentFromItsReport() throws Exception {
		signIn();
		giveAddress();
		SentList_Activity sent = open(SentList_Activity.class);
		// Row 0 of the sent list is "Spring Sale Launch", and item 0 of the report's options menu
		// is expected to open Resend_Activity.
		tapItem((ListView) sent.findViewById(R.id.lvSentList), 0);
		ReportDetail_Activity report = next(sent, ReportDetail_Activity.class);
		menu(report, R.id.action_options);
		chooseItem(0);
		Resend_Activity resend = next(report, Resend_Activity.class);
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 3);
		pickDate(resend, when);
		click(resend, R.id.btnSchedule);
		// A resend must create a scheduled copy: row 0 of the three scheduled emails is that copy,
		// marked isResend "1", while the original stays among the 55 sent reports.
		JSONArray scheduled = new JSONArray(api("emailGet", "filter", "", "status", "1", "pageNumber", "1", "pageSize", "10"));
		assertEquals(3, scheduled.length());
		JSONObject copy = new JSONObject(api("emailGetDetailIPhone", "emailID", scheduled.getJSONObject(0).getString("id")));
		assertEquals("Spring Sale Launch", copy.getString("emailName"));
		assertEquals("1", copy.getString("isResend"));
		assertEquals("55", api("reportGetCount", "filter", ""));
	}

	@Test
	public void previewAndTestSendOfASavedEmail() throws Exception {
		signIn();
		EmailApp.helper.setEmailID("311");
		EditDrafts_Activity draft = open(EditDrafts_Activity.class);
		click(draft, R.id.btnPreview);
		SendTest_Activity test = next(draft, SendTest_Activity.class);
		// The preview page is read back from the web view's last loadDataWithBaseURL call.
		String page = shadowOf((WebView) test.findViewById(R.id.wvPreviewEmail)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("From Name</b></td><td align=\"left\">Reed Garden Shop"));
		assertTrue(page.contains("To List</b></td><td align=\"left\">Customers"));
		assertTrue(page.contains("Subject</b></td><td align=\"left\">Join our garden party"));
		assertTrue(page.contains("<div id=content>Come on Saturday</div>"));

		// An empty test address is refused with a toast, while a valid one is sent and confirmed
		// with an alert.
		type(test, R.id.etTestEmail, "");
		menu(test, R.id.action_send);
		assertEquals(string(R.string.email_address_error_msg), toast());
		type(test, R.id.etTestEmail, "friend@mail.example");
		menu(test, R.id.action_send);
		assertEquals(string(R.string.test_sent_msg), alertMessage());
		// The mail starts with "To:" and "Subject:" lines before the body, and its subject must
		// match the one stored for the email.
		String mail = outboxText();
		assertTrue(mail.startsWith("To: friend@mail.example\nSubject: Join our garden party\n"));
		assertTrue(mail.contains("<div id=content>Come on Saturday</div>"));
		assertEquals(new JSONObject(api("emailGetDetailIPhone", "emailID", EmailApp.helper.getEmailID())).getString("subject"),
				"Join our garden party");
	}
}
