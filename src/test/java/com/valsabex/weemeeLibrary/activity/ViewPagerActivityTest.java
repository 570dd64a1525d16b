/*
 * Drives the WeeMee editor, ViewPagerActivity, through the intent the home screen's editor button
 * fires, on the closet TestCloset installs. Tests act as a user would: helpers tap gallery items
 * with real touch events, pick colours by their position in the colour picker, and save through
 * the save dialog. They then read the .avatar file back with Avatar.fromString and compare it with
 * the model. Every helper that acts ends by idling the main looper, so dialogs, pager moves and
 * saves are done before the next assertion. Each test calls open first, because the editor field
 * is set only there.
 */
package com.valsabex.weemeeLibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.TestCloset;
import com.valsabex.weemeeLibrary.ui.AssetLayerView;
import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.Avatar;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeeResourceArrays;
import com.valsabex.weemeeLibrary.ui.colour.ColourPicker;
import com.valsabex.weemeeLibrary.utils.Utils;
import com.valsabex.weemeeLibrary.weeMeeModel.AssetPagerModel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The WeeMee editor as the home screen opens it, on the default closet of the pack server stand-in.
 * Background tasks run in line, so each step finishes in the order a device gives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp", shadows = PlatformAbsSpinner.class)
public class ViewPagerActivityTest
{
	/**
	 * The intent the home screen started. open copies it, so extras added for one opening never
	 * stay in this field.
	 */
	private Intent editorIntent;
	/**
	 * The editor that open built last. Every helper reads from it.
	 */
	ViewPagerActivity editor;

