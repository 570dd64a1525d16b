// Stand-in for Google Mobile Ads' ad request, which no registry here serves: it asks for nothing.
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
