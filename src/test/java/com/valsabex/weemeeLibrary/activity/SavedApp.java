package com.valsabex.weemeeLibrary.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.ui.asset.Asset;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's saved WeeMees command (not a test of the suite): a WeeMee "Zoe" made and saved in the
 * editor beside the closet's pre-installed ones, then from the home screen's button the grid, the
 * viewer at Zoe and the avatar viewer, drawn into target/saved-grid.png, target/saved-viewer.png
 * and target/saved-avatar-viewer.png.
 * mvn -B test -Dtest='SavedApp#run' -Dsurefire.failIfNoSpecifiedTests=false
 */
public class SavedApp extends ViewPagerActivityTest
{
	/** Time for the images' fade-in and the avatar viewer's swipe hint to end before a screen is drawn. */
	private static final Duration SETTLE = Duration.ofSeconds(2);

	@Test
	public void run() throws Exception
	{
		// A new WeeMee from the home screen's editor button.
		open(null);
		choose(AlertDialog.BUTTON_NEUTRAL);
		selectCategory(Asset.Category.HAIRFRONT);
		tapItem(gallery(R.id.assetGallery), 1);
		selectCategory(Asset.Category.BACKGROUNDS);
		tapItem(gallery(R.id.assetGallery), 1);
		// Saved before the home screen opens, so the grid lists Zoe beside the pre-installed ones.
		save("Zoe");

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_weemees_button).performClick();
		Activity grid = Robolectric.buildActivity(WeeMeeGridActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// SETTLE gives the fade-ins two seconds between the two draws.
		TestCloset.draw(grid, SETTLE, "target/saved-grid.png");
		GridView items = (GridView) grid.findViewById(R.id.weemee_grid);
		// Zoe is expected last in the grid, after the pre-installed names.
		int zoe = items.getCount() - 1;
		// The arguments are the view, the position and the id; here the id equals the position.
		items.performItemClick(items.getChildAt(zoe), zoe, zoe);
		WeeMeeViewerActivity viewer = Robolectric.buildActivity(WeeMeeViewerActivity.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		TestCloset.draw(viewer, SETTLE, "target/saved-viewer.png");

		// Position 3 is Zoe's index in this array, so the avatar viewer opens at her.
		Intent names = new Intent().putExtra("names", new String[] { "Alex", "Jo", "Sam", "Zoe" }).putExtra("position", 3);
		TestCloset.draw(Robolectric.buildActivity(AvatarViewer.class, names).setup().get(), SETTLE, "target/saved-avatar-viewer.png");
	}
}
