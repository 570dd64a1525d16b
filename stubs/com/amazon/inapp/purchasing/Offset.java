// Stand-in for the Amazon Appstore in-app purchasing SDK's Offset, which no registry here serves: where
// a purchase-updates request starts.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset();

	private Offset() {}
}
