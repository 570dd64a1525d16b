// Stand-in for Google Mobile Ads' DFP banner view, which no registry here serves: a View that shows no ad.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdSize;

import android.content.Context;
import android.view.View;

public class PublisherAdView extends View
{
	public PublisherAdView(Context context)
	{
		super(context);
	}

	/**
	 * Without an ad the view takes no height when it wraps its content, as the real empty view does.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSizes(AdSize... adSizes)
	{
	}

	/**
	 * Requests nothing; the real view fetches and shows an ad.
	 */
	public void loadAd(PublisherAdRequest request)
	{
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
