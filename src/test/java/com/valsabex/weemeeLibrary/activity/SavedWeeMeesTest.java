/*
 * Each test first installs the default closet through the launcher, and the tests expect that
 * install to leave the saved WeeMees named in NAMES. Async tasks are made to run inline, so images
 * and thumbnails are ready once the main looper idles. The helpers open the grid from the home
 * screen's button and tap an item to build the viewer from the intent it records. Saved images are
 * read back for pixel comparisons. FakeContacts answers the contacts lookups and keeps the last
 * data row written, so photo writes can be checked.
 */
package com.valsabex.weemeeLibrary.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.contacts.ContactUtils;
import com.valsabex.weemeeLibrary.utils.Utils;

/**
 * The saved WeeMees: the grid, the WeeMee viewer (share, contact photo, delete) and the
 * avatar viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedWeeMeesTest
{
	/**
	 * The order the grid must list the saved WeeMees in; the tests index into it: 0 is Alex, 1 is
	 * Jo, 2 is Sam.
	 */
	private static final String[] NAMES = { "Alex", "Jo", "Sam" };

	/**
	 * The intent the launcher started, reused so the home screen is built as it is after a real
	 * launch.
	 */
	private Intent home;

	@Before
	public void setUp() throws Exception
	{
		// Storage reports mounted for the whole test; this is set before the install runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home = TestCloset.install();
		// Background work now runs on the calling thread inside execute, so by the next
		// main-looper idle the results are delivered.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle()
	{
		// Runs all main-looper work that is due now; called after clicks and page changes so
		// posted results and layouts land before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView grid(Activity gridActivity)
	{
		// Idles first so the adapter has filled the grid and its children are laid out; taps and
		// getChildAt depend on that.
		idle();
		return (GridView) gridActivity.findViewById(R.id.weemee_grid);
	}

	/**
	 * Reads the names from the adapter's items rather than from the views, so items not laid out
	 * still count.
	 */
	private static List<String> names(GridView grid)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			names.add(((WeeMeeGridFragment.WeeMeeGridItem) grid.getAdapter().getItem(i)).name);
		}
		return names;
	}

	/** Opens the grid from the home screen. */
	private ActivityController<WeeMeeGridActivity> openGrid()
	{
		Activity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		homeScreen.findViewById(R.id.home_weemees_button).performClick();
		Intent grid = shadowOf(homeScreen).getNextStartedActivity();
		// Returns the controller rather than the activity, so a test can pause and later resume
		// the grid around another screen.
		return Robolectric.buildActivity(WeeMeeGridActivity.class, grid).setup();
	}

	/** Taps the WeeMee at index in the grid; returns the viewer the tap starts. */
	private static WeeMeeViewerActivity tap(Activity gridActivity, int index)
	{
		GridView grid = grid(gridActivity);
		// Needs the child view at index, which exists only after grid() has idled; the position
		// and the id are both index.
		grid.performItemClick(grid.getChildAt(index), index, index);
		Intent viewer = shadowOf(gridActivity).getNextStartedActivity();
		assertEquals(WeeMeeViewerActivity.class.getName(), viewer.getComponent().getClassName());
		WeeMeeViewerActivity activity = Robolectric.buildActivity(WeeMeeViewerActivity.class, viewer).setup().get();
		// Lets the pager load its pages and set the title before the caller reads them.
		idle();
		return activity;
	}

	private static Bitmap saved(String name)
	{
		// The full-size image that the viewer's page and the contact photo are compared against.
		return BitmapFactory.decodeFile(Utils.AVATAR_IMAGE_FILE_DIR + name + ".png");
	}

	@Test
	public void gridListsTheSavedWeeMeesAndOpensTheViewerAtTheTappedOne() throws Exception
	{
		// An existing thumbnail is kept; only the missing ones are made.
		File alexThumb = new File(Utils.AVATAR_IMAGE_FILE_DIR + ".thumbs/.thumb_Alex.png");
		// Jo's full image is written as Alex's thumbnail, so a kept file can be told apart from
		// one the grid would make.
		alexThumb.getParentFile().mkdirs();
		byte[] kept = Files.readAllBytes(new File(Utils.AVATAR_IMAGE_FILE_DIR + "Jo.png").toPath());
		Files.write(alexThumb.toPath(), kept);
		Activity gridActivity = openGrid().get();
		GridView grid = grid(gridActivity);

		assertEquals(List.of(NAMES), names(grid));
		assertEquals(View.GONE, gridActivity.findViewById(R.id.weemee_grid_empty).getVisibility());
		for (String name : NAMES)
		{
			assertTrue(new File(Utils.AVATAR_IMAGE_FILE_DIR + ".thumbs/.thumb_" + name + ".png").exists());
		}
		// Unchanged bytes show that Alex's thumbnail was not rewritten, while the loop above shows
		// that Jo's and Sam's were made.
		assertArrayEquals(kept, Files.readAllBytes(alexThumb.toPath()));
		// The third cell must hold a decoded thumbnail with a real width, not an empty drawable.
		assertTrue(((ImageView) grid.getChildAt(2)).getDrawable().getIntrinsicWidth() > 0);

		WeeMeeViewerActivity viewer = tap(gridActivity, 1);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Jo", viewer.getSupportActionBar().getTitle());
		Bitmap shown = null;
		// The pager also holds neighbouring pages; the page in view is the child whose left edge
		// equals the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
			{
				ImageView page = (ImageView) pager.getChildAt(i).findViewById(R.id.weemee_image);
				shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
			}
		}
		// sameAs compares size, config and every pixel, so the page shows Jo's saved image at its
		// own size.
		assertTrue(saved("Jo").sameAs(shown));
	}

	@Test
	public void deleteRemovesBothFilesAndTheGridItem()
	{
		WeeMeeViewerActivity viewer = tap(openGrid().get(), 1);

		// True means the activity handled the delete item; it then asks first, and the positive
		// button confirms.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_delete));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(new File(Utils.AVATAR_IMAGE_FILE_DIR + "Jo.png").exists());
		assertFalse(new File(Utils.AVATAR_IMAGE_FILE_DIR + "Jo.avatar").exists());
		// After deleting, the viewer starts the grid again; built from that intent, the grid must
		// list the rest without Jo.
		Intent back = shadowOf(viewer).getNextStartedActivity();
		assertEquals(WeeMeeGridActivity.class.getName(), back.getComponent().getClassName());
		Activity gridActivity = Robolectric.buildActivity(WeeMeeGridActivity.class, back).setup().get();
		assertEquals(List.of("Alex", "Sam"), names(grid(gridActivity)));
	}

	@Test
	public void shareAndContactPhotoCarryTheShownWeeMee() throws Exception
	{
		FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		WeeMeeViewerActivity viewer = tap(openGrid().get(), 0);
		assertEquals("Alex", viewer.getSupportActionBar().getTitle());
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
		idle();

		assertEquals("Sam", viewer.getSupportActionBar().getTitle());
		Intent share = shareIntent(viewer);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share provider's intent, read by reflection through shareIntent, must stream the
		// shown WeeMee's image file.
		assertEquals(Uri.fromFile(new File(Utils.AVATAR_IMAGE_FILE_DIR + "Sam.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_export));
		Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, pick.getType());
		// In FakeContacts contact 7 maps to raw contact 70, which has no photo row, so the update
		// matches nothing and an insert is expected.
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		idle();

		ContentValues row = contacts.inserted;
		assertEquals(70L, (long) row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
		assertEquals(Photo.CONTENT_ITEM_TYPE, row.getAsString(ContactsContract.Data.MIMETYPE));
		byte[] bytes = row.getAsByteArray(Photo.PHOTO);
		Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The photo is a 320 by 320 square; a single pixel checks its placement: photo (160,160)
		// equals saved (160,240), an offset of 80 rows into the saved image.
		assertEquals(320, photo.getWidth());
		assertEquals(320, photo.getHeight());
		assertEquals(saved("Sam").getPixel(160, 240), photo.getPixel(160, 160));

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_edit));
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		// Edit opens the editor with the shown WeeMee's name as the extra.
		assertEquals(ViewPagerActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Sam", edit.getStringExtra("name"));
	}

	@Test
	public void avatarViewerShowsTheAvatarsAndSetsSharesAndDeletesTheSelectedOne() throws Exception
	{
		FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		ActivityController<WeeMeeGridActivity> grid = openGrid();
		// The grid is loaded, then paused, so resuming it after the deletion below shows whether
		// it reloads its list.
		idle();
		grid.pause();
		// Position 1 opens the viewer at Jo; the names are passed in rather than read from the
		// folder.
		Intent intent = new Intent().putExtra("names", NAMES).putExtra("position", 1);
		AvatarViewer viewer = Robolectric.buildActivity(AvatarViewer.class, intent).setup().get();
		idle();

		assertEquals("Jo", viewer.getTitle());
		Gallery gallery = (Gallery) viewer.findViewById(R.id.ViewerGallery);
		Bitmap shown = ((BitmapDrawable) ((ImageView) gallery.getSelectedView()).getDrawable()).getBitmap();
		assertTrue(saved("Jo").sameAs(shown));
		RoboMenu menu = new RoboMenu(viewer);
		assertTrue(viewer.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_action_create));

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_export));
		Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
		// Unlike the WeeMee viewer's pick, which sets a type, this pick request carries the
		// contacts URI as its data.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "3")));
		idle();
		// Contact 3 maps to raw contact 30, again an insert.
		assertEquals(30L, (long) contacts.inserted.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
		byte[] bytes = contacts.inserted.getAsByteArray(Photo.PHOTO);
		assertEquals(320, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_share));
		// The share click starts a chooser; the intent it wraps streams a copy placed under
		// .backup as <name>_backup.png, and that copy must exist.
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File backup = new File(Utils.AVATAR_IMAGE_FILE_DIR + ".backup/Jo_backup.png");
		assertEquals(Uri.fromFile(backup), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(backup.exists());

		// Asked at Jo and cancelled, then asked again at Sam: the question names the one removed.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_delete));
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete Jo?", shadowOf(question).getTitle().toString());
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The gallery reports its new selection at its next layout, so the idle is needed before
		// the title changes to Sam.
		gallery.setSelection(2);
		idle();
		assertEquals("Sam", viewer.getTitle());
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_action_delete));
		question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete Sam?", shadowOf(question).getTitle().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(Utils.AVATAR_IMAGE_FILE_DIR + "Sam.png").exists());
		assertFalse(new File(Utils.AVATAR_IMAGE_FILE_DIR + "Sam.avatar").exists());
		// Deleting finishes the avatar viewer; the resumed grid must then list only Alex and Jo.
		assertTrue(viewer.isFinishing());
		grid.resume();
		assertEquals(List.of("Alex", "Jo"), names(grid(grid.get())));
	}

	@Test
	public void contactPhotoReplacesAnExistingPhotoAndSkipsAContactWithoutRawContact()
	{
		FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		byte[] bytes = { 1, 2, 3 };

		// Contact 5 maps to raw contact 50, the only one with a photo row, so the row is updated
		// in place, matched on the raw id and the photo mime type, with no insert.
		ContactUtils.saveContactPhoto(5, bytes, RuntimeEnvironment.getApplication(), resolver);
		assertNull(contacts.inserted);
		assertArrayEquals(new String[] { "50", Photo.CONTENT_ITEM_TYPE }, contacts.updatedWhere);
		assertArrayEquals(bytes, contacts.updated.getAsByteArray(Photo.PHOTO));

		contacts.updated = null;
		// Contact 0 has no raw contact, so nothing is written at all.
		ContactUtils.saveContactPhoto(0, bytes, RuntimeEnvironment.getApplication(), resolver);
		assertNull(contacts.updated);
		assertNull(contacts.inserted);
	}

	@Test
	public void gridWithoutSavedWeeMeesShowsALineOfText()
	{
		for (String name : NAMES)
		{
			// The .avatar files remain, so an empty grid shows that the list comes from the images
			// alone.
			new File(Utils.AVATAR_IMAGE_FILE_DIR + name + ".png").delete();
		}
		Activity gridActivity = openGrid().get();

		assertEquals(0, grid(gridActivity).getCount());
		assertEquals(View.VISIBLE, gridActivity.findViewById(R.id.weemee_grid_empty).getVisibility());

		// Also with no folder at all.
		File dir = new File(Utils.AVATAR_IMAGE_FILE_DIR);
		// With the folder renamed away, the grid must still open and show the empty line rather
		// than fail.
		assertTrue(dir.renameTo(new File(dir.getPath() + "-gone")));
		gridActivity = openGrid().get();
		assertEquals(0, grid(gridActivity).getCount());
		assertEquals(View.VISIBLE, gridActivity.findViewById(R.id.weemee_grid_empty).getVisibility());
	}

	private static Intent shareIntent(Activity activity) throws Exception
	{
		// The chooser model is looked up by the share history file's name and its methods are
		// called by reflection; the intent it returns is the one a share would send.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", android.content.Context.class, String.class);
		get.setAccessible(true);
		Object share = get.invoke(null, activity, "share_history.xml");
		Method intent = model.getMethod("getIntent");
		intent.setAccessible(true);
		return (Intent) intent.invoke(share);
	}

	/**
	 * Contacts with one raw contact each (id * 10) but contact 0, which has none; records the data
	 * row written.
	 */
	public static class FakeContacts extends ContentProvider
	{
		/**
		 * The last rows written, null until a write happens; the tests reset updated by hand
		 * between calls.
		 */
		ContentValues inserted;
		ContentValues updated;
		String[] updatedWhere;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// Raw contact lookups: args[0] is the contact id; id 0 gives an empty cursor, and any
			// other id n gives raw contact n*10, so 7 gives 70.
			if (uri.getPath().startsWith("/raw_contacts"))
			{
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.RawContacts._ID });
				if (!args[0].equals("0"))
				{
					c.addRow(new Object[] { Long.parseLong(args[0]) * 10 });
				}
				return c;
			}
			// Any other query is the contact itself: the id comes from the last path segment and
			// the name is fixed.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
			c.addRow(new Object[] { Long.parseLong(uri.getLastPathSegment()), "Ann" });
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			// Only raw contact 50 has a photo row.
			if (!args[0].equals("50"))
			{
				return 0;
			}
			// Keeps the values and the where arguments, for example {"50", the photo mime type},
			// and reports one row changed.
			updated = values;
			updatedWhere = args;
			return 1;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Keeps the row and returns the given URI unchanged.
			inserted = values;
			return uri;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}
	}
}
