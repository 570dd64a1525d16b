// Stand-in for Google Play In-app Billing v3's IabException, which no registry here serves: a billing
// failure (the stand-in never raises it).
package com.valsabex.weemeeLibrary.activity.packstore.googleiap.util;

public class IabException extends Exception
{
	private static final long serialVersionUID = 1L;
}
