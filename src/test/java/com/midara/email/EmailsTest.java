/*
 * Drives the email screens under Robolectric. Each test signs in, then opens a screen directly or
 * reaches it by taps from the dashboard. Expected numbers come from fixed server data: 13 drafts,
 * 2 scheduled and 55 sent emails, with email 254 reached as the newest sent email. Moves between
 * screens are checked with next. Server state after an action is read back through api, not only
 * from the lists on screen. EmailApp.helper carries the current email, report and list choices
 * between screens, so several tests set it before they open a screen.
 */
package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.midara.email.classes.EmailApp;
import com.midara.email.emails.DraftsList_Activity;
import com.midara.email.emails.EditDrafts_Activity;
import com.midara.email.emails.EditSchedule_Activity;
import com.midara.email.emails.EmailCompose_Activity;
import com.midara.email.emails.OpensByLocation_Activity;
import com.midara.email.emails.ReportDetail_Activity;
import com.midara.email.emails.ReportDrillDown_Activity;
import com.midara.email.emails.Resend_Activity;
import com.midara.email.emails.ScheduledList_Activity;
import com.midara.email.emails.SendTest_Activity;
import com.midara.email.emails.SentList_Activity;
import com.midara.email.emails.WebUrl_Activity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J5 to J12: overview, drafts, scheduled and sent emails, reports. */
public class EmailsTest extends AppTest {

