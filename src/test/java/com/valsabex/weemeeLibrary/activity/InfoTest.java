/*
 * Drives the Info screen opened from the home screen's info button. Three buttons must each start
 * a view intent for their own address. The licences button must show a dialog whose message equals
 * the licence file on the host. Up must resolve to HomeActivity as the declared parent.
 */
package com.valsabex.weemeeLibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import com.valsabex.weemeeLibrary.R;

@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
	/**
	 * Built again before each test in setUp, from the intent that the home screen's click
	 * recorded.
	 */
	private Info info;

	@Before
	public void setUp()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_info_button).performClick();
		info = Robolectric.buildActivity(Info.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/**
	 * Checks only the most recently started activity, so each call must follow its own click;
	 * getNextStartedActivity returns null if the click started nothing.
	 */
	private void assertOpens(int buttonId, String url)
	{
		info.findViewById(buttonId).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void feedbackFacebookAndTwitterOpenTheirPages()
	{
		assertOpens(R.id.feedback_button, "http://www.vendor.example/help/mobilehelp.aspx");
		assertOpens(R.id.facebook, "http://www.facebook.com/vendorpage");
		assertOpens(R.id.twitter, "http://twitter.com/VendorApp");
		// The copy's address became a link.
		assertTrue(((TextView) info.findViewById(R.id.valsabex_copy)).getUrls().length > 0);
	}

	@Test
	public void licencesShowsTheWholeApacheLicence() throws Exception
	{
		info.findViewById(R.id.info_licenses_button).performClick();
		// Runs the pending main-looper work so the dialog the click leads to is showing before the
		// latest one is read.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The expected text is read from the host machine's shared licence folder, so this test
		// needs that file present where it runs.
		String text = new String(Files.readAllBytes(Paths.get("/usr/share/common-licenses/Apache-2.0")));
		assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void upGoesToTheDeclaredParentHomeActivity()
	{
		// Up throws without a declared parent; the platform's navigateUpTo records no started activity here.
		shadowOf(info).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), NavUtils.getParentActivityIntent(info).getComponent().getClassName());
	}
}
