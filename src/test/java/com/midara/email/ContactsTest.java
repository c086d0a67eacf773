/*
 * Drives the contact screens through taps, swipes, menus and dialogs, then checks both what the
 * screens show and what the server records through api(). Tests start from signIn(), then either
 * at the dashboard's contacts tab via contactsTab() or inside the Customers list via customers().
 * The server begins each test with that list as ID 11 holding 14 contacts. field() finds form
 * inputs by their visible label, and next() follows each screen the app starts. lastIntent is kept
 * wherever a result must be handed back.
 */
package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.classes.EmailApp;
import com.midara.email.contacts.AddContact_Activity;
import com.midara.email.contacts.Add_Contact_Activity;
import com.midara.email.contacts.Contacts_Activity;
import com.midara.email.contacts.CreateList_Activity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J16 to J19: contact lists, their contacts, the contact form, the phone's address book. */
public class ContactsTest extends AppTest {

	/**
	 * Returns the controller rather than the activity, so a test can pause, stop and restart the
	 * dashboard. The settle() after setup lets the first load finish before the tab changes.
	 */
	private ActivityController<DashBoardActivity> contactsTab() {
		signIn();
		ActivityController<DashBoardActivity> dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup();
		settle();
		showTab(dashboard.get(), "Tab2");
		return dashboard;
	}