	@Before
	public void installCloset() throws Exception
	{
		Intent home = TestCloset.install();
		HomeActivity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		homeScreen.findViewById(R.id.home_editor_button).performClick();
		// The intent is taken from what the home screen actually started, not built by hand.
		editorIntent = shadowOf(homeScreen).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), editorIntent.getComponent().getClassName());
		// Paused AsyncTasks run their background work at once, on the thread that executes them,
		// so a single idle finishes loads and saves.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Code that checks the external storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void aNewWeeMeeIsDressedColouredSavedAndReadsBackEqual() throws Exception
	{
		open(null);
		choose(AlertDialog.BUTTON_NEUTRAL); // Female WeeMee
		assertEquals(Avatar.Gender.FEMALE, model().getAvatar().gender);
		selectCategory(Asset.Category.HAIRFRONT);
		tapItem(gallery(R.id.assetGallery), 1);
		// The pager shows the front hair; the back hair is drawn below it, also after leaving hair.
		AssetLayerView lower = (AssetLayerView) editor.findViewById(R.id.lowerLayerView);
		// The position of HAIRBACK in the category order map is the layer index used by the lower
		// view's layer cache.
		int back = model().getmCategoryOrderMap().get(Asset.Category.HAIRBACK);
		assertNotNull(lower.getLayerCache().getImageAtIndex(back));
		selectCategory(Asset.Category.TOPS);
		// After moving to tops, the back hair is still in the lower view's cache.
		assertNotNull(lower.getLayerCache().getImageAtIndex(back));
		tapItem(gallery(R.id.assetGallery), 1);
		assertEquals(1, model().getCurrentAssetIndex());
		// The pager's item number taken modulo the asset count gives the asset index. The pager
		// wraps, so the raw item number can be far above the count.
		assertEquals(1, pager().getCurrentItem() % model().getCurrentAssetCountInLayer());
		pickColour(5);
		assertEquals(5, model().getColourIndexOfCurrentLayer());
		selectCategory(Asset.Category.SHOES); // the same colour for the shoes
		tapItem(gallery(R.id.assetGallery), 1);
		pickColour(5);
		assertEquals(5, model().getColourIndexOfCurrentLayer());

		File dir = new File(Utils.AVATAR_IMAGE_FILE_DIR);
		save("Ann");
		Avatar read = readSaved("Ann");
		assertEquals(model().getAvatar(), read);
		assertEquals("Ann", read.name);
		Asset top = read.get(Asset.Category.TOPS);
		assertEquals("top_001_outline_gF", top.name);
		// The saved colour is the palette entry at index 5, not its index.
		assertEquals(WeeMeeResourceArrays.CLOTHING_COLOURS[5], top.color);
		assertEquals(WeeMeeResourceArrays.CLOTHING_COLOURS[5], read.get(Asset.Category.SHOES).color);
		assertEquals("hairback_001_outline_gF", read.get(Asset.Category.HAIRBACK).name);
		// The saved picture is 320 by 480 on this w320dp configuration.
		Bitmap png = BitmapFactory.decodeFile(new File(dir, "Ann.png").getPath());
		assertEquals(320, png.getWidth());
		assertEquals(480, png.getHeight());
		int topColour = png.getPixel(160, 217); // the top, tinted red (0xcc3300 multiplies)
		assertEquals(0, Color.blue(topColour));
		assertTrue(Color.red(topColour) > Color.green(topColour));
		assertNotNull(BitmapFactory.decodeFile(new File(dir, ".thumbs/.thumb_Ann.png").getPath()));
		// The flash overlay shows the thumbnail, then the editor closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void openingByNameRestoresTheSavedAssetsAndColours() throws Exception
	{
		// Sam is read from the avatar directory before the editor opens, so the model is compared
		// with the file as stored.
		Avatar saved = readSaved("Sam");
		open("Sam");
		// Opening by name asks no gender question; the dialog shown is not showing.
		assertFalse("no gender question", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(saved, model().getAvatar());
		// Emotion 2 of Sam is shown in the pager, in Sam's eye colour.
		assertEquals(Asset.Category.EMOTIONS, model().mCategory);
		assertEquals(1, model().getCurrentAssetIndex());
		assertEquals(1, pager().getCurrentItem() % model().getCurrentAssetCountInLayer());
		// For emotions the colour index is looked up in EYE_COLOURS rather than in the clothing
		// palette.
		assertEquals(saved.get(Asset.Category.EMOTIONS).color, WeeMeeResourceArrays.EYE_COLOURS[model().getColourIndexOfCurrentLayer()]);
		selectCategory(Asset.Category.HATS);
		assertEquals(1, model().getCurrentAssetIndex());
	}

	@Test
	public void anAssetOnlyOnAChildLayerOpensInItsCategoryAndSavesAgain() throws Exception
	{
		open("Jo"); // accessory 2 and interest 2 have pictures on the lower layers alone
		for (Asset.Category category : new Asset.Category[] { Asset.Category.ACCESSORIES, Asset.Category.INTERESTS })
		{
			selectCategory(category);
			int count = model().getCurrentAssetCountInLayer();
			// The model, the pager and the asset gallery all land on index 2. The pager and the
			// gallery wrap, hence the modulo.
			assertEquals(2, model().getCurrentAssetIndex());
			assertEquals(2, pager().getCurrentItem() % count);
			assertEquals(2, gallery(R.id.assetGallery).getSelectedItemPosition() % count);
			// The next category's pictures must then come from storage again, not from the cache.
			editor.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE); // the pictures leave the memory cache
		}
		// Left for interests, the accessory's lower layer keeps its picture.
		AssetLayerView lower = (AssetLayerView) editor.findViewById(R.id.lowerLayerView);
		// The accessory's picture stays in the lower view's cache even after the memory cache was
		// emptied.
		assertNotNull(lower.getLayerCache().getImageAtIndex(model().getmCategoryOrderMap().get(Asset.Category.ACCESSORIES_LOWER)));
		save("Jo");
		// Jo already exists, so saving asks before overwriting, and the positive button confirms.
		choose(AlertDialog.BUTTON_POSITIVE);
		Avatar read = readSaved("Jo");
		assertEquals("acclower_002_outline_gM", read.get(Asset.Category.ACCESSORIES_LOWER).name);
		assertEquals("interestlower_002_outline_gU", read.get(Asset.Category.INTERESTS_LOWER).name);
	}

	@Test
	public void anExistingNameAsksBeforeOverwriting() throws Exception
	{
		File sam = new File(Utils.AVATAR_IMAGE_FILE_DIR, "Sam.avatar");
		// The file is read as text before the test, so the declined overwrite can be checked byte
		// for byte.
		String before = new String(Files.readAllBytes(sam.toPath()));
		open(null);
		choose(AlertDialog.BUTTON_POSITIVE); // Male WeeMee
		save("Sa m"); // cleansed to Sam
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("WeeMee already exists", shadowOf(question).getTitle().toString());
		// Declining leaves Sam's file unchanged and keeps the editor open.
		choose(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(before, new String(Files.readAllBytes(sam.toPath())));
		assertFalse(editor.isFinishing());

		save("Sam");
		// This time the overwrite is confirmed, and the male WeeMee replaces Sam's file.
		choose(AlertDialog.BUTTON_POSITIVE);
		Avatar read = readSaved("Sam");
		assertEquals(model().getAvatar(), read);
		assertEquals(Avatar.Gender.MALE, read.gender);
	}

	@Test
	public void removableAndColourableFollowTheSelectedAsset() throws Exception
	{
		open(null);
		choose(AlertDialog.BUTTON_NEUTRAL);
		// In the editor: the remove button and the colour picker show as the asset allows.
		selectCategory(Asset.Category.BODIES);
		tapItem(gallery(R.id.assetGallery), 1);
		assertNull(editor.findViewById(R.id.removeAssetButton));
		assertNotNull(editor.findViewById(R.id.colourPicker));
		selectCategory(Asset.Category.BOTTOMS);
		tapItem(gallery(R.id.assetGallery), 1);
		View remove = editor.findViewById(R.id.removeAssetButton);
		assertNotNull(remove);
		selectCategory(Asset.Category.BODIES); // the pager stays on its item
		assertNull(editor.findViewById(R.id.removeAssetButton));
		selectCategory(Asset.Category.BOTTOMS);
		remove.performClick();
		idle();
		assertEquals(0, model().getCurrentAssetIndex());
		assertTrue(model().getCurrentAssetImage().isEmptyImage());
		// Removing the asset also takes the remove button out of the layout.
		assertNull(remove.getParent());
		selectCategory(Asset.Category.FOOD);
		tapItem(gallery(R.id.assetGallery), 1);
		assertNull(editor.findViewById(R.id.colourPicker));

		AssetPagerModel m = model();
		// category, index, removable, colourable
		Object[][] cases = {
				{Asset.Category.EMOTIONS, 1, false, true}, // the face stays (female layer 11)
				{Asset.Category.BODIES, 1, false, true}, // layer 2 stays
				{Asset.Category.TOPS, 0, false, false}, // the empty asset
				{Asset.Category.TOPS, 1, true, true},
				{Asset.Category.FOOD, 1, true, false}, // no colour mask
				{Asset.Category.INTERESTS, 2, true, true}, // only its lower layer has the image
				{Asset.Category.LIPS_TOGGLE, 0, false, false},
				{Asset.Category.LIPS_TOGGLE, 1, true, true}};
		for (Object[] c : cases)
		{
			// selectLayer and setSelectedAssetIndex set the model directly, with no views
			// involved, so the two flags are checked on the model alone.
			m.selectLayer((Asset.Category) c[0]);
			m.setSelectedAssetIndex((Integer) c[1]);
			String which = c[0] + " " + c[1];
			assertEquals(which, c[2], m.isCurrentAssetDeleteable());
			assertEquals(which, c[3], m.isCurrentAssetColourable());
		}
	}

	@Test
	@Config(qualifiers = "+hdpi")
	public void theColourPickerTakesItsIconsSizeAtTheDevicesDensity() throws Exception
	{
		// Setting -1 makes the picker measure its icon again at hdpi. The finally block resets it,
		// so other tests measure at their own density.
		ReflectionHelpers.setStaticField(ColourPicker.class, "colourIconSize", -1); // kept once measured
		try
		{
			open(null);
			choose(AlertDialog.BUTTON_NEUTRAL);
			selectCategory(Asset.Category.TOPS);
			tapItem(gallery(R.id.assetGallery), 1);
			assertEquals(72, editor.findViewById(R.id.colourPicker).getWidth()); // 48 px at mdpi, times 1.5
		}
		finally
		{
			ReflectionHelpers.setStaticField(ColourPicker.class, "colourIconSize", -1);
		}
	}

	@Test
	public void thePagerWrapsAroundTheAssets() throws Exception
	{
		open(null);
		choose(AlertDialog.BUTTON_POSITIVE);
		selectCategory(Asset.Category.TOPS);
		int count = model().getCurrentAssetCountInLayer();
		int first = pager().getCurrentItem();
		// The pager starts on a multiple of the count, well inside its range, so it can step left
		// of asset 0.
		assertEquals(0, first % count);
		tapItem(gallery(R.id.assetGallery), -1); // left of the first asset: the last
		assertEquals(count - 1, model().getCurrentAssetIndex());
		// The pager moves one item to the left instead of jumping, and the gallery follows it to
		// the same position.
		assertEquals(first - 1, pager().getCurrentItem());
		assertEquals(first - 1, gallery(R.id.assetGallery).getSelectedItemPosition());
		tapItem(gallery(R.id.assetGallery), 1);
		// Stepping right from the last asset returns to asset 0.
		assertEquals(0, model().getCurrentAssetIndex());
	}

	@Test
	public void anEmptyNameCannotBeSavedAndAnEmptiedOneSavesAsWeeMee() throws Exception
	{
		open(null);
		choose(AlertDialog.BUTTON_POSITIVE);
		editor.findViewById(R.id.saveWeeMeeButton).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.AvatarName);
		Button save = dialog.findViewById(R.id.SaveButton);
		// The save button is enabled only while the name field holds text.
		assertFalse(save.isEnabled());
		name.setText("a");
		assertTrue(save.isEnabled());
		name.setText("");
		assertFalse(save.isEnabled());
		name.setText("?!");
		save.performClick();
		idle();
		// "?!" keeps no character after cleansing, so the WeeMee is saved under WeeMee.
		assertTrue(new File(Utils.AVATAR_IMAGE_FILE_DIR, "WeeMee.avatar").exists());
	}

	@Test
	public void theGenderIsAskedAgainAndLeavingAsksOnlyAfterChanges() throws Exception
	{
		open(null);
		AlertDialog gender = (AlertDialog) ShadowDialog.getLatestDialog();
		// The gender question cannot be cancelled. Pressing back on it moves the whole task to the
		// back instead.
		assertFalse(shadowOf(gender).isCancelable());
		gender.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(editor).isTaskMovedToBack());
		choose(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Avatar.Gender.MALE, model().getGender());
		editor.findViewById(R.id.newWeeMeeButton).performClick();
		idle();
		// Cancelling the new-WeeMee question keeps the current WeeMee and its gender.
		choose(AlertDialog.BUTTON_NEGATIVE); // Cancel keeps the WeeMee
		assertEquals(Avatar.Gender.MALE, model().getGender());
		editor.findViewById(R.id.newWeeMeeButton).performClick();
		idle();
		choose(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Avatar.Gender.FEMALE, model().getGender());

		editor.onBackPressed();
		// With nothing changed, back leaves at once without asking.
		assertTrue(editor.isFinishing());
		// The finishing flag is reset, so the next check reflects only the second back press.
		shadowOf(editor).resetIsFinishing();
		// Choosing an asset counts as a change, so back now asks about saving first.
		tapItem(gallery(R.id.assetGallery), 1);
		editor.onBackPressed();
		idle();
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.save_before_quiting_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		choose(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
	}

	// ---- the editor as a user drives it ----

	void open(String name)
	{
		// A copy, so the name extra never reaches editorIntent.
		Intent intent = new Intent(editorIntent);
		if (name != null)
		{
			intent.putExtra("name", name);
		}
		// setup runs create, start and resume. The idle that follows lets the gender question or
		// the named WeeMee's loading finish.
		editor = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
		idle();
	}

	private AssetPagerModel model()
	{
		return editor.getAssetModel();
	}

	private ViewPager pager()
	{
		return (ViewPager) editor.findViewById(R.id.weeMeePager);
	}

	Gallery gallery(int id)
	{
		return (Gallery) editor.findViewById(id);
	}

	private static void idle()
	{
		// Five steps of 200 ms give one second of main-looper time. Each step runs whatever has
		// come due.
		for (int i = 0; i < 5; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/** Clicks a button of the latest alert dialog. */
	static void choose(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the click's effects, such as a new dialog or a save, finish.
		idle();
	}

	/** Taps the gallery's item at the given offset from its selected one. */
	static void tapItem(Gallery g, int offset)
	{
		// Gallery children are indexed from the first visible position. For example, with item
		// 5000 selected, 4998 the first visible item and offset -1, the tapped child is child 1.
		View child = g.getChildAt(g.getSelectedItemPosition() + offset - g.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		// A down and an up at the same point make a tap, which the gallery turns into a selection.
		touch(g, MotionEvent.ACTION_DOWN, x, y);
		touch(g, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private static void touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are both now, and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to MotionEvent's pool once it has been dispatched.
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Taps the category gallery's items, the shorter way round, until the category is selected. */
	void selectCategory(Asset.Category category)
	{
		Gallery g = gallery(R.id.categoryGallery);
		// The categories come in a different order for each gender, so the current gender decides
		// the list.
		List<Asset.Category> order = Arrays.asList(model().getGender() == Avatar.Gender.MALE
				? WeeMeeResourceArrays.MALE_CATEGORIES : WeeMeeResourceArrays.FEMALE_CATEGORIES);
		// Eight taps at most, so a category that can never be reached fails the assertion below
		// instead of looping.
		for (int i = 0; i < 8 && g.getSelectedItem() != category; i++)
		{
			// d is the forward distance around the list. For example, with 10 categories and a
			// move from index 8 to index 1, d = floorMod(1 - 8, 10) = 3, which is 5 or less, so
			// the helper taps 2 ahead and then 1. With d = 7 it taps -2. No single tap goes more
			// than two items away.
			int d = Math.floorMod(order.indexOf(category) - order.indexOf(g.getSelectedItem()), order.size());
			tapItem(g, d <= order.size() / 2 ? Math.min(d, 2) : -Math.min(order.size() - d, 2));
		}
		assertSame(category, g.getSelectedItem());
		// The gallery and the model must agree on the selected category.
		assertSame(category, model().mCategory);
	}

	/** Opens the colour picker with a tap on its icon and taps a colour tile. */
	void pickColour(int index)
	{
		View picker = editor.findViewById(R.id.colourPicker);
		int w = picker.getWidth();
		// A tap in the top square, the icon, opens the picker.
		touch(picker, MotionEvent.ACTION_DOWN, w / 2f, w / 2f);
		touch(picker, MotionEvent.ACTION_UP, w / 2f, w / 2f);
		idle();
		// Below the icon, the picker's height is shared equally among the colour tiles. For
		// example, with w = 48, a height of 348 and 10 colours, each tile is 30 px, and index 5 is
		// tapped at y = 48 + 150 + 15 = 213.
		int tile = (picker.getHeight() - w) / WeeMeeResourceArrays.CLOTHING_COLOURS.length;
		touch(picker, MotionEvent.ACTION_DOWN, w / 2f, w + tile * index + tile / 2f);
		touch(picker, MotionEvent.ACTION_UP, w / 2f, w + tile * index + tile / 2f);
		idle();
	}

	/** Reads the WeeMee saved under the name back from its .avatar file. */
	static Avatar readSaved(String name) throws Exception
	{
		Avatar read = new Avatar();
		File file = new File(Utils.AVATAR_IMAGE_FILE_DIR, name + ".avatar");
		// fromString is given the app's resources along with the file's text.
		read.fromString(RuntimeEnvironment.getApplication().getResources(), new String(Files.readAllBytes(file.toPath())));
		return read;
	}

	/** Saves under the name through the save button and its dialog. */
	void save(String name)
	{
		editor.findViewById(R.id.saveWeeMeeButton).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.AvatarName)).setText(name);
		dialog.findViewById(R.id.SaveButton).performClick();
		// Lets the save, or an overwrite question, finish before the caller checks.
		idle();
	}
}
