package com.valsabex.weemeeLibrary.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

/**
 * IContactProxy on the ContactsContract API (SDK 5 and later).
 */
public class ContactProxy2 implements IContactProxy {

	/**
	 * Writes the photo into the data of the contact's first raw contact: its photo row is updated,
	 * or a new one inserted; does nothing when the resolver is null or the contact has no raw
	 * contact.
	 */
	@Override
	public void setPhoto(ContentResolver resolver, byte[] bytes, long id) {
		if (resolver != null) {
			long rawContactId = -1;
			Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID },
					ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(id) }, null);
			if (raw != null) {
				if (raw.moveToFirst()) {
					rawContactId = raw.getLong(0);
				}
				raw.close();
			}
			if (rawContactId == -1) {
				return;
			}

			String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
			String[] whereArgs = new String[] { String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE };
			ContentValues values = new ContentValues();
			values.put(Photo.PHOTO, bytes);
			if (resolver.update(ContactsContract.Data.CONTENT_URI, values, where, whereArgs) == 0) {
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
				resolver.insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}
	}

	@Override
	public String setContactImage(Activity activity, Uri uri, byte[] bytes) {
		String name = "";
		ContentResolver resolver = activity.getContentResolver();
		Cursor c = resolver.query(uri, new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				long idContact = c.getLong(0);
				name = c.getString(1);
				setPhoto(resolver, bytes, idContact);
			}
			c.close();
		}
		return name;
	}

	@Override
	public Uri getContentURI() {
		return ContactsContract.Contacts.CONTENT_URI;
	}
}
