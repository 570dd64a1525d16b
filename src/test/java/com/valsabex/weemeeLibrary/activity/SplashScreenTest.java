/*
 * Runs the launcher's first start, its second start and its server-down case under Robolectric.
 * TestCloset installs the default closet, starts and stops the pack server and launches the splash
 * screen. The first test checks that the install ends on HomeActivity and that AssetPackManager
 * holds, list by list and in order, every file named in the closet's resources.xml. The last test
 * drives the OpenGL backdrop with a GL10 proxy that only counts draw calls.
 */
package com.valsabex.weemeeLibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackDownload;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.ui.opengl.DashboardGLBackgroundRenderer;
import com.valsabex.weemeeLibrary.ui.opengl.SimplePlane;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
	@After
	public void tearDown() throws Exception
	{
		// Runs after every test. Two tests stop the server, so restarting it here lets the next
		// test find it running again.
		TestCloset.startServer();
	}

	@Test
	public void firstStartFetchesTheClosetAndOpensTheHomeScreen() throws Exception
	{
		Intent home = TestCloset.install();

		// install hands back the intent the launcher fires once it is done, and that intent must
		// name HomeActivity.
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		Activity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertNotNull(homeScreen.findViewById(R.id.home_root));

		// Every list of the default closet's resources.xml, item by item, is loaded and on the device.
		NodeList lists = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("stubs/packserver/files/DefaultHD/resources.xml")).getElementsByTagName("list");
		assertTrue(lists.getLength() > 0);
		for (int l = 0; l < lists.getLength(); l++)
		{
			Element list = (Element) lists.item(l);
			NodeList items = list.getElementsByTagName("item");
			List<String> expected = new ArrayList<String>();
			List<String> loaded = new ArrayList<String>();
			for (int i = 0; i < items.getLength(); i++)
			{
				String name = items.item(i).getTextContent().trim();
				// An empty item stands for an empty slot, and the loaded list shows such a slot as
				// a null File. Mapping it to null keeps the two lists aligned position by
				// position.
				expected.add(name.isEmpty() ? null : name);
			}
			for (File file : AssetPackManager.getAssets(list.getAttribute("name")))
			{
				loaded.add(file == null ? null : file.getName());
				// Each loaded entry is either an empty slot or a file that exists on the device.
				assertTrue(file == null || file.isFile());
			}
			// Whole lists are compared, so the order, the count and the null gaps must all match.
			// The list's name is the failure message.
			assertEquals(list.getAttribute("name"), expected, loaded);
		}
		assertEquals("[false, true, false]", AssetPackManager.getBooleans("HATS_MALE_MASKABLE").toString());
	}

	@Test
	public void secondStartGoesStraightOnWithoutDownloading() throws Exception
	{
		TestCloset.install();
		// The closet is installed first, so it is already on the device when the server goes away.
		TestCloset.stopServer();

		// With the stand-in stopped a download would end on the server-down dialog.
		Activity launcher = TestCloset.launch();

		// The launcher finishes and starts HomeActivity directly, with no download, dialog or
		// wait.
		assertTrue(launcher.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AssetPackManager.getAssets("BACKGROUND").get(0).isFile());
	}

	@Test
	public void serverDownShowsItsDialogAndNoHomeScreen() throws Exception
	{
		TestCloset.stopServer();

		Activity launcher = TestCloset.launch();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(launcher.getString(R.string.dialog_server_down_title), shadowOf(dialog).getTitle().toString());
		assertFalse(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		// A screen that takes the ended task over, as after a rotation, is not sent on either.
		SplashScreen screen = (SplashScreen) launcher;
		// onRetainNonConfigurationInstance returns the running AssetPackDownload, as the framework
		// would across a configuration change. get blocks until its background work has ended, and
		// idling the main looper then runs its completion.
		AssetPackDownload task = (AssetPackDownload) screen.onRetainNonConfigurationInstance();
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Attaching a new screen to a task that has already failed must not start HomeActivity.
		task.setActivity(screen);
		assertNull(shadowOf(launcher).getNextStartedActivity());

		// Only the dialog's positive button finishes the launcher.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void theBackdropDrawsItsPlanesWhichCrossALandscapeScreen()
	{
		// No GL on the host: a GL10 that only counts the meshes drawn.
		int[] meshes = new int[1];
		// Every GL call returns null and does nothing. Only glDrawElements is counted, once per
		// call.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, args) -> {
			if (m.getName().equals("glDrawElements")) meshes[0]++;
			return null;
		});
		DashboardGLBackgroundRenderer renderer = new DashboardGLBackgroundRenderer(RuntimeEnvironment.getApplication());
		// 800 by 480 is a landscape surface.
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		assertEquals(5, meshes[0]);

		// A plane leaving the right comes back at the left and goes on right.
		SimplePlane plane = new SimplePlane(480 / 800f, true);
		plane.x = 1.6f;
		plane.draw(gl);
		plane.draw(gl);
		// Starting beyond the right edge at x = 1.6, two draws bring the plane back below 0, on
		// the left side.
		assertTrue(plane.x < 0);
	}
}
