/*
 * Shows an editable form for one contact of a remote mailing list and saves it through APIAsync,
 * either as a new contact or as an update of an existing one. Each request sets the shared flag
 * field just before it starts, and onTaskComplete uses that flag to decide how to read the reply:
 * 1 loads field labels, 3 loads an existing contact's values, 2 and 4 report an add or an update.
 * The field labels must arrive before renderView builds one row per label, and SaveContact reads
 * those rows back in the same order. A successful save opens a dialog whose import choice runs the
 * device contact picker and restarts the screen with the picked contact's data as intent extras.
 */
package com.midara.email.contacts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every APIAsync reply in onTaskComplete. Because one flag field tags all requests, each
 * reply is read according to whatever flag holds when it arrives, not when its request started.
 */
public class Add_Contact_Activity extends Activity implements
        AsyncTaskCompleteListener {
    /**
     * Log tag used mostly by the contact picker import in onActivityResult.
     */
    private static final String DEBUG_TAG = "DEBUG";
    /**
     * Tags the request in flight: 1 for field labels, 3 for contact details, 2 for add, 4 for
     * update. Set just before each APIAsync call and read in onTaskComplete.
     */
    int flag = 1;
    /**
     * App-private preferences holding the API_Token sent with every request; a missing token is
     * sent as an empty string.
     */
    SharedPreferences prefs;
    /**
     * Parsed reply of listGetContactFields; only its first object is read, as a map from
     * numeric-string keys to field labels.
     */
    ArrayList<JSONObject> contactFieldList;
    /**
     * Values of the contact shown in the form. renderView reads only the first object, keyed by
     * email, First Name, Middle Name, Last Name and the other field labels. It is filled either
     * from listGetContactDetails or from a JSON string built from picker extras.
     */
    ArrayList<JSONObject> contactDetailsList;
    /**
     * Index i holds the row built for contactInfo index i, and that row's tag is i as well.
     */
    ArrayList<View> arrChildView;    // to hold dynamic views added in contact detail screen
    /**
     * Row labels in display order: Email first, then the labels under keys 4 to 30, so at most 28
     * entries. Indexes 1 to 3 show server labels but are filled and saved under fixed name keys.
     */
    ArrayList<String> contactInfo;
    /**
     * Parameters of the last save, kept after the request so the update reply can be checked
     * against the email pair at index 0 and the pairs at 21 and 22.
     */
    List<NameValuePair> nameValuePair1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The form rows are not built here; LoadData only starts the label request, and the rows
        // appear once its reply reaches onTaskComplete.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_activity);
        setTitle(getString(R.string.contact_details));
        // API_Token is read from this file on every request rather than cached in a field.
        prefs = getSharedPreferences("com.midara.email", MODE_PRIVATE);
        TextView _tv1 = (TextView) findViewById(R.id.textView1);
        // textView1 gets a Save keyboard label but is hidden at once; the form rows go into
        // llContent instead.
        _tv1.setImeActionLabel("Save", EditorInfo.IME_ACTION_NONE);
        _tv1.setVisibility(View.GONE);
        LoadData();

    }

    /* Inflates the save menu and enables the home button */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save_menu, menu);
        // getActionBar exists only from API 11, so older devices get the save menu without an up
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    /* Event Handling for Individual menu item selected
     * Identify single menu item by it's id */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_save:
                SaveContact();
                return true;
            case android.R.id.home:
                // Clears the shared email address on leaving; an empty address is what renderView
                // and onTaskComplete treat as adding a new contact rather than editing one.
                EmailApp.helper.setCurrentEmailAddress("");//homepage
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requests the field labels of the current list; the reply returns to onTaskComplete with flag
     * 1. Without a network only an alert is shown and no rows are built, so Save then does
     * nothing.
     */
    private void LoadData() {
        if (Utils.isNetworkAvailable(Add_Contact_Activity.this)) {
            // Set before the request starts so that the reply is parsed as field labels.
            flag = 1;
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("token", prefs.getString(
                    "API_Token", "")));
            nameValuePair.add(new BasicNameValuePair("listID",
                    EmailApp.helper.getCurrentListID()));
            // APIAsync gets this activity as its listener plus a progress text, and hands the raw
            // reply text back to onTaskComplete.
            new APIAsync(Add_Contact_Activity.this, "Loading...").execute(
                    "listGetContactFields", nameValuePair);
        } else {
            Utils.alertMsg(Add_Contact_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
        }

    }

    /**
     * Requests the stored values of the contact whose email address is current. It runs only after
     * the field labels have arrived, because renderView needs both lists, and its reply comes back
     * with flag 3.
     */
    private void LoadContactDetail() {
        if (Utils.isNetworkAvailable(Add_Contact_Activity.this)) {
            flag = 3;
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("token", prefs.getString(
                    "API_Token", "")));
            nameValuePair.add(new BasicNameValuePair("listID",
                    EmailApp.helper.getCurrentListID()));
            nameValuePair.add(new BasicNameValuePair("emailaddress",
                    EmailApp.helper.getCurrentEmailAddress()));
            new APIAsync(Add_Contact_Activity.this, "Loading...").execute(
                    "listGetContactDetails", nameValuePair);
        } else {
            Utils.alertMsg(Add_Contact_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
        }

    }

    /**
     * Builds one form row per label in contactInfo, in order, appending each to llContent and to
     * arrChildView. In edit or import mode the values come from the first object of
     * contactDetailsList, so that list must hold at least one object before this runs.
     */
    private void renderView() {
        LinearLayout _llContent = (LinearLayout) findViewById(R.id.llContent);
        arrChildView = new ArrayList<View>();
        JSONObject objDetails = null;
        // Edit mode is a non-empty current email address and import mode is the importAll extra.
        // In add mode objDetails stays null and is not read.
        if (!EmailApp.helper.getCurrentEmailAddress().equals("") || getIntent().hasExtra("importAll")) {
            objDetails = contactDetailsList.get(0);
        }
        for (int i = 0; i < contactInfo.size(); i++) {
            View child = getLayoutInflater().inflate(
                    R.layout.addcontact_list_item, null);
            child.setTag(i);

            // ---view controls and assigning values
            TextView _tvField = (TextView) child
                    .findViewById(R.id.tvFieldName);
            TextView _tvSeparator = (TextView) child
                    .findViewById(R.id.tvSeparator);
            EditText _etValue = (EditText) child
                    .findViewById(R.id.etFieldValue);
            _tvField.setText(contactInfo.get(i));

            // Separator headings appear above rows 0, 4, 12 and 21, grouping the form purely by
            // position, so they depend on the label order built in setContactData.
            if (i == 0 || i == 4 || i == 12 || i == 21) {
                _tvSeparator.setVisibility(View.VISIBLE);
            } else {
                _tvSeparator.setVisibility(View.GONE);
            }
            // setting input type
            _etValue.setInputType(InputType.TYPE_CLASS_TEXT);
            // Only the last row gets the Save action label; every earlier row moves the keyboard
            // on to the next field.
            if (i == contactInfo.size() - 1) {
                _etValue.setImeActionLabel("Save", EditorInfo.IME_ACTION_NONE);
            } else {
                _etValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            // Row 0 is always the Email row, so it alone gets the email address keyboard variant.
            if (i == 0) {
                _etValue.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            } else {
                _etValue.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // check if editing a contact populate the existing values
            if (EmailApp.helper.getCurrentEmailAddress().equals("") && !getIntent().hasExtra("importAll")) ;
            else {
                try {
                    // now update the view with Values of this contact
                    if (i == 0) {
                        _etValue.setText(objDetails.getString("email"));
                    } else if (i == 1) {
                        _etValue.setText(objDetails.getString("First Name"));
                    } else if (i == 2) {
                        _etValue.setText(objDetails.getString("Middle Name"));
                    } else if (i == 3) {
                        _etValue.setText(objDetails.getString("Last Name"));
                    } else {
                        _etValue.setText(objDetails.getString(
                                contactInfo.get(i)));
                    }
                    // org.json gives the text null for a JSON null, which this removes. It removes
                    // every occurrence of that text within the value, so a value of nullable would
                    // become able.
                    _etValue.setText(_etValue.getText().toString().replace(
                            "null", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            arrChildView.add(child);
            _llContent.addView(child);
        }
        // Puts the cursor in the Email row; any exception here, such as there being no rows, is
        // ignored.
        try {
            EditText _etValue = (EditText) arrChildView.get(0).findViewById(
                    R.id.etFieldValue);
            _etValue.requestFocus();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads every row back in contactInfo order and sends them either as an update of the current
     * contact ID or as a new contact. The field pairs are added first, so pair i belongs to row i,
     * and the update check in onTaskComplete relies on this.
     */
    private void SaveContact() {
        // Needs renderView to have run, since arrChildView is built there with one view per
        // contactInfo entry; until then there is nothing to save.
        if (arrChildView == null)
            return;
        // A fresh list on each save, so a repeated save does not carry pairs from the previous
        // attempt.
        nameValuePair1 = new ArrayList<NameValuePair>();
        for (int i = 0; i < contactInfo.size(); i++) {
            String key = "";
            String value = "";
            View childView = arrChildView.get(i);
            TextView _etField = (TextView) childView
                    .findViewById(R.id.tvFieldName);
            EditText _etValue = (EditText) childView
                    .findViewById(R.id.etFieldValue);
            // Rows 1 to 3 are sent under fixed name keys; every other row, row 0 included, is sent
            // under its displayed label, so row 0 goes out as Email.
            if (i == 1) {
                key = "First Name";
                value = _etValue.getText().toString();
            } else if (i == 2) {
                key = "Middle Name";
                value = _etValue.getText().toString();
            } else if (i == 3) {
                key = "Last Name";
                value = _etValue.getText().toString();
            } else {
                key = _etField.getText().toString();
                value = _etValue.getText().toString();
            }
            // add to parameters to pass to save method
            if (!EmailApp.helper.getCurrentContactID().equals("")) {
                nameValuePair1.add(new BasicNameValuePair(String.format(
                        "contactDetail[%s]", key), value));
            } else {
                nameValuePair1.add(new BasicNameValuePair(String.format(
                        "contacts[0][%s]", key), value));
            }

        }
        // token and listID are appended after the field pairs, so field pair indexes keep matching
        // row indexes.
        nameValuePair1.add(new BasicNameValuePair("token", prefs.getString(
                "API_Token", "")));
        nameValuePair1.add(new BasicNameValuePair("listID", EmailApp.helper
                .getCurrentListID()));
        // Update requests carry the contact ID; add requests carry optin 0 instead.
        if (!EmailApp.helper.getCurrentContactID().equals("")) {
            nameValuePair1.add(new BasicNameValuePair("contactid",
                    EmailApp.helper.getCurrentContactID()));
        } else {
            nameValuePair1.add(new BasicNameValuePair("optin", "0"));
        }
        // flag is set just before the request so that the reply is parsed as an update (4) or an
        // add (2).
        if (!EmailApp.helper.getCurrentContactID().equals("")) {
            flag = 4;
            new APIAsync(Add_Contact_Activity.this, "Saving...").execute(
                    "listupdatecontactdetails", nameValuePair1);
        } else {
            flag = 2;
            new APIAsync(Add_Contact_Activity.this, "Saving...").execute(
                    "listAddContacts", nameValuePair1);
        }
    }

    // builds the field name list from the response and renders it for a new contact
    private void setContactData(String jsonStr) {
        // Only the first parsed object is used, as a map of numeric keys to labels. An empty list
        // leaves contactInfo unchanged and renders nothing.
        contactFieldList = Utils.parse_json(jsonStr);
        if (contactFieldList.size() > 0) {
            contactInfo = new ArrayList<String>();
            JSONObject objFields = contactFieldList.get(0);
            try {
                // Email always comes first, making it row 0 in renderView and SaveContact. Keys 4
                // to 30 follow in ascending order, so row k takes the label under key k+3; for
                // example row 21 comes from key 24 and row 22 from key 25.
                contactInfo.add("Email");
                // org.json getString throws on a missing key rather than returning null, so the
                // first missing key jumps to the catch below with only the labels read so far and
                // no render.
                if (objFields.getString("4") != null)
                    contactInfo.add(objFields.getString("4"));
                if (objFields.getString("5") != null)
                    contactInfo.add(objFields.getString("5"));
                if (objFields.getString("6") != null)
                    contactInfo.add(objFields.getString("6"));
                if (objFields.getString("7") != null)
                    contactInfo.add(objFields.getString("7"));
                if (objFields.getString("8") != null)
                    contactInfo.add(objFields.getString("8"));
                if (objFields.getString("9") != null)
                    contactInfo.add(objFields.getString("9"));
                if (objFields.getString("10") != null)
                    contactInfo.add(objFields.getString("10"));
                if (objFields.getString("11") != null)
                    contactInfo.add(objFields.getString("11"));
                if (objFields.getString("12") != null)
                    contactInfo.add(objFields.getString("12"));
                if (objFields.getString("13") != null)
                    contactInfo.add(objFields.getString("13"));
                if (objFields.getString("14") != null)
                    contactInfo.add(objFields.getString("14"));
                if (objFields.getString("15") != null)
                    contactInfo.add(objFields.getString("15"));
                if (objFields.getString("16") != null)
                    contactInfo.add(objFields.getString("16"));
                if (objFields.getString("17") != null)
                    contactInfo.add(objFields.getString("17"));
                if (objFields.getString("18") != null)
                    contactInfo.add(objFields.getString("18"));
                if (objFields.getString("19") != null)
                    contactInfo.add(objFields.getString("19"));
                if (objFields.getString("20") != null)
                    contactInfo.add(objFields.getString("20"));
                if (objFields.getString("21") != null)
                    contactInfo.add(objFields.getString("21"));
                if (objFields.getString("22") != null)
                    contactInfo.add(objFields.getString("22"));
                if (objFields.getString("23") != null)
                    contactInfo.add(objFields.getString("23"));
                if (objFields.getString("24") != null)
                    contactInfo.add(objFields.getString("24"));
                if (objFields.getString("25") != null)
                    contactInfo.add(objFields.getString("25"));
                if (objFields.getString("26") != null)
                    contactInfo.add(objFields.getString("26"));
                if (objFields.getString("27") != null)
                    contactInfo.add(objFields.getString("27"));
                if (objFields.getString("28") != null)
                    contactInfo.add(objFields.getString("28"));
                if (objFields.getString("29") != null)
                    contactInfo.add(objFields.getString("29"));
                if (objFields.getString("30") != null)
                    contactInfo.add(objFields.getString("30"));
                // Renders straight away only when no email address is current; in edit mode
                // onTaskComplete first loads the contact's details and renders after that reply.
                if (EmailApp.helper.getCurrentEmailAddress().equals("")) {
                    renderView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the device contact picker started with request code 1001 from showOptionsDialog. It
     * reads the picked contact's name parts, phone numbers by type and first email from the
     * contacts provider. It then puts them on this screen's own intent with importAll set and
     * restarts the screen, so the form loads with them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    Cursor cursor = null;
                    String email = "";
                    String firstName = "";
                    String middleName = "";
                    String lastName = "";
                    String phoneNumber = "";
                    String mobileNumber = "";
                    String workNumber = "";
                    String workFax = "";
                    String homeFax = "";
                    try {
                        // getData() method will have the Content Uri of the
                        // selected contact
                        Uri result = data.getData();
                        Log.v(DEBUG_TAG, "Got a contact result: "
                                + result.toString());
                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();
                        // --STRUCTURED NAME--
                        String where = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
                                + " = ? AND "
                                + ContactsContract.Data.MIMETYPE
                                + " = ?";
                        // Data table rows are filtered by contact ID and mimetype, so only the
                        // structured name row matches; the same array is reused for the postal
                        // query below.
                        String struct[] = new String[2];
                        struct[0] = id;
                        struct[1] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;// "vnd.android.cursor.item/name";
                        Cursor cursorN = getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI, null, where,
                                struct, null);
                        // If several name rows match, only the first is read.
                        if (cursorN.moveToFirst()) {
                            // get the contact's name parts
                            lastName = cursorN
                                    .getString(cursorN
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            firstName = cursorN
                                    .getString(cursorN
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            middleName = cursorN
                                    .getString(cursorN
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                            Log.d(DEBUG_TAG, "first name ==== "
                                    + firstName);
                            Log.d(DEBUG_TAG, "middle name ==== "
                                    + middleName);
                            Log.d(DEBUG_TAG, "last name ==== " + lastName);

                        }
                        // Each cursor is closed once it has been read, before the next query
                        // starts.
                        cursorN.close();
                        // --ADDRESS--
                        where = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                                + " = ? AND "
                                + ContactsContract.Data.MIMETYPE
                                + " = ?";
                        struct[0] = id;
                        struct[1] = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;// "vnd.android.cursor.item/postal-address_v2";
                        Cursor cursorA = getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI, null, where,
                                struct, null);
                        if (cursorA.moveToFirst()) {
                            // get the contact's information
                            String street = cursorA
                                    .getString(cursorA
                                            .getColumnIndex(StructuredPostal.STREET));
                            String city = cursorA
                                    .getString(cursorA
                                            .getColumnIndex(StructuredPostal.CITY));
                            String state = cursorA
                                    .getString(cursorA
                                            .getColumnIndex(StructuredPostal.REGION));
                            String zip = cursorA
                                    .getString(cursorA
                                            .getColumnIndex(StructuredPostal.POSTCODE));
                            String country = cursorA
                                    .getString(cursorA
                                            .getColumnIndex(StructuredPostal.COUNTRY));
                            Log.d(DEBUG_TAG, "street ==== " + street);
                            Log.d(DEBUG_TAG, "city ==== " + city);
                            Log.d(DEBUG_TAG, "state ==== " + state);
                            Log.d(DEBUG_TAG, "zip ==== " + zip);
                            Log.d(DEBUG_TAG, "country ==== " + country);
                        }
                        cursorA.close();

                        // begin PhoneEmail query
                        cursor = getContentResolver().query(result, null, null,
                                null, null);
                        // HAS_PHONE_NUMBER is read as text and parsed; any value above 0 means the
                        // phone table is queried.
                        if (cursor.moveToFirst()) {
                            int hasPhone = Integer
                                    .parseInt(cursor
                                            .getString(cursor
                                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                            // if contact has phone
                            if (hasPhone > 0) {
                                Log.d(DEBUG_TAG, " hasPhoneNumber ==== "
                                        + hasPhone);
                                // get phone details from ContactsContract, grab
                                // phone number and phone type from rows with
                                // contact id
                                Cursor phoneCursor = getContentResolver()
                                        .query(Phone.CONTENT_URI,
                                                null,
                                                Phone.CONTACT_ID + " = ?",
                                                new String[]{id}, null);
                                // Each phone row is sorted into a slot by its type. A later row of
                                // the same type replaces an earlier one, and types other than the
                                // five listed are only logged.
                                while (phoneCursor.moveToNext()) {
                                    String phoneType = phoneCursor
                                            .getString(phoneCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                    String phoneNo = phoneCursor
                                            .getString(phoneCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    int phoneTypeInt = Integer
                                            .parseInt(phoneType);
                                    switch (phoneTypeInt) {
                                        // mobile
                                        case Phone.TYPE_MOBILE:
                                            mobileNumber = phoneCursor
                                                    .getString(phoneCursor
                                                            .getColumnIndex(Phone.NUMBER));
                                            break;
                                        // home
                                        case Phone.TYPE_HOME:
                                            phoneNumber = phoneCursor
                                                    .getString(phoneCursor
                                                            .getColumnIndex(Phone.NUMBER));
                                            break;
                                        // work
                                        case Phone.TYPE_WORK:
                                            workNumber = phoneCursor
                                                    .getString(phoneCursor
                                                            .getColumnIndex(Phone.NUMBER));
                                            break;
                                        case Phone.TYPE_FAX_WORK:
                                            workFax = phoneCursor
                                                    .getString(phoneCursor
                                                            .getColumnIndex(Phone.NUMBER));
                                            break;
                                        case Phone.TYPE_FAX_HOME:
                                            homeFax = phoneCursor
                                                    .getString(phoneCursor
                                                            .getColumnIndex(Phone.NUMBER));
                                            break;
                                        default:
                                            break;
                                    }
                                    Log.d(DEBUG_TAG, "Phone No. >> " + phoneNo
                                            + " Type >> " + phoneTypeInt);
                                }
                                phoneCursor.close();
                            }// end hasPhone

                            // go through email query
                            Cursor emailCursor = getContentResolver().query(
                                    Email.CONTENT_URI,
                                    null,
                                    Email.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            // Only the first email row of the contact is taken.
                            if (emailCursor.moveToFirst()) {
                                email = emailCursor.getString(emailCursor
                                        .getColumnIndex(Email.DATA));
                                Log.d(DEBUG_TAG, "email === " + email);
                            }

                            emailCursor.close();
                        }// end move to first

                        // get all parameters and move to add contact page
                        Intent intentAddContact = getIntent();
                        intentAddContact.putExtra("importAll", "1");
                        intentAddContact.putExtra("email", email);
                        intentAddContact.putExtra("firstname", firstName);
                        intentAddContact.putExtra("middlename", middleName);
                        intentAddContact.putExtra("lastname", lastName);
                        intentAddContact.putExtra("phone", phoneNumber);
                        intentAddContact.putExtra("mobile", mobileNumber);
                        intentAddContact.putExtra("workphone", workNumber);
                        intentAddContact.putExtra("workfax", workFax);
                        intentAddContact.putExtra("fax", homeFax);
                        finish();
                        startActivity(intentAddContact);

                    } catch (Exception e) {
                        // Any exception in the lookups is logged and the screen stays as it is;
                        // the finally block still closes the contact cursor.
                        Log.e(DEBUG_TAG, "Failed to get email data", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }
        } else {
            // gracefully handle failure
            Log.w("", "Warning: activity result not ok");
        }
    }

    /**
     * Offers the next step after a successful add or update. It first clears the current email
     * address, so any reopening of this screen is in add mode, and the dialog cannot be dismissed
     * with the back key.
     */
    private void showOptionsDialog(String msg) {

        EmailApp.helper.setCurrentEmailAddress("");
        final String[] options = new String[]{
                getString(R.string.back_to_list),
                getString(R.string.import_address_book),
                getString(R.string.add_another_manually)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, options);

        //Creating an alert dailog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(msg);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Clearing the contact ID makes the next save an add rather than an update,
                // whichever option is chosen.
                EmailApp.helper.setCurrentContactID("");
                switch (item) {
                    // Back to list returns RESULT_OK with an empty intent to the caller and closes
                    // this screen.
                    case 0:
                        dialog.cancel();
                        Intent intentC = new Intent();
                        setResult(Activity.RESULT_OK, intentC);
                        finish();
                        break;
                    case 1:
                        dialog.cancel();
                        // Import opens the system contact picker; its result returns through
                        // onActivityResult with request code 1001.
                        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(contactPickerIntent, 1001);
                        break;
                    case 2:
                        // Restarts this screen with the same intent, less the imported contact.
                        Intent intent = getIntent();
                        intent.removeExtra("importAll");
                        // With importAll removed and the email address already cleared, the
                        // restarted screen opens as an empty add form.
                        finish();
                        startActivity(intent);
                        break;
                    default:
                        dialog.cancel();
                        break;
                }
            }
        });
        //Launching the alert dialog box
        AlertDialog optionsDialog = builder.create();
        optionsDialog.show();//Displaying the dialog box

    }


    /*Callback from APIAsync*/
    @Override
    public void onTaskComplete(String result) {
        // Any reply containing a quote followed by error, such as a JSON key named error, is shown
        // as a fetch error, whatever the flag.
        if (result.contains("\"error")) {
            Utils.alertMsg(Add_Contact_Activity.this, "", getString(R.string.error_fetching_data));
        } else {
            // Field and detail replies that are a single object are wrapped in brackets, so
            // parse_json always gets text starting with [; for example {...} becomes [{...}]. Add
            // and update replies are left as they are.
            if (flag != 2 && flag != 4 && !result.startsWith("["))
                result = "[" + result + "]";

            // Field labels come first. Then edit mode requests the contact's stored values, import
            // mode fills them from intent extras, and add mode has already been rendered inside
            // setContactData.
            if (flag == 1) {
                setContactData(result);
                if (!EmailApp.helper.getCurrentEmailAddress().equals("")) {
                    LoadContactDetail();
                } else if (getIntent().hasExtra("importAll")) {
                    // Builds a reply in the same shape as listGetContactDetails from the picked
                    // contact's extras, so renderView fills the rows as it does for an edit. The
                    // thirteen arguments follow the %s order. Zip, Company Name, City, State,
                    // Country and Address are always empty. The extras are quoted as JSON strings,
                    // a null extra as an empty one.
                    String jsonstr = String.format("[{\"Last Name\":%s,\"Zip\":\"%s\",\"Middle Name\":%s,\"ip_signup\":\"\",\"Date 2\":\"\",\"Company Name\":\"%s\",\"Business Zip\":\"\",\"Extra 6\":\"\",\"emailtype\":\"2\",\"email\":%s,\"Business City\":\"\",\"status\":\"Normal\",\"Extra 5\":\"\",\"Date 1\":\"\",\"Extra 4\":\"\",\"First Name\":%s,\"City\":\"%s\",\"Business Fax\":\"\",\"ip_opt\":\"\",\"State\":\"%s\",\"Business Country\":\"\",\"Fax\":%s,\"Country\":\"%s\",\"timestamp\":\"\",\"Cell Phone\":%s,\"id\":\"\",\"Notes\":\"\",\"Phone\":%s,\"Address\":\"%s\",\"Business Phone\":\"\",\"Extra 3\":\"\",\"Business State\":\"\",\"Business Address\":\"\",\"Job Title\":\"\"}]", JSONObject.quote(getIntent().getStringExtra("lastname")), "", JSONObject.quote(getIntent().getStringExtra("middlename")), "", JSONObject.quote(getIntent().getStringExtra("email")), JSONObject.quote(getIntent().getStringExtra("firstname")), "", "", JSONObject.quote(getIntent().getStringExtra("fax")), "", JSONObject.quote(getIntent().getStringExtra("mobile")), JSONObject.quote(getIntent().getStringExtra("phone")), "");
                    contactDetailsList = Utils.parse_json(jsonstr);
                    renderView();
                }
            } else if (flag == 3) {
                // Details of the edited contact; renderView reads the first object.
                contactDetailsList = Utils.parse_json(result);
                renderView();
            } else if (flag == 2) // add contact
            {
                String msg = "";
                String title = "";
                // The add reply is a bare integer, possibly followed by a line break, so a reply
                // of 1 followed by CR LF becomes 1. Code 1 is success and opens the options
                // dialog. 0, -2, -3 and -4 map to specific error texts, and any other number maps
                // to the invalid email text.
                int retCode = Integer.parseInt(result.replace("\r", "").replace("\n", ""));
                switch (retCode) {
                    case 1:// success
                        msg = getString(R.string.contact_added_msg);
                        title = "";
                        break;
                    case -3:// invalid
                        msg = getString(R.string.contact_master_unsub_err_msg);
                        title = getString(R.string.error);
                        break;
                    case -2:// contact exists
                        msg = getString(R.string.contact_exists_err_msg);
                        title = getString(R.string.error);
                        break;
                    case -4:// invalid
                        msg = getString(R.string.contact_max_limit_exceed_err_msg);
                        title = getString(R.string.error);
                        break;
                    case 0:// invalid
                        msg = getString(R.string.contact_date_invalid);
                        title = getString(R.string.error);
                        break;
                    default:
                        msg = getString(R.string.contact_email_invalid);
                        title = getString(R.string.error);
                        break;
                }
                if (retCode != 1)
                    Utils.alertMsg(Add_Contact_Activity.this, title, msg);
                else
                    showOptionsDialog(msg);

            } else if (flag == 4) // save existing contact
            {
                try {
                    String msg = "";
                    // The update reply is the stored contact as one JSON object. Success is judged
                    // by its email matching the email pair sent, which is index 0 of
                    // nameValuePair1.
                    JSONObject objDetails = new JSONObject(result);
                    BasicNameValuePair pairEmail = (BasicNameValuePair) nameValuePair1.get(0);
                    // When all labels are present, pairs 21 and 22 hold the values of rows 21 and
                    // 22, labelled from keys 24 and 25 in setContactData. They are compared with
                    // the reply's Date 1 and Date 2.
                    BasicNameValuePair pairDate1 = (BasicNameValuePair) nameValuePair1.get(21);
                    BasicNameValuePair pairDate2 = (BasicNameValuePair) nameValuePair1.get(22);
                    if (objDetails.getString("email").equals(pairEmail.getValue())) {
                        msg = getString(R.string.contact_updated_msg);//success updated
                        showOptionsDialog(msg);
                    } else {//fail
                        // When the email differs, a mismatch in either date is reported as an
                        // invalid date; otherwise the failure is reported as an invalid email.
                        if (!objDetails.getString("Date 1").equals(pairDate1.getValue()) || !objDetails.getString("Date 2").equals(pairDate2.getValue())) {
                            msg = getString(R.string.contact_date_invalid);
                            String title = getString(R.string.error);
                            Utils.alertMsg(Add_Contact_Activity.this, title, msg);// failed
                        } else {
                            msg = getString(R.string.contact_update_invalid_email);
                            String title = getString(R.string.error);
                            Utils.alertMsg(Add_Contact_Activity.this, title, msg);// failed
                        }

                    }
                } catch (Exception ex) {
                    // JSON parse errors and missing keys are only printed; no message is shown to
                    // the user.
                    ex.printStackTrace();
                }
            }
        }
    }
}
