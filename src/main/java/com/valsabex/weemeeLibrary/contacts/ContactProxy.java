/*
 * Writes photo bytes to a contact through the old android.provider.Contacts People table.
 * setContactImage queries the given contact URI and reads the first row's name and id. It then
 * hands the id to setPhoto, which updates that person's "photo" sub-URI through the resolver.
 */
package com.valsabex.weemeeLibrary.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class ContactProxy implements IContactProxy {

	@Override
	public void setPhoto(ContentResolver resolver, byte[] bytes, long id) {
		// With a null resolver nothing is written.
		if (resolver != null) {
			ContentValues values = new ContentValues();
			values.put("data", bytes);
			Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, id + "/photo");
			resolver.update(uri, values, null, null);
		}
	}

	@Override
	public String setContactImage(Activity activity, Uri uri, byte[] bytes) {
		String name = "";
		Cursor c = activity.managedQuery(uri, null, null, null, null);
		// Look for the name and id field
		if (c.moveToFirst()) {
			name = c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME));
			// Get the contact ID
			long idContacts = c.getLong(c.getColumnIndexOrThrow(Contacts.People._ID));
			ContentResolver resolver = activity.getContentResolver();
			setPhoto(resolver, bytes, idContacts);
		}
		// A query with no rows returns the empty name and writes no photo.
		return name;
	}

	@Override
	public Uri getContentURI() {
		return Contacts.People.CONTENT_URI;
	}
}
