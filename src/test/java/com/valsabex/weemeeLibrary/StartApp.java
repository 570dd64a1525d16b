package com.valsabex.weemeeLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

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
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = screen.getWindow().getDecorView();
		System.out.println("Final screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		if (printTexts(decor) == 0)
		{
			System.out.println("  (no texts)");
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/home.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn into target/home.png");
	}

	private static int printTexts(View view)
	{
		int count = 0;
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  text: " + ((TextView) view).getText());
			count++;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			count += printTexts(((ViewGroup) view).getChildAt(i));
		}
		return count;
	}
}
