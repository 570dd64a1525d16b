package com.valsabex.weemeeLibrary.activity.packstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.Consts;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.valsabex.weemeeLibrary.TestCloset;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		// A device with room for the packs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		TestCloset.startServer();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (IllegalStateException e) {
				// Robolectric gives an ordered broadcast's result to its receiver when the broadcast is
				// sent, so a receiver sent a second one before it ran the first finishes the wrong one
				// and fails on the second; Android delivers them one at a time. Each is still received.
				if (!"Broadcast already finished".equals(e.getMessage())) throw e;
			}
		}
	}

	static ClosetListFragment openList() throws InterruptedException {
		ClosetListActivity activity = Robolectric.buildActivity(ClosetListActivity.class).setup().get();
		ClosetListFragment list = (ClosetListFragment) activity.getSupportFragmentManager().findFragmentByTag("listFrag");
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	static View row(ClosetListFragment list, int i) {
		return list.getListAdapter().getView(i, null, list.getListView());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the list's row i and opens the detail screen it asks for, once its pack status is known. */
	static ActivityController<ClosetDetailActivity> openDetail(ClosetListFragment list, int i) throws InterruptedException {
		list.getListView().performItemClick(null, i, i);
		Intent next = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(ClosetDetailActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ClosetDetailActivity> detail = Robolectric.buildActivity(ClosetDetailActivity.class, next).setup();
		ClosetDetailFragment f = fragment(detail);
		waitFor(() -> f.buttonSwitcher.getDisplayedChild() != 0);
		return detail;
	}

	static ClosetDetailFragment fragment(ActivityController<ClosetDetailActivity> detail) {
		return (ClosetDetailFragment) detail.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	List<String> ownedPacks() {
		PurchaseDatabase db = new PurchaseDatabase(app);
		Cursor c = db.queryAllPurchasedItems();
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndexOrThrow("_id")));
		}
		c.close();
		db.close();
		return ids;
	}

	/** Runs the DownloadService the store started, as the system would, until it has stopped. */
	void runDownloadService() throws InterruptedException {
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		DownloadService s = Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void listShowsPricesInTheDevicesCurrencyAndFree() throws Exception {
		ClosetListFragment list = openList();
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals("Hat Stand", text(row(list, 0), R.id.packStoreTitle));
		assertEquals("FREE", text(row(list, 0), R.id.packStorePrice));
		assertEquals("£0.79", text(row(list, 1), R.id.packStorePrice));
		assertEquals("£1.49", text(row(list, 2), R.id.packStorePrice));
	}

	@Test
	public void freePackFromTapToFilesOnTheDevice() throws Exception {
		ClosetListFragment list = openList();
		ActivityController<ClosetDetailActivity> detail = openDetail(list, 0);
		ClosetDetailFragment f = fragment(detail);
		assertEquals("Hat Stand", text(f.getView(), R.id.closet_title));
		assertEquals(1, f.buttonSwitcher.getDisplayedChild());

		f.getView().findViewById(R.id.closet_buy_button).performClick();
		assertEquals(List.of("HatsPack"), ownedPacks());
		runDownloadService();
		waitFor(() -> "Downloaded Hat Stand".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, f.buttonSwitcher.getDisplayedChild());

		File pack = new File(AssetPackManager.getStorageFolder(), "HatsPack");
		assertTrue(new File(pack, "manifest.xml").exists());
		assertTrue(new File(pack, "resources.xml").exists());
		assertTrue(new File(pack, "hat_004_outline_gM.png").exists());
	}

	@Test
	public void paidPackIsRefusedByTheBillingStandIn() throws Exception {
		ActivityController<ClosetDetailActivity> detail = openDetail(openList(), 1);
		ClosetDetailFragment f = fragment(detail);
		f.getView().findViewById(R.id.closet_buy_button).performClick();

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Error purchasing"));
		assertEquals(1, f.buttonSwitcher.getDisplayedChild());
		assertTrue(ownedPacks().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void packsInThePurchaseDatabaseShowAsOwned() throws Exception {
		PurchaseDatabase db = new PurchaseDatabase(app);
		db.updatePurchase("order1", "SceneryPack", Consts.PurchaseState.PURCHASED, 1L, "1.99");
		db.close();

		ClosetListFragment list = openList();
		ImageView tick = (ImageView) row(list, 2).findViewById(R.id.ownedIcon);
		assertEquals(R.drawable.ic_tick, shadowOf(tick.getDrawable()).getCreatedFromResId());
		ImageView next = (ImageView) row(list, 1).findViewById(R.id.ownedIcon);
		assertEquals(R.drawable.ic_next, shadowOf(next.getDrawable()).getCreatedFromResId());
		assertEquals(2, fragment(openDetail(list, 2)).buttonSwitcher.getDisplayedChild());
	}

	@Test
	public void failedDownloadSendsTheFailureAndTheErrorNotification() throws Exception {
		ClosetListFragment list = openList();
		ActivityController<ClosetDetailActivity> detail = openDetail(list, 0);
		fragment(detail).getView().findViewById(R.id.closet_buy_button).performClick();
		// The user leaves the detail screen, and the server goes away.
		detail.pause().stop();
		TestCloset.stopServer();
		try {
			runDownloadService();
		} finally {
			TestCloset.startServer();
		}

		Intent failure = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			assertFalse(DownloadService.PACK_DOWNLOAD_COMPLETE.equals(i.getAction()));
			if (DownloadService.PACK_DOWNLOAD_FAILURE.equals(i.getAction())) failure = i;
		}
		assertEquals(DownloadService.FAILURE_SERVERNOTRESPONDING, failure.getIntExtra("reason", -1));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification("packDownload", 462);
		assertEquals("WeeMee Error", n.extras.getString(Notification.EXTRA_TITLE));
	}
}
