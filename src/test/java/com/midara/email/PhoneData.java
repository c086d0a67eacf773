/*
 * A content provider that answers the contacts and media store queries the app makes, built from
 * static lists the tests fill before the screens run. add writes one contact and its data rows.
 * query filters those rows by URI and selection args. The write methods do nothing.
 */
package com.midara.email;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's own data for the tests, queried the way Android's providers are: the address book
 * (a contact row and data rows for the name, an email and a home phone of each person) and the
 * media store (the path of the file behind each picked Uri).
 */
public class PhoneData extends ContentProvider {

	/**
	 * In the Data columns, data1 holds the value and data2 a given name or a type, data3 a family
	 * name; data5 is null in every row add writes.
	 */
	static final String[] COLUMNS = { Data._ID, Data.CONTACT_ID, Data.MIMETYPE, "data1", "data2", "data3", "data5" };
	/**
	 * The lists are static, so they hold across provider instances; nothing in this class clears
	 * them.
	 */
	static final List<Object[]> rows = new ArrayList<Object[]>();
	static final List<Object[]> people = new ArrayList<Object[]>();
	static final Map<Uri, String> paths = new HashMap<Uri, String>();

	/** Adds a person; email or phone may be null. */
	static void add(String given, String family, String email, String phone) {
		// Ids are 1-based in the order people are added; the second value is the has-phone flag, 1
		// only when a phone is given.
		long id = people.size() + 1;
		people.add(new Object[] { id, phone == null ? 0 : 1 });
		// Each row's _id is taken before the row is added, so row ids run 1, 2, 3 across all
		// people.
		rows.add(new Object[] { rows.size() + 1, id, StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family, null });
		if (email != null)
			rows.add(new Object[] { rows.size() + 1, id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME, null, null });
		if (phone != null)
			rows.add(new Object[] { rows.size() + 1, id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_HOME, null, null });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// An unknown Uri gives an empty cursor rather than null.
			if (paths.containsKey(uri))
				cursor.addRow(new Object[] { paths.get(uri) });
			return cursor;
		}
		if (uri.toString().startsWith(Contacts.CONTENT_URI.toString())) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.HAS_PHONE_NUMBER });
			// The bare contacts URI lists everyone; a URI that ends in an id lists only that
			// person.
			for (Object[] person : people)
				if (uri.equals(Contacts.CONTENT_URI) || uri.getLastPathSegment().equals(String.valueOf(person[0])))
					cursor.addRow(new Object[] { person[0], String.valueOf(person[1]) });
			return cursor;
		}
		// Email and phone URIs fix the type; any other data query must pass the contact id in
		// args[0] and the MIME type in args[1].
		String mimetype = uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE
				: uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : args[1];
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows)
			if (String.valueOf(row[1]).equals(args[0]) && row[2].equals(mimetype))
				cursor.addRow(row);
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
