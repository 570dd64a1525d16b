/*
 * Exercises the closet store end to end under Robolectric, against the server TestCloset starts in
 * setUp. It covers the home screen's What's on flipper and new-pack popup, the store list and
 * detail screens, buying through IabHelper, DownloadService downloads and restoring purchases.
 * Directory fetches and downloads run on other threads, so tests wait with waitFor, which polls a
 * condition while idling the main looper, rather than idling once. Static helpers open the home
 * screen, the store and a detail screen, and keep the last controllers in static fields, so a test
 * can recreate or pause them. StoreApp reuses these helpers.
 */
package com.valsabex.weemeeLibrary.activity.packstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.activity.HomeActivity;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.Consts;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabHelper;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.Purchase;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadService;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;
import com.valsabex.weemeeLibrary.assetpackmanager.PurchasedAssetPackDownload;
import com.valsabex.weemeeLibrary.assetpackmanager.ResultWrapper;
import com.valsabex.weemeeLibrary.ui.WhatsOnFragment;
import com.valsabex.weemeeLibrary.utils.Utils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

/**
 * The closet store as the program joins it, against the pack server stand-in and the billing
 * stand-in: the home screen's What's on panel, the list, the detail, buying, downloading, restoring.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private Application app;
	/** The detail screen openDetail opened last. */
	private static ActivityController<ClosetDetailActivity> detail;
	/** The store openStore opened last. */
	private static ActivityController<ClosetListActivity> store;

	@Before
	public void setUp() throws Exception {
		// The application context, used for preferences, the purchase database, notifications and
		// the services started.
		app = RuntimeEnvironment.getApplication();
		// The host's storage reports no free space unless told otherwise.
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// Each test starts with the server running. Tests that stop it restart it in a finally
		// block.
		TestCloset.startServer();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 20-second limit, checked on each poll, so a condition that never holds fails the test
		// instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// A real sleep lets the background threads make progress between idles of the main
			// looper.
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

	static ClosetListActivity openStore() throws InterruptedException {
		// The controller is kept in the static field, so a test can recreate the store later.
		store = Robolectric.buildActivity(ClosetListActivity.class).setup();
		ClosetListActivity activity = store.get();
		// The list adapter is set only once the pack directory has loaded.
		waitFor(() -> list(activity).getListAdapter() != null);
		return activity;
	}

	static ClosetListFragment list(ClosetListActivity activity) {
		return (ClosetListFragment) activity.getSupportFragmentManager().findFragmentByTag("listFrag");
	}

	static View row(ClosetListActivity store, int i) {
		// A null convertView builds a fresh row from the adapter on each call.
		return list(store).getListAdapter().getView(i, null, list(store).getListView());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps the list's row i and opens the detail screen it asks for, once the pack's state shows. */
	static ClosetDetailFragment openDetail(ClosetListActivity store, int i) throws InterruptedException {
		// Position and id are both i. On a normal screen the click starts ClosetDetailActivity,
		// whose intent is built below.
		list(store).getListView().performItemClick(null, i, i);
		Intent next = shadowOf(store).getNextStartedActivity();
		assertEquals(ClosetDetailActivity.class.getName(), next.getComponent().getClassName());
		detail = Robolectric.buildActivity(ClosetDetailActivity.class, next).setup();
		ClosetDetailFragment f = (ClosetDetailFragment) detail.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Waits until the button switcher leaves child 0. Tests read child 1 where the buy button
		// is offered and child 2 where the pack is owned.
		waitFor(() -> f.buttonSwitcher.getDisplayedChild() != 0);
		return f;
	}

	List<String> ownedPacks() {
		PurchaseDatabase db = new PurchaseDatabase(app);
		Cursor c = db.queryAllPurchasedItems();
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			// Each purchased row's _id column holds a pack's id.
			ids.add(c.getString(c.getColumnIndexOrThrow("_id")));
		}
		c.close();
		// The cursor and the database are both closed, so the next call opens them again.
		db.close();
		return ids;
	}

	/** Runs the DownloadService the store started, as the system would, until it stops itself. */
	void runDownloadService() throws InterruptedException {
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 delivers the intent as a system start would.
		DownloadService s = Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1).get();
		// The service runs its download on another thread and stops itself when done, so this
		// waits for that rather than for the looper.
		waitFor(() -> shadowOf(s).isStoppedBySelf());
	}

	static HomeActivity openHome(Intent intent) throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.packViewFlipper);
		// Three children, one for each pack the directory lists, show that the directory has
		// arrived.
		waitFor(() -> flipper.getChildCount() == 3);
		return home;
	}

	@Test
	public void whatsOnFlipsThreePacksOpensTheStoreAndAnnouncesMorePacksOnce() throws Exception {
		Intent homeIntent = TestCloset.install();
		HomeActivity home = openHome(homeIntent);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.packViewFlipper);
		assertEquals("Hat Stand", text(flipper.getChildAt(0), R.id.packFlipperTitle));
		assertEquals("New backgrounds and a snack", text(flipper.getChildAt(2), R.id.packFlipperSubtitle));
		// The flipper turns by itself once it has its packs.
		assertTrue(flipper.isFlipping());
		// The first count is only noted.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("NewPackPopup"));
		flipper.performClick();
		// Tapping the flipper opens the store list.
		assertEquals(ClosetListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Last time the directory listed two packs: the popup tells of the new one, until answered.
		app.getSharedPreferences("POPUP_SHOW", Context.MODE_PRIVATE).edit().putInt("previousPackCount", 2).commit();
		home = openHome(homeIntent);
		DialogFragment popup = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("NewPackPopup");
		assertEquals("New closets", shadowOf((AlertDialog) popup.getDialog()).getTitle().toString());
		((AlertDialog) popup.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After the negative button answers the popup, the next home screen shows none.
		assertNull(openHome(homeIntent).getSupportFragmentManager().findFragmentByTag("NewPackPopup"));
	}

	@Test
	public void whatsOnCanBeAddedToALayoutsContainer() throws Exception {
		// Built without TestCloset's intent, since only the fragment's placement is checked.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WhatsOnFragment whatsOn = new WhatsOnFragment();
		home.getSupportFragmentManager().beginTransaction().add(R.id.home_root, whatsOn).commit();
		// Runs the commit now, so the fragment's view exists before it is checked.
		home.getSupportFragmentManager().executePendingTransactions();
		assertSame(home.findViewById(R.id.home_root), whatsOn.getView().getParent());
	}

	@Test
	public void theHomeScreensButtonOpensTheStore() throws Exception {
		HomeActivity home = openHome(TestCloset.install());
		home.findViewById(R.id.home_closet_store).performClick();
		assertEquals(ClosetListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "en-rGB-large")
	public void listShowsPricesInTheDevicesCurrencyAndADetailPaneOnALargeScreen() throws Exception {
		ClosetListActivity store = openStore();
		assertEquals(3, list(store).getListAdapter().getCount());
		assertEquals("Hat Stand", text(row(store, 0), R.id.packStoreTitle));
		assertEquals("FREE", text(row(store, 0), R.id.packStorePrice));
		// Prices follow the en-GB locale set in the configuration, in pounds.
		assertEquals("£0.79", text(row(store, 1), R.id.packStorePrice));
		assertEquals("£1.49", text(row(store, 2), R.id.packStorePrice));

		// On a large screen the click fills the detail pane beside the list and starts no
		// activity.
		list(store).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ClosetDetailFragment detail = (ClosetDetailFragment) store.getSupportFragmentManager().findFragmentById(R.id.closet_detail_container);
		assertEquals("Party Time", text(detail.getView(), R.id.closet_title));
		assertNull(shadowOf(store).getNextStartedActivity());

		// Turning the device keeps the chosen pack beside the list.
		ClosetListActivity turned = StoreTest.store.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		detail = (ClosetDetailFragment) turned.getSupportFragmentManager().findFragmentById(R.id.closet_detail_container);
		assertEquals("Party Time", text(detail.getView(), R.id.closet_title));
	}

	@Test
	public void theDirectoryIsReusedForAnHour() throws Exception {
		// This first opening fetches the directory and writes packDir.xml into the external cache.
		openStore();
		File cached = new File(Utils.getExternalCacheDir(app), "packDir.xml");
		// The cache is overwritten with two packs, so the next opening shows whether the cached
		// copy was used.
		Files.write(cached.toPath(), ("<packs><pack><name>Cached</name><title>Quill&apos;s &amp; cached</title><subtitle>s</subtitle>"
				+ "<details>d</details><icon>c.png</icon><screenshots>1</screenshots><price name=\"USA\">0</price>"
				+ "</pack><pack><name>NoSubtitle</name><title>t</title><subtitle/>"
				+ "<details>d</details><icon>c.png</icon><screenshots>1</screenshots><price name=\"USA\">0</price>"
				+ "</pack></packs>").getBytes("UTF-8"));
		// SAX splits a text node at its entities; the title keeps every piece. A pack with an empty
		// subtitle is left out.
		ClosetListActivity store = openStore();
		assertEquals("Quill's & cached", text(row(store, 0), R.id.packStoreTitle));
		assertEquals(1, list(store).getListAdapter().getCount());

		long hourAgo = System.currentTimeMillis() - 3600000L;
		// A fetch stamped 3,600,000 ms, one hour, ago counts as stale, so the next opening fetches
		// from the server again.
		app.getSharedPreferences("pref_pack_file", Context.MODE_PRIVATE).edit().putLong("lastPackDirFetch", hourAgo).commit();
		assertEquals(3, list(openStore()).getListAdapter().getCount());
		// The new fetch also rewrote the cache file with the server's directory.
		assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("SceneryPack"));
	}

	@Test
	public void freePackFromTapToItsFilesOnTheDeviceAndItsAssetsLoaded() throws Exception {
		// The default closet is installed first, since the test then checks AssetPackManager's
		// lists.
		TestCloset.install();
		ClosetDetailFragment f = openDetail(openStore(), 0);
		assertEquals("Hat Stand", text(f.getView(), R.id.closet_title));
		assertEquals(1, f.buttonSwitcher.getDisplayedChild());

		f.getView().findViewById(R.id.closet_buy_button).performClick();
		// The free pack is recorded as owned on the tap itself, before any download.
		assertEquals(List.of("HatsPack"), ownedPacks());
		runDownloadService();
		waitFor(() -> "Downloaded Hat Stand".equals(ShadowToast.getTextOfLatestToast()));
		// After the download the detail screen shows the owned state, child 2.
		assertEquals(2, f.buttonSwitcher.getDisplayedChild());

		File pack = new File(AssetPackManager.getStorageFolder(), "HatsPack");
		assertTrue(new File(pack, "manifest.xml").exists());
		File hat = new File(pack, "hat_004_outline_gM.png");
		assertTrue(hat.exists());
		// The service's own load of the closet takes the new pack in.
		assertTrue(AssetPackManager.getAssets("HATS_MALE_OUTLINE").contains(hat));
		// The editor's next load of the closet takes the new pack in.
		AssetPackManager.loadResources();
		assertTrue(AssetPackManager.getAssets("HATS_MALE_OUTLINE").contains(hat));
	}

	@Test
	public void paidPackIsRefusedByTheBillingStandIn() throws Exception {
		ClosetDetailFragment f = openDetail(openStore(), 1);
		f.getView().findViewById(R.id.closet_buy_button).performClick();

		// The refusal shows an error dialog, keeps the buy button, records nothing and starts no
		// service.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Error purchasing"));
		assertEquals(1, f.buttonSwitcher.getDisplayedChild());
		assertTrue(ownedPacks().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void packsInThePurchaseDatabaseShowAsOwned() throws Exception {
		PurchaseDatabase db = new PurchaseDatabase(app);
		// SceneryPack is recorded as purchased before the store opens.
		db.updatePurchase("order1", "SceneryPack", Consts.PurchaseState.PURCHASED, 1L, "1.99");
		db.close();

		ClosetListActivity store = openStore();
		ImageView tick = (ImageView) row(store, 2).findViewById(R.id.ownedIcon);
		// An owned row shows the tick drawable, and an unowned one shows the next arrow.
		assertEquals(R.drawable.ic_tick, shadowOf(tick.getDrawable()).getCreatedFromResId());
		ImageView next = (ImageView) row(store, 1).findViewById(R.id.ownedIcon);
		assertEquals(R.drawable.ic_next, shadowOf(next.getDrawable()).getCreatedFromResId());
		assertEquals(2, openDetail(store, 2).buttonSwitcher.getDisplayedChild());
	}

	@Test
	public void restoreAsksThenDownloadsTheOwnedPacks() throws Exception {
		// The purchase is recorded in IabHelper and cleared in the finally block, so other tests
		// see no purchases.
		IabHelper.recordPurchase(new Purchase("order2", "PartyPack", 1L, 0, "0.99"));
		try {
			ClosetListActivity store = openStore();
			shadowOf(store).clickMenuItem(R.id.menu_action_restore_purchases);
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The toast gives the number of owned packs to restore, here 1.
			waitFor(() -> "Restoring 1 closets...".equals(ShadowToast.getTextOfLatestToast()));
			// The restore starts the download service for the owned pack.
			assertEquals("PartyPack", shadowOf(app).getNextStartedService().getStringExtra("packName"));
		} finally {
			IabHelper.clearPurchases();
		}
	}

	@Test
	public void failedDownloadSendsTheFailureAndTheErrorNotification() throws Exception {
		ClosetDetailFragment f = openDetail(openStore(), 0);
		f.getView().findViewById(R.id.closet_buy_button).performClick();
		// The user leaves the detail screen, and the server goes away.
		detail.pause();
		TestCloset.stopServer();
		try {
			runDownloadService();
		} finally {
			TestCloset.startServer();
		}

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the notification with tag packDownload and id 462.
		waitFor(() -> shadowOf(nm).getNotification("packDownload", 462) != null);
		Intent failure = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// No completion broadcast may be sent. The last failure broadcast is kept.
			assertFalse(DownloadService.PACK_DOWNLOAD_COMPLETE.equals(i.getAction()));
			if (DownloadService.PACK_DOWNLOAD_FAILURE.equals(i.getAction())) failure = i;
		}
		// The default of -1 makes a missing reason extra fail the check.
		assertEquals(DownloadService.FAILURE_SERVERNOTRESPONDING, failure.getIntExtra("reason", -1));
		Notification n = shadowOf(nm).getNotification("packDownload", 462);
		assertEquals("WeeMee Error", n.extras.getString(Notification.EXTRA_TITLE));
		// The home screen clears it.
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The notification is gone once the home screen has been set up.
		assertNull(shadowOf(nm).getNotification("packDownload", 462));
	}

	@Test
	public void aFailedDownloadGivesTheShownPackItsButtonBack() throws Exception {
		ClosetDetailFragment f = openDetail(openStore(), 0);
		f.getView().findViewById(R.id.closet_buy_button).performClick();
		TestCloset.stopServer();
		try {
			runDownloadService();
		} finally {
			TestCloset.startServer();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The detail screen is still resumed here, so it gets the failure and shows its buy button
		// again.
		assertEquals(View.VISIBLE, f.buttonSwitcher.getVisibility());
		assertEquals(1, f.buttonSwitcher.getDisplayedChild());
		// The progress switcher is back on its first child.
		assertEquals(0, ((ViewSwitcher) f.getView().findViewById(R.id.closet_progress_switcher)).getDisplayedChild());
	}

	@Test
	public void aPackThroughAParcelKeepsItsNotificationIds() {
		Pack pack = new Pack("PartyPack", "Party Time", "s", "d", "PartyPack/icon.png", null, 3);
		pack.startId = "3";
		pack.notificationId = "7";
		Parcel parcel = Parcel.obtain();
		pack.writeToParcel(parcel, 0);
		// Rewinds the parcel, so reading starts where writing began.
		parcel.setDataPosition(0);
		Pack read = Pack.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("3", read.startId);
		assertEquals("7", read.notificationId);
	}

	@Test
	public void purchasedPackDownloadInstallsThePackNotifiesAndTellsItsCaller() throws Exception {
		Pack pack = new Pack("PartyPack", "Party Time", "s", "d", "PartyPack/icon.png", null, 3);
		pack.notificationId = "7";
		List<ResultWrapper> told = new ArrayList<ResultWrapper>();
		// The subclass captures the result instead of sending it, so the test can check what the
		// caller was told.
		new PurchasedAssetPackDownload(app) {
			@Override
			public void sendNotificationOfPackDownload(ResultWrapper result) {
				told.add(result);
			}
		}.execute(pack);
		waitFor(() -> !told.isEmpty());

		assertTrue(told.get(0).isResult());
		assertTrue(AssetPackManager.checkIfPackExists("PartyPack"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download also posts its own notification, id 323.
		assertEquals("Closet downloaded", shadowOf(nm).getNotification(323).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void damagedPackArchiveFailsTheDownloadAndEndsIt() throws Exception {
		// The pack's one file arrives with a byte changed, so it no longer matches its checksum.
		byte[] xml = "<resources/>".getBytes("UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry("resources.xml");
			// A STORED entry needs its size and CRC set before putNextEntry, so the archive is
			// valid before it is damaged.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(xml.length);
			CRC32 crc = new CRC32();
			crc.update(xml);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(xml);
		}
		byte[] zip = bytes.toByteArray();
		// The local header is 30 bytes, plus 13 for the name, so the stored data starts at index
		// 43. Index 45 is its third byte, and flipping the low bit keeps the length but breaks the
		// CRC.
		zip[30 + "resources.xml".length() + 2] ^= 1;
		// file-size is the real archive length, and uncompressed-size is the 12 bytes of
		// <resources/>.
		byte[] manifest = ("<manifest><pack name=\"BadPack\" path=\"hdpi/BadPack.zip\" file-size=\"" + zip.length
				+ "\" uncompressed-size=\"12\" fileCount=\"1\"/></manifest>").getBytes("UTF-8");
		// Port 0 lets the system choose a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Requests for .zip files get the damaged archive, and any other path gets the
			// manifest.
			byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? zip : manifest;
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			Intent intent = new Intent(app, DownloadService.class).putExtra("packName", "BadPack").putExtra("resPrefix", "hdpi")
					.putExtra("urlToFolder", "http://localhost:" + server.getAddress().getPort() + "/");
			DownloadService s = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
			waitFor(() -> shadowOf(s).isStoppedBySelf());
		} finally {
			// Stops at once, with no grace delay for open exchanges.
			server.stop(0);
		}

		Intent failure = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			assertFalse(DownloadService.PACK_DOWNLOAD_COMPLETE.equals(i.getAction()));
			if (DownloadService.PACK_DOWNLOAD_FAILURE.equals(i.getAction())) failure = i;
		}
		// A failed checksum is reported as an unknown failure. The default of 0 differs from that
		// value only if the constant is not 0.
		assertEquals(DownloadService.FAILURE_UNKNOWN, failure.getIntExtra("reason", 0));
		// The failed pack is no longer marked as downloading.
		assertFalse(DownloadService.isDownloadInProgress("BadPack"));
	}

	@Test
	public void failedPurchasedPackDownloadsErrorNotificationRetriesThatPack() throws Exception {
		new PurchasedAssetPackDownload(app) {
			// Left empty, so only the error notification tells of the failure.
			@Override
			public void sendNotificationOfPackDownload(ResultWrapper result) {
			}
		}.execute(new Pack("NoSuchPack", "Gone", "s", "d", "NoSuchPack/icon.png", null, 1));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(323) != null);

		// The notification's content intent carries the failed Pack under packToDownload, so
		// tapping it retries that same pack.
		Intent retry = shadowOf(shadowOf(nm).getNotification(323).contentIntent).getSavedIntent();
		assertEquals("NoSuchPack", ((Pack) retry.getParcelableExtra("packToDownload")).packId);
	}
}
