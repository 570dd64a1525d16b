package com.valsabex.weemeeLibrary.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.ui.asset.Asset;

import java.io.FileOutputStream;
import java.io.OutputStream;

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
		make("female", AlertDialog.BUTTON_NEUTRAL, 12);
		make("male", AlertDialog.BUTTON_POSITIVE, 5);
	}

	private void make(String gender, int button, int colour) throws Exception
	{
		open(null);
		choose(button);
		selectCategory(Asset.Category.HAIRFRONT);
		tapItem(gallery(R.id.assetGallery), 1);
		pickColour(3);
		selectCategory(Asset.Category.TOPS);
		tapItem(gallery(R.id.assetGallery), 1);
		pickColour(colour);
		selectCategory(Asset.Category.SHOES);
		tapItem(gallery(R.id.assetGallery), 1);
		selectCategory(Asset.Category.BACKGROUNDS);
		tapItem(gallery(R.id.assetGallery), 1);
		draw("target/editor-" + gender + ".png");
		save("Wee_" + gender);
		System.out.println("Saved " + gender + " WeeMee: " + editor.getAssetModel().getAvatar().toString().replace("\n", " | "));
		open("Wee_" + gender);
		draw("target/editor-" + gender + "-reopened.png");
	}

	private void draw(String file) throws Exception
	{
		View decor = editor.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn into " + file);
	}
}
