package com.valsabex.weemeeLibrary.activity.packstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.activity.HomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's store command (not a test of the suite): from the launcher to the home screen, its
 * Closet Store button, the list and the detail of the second pack, with the pack server stand-in
 * running; prints each screen's texts and draws it into target/store-home.png, -list.png, -detail.png.
 * mvn -B test -Dtest=StoreApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreApp {
	@Test
	public void store() throws Exception {
		// The closet is installed first so the home screen opens.
		HomeActivity home = StoreTest.openHome(TestCloset.install());
		show(home, "home");
		home.findViewById(R.id.home_closet_store).performClick();
		ClosetListActivity list = Robolectric.buildActivity(ClosetListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The list fills in the background; showing it earlier would print an empty list.
		StoreTest.waitFor(() -> StoreTest.list(list).getListAdapter() != null);
		show(list, "list");
		// Row 1 is the second pack.
		show(StoreTest.openDetail(list, 1).getActivity(), "detail");
	}

	/** Prints the screen's texts and draws it once the images' fade-in has ended. */
	private static void show(Activity screen, String name) throws Exception {
		// Fifty rounds of 20 ms looper time and 20 ms real time, about a second each, so
		// background image loads land and the fade-in ends.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		System.out.println(name + ":");
		TestCloset.printTexts(screen.getWindow().getDecorView());
		// Drawn after another second of looper time.
		TestCloset.draw(screen, Duration.ofSeconds(1), "target/store-" + name + ".png");
	}
}
