/*
 * Picks the contacts implementation by platform level: ContactProxy2 above DONUT, otherwise the
 * People-table ContactProxy.
 */
package com.valsabex.weemeeLibrary.contacts;

import android.os.Build;

public class ContactProxyFactory {

	public static IContactProxy create() {
		IContactProxy proxy;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			proxy = new ContactProxy2();
		} else {
			proxy = new ContactProxy();
		}
		return proxy;
	}
}
