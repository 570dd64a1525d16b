package com.valsabex.weemeeLibrary.activity;

import android.app.AlertDialog;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.ui.asset.Asset;

import java.time.Duration;

import org.junit.Test;

/**
 * The README's editor command (not a test of the suite): from the home screen's button, a new female
 * and a new male WeeMee are dressed, coloured, saved and reopened by name; each is drawn into
 * target/editor-<gender>.png as dressed and target/editor-<gender>-reopened.png as reopened.
 * mvn -B test -Dtest='EditorApp#run' -Dsurefire.failIfNoSpecifiedTests=false
 */
public class EditorApp extends ViewPagerActivityTest
{
	@Test
	public void run() throws Exception
	{
		// In the new WeeMee's dialog, the neutral button gives the female and the positive one the
		// male. The last argument is the tops' colour index.
		make("female", AlertDialog.BUTTON_NEUTRAL, 12);
		make("male", AlertDialog.BUTTON_POSITIVE, 5);
	}

	private void make(String gender, int button, int colour) throws Exception
	{
		open(null);
		// Picks the gender in the new WeeMee's dialog.
		choose(button);
		selectCategory(Asset.Category.HAIRFRONT);
		// Item 1 of the gallery in every category.
		tapItem(gallery(R.id.assetGallery), 1);
		pickColour(3);
		selectCategory(Asset.Category.TOPS);
		tapItem(gallery(R.id.assetGallery), 1);
		pickColour(colour);
		selectCategory(Asset.Category.SHOES);
		tapItem(gallery(R.id.assetGallery), 1);
		selectCategory(Asset.Category.BACKGROUNDS);
		tapItem(gallery(R.id.assetGallery), 1);
		// Drawn before saving, so this picture and the reopened one can be compared.
		TestCloset.draw(editor, Duration.ZERO, "target/editor-" + gender + ".png");
		save("Wee_" + gender);
		// The avatar's text spans several lines, joined here into one log line.
		System.out.println("Saved " + gender + " WeeMee: " + editor.getAssetModel().getAvatar().toString().replace("\n", " | "));
		open("Wee_" + gender);
		TestCloset.draw(editor, Duration.ZERO, "target/editor-" + gender + "-reopened.png");
	}
}
