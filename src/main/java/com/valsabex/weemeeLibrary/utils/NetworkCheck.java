package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * @class NetworkCheck
 * @description Generic class to check for a network on the device.
 *
 */
public class NetworkCheck {
    
    /**
     * Checks whether the active network is connected.
     * @param pContext
     * @return boolean - true if a connected active network is found
     */
    public static boolean isConnected(Context pContext) {
        // When there is no active network, getActiveNetworkInfo returns null, and the resulting
        // exception makes this return false.
        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean        isNetworkAvailable = false;

        try {
            isNetworkAvailable = cm.getActiveNetworkInfo().isConnected();
        }
        catch (Exception e) {
            isNetworkAvailable = false;
        }
        
        return isNetworkAvailable;
    }

}
