/*
 * Covers the About screen opened from the home screen's news button: the web view loads its page
 * with JavaScript on, a page hook writes a log line, Up returns to HomeActivity with the clear-top
 * flag, and low memory shows a toast.
 */
package com.valsabex.weemeeLibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.webkit.WebView;

import com.valsabex.weemeeLibrary.R;

@RunWith(RobolectricTestRunner.class)
public class AboutTest
{
	@Test
	public void newsFromHomeLoadsItsPageAndHomeGoesBack() throws Exception
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_news_button).performClick();
		// The click only records the intent on the home shadow; About is built from that same
		// intent, so it gets whatever extras the home screen put there.
		Intent news = shadowOf(home).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, news).setup().get();

		WebView web = (WebView) about.findViewById(R.id.webview);
		ShadowWebView page = shadowOf(web);
		assertEquals("https://m.avatar-portal.example", page.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The page's link hooks log their events.
		Object hook = page.getJavascriptInterface("apphook");
		// The hook is fetched by the name it was registered under and called by reflection, as the
		// page's script would call it.
		hook.getClass().getMethod("facebook").invoke(hook);
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
				.anyMatch(l -> l.msg.endsWith("News - Become a fan on facebook")));

		shadowOf(about).clickMenuItem(android.R.id.home);
		Intent back = shadowOf(about).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void lowMemoryShowsAToast()
	{
		About about = Robolectric.buildActivity(About.class).setup().get();
		about.onLowMemory();
		assertEquals(about.getString(R.string.text_low_memory_warning), ShadowToast.getTextOfLatestToast());
	}
}
