package com.valsabex.weemeeLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import packserver.PackServer;

/**
 * Test helper: puts the default closet on the device the way the program does. It starts the pack
 * server stand-in (unless it runs already), launches the manifest's launcher (SplashScreen) and
 * idles until that finishes, which leaves AssetPackManager loaded. The README's runners (*App) also
 * print and draw their screens through it.
 */
public final class TestCloset
{
	/** The running stand-in is kept here, so each Robolectric sandbox of the JVM finds it. */
	private static final String SERVER = "weemee.test.packserver";

	/**
	 * Puts the closet on the device and returns the intent the launcher started (the home
	 * screen's), failing if the launcher did not finish.
	 */
	public static Intent install() throws Exception
	{
		startServer();
		Activity launcher = launch();
		// launch also returns when a dialog shows or the 30 seconds run out. Only a finishing
		// launcher means the closet was loaded.
		if (!launcher.isFinishing())
		{
			throw new AssertionError("The launcher did not get the closet: " + ShadowDialog.getLatestDialog());
		}
		// Robolectric recorded the activity the launcher started last; that is the home screen.
		return shadowOf(launcher).getNextStartedActivity();
	}

	/**
	 * Starts the app as from the launcher in a new process (AssetPackManager's caches empty, the
	 * files on the device kept), the stand-in running or not, and idles until the launcher finishes
	 * or shows a new dialog other than its progress; returns the launcher.
	 */
	public static Activity launch() throws Exception
	{
		// The host's storage reports no free space unless told otherwise.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// Robolectric keeps static fields from test to test, while each test has a new device.
		ReflectionHelpers.setStaticField(AssetPackManager.class, "storageFolder", null);
		// Clears the packs and the key map a previous launch in this JVM left, as a new process
		// would start without them.
		AssetPackManager.invalidateExistingPacks();
		AssetPackManager.assetMap = null;

		// The dialog that already showed before this launch, so it is not taken for one the
		// launcher shows.
		Dialog before = ShadowDialog.getLatestDialog();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity launcher = Robolectric.buildActivity(type, intent).setup().get();
		// A wall-clock limit of 30 s. Idling every 20 ms lets background work post back to the
		// main looper between checks.
		long end = System.currentTimeMillis() + 30000;
		while (!launcher.isFinishing() && !dialogShows(before) && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return launcher;
	}

	private static boolean dialogShows(Dialog before)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so the launcher's progress must be excluded
		// explicitly.
		return dialog != before && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
	}

	public static void startServer() throws Exception
	{
		// System properties are shared by the whole JVM, while static fields are reloaded in each
		// sandbox.
		if (System.getProperties().get(SERVER) == null)
		{
			try
			{
				System.getProperties().put(SERVER, PackServer.start(PackServer.DEFAULT_PORT, new File("stubs/packserver/files")));
			}
			catch (BindException e)
			{
				// The stand-in already runs outside this JVM.
			}
		}
	}

	public static void stopServer() throws Exception
	{
		Object server = System.getProperties().remove(SERVER);
		if (server != null)
		{
			// Called by reflection, because the stored object's class may come from another
			// sandbox's class loader, where a cast would fail.
			server.getClass().getMethod("stop").invoke(server);
		}
	}

	/**
	 * Draws the screen into a PNG file as a user sees it: a first draw starts its fade-ins, a second
	 * one, after the given time, shows them ended.
	 */
	public static void draw(Activity screen, Duration settle, String file) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		View decor = screen.getWindow().getDecorView();
		// Uses the decor's laid-out size. createBitmap throws if the width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(settle);
		// The second draw goes over the same bitmap, after the settle time has run the fade-ins
		// forward.
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn " + screen.getClass().getSimpleName() + " into " + file);
	}

	/**
	 * Prints the texts shown in the view and its children; returns how many.
	 */
	public static int printTexts(View view)
	{
		int count = 0;
		// isShown also requires every ancestor to be visible, so texts in hidden containers are
		// skipped. Empty texts are not counted.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  text: " + ((TextView) view).getText());
			count++;
		}
		// A view that is not a ViewGroup has no children to visit.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			count += printTexts(((ViewGroup) view).getChildAt(i));
		}
		return count;
	}
}
