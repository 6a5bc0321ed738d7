/*
 * Reads all phone rows from the device contacts provider into Contact objects, ordered by the
 * contacts' sort key. Because the query runs on phone data, a contact with several numbers appears
 * once per number.
 */
package com.qualatec.zhihuishequ.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.qualatec.zhihuishequ.data.Contact;

import java.util.ArrayList;

public class ContactsDao {

	public static ArrayList<Contact> getIndividualContactList(Context ctx)
			throws Exception {
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY };
		// The query needs the contacts read permission; a null cursor is turned into an exception
		// rather than an empty list.
		Cursor cur = ctx.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, "sort_key COLLATE LOCALIZED ASC");
		if (null == cur) {
			throw new Exception("Cursor is null");
		}
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// Each row fills the number, display name and primary sort key, and the cursor is closed
		// after the last row.
		while (cur.moveToNext()) {
			Contact contact = new Contact();
			contact.setPhone(cur.getString(cur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			contact.setName(cur.getString(cur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
			contact.setPy(cur.getString(cur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY)));
			contacts.add(contact);
		}
		cur.close();
		return contacts;
	}

}
