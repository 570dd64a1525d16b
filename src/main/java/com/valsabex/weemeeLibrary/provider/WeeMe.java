/*
 * Declares the content URI for avatar rows, with the standard ID and count columns from
 * BaseColumns.
 */
package com.valsabex.weemeeLibrary.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WeeMe {

    public static final class Avatar implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.valsabex.weemeeLibrary/avatars");
    }

}
