package com.valsabex.weemeeLibrary.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Sets avatar images as contact photos through the contacts API of the running platform.
 */
public class ContactUtils {

	private final IContactProxy proxy = ContactProxyFactory.create();

	/**
	 * The contacts URI to pick a contact from.
	 */
	public Uri getContentURI() {
		return proxy.getContentURI();
	}

	/**
	 * Writes the image as the photo of the contact at the picked URI and returns its name.
	 */
	public String setContactImage(Activity activity, Uri uri, byte[] bytes) {
		return proxy.setContactImage(activity, uri, bytes);
	}

	/**
	 * Writes the image as the photo of the contact with this id.
	 */
	public static void saveContactPhoto(long id, byte[] bytes, Context context, ContentResolver resolver) {
		ContactProxyFactory.create().setPhoto(resolver, bytes, id);
	}
}