	private Contacts_Activity customers() {
		signIn();
		// The list to show is set on the shared helper; the intent carries only the
		// is_master_unsub flag, "0" here.
		EmailApp.helper.setCurrentListID("11");
		EmailApp.helper.setCurrentListName("Customers");
		return open(Contacts_Activity.class, new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(),
				Contacts_Activity.class).putExtra("is_master_unsub", "0"));
	}

	/** The value field of the form row with the label. */
	private static EditText field(Activity form, String label) {
		LinearLayout rows = (LinearLayout) form.findViewById(R.id.llContent);
		// Rows without a label view are skipped rather than failing the cast chain.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.tvFieldName);
			if (name != null && name.getText().toString().equals(label))
				return (EditText) rows.getChildAt(i).findViewById(R.id.etFieldValue);
		}
		throw new AssertionError("no field " + label);
	}

	@Test
	public void listsShowTheirCountsAndAreCreatedAndDeleted() {
		ActivityController<DashBoardActivity> controller = contactsTab();
		DashBoardActivity dashboard = controller.get();
		ListView lists = (ListView) dashboard.findViewById(R.id.lvContactList);
		assertEquals(Arrays.asList("Master Unsubscribe", "Customers", "Newsletter", "Wholesale"), texts(lists, R.id.tvLabel));
		// Index 1 is Customers, whose detail text is the contact_count string followed by its 14
		// contacts.
		assertEquals(string(R.string.contact_count) + "14", texts(lists, R.id.tvDetailsLabel).get(1));

		menu(dashboard, R.id.action_add);
		// Stopped as when the new screen covers it. The later restart().resume() makes the
		// dashboard reload, which brings "VIP" in as the fifth list.
		controller.pause().stop();
		CreateList_Activity create = next(dashboard, CreateList_Activity.class);
		click(create, R.id.btnCreate);
		// An empty name gets error1, and a name with "&" gets error2. Only "VIP" is accepted, and
		// that finishes the screen.
		assertEquals(string(R.string.create_list_error1), toast());
		type(create, R.id.etListName, "Friends & Family");
		click(create, R.id.btnCreate);
		assertEquals(string(R.string.create_list_error2), toast());
		type(create, R.id.etListName, "VIP");
		click(create, R.id.btnCreate);
		assertTrue(create.isFinishing());
		controller.restart().resume();
		settle();
		assertEquals("VIP", texts(lists, R.id.tvLabel).get(4));

		View wholesale = row(lists, 3);
		// The swipe comes first because that is how a user reaches the row's delete button.
		swipe(wholesale);
		click(wholesale.findViewById(R.id.btnDelete));
		assertEquals(string(R.string.are_you_sure_contact_list), alertMessage());
		confirm();
		assertEquals(Arrays.asList("Master Unsubscribe", "Customers", "Newsletter", "VIP"), texts(lists, R.id.tvLabel));
		// The server's count confirms the delete, not only the screen.
		assertEquals("4", api("listGetCount", "filter", ""));
	}

	@Test
	public void listsComeTenAtATimeWithLoadMore() {
		signIn();
		for (int i = 1; i <= 8; i++)
			api("listCreatelang", "listName", "Club " + i, "language", "en");
		DashBoardActivity dashboard = contactsTab().get();
		ListView lists = (ListView) dashboard.findViewById(R.id.lvContactList);
		assertEquals(10, lists.getAdapter().getCount());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.btnLoadMore).getVisibility());
		click(dashboard, R.id.btnLoadMore);
		assertEquals(12, lists.getAdapter().getCount());
		assertEquals(View.GONE, dashboard.findViewById(R.id.llBottom).getVisibility());
	}

	@Test
	public void aListShowsItsContactsWithSearchLoadMoreAndDelete() {
		ActivityController<DashBoardActivity> controller = contactsTab();
		// Row 1 is Customers.
		click(row((ListView) controller.get().findViewById(R.id.lvContactList), 1));
		Contacts_Activity contacts = next(controller.get(), Contacts_Activity.class);
		assertEquals("Customers", contacts.getTitle().toString());
		ListView list = (ListView) contacts.findViewById(R.id.lvContacts);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("amy@mail.example", texts(list, R.id.tvEmailName).get(0));
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.llBottom).getVisibility());
		click(contacts, R.id.btnLoadMore);
		assertEquals(14, list.getAdapter().getCount());
		assertEquals(View.GONE, contacts.findViewById(R.id.llBottom).getVisibility());

		// Among the 14 contacts, only hana and ivan contain "an".
		type(contacts, R.id.etSearch, "an");
		click(contacts, R.id.btnSearch);
		assertEquals(Arrays.asList("hana@mail.example", "ivan@mail.example"), texts(list, R.id.tvEmailName));

		View ivan = row(list, 1);
		swipe(ivan);
		click(ivan.findViewById(R.id.btnDelete));
		confirm();
		// After a delete the app starts Contacts_Activity again, and next() opens that new
		// instance. The server count drops from 14 to 13.
		Contacts_Activity reloaded = next(contacts, Contacts_Activity.class);
		assertTrue(!texts((ListView) reloaded.findViewById(R.id.lvContacts), R.id.tvEmailName).contains("ivan@mail.example"));
		assertEquals("13", api("listGetContactsCount", "filter", "", "listID", "11"));
	}

	@Test
	public void aContactIsAddedAndAnotherEdited() throws Exception {
		Contacts_Activity contacts = customers();
		// Robolectric reports no focused view unless told, so the search field is focused as a tap
		// would leave it.
		focus(contacts, R.id.etSearch);
		menu(contacts, R.id.action_add);
		// In the add dialog, item 0 opens a blank form, item 1 picks from the address book and
		// item 2 imports it all.
		chooseItem(0);
		Add_Contact_Activity form = next(contacts, Add_Contact_Activity.class);
		// Kept as the request, so returnResult can hand the form's result back to the contacts
		// screen.
		Intent request = lastIntent;
		// One child of the form is not a field row, which leaves 28 fields.
		assertEquals(28, ((LinearLayout) form.findViewById(R.id.llContent)).getChildCount() - 1);
		field(form, "Email").setText("zoe@mail.example");
		field(form, "First Name").setText("Zoe");
		field(form, "City").setText("Salem");
		menu(form, R.id.action_save);
		assertEquals(string(R.string.contact_added_msg), shadowOf(alert()).getTitle().toString());
		// Choosing item 0 in the added dialog finishes the form; returnResult then delivers its
		// result.
		chooseItem(0);
		returnResult(contacts, request, form);
		// The server answers with the contact's values keyed by the same labels the form shows.
		JSONObject zoe = new JSONObject(api("listGetContactDetails", "listID", "11", "emailaddress", "zoe@mail.example"));
		assertEquals("Zoe Salem", zoe.getString("First Name") + " " + zoe.getString("City"));

		click(row((ListView) contacts.findViewById(R.id.lvContacts), 0));
		Add_Contact_Activity edit = next(contacts, Add_Contact_Activity.class);
		assertEquals("amy@mail.example", field(edit, "Email").getText().toString());
		// The edit form arrives filled from the server, including the phone.
		assertEquals("555-0111", field(edit, "Phone").getText().toString());
		field(edit, "Last Name").setText("Adams-Reed");
		menu(edit, R.id.action_save);
		assertEquals(string(R.string.contact_updated_msg), shadowOf(alert()).getTitle().toString());
		assertEquals("Adams-Reed", new JSONObject(api("listGetContactDetails", "listID", "11", "emailaddress",
				"amy@mail.example")).getString("Last Name"));

		// Left with Back, the contact's form does not come back for "Add contact".
		edit.onBackPressed();
		focus(contacts, R.id.etSearch);
		menu(contacts, R.id.action_add);
		chooseItem(0);
		Add_Contact_Activity blank = next(contacts, Add_Contact_Activity.class);
		assertEquals("", field(blank, "Email").getText().toString());
	}

	@Test
	public void theEarlierContactFormKeepsWhatIsTyped() {
		signIn();
		EmailApp.helper.setCurrentListID("11");
		// The earlier form lists its fields in a ListView instead of a layout of rows.
		AddContact_Activity form = open(AddContact_Activity.class);
		ListView rows = (ListView) form.findViewById(R.id.lvContactDetails);
		View first = row(rows, 0);
		EditText value = (EditText) first.findViewById(R.id.etFieldValue);
		assertEquals("", value.getText().toString());
		value.setText("zoe@mail.example");
		// Passing first as the convertView reuses that row for position 5, as scrolling does. It
		// shows position 5's empty value, and position 0's typed text comes back afterwards, so
		// typed values are kept per position and not in the row views.
		rows.getAdapter().getView(5, first, rows);
		assertEquals("", value.getText().toString());
		rows.getAdapter().getView(0, first, rows);
		assertEquals("zoe@mail.example", value.getText().toString());
	}

	@Test
	public void eachRefusalOfANewContactGetsItsMessage() {
		Contacts_Activity contacts = customers();
		ConnectivityManager network = (ConnectivityManager) contacts.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline, so opening the form shows no_internet_details. The
		// save that follows must add nothing, which the count at the end checks.
		shadowOf(network).setActiveNetworkInfo(null);
		Add_Contact_Activity offline = open(Add_Contact_Activity.class);
		assertEquals(string(R.string.no_internet_details), alertMessage());
		menu(offline, R.id.action_save);
		// Back online as a connected Wi-Fi network.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		focus(contacts, R.id.etSearch);
		menu(contacts, R.id.action_add);
		chooseItem(0);
		Add_Contact_Activity form = next(contacts, Add_Contact_Activity.class);
		// Each case is an email, a "Date 1" value and the message's resource name. The last case
		// uses a new, valid email, so only the date, with month 31, is refused.
		String[][] cases = { { "amy@mail.example", "", "contact_exists_err_msg" }, { "amy.mail.example", "", "contact_email_invalid" },
				{ "gone@mail.example", "", "contact_master_unsub_err_msg" }, { "zoe@mail.example", "31/31/2025", "contact_date_invalid" } };
		for (String[] c : cases) {
			field(form, "Email").setText(c[0]);
			field(form, "Date 1").setText(c[1]);
			menu(form, R.id.action_save);
			// The message string is looked up by its resource name. c[2] names the failing case in
			// the assertion message.
			assertEquals(c[2], string(form.getResources().getIdentifier(c[2], "string", "com.midara.email")), alertMessage());
		}
		// Still 14: neither the refused saves nor the offline one added a contact.
		assertEquals("14", api("listGetContactsCount", "filter", "", "listID", "11"));
	}

	@Test
	public void addressBookContactsArePickedOrAllImported() throws Exception {
		// PhoneData's lists are static and outlive a test, so they are emptied first.
		PhoneData.rows.clear();
		PhoneData.people.clear();
		// Rita has quotes in her first name, Sam has no phone and Tom has no email.
		PhoneData.add("Rita \"Ri\"", "Ruiz", "rita@mail.example", "555-0177");
		PhoneData.add("Sam", "Stone", "sam@mail.example", null);
		PhoneData.add("Tom", "Tate", null, "555-0199");
		// Registers PhoneData under the contacts authority, so the app's address-book queries read
		// these rows.
		Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
		Contacts_Activity contacts = customers();

		focus(contacts, R.id.etSearch);
		menu(contacts, R.id.action_add);
		chooseItem(1);
		Intent pick = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick returns a contact URI ending in "1", which the form below fills as Rita.
		shadowOf(contacts).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		Add_Contact_Activity form = next(contacts, Add_Contact_Activity.class);
		assertEquals("rita@mail.example Rita \"Ri\" Ruiz 555-0177", field(form, "Email").getText() + " " + field(form, "First Name").getText()
				+ " " + field(form, "Last Name").getText() + " " + field(form, "Phone").getText());
		menu(form, R.id.action_save);
		// After the save, item 2 of the dialog opens another blank form, started from the form
		// itself.
		chooseItem(2);
		Add_Contact_Activity another = next(form, Add_Contact_Activity.class);
		assertEquals("", field(another, "Email").getText().toString() + field(another, "First Name").getText());

		focus(contacts, R.id.etSearch);
		menu(contacts, R.id.action_add);
		// Item 2 imports the address book.
		chooseItem(2);
		assertEquals(string(R.string.contacts_successfully_added), alertMessage());
		// 16 means two more contacts than the 14 the list started with.
		assertEquals("16", api("listGetContactsCount", "filter", "", "listID", "11"));
		assertEquals("Sam", new JSONObject(api("listGetContactDetails", "listID", "11", "emailaddress", "sam@mail.example"))
				.getString("First Name"));
	}
}
