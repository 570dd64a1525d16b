package com.valsabex.weemeeLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test of the suite): the app started as Android would, from
 * the launcher the manifest declares, with the pack server stand-in running, until the home screen
 * shows; prints the home screen's texts and draws it into target/home.png.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent next = TestCloset.install();
		System.out.println("The launcher finished with " + AssetPackManager.assetMap.size() + " closet keys loaded");
		// The launcher's intent names the home screen only by class name. That class is built with
		// the same intent, as the launcher asked.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		// Runs what the home screen posted during setup, so the texts and the drawing show its
		// settled state.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Final screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		if (TestCloset.printTexts(screen.getWindow().getDecorView()) == 0)
		{
			System.out.println("  (no texts)");
		}
		// ZERO: the two draws follow each other with no time between them.
		TestCloset.draw(screen, Duration.ZERO, "target/home.png");
	}
}
