/*
 * Declares the contact operations that ContactProxy implements and ContactProxyFactory hands out,
 * so callers never touch a platform contacts API directly.
 */
package com.valsabex.weemeeLibrary.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

/**
 * interface that wraps the contacts access logic
 * 
 */
public interface IContactProxy {

	void setPhoto(ContentResolver resolver, byte[] bytes, long id);

	String setContactImage(Activity activity, Uri uri, byte[] bytes);

	Uri getContentURI();
}
