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
	 * No ad is shown, so the view takes no height from the screen it is added to.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSizes(AdSize... adSizes)
	{
	}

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