	@Test
	public void overviewShowsCountsAndNewestSentEmail() {
		signIn();
		// The controller is kept so that this same dashboard can be paused and resumed later in
		// the test.
		ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
		DashBoardActivity dashboard = controller.get();
		settle();
		ListView stats = (ListView) dashboard.findViewById(R.id.lvReportStats);
		// The three counts are drafts, scheduled and sent: 13 matches the drafts pager's total, 2
		// the scheduled list's two rows and 55 the sent pager's total.
		assertEquals(Arrays.asList("13", "2", "55"), texts(stats, R.id.tvDetailsLabel));
		assertEquals("Spring Sale Launch", text(dashboard, R.id.tvEmailName));
		assertEquals("Dec 01 2026, 10:00 AM", text(dashboard, R.id.tvEmailDate));
		// 57 % and 14 % are 8 and 2 of the 14 emails sent, with the fraction dropped: 8 / 14 is
		// 57.1 and 2 / 14 is 14.3.
		assertEquals("57 %", text(dashboard, R.id.tvOpenRate));
		assertEquals("14 %", text(dashboard, R.id.tvBounceRate));
		// A single child means exactly one pie chart was drawn into the container.
		assertEquals(1, ((LinearLayout) dashboard.findViewById(R.id.lvPieChart)).getChildCount());
		// Item 1 is the scheduled count, so tapping it opens the scheduled list.
		tapItem(stats, 1);
		next(dashboard, ScheduledList_Activity.class);

		// Back on the overview, it loads again and keeps one chart.
		controller.pause().stop().restart().resume();
		settle();
		// Still one child after the restart: the reload replaces the chart rather than adding a
		// second one.
		assertEquals(1, ((LinearLayout) dashboard.findViewById(R.id.lvPieChart)).getChildCount());

		// Left before its delayed load begins, it loads nothing.
		Robolectric.buildActivity(DashBoardActivity.class).setup().pause().stop().destroy();
		// Idling four seconds runs anything posted with a delay, so if the destroyed screen still
		// ran its load, a failure there would end the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void draftsPageByTenAndASwipedDraftIsDeleted() {
		signIn();
		DraftsList_Activity drafts = open(DraftsList_Activity.class);
		ListView list = (ListView) drafts.findViewById(R.id.lvDraftsList);
		// 13 drafts at ten a page: page one holds 10 and page two the remaining 3.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("1 - 10 of 13", text(drafts, R.id.btnCurrentPage));
		assertEquals("Wholesale Price List", texts(list, R.id.tvEmailName).get(0));
		click(drafts, R.id.btnNextPage);
		assertEquals(Arrays.asList("Draft idea 3", "Draft idea 2", "Draft idea 1"), texts(list, R.id.tvEmailName));
		// On the last page the next button is hidden, not only disabled.
		assertEquals(View.INVISIBLE, drafts.findViewById(R.id.btnNextPage).getVisibility());

		// Row 1 of page two is Draft idea 2.
		View row = row(list, 1);
		swipe(row);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llDelete).getVisibility());
		click(row.findViewById(R.id.btnDelete));
		assertEquals(string(R.string.are_you_sure), alertMessage());
		confirm();
		// The server count drops from 13 to 12, and page two keeps its two remaining drafts in
		// order.
		assertEquals("12", api("emailGetCount", "filter", "", "status", "0"));
		assertEquals(Arrays.asList("Draft idea 3", "Draft idea 1"), texts(list, R.id.tvEmailName));
		// No activity was started, so tapping Delete on a swiped row must not also open the draft.
		assertEquals(null, shadowOf(drafts).getNextStartedActivity());

		// Deleting the last draft of the last page shows the page before it.
		for (int left = 2; left > 0; left--) {
			row = row(list, 0);
			swipe(row);
			click(row.findViewById(R.id.btnDelete));
			confirm();
		}
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Wholesale Price List", texts(list, R.id.tvEmailName).get(0));
	}

	@Test
	public void aDraftOpensWithItsActions() {
		signIn();
		DraftsList_Activity drafts = open(DraftsList_Activity.class);
		// Row 1 of page one is the draft named Garden Party Invite.
		click(row((ListView) drafts.findViewById(R.id.lvDraftsList), 1));
		EditDrafts_Activity draft = next(drafts, EditDrafts_Activity.class);
		assertEquals("Garden Party Invite", draft.getTitle().toString());
		// Opening the draft loads its subject, first list name and selected lists into
		// EmailApp.helper, where later screens read them.
		assertEquals("Join our garden party", EmailApp.helper.getSubject());
		assertEquals("Customers", EmailApp.helper.getToListName());
		assertEquals(2, EmailApp.helper.getCurrentSelectedLists().size());
		assertTrue(draft.findViewById(R.id.btnEdit).isEnabled());
		// Schedule leads to Resend_Activity and Preview leads to SendTest_Activity.
		click(draft, R.id.btnSchedule);
		next(draft, Resend_Activity.class);
		click(draft, R.id.btnPreview);
		next(draft, SendTest_Activity.class);
		click(draft, R.id.btnEdit);
		// Edit starts its screen with editFlag 1; reading the default 0 would mean the flag was
		// missing.
		assertEquals(1, shadowOf(draft).getNextStartedActivity().getIntExtra("editFlag", 0));

		// Left with Back, its lists are not those of a draft that goes to none.
		draft.onBackPressed();
		// Email 312 is reassigned to no lists on the server, so opening it must show 0 selected
		// lists; a leftover 2 from Garden Party Invite would fail here.
		api("emailReassignList", "emailID", "312");
		EmailApp.helper.setEmailID("312");
		open(EditDrafts_Activity.class);
		assertEquals(0, EmailApp.helper.getCurrentSelectedLists().size());
	}

	@Test
	public void onlyDraftsMadeFromATemplateCanBeEdited() {
		signIn();
		EmailApp.helper.setEmailID("300");
		EditDrafts_Activity draft = open(EditDrafts_Activity.class);
		assertEquals("Draft idea 1", EmailApp.helper.getEmailName());
		// Draft idea 1 was not made from a template, so its screen still opens but editing stays
		// turned off.
		assertFalse(draft.findViewById(R.id.btnEdit).isEnabled());
	}

	@Test
	public void aScheduledEmailShowsItsDateAndGoesBackToDrafts() {
		signIn();
		ScheduledList_Activity scheduled = open(ScheduledList_Activity.class);
		ListView list = (ListView) scheduled.findViewById(R.id.lvScheduledList);
		// The two scheduled emails, with January Clearance first.
		assertEquals(Arrays.asList("January Clearance", "Holiday Hours"), texts(list, R.id.tvEmailName));
		tapItem(list, 0);
		EditSchedule_Activity email = next(scheduled, EditSchedule_Activity.class);
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The schedule date ends with the device's short zone name in US English, taken as
		// daylight or standard by the current date.
		assertEquals("Jan 05 2031, 08:30 AM " + zone.getDisplayName(zone.inDaylightTime(new java.util.Date()), java.util.TimeZone.SHORT,
				java.util.Locale.US), text(email, R.id.tvScheduleDate));
		click(email, R.id.btnReschedule);
		Resend_Activity resend = next(email, Resend_Activity.class);
		// Rescheduling passes the saved date and time on, formatted as day month, year and a
		// 12-hour time.
		assertEquals("5 Jan, 2031", text(resend, R.id.tvDate));
		assertEquals("08:30 AM", text(resend, R.id.tvTime));

		click(email, R.id.btnSaveDraft);
		confirm();
		// Saving as a draft moves the email: scheduled goes from 2 to 1 and drafts from 13 to 14,
		// then the dashboard opens.
		assertEquals("1", api("emailGetCount", "filter", "", "status", "1"));
		assertEquals("14", api("emailGetCount", "filter", "", "status", "0"));
		next(email, DashBoardActivity.class);
	}

	@Test
	public void aScheduledEmailWhoseDetailsFailKeepsItsActions() {
		signIn();
		// Email 499 has no details to fetch, so the screen opens without a schedule date.
		EmailApp.helper.setEmailID("499");
		EditSchedule_Activity email = open(EditSchedule_Activity.class);
		click(email, R.id.btnReschedule);
		// Reschedule still opens, with an empty scheduleDate extra rather than none.
		assertEquals("", next(email, Resend_Activity.class).getIntent().getStringExtra("scheduleDate"));
		click(email, R.id.btnSaveDraft);
		confirm();
		// The save as draft fails and shows the fetch error text in an alert.
		assertEquals("Error occured while fetching data. Please try again later.", alertMessage());
	}

	@Test
	public void sentEmailsPageByFiftyAndOpenTheirReport() {
		signIn();
		// A stale name is set first, so the report title below proves that the tapped row replaces
		// it.
		EmailApp.helper.setCurrentEmailName("an email opened before");
		SentList_Activity sent = open(SentList_Activity.class);
		ListView list = (ListView) sent.findViewById(R.id.lvSentList);
		assertEquals(50, list.getAdapter().getCount());
		// 55 sent emails at fifty a page: 50 on page one and 5 on page two.
		assertEquals("1 - 50 of 55", text(sent, R.id.btnCurrentPage));
		// Row 0 is the newest email, Spring Sale Launch, sent Dec 01 2026, 10:00 AM.
		assertEquals(string(R.string.sent_on) + " Dec 01 2026, 10:00 AM", texts(list, R.id.tvDetailsLabel).get(0));
		// imgAB is hidden on row 0 and shown on row 1, so it is set per email.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.imgAB).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgAB).getVisibility());
		tapItem(list, 1);
		ReportDetail_Activity report = next(sent, ReportDetail_Activity.class);
		assertEquals("November News", report.getTitle().toString());
		// November News went to 3 recipients.
		assertTrue(text(report, R.id.tvHeaderMsg).startsWith("3 Emails "));

		// The sent list is still live behind the report and can change page.
		click(sent, R.id.btnNextPage);
		assertEquals("51 - 55 of 55", text(sent, R.id.btnCurrentPage));
		// Page two holds five rows, and the last of them is Weekly Tips 1.
		assertEquals("Weekly Tips 1", texts(list, R.id.tvLabel).get(4));
	}

	/** From the overview, as its user goes: newest sent email, its report, the report's options. */
	private ReportDetail_Activity newestReport() {
		signIn();
		DashBoardActivity dashboard = open(DashBoardActivity.class);
		click(dashboard, R.id.llRecentEmail);
		return next(dashboard, ReportDetail_Activity.class);
	}

	@Test
	public void reportShowsEachStatAndItsOptions() throws Exception {
		ReportDetail_Activity report = newestReport();
		assertEquals("Spring Sale Launch", report.getTitle().toString());
		// The report header puts the day before the month, unlike the dashboard's date, which puts
		// the month first.
		assertTrue(text(report, R.id.tvHeaderMsg).startsWith("14 Emails " + string(R.string.sent_on) + " 01 Dec 2026 10:00 AM"));
		ListView stats = (ListView) report.findViewById(R.id.lvReportDetail);
		// Six stats of 14 sent: 8, 2, 1, 2, 1 and 1 give 57, 14, 7, 14, 7 and 7 %, since 1 / 14 is
		// 7.1.
		assertEquals(Arrays.asList("8", "2", "1", "2", "1", "1"), texts(stats, R.id.tvDetails));
		assertEquals(Arrays.asList("57 %", "14 %", "7 %", "14 %", "7 %", "7 %"), texts(stats, R.id.tvDetailsLabel));

		menu(report, R.id.action_options);
		// Option 0 resends the email: it sets the helper's email ID to 254 and passes emailResend
		// 3.
		chooseItem(0);
		Resend_Activity resend = next(report, Resend_Activity.class);
		assertEquals("Spring Sale Launch", resend.getTitle().toString());
		assertEquals("254", EmailApp.helper.getEmailID());
		assertEquals(3, resend.getIntent().getIntExtra("emailResend", 0));

		menu(report, R.id.action_options);
		chooseItem(1);
		next(report, OpensByLocation_Activity.class);
		menu(report, R.id.action_options);
		chooseItem(2);
		// Option 2 shows the web copy; the URL loaded into the WebView is fetched for real and
		// must contain the email's text.
		WebUrl_Activity web = next(report, WebUrl_Activity.class);
		String shareUrl = shadowOf((WebView) web.findViewById(R.id.wvWebContent)).getLastLoadedUrl();
		InputStream page = new URL(shareUrl).openStream();
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Spring is here"));
		menu(report, R.id.action_options);
		// Option 3 shares to Twitter; the link is form encoded, so / becomes %2F and spaces become
		// +.
		chooseItem(3);
		Intent twitter = shadowOf(report).getNextStartedActivity();
		assertTrue(twitter.getStringExtra("external_url").startsWith("http://twitter.com/home?"));
		assertTrue(twitter.getStringExtra("external_url").contains("newsletter-host.example%2Fweb%2F254+-+Spring+is+here"));
	}

	@Test
	public void reportOptionsStayWithoutItsSummary() {
		signIn();
		// Report 999 has no summary, so loading it ends in the fetch error alert.
		EmailApp.helper.setCurrentReportID("999");
		ReportDetail_Activity report = open(ReportDetail_Activity.class);
		assertEquals(string(R.string.error_fetching_data), alertMessage());
		menu(report, R.id.action_options);
		// The options menu still offers all five items without a summary.
		assertEquals(5, alert().getListView().getCount());
	}

	@Test
	public void eachStatListsItsRecipients() {
		ReportDetail_Activity report = newestReport();
		ListView stats = (ListView) report.findViewById(R.id.lvReportDetail);
		tapItem(stats, 0);
		ReportDrillDown_Activity opens = next(report, ReportDrillDown_Activity.class);
		// Two focus gains must not add a second chart.
		report.onWindowFocusChanged(true);
		report.onWindowFocusChanged(true);
		assertEquals(1, ((LinearLayout) report.findViewById(R.id.llPieChart)).getChildCount());
		assertEquals(string(R.string.opens_report), opens.getTitle().toString());
		// The subtitle repeats the tapped stat: 8 of 14 is 57 %.
		assertEquals("57% (8 contacts)", opens.getActionBar().getSubtitle().toString());
		assertEquals(Arrays.asList("amy@mail.example", "ben@mail.example", "cara@mail.example", "fay@mail.example",
				"gus@mail.example", "jo@mail.example", "lou@mail.example", "nia@mail.example"),
				texts((ListView) opens.findViewById(R.id.lvReportDrillDown), R.id.tvEmailName));
		// Stat 3 holds 2, and its drill-down lists exactly those two addresses.
		tapItem(stats, 3);
		ReportDrillDown_Activity bounces = next(report, ReportDrillDown_Activity.class);
		assertEquals(Arrays.asList("eli@mail.example", "ivan@mail.example"),
				texts((ListView) bounces.findViewById(R.id.lvReportDrillDown), R.id.tvEmailName));
	}

	@Test
	public void manyOpensArePagedByFifty() {
		signIn();
		// Report 252 has 60 opens.
		EmailApp.helper.setCurrentReportID("252");
		ReportDetail_Activity report = open(ReportDetail_Activity.class);
		tapItem((ListView) report.findViewById(R.id.lvReportDetail), 0);
		ReportDrillDown_Activity opens = next(report, ReportDrillDown_Activity.class);
		ListView list = (ListView) opens.findViewById(R.id.lvReportDrillDown);
		assertEquals(50, list.getAdapter().getCount());
		// Sixty at fifty a page: page two starts at reader51 and holds 10.
		assertEquals("1 - 50 of 60", text(opens, R.id.btnCurrentPage));
		click(opens, R.id.btnNextPage);
		assertEquals("51 - 60 of 60", text(opens, R.id.btnCurrentPage));
		assertEquals("reader51@mail.example", texts(list, R.id.tvEmailName).get(0));
		// Going back to the previous page shows the full first page again.
		click(opens, R.id.btnPrevPage);
		assertEquals(50, list.getAdapter().getCount());
	}

	@Test
	public void opensByCountryWithFlags() throws Exception {
		signIn();
		EmailApp.helper.setCurrentReportID("254");
		OpensByLocation_Activity opens = open(OpensByLocation_Activity.class);
		final ListView list = (ListView) opens.findViewById(R.id.lvOpensLocation);
		// Countries come in descending order of opens, and 4 + 2 + 1 + 1 = 8, the open count of
		// report 254.
		assertEquals(Arrays.asList("United States", "Germany", "France", "Brazil"), texts(list, R.id.tvLabel));
		assertEquals(Arrays.asList("4", "2", "1", "1"), texts(list, R.id.tvDetailsLabelLoc));
		// Flags load in the background, so the test waits until row 3's icon has a drawable before
		// it checks the 24 pixel width.
		waitFor(() -> ((ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.imgIcon)).getDrawable() != null);
		assertEquals(24, ((ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.imgIcon)).getDrawable().getIntrinsicWidth());
	}
}
