/*
 * Tests the avatar model and its image lists under Robolectric. Each test starts from fresh
 * AssetPackManager maps holding two DefaultHD hat files, because reading an avatar back resolves
 * asset names through those maps. The tests cover the text round trip and how malformed text
 * fails, asset equality, pack order, and how the selected hat decides whether the hair list uses a
 * shape mask.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest
{
	private Resources resources;

	@Before
	public void setUp()
	{
		resources = RuntimeEnvironment.getApplication().getResources();
		AssetPackManager.assetMap = new HashMap<String, ArrayList<File>>();
		AssetPackManager.booleanMap = new HashMap<String, ArrayList<Boolean>>();
		AssetPackManager.assetNameMap = new HashMap<String, File>();
		// Both files are needed: the read-back hat resolves its outline name to the first and is
		// expected to carry the second as its colour mask.
		AssetPackManager.addAsset("HATS_MALE_OUTLINE", "DefaultHD", "hat_001_outline_gM.png");
		AssetPackManager.addAsset("HATS_MALE_COLOUR", "DefaultHD", "hat_001_colour_gM.png");
	}

	@Test
	public void savedTextReadsBackAsTheSameAvatar()
	{
		Avatar avatar = new Avatar(Avatar.Gender.FEMALE);
		avatar.name = "Ann";
		avatar.put(new Asset.Builder().withName("hat_001_outline_gM").withCategory(Asset.Category.HATS)
				.withColor(0xff00ff00).create());
		// An asset with an empty name must survive the round trip as an entry with no file.
		avatar.put(new Asset.Builder().withName("").withCategory(Asset.Category.EYEWEAR).create());

		Avatar read = new Avatar();
		read.fromString(resources, avatar.toString());

		assertEquals(avatar, read);
		assertEquals("Ann", read.name);
		Asset hat = read.get(Asset.Category.HATS);
		assertEquals("hat_001_outline_gM.png", hat.resourceId.getName());
		assertEquals("hat_001_colour_gM.png", hat.colourMaskResourceId.getName());
		assertNull(read.get(Asset.Category.EYEWEAR).resourceId);
		// Writing the read avatar again gives the same text, so the format holds over a second
		// round.
		assertEquals(avatar.toString(), read.toString());
	}

	@Test
	public void malformedLinesFailAsTheParserDoes()
	{
		String header = "name=Ann;gender=MALE;\n";
		try
		{
			// The category text must name a Category constant; otherwise parsing throws
			// IllegalArgumentException.
			new Avatar().fromString(resources, header + "name=x;category=NOT_A_CATEGORY;colour=-1;\n");
			fail("an unknown category must not parse");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			// Each asset line must end in a newline; without one parsing throws
			// StringIndexOutOfBoundsException instead of skipping the line.
			new Avatar().fromString(resources, header + "name=x;category=HATS;colour=-1;");
			fail("an asset line without its newline must not parse");
		}
		catch (StringIndexOutOfBoundsException expected)
		{
		}
	}

	@Test
	public void equalAssetsHashAlikeAndPacksSortOneWay()
	{
		Asset hat = new Asset.Builder().withName("hat_001_outline_gM").withCategory(Asset.Category.HATS).create();
		// A deep copy must be equal and hash alike, or a set lookup would miss it.
		assertTrue(new HashSet<Asset>(List.of(hat)).contains(hat.deepCopy()));

		AssetPack a = new AssetPack(), b = new AssetPack();
		a.setName("DefaultHD");
		a.setPath("DefaultHD");
		b.setName("pre-installs");
		b.setPath("pre-installs");
		// 'D' sorts before 'p' (68 < 112), so DefaultHD comes first whether names or paths are
		// compared; checking both directions shows the order runs one way.
		assertTrue(a.compareTo(b) < 0);
		assertTrue(b.compareTo(a) > 0);
	}

	@Test
	public void hatsAndHairWithoutShapeMasksSelectAsNotMasked()
	{
		File hatFile = new File("hat.png");
		ImageList head = new ImageList(null, 1), hair = new ImageList(null, 1), hats = new ImageList(null, 2);
		head.add(new AssetImage(null, new File("head.png"), null, 0)); // no shape-mask file
		hair.add(new AssetImage(null, new File("hair.png"), null, 0));
		hats.add(new AssetImage(null, null, null, 0));
		hats.add(new AssetImage(null, hatFile, null, 0));
		hair.setShapeMaskSupplier(head);
		// The maskable list is one short: the hat at index 1 counts as not maskable.
		hats.setShapeMaskTarget(hair, new ArrayList<Boolean>(List.of(true)));
		// Selecting by file finds the hat at index 1, which has no maskable flag, so hair turns
		// its shape mask off.
		hats.setSelectedImageByResId(hatFile);
		assertEquals(1, hats.getSelectedImageIndex());
		assertFalse(hair.isUsingShapeMask());

		hats.setSelectedImageIndex(0);
		assertTrue(hair.isUsingShapeMask());
		assertSame(hair.get(0), hair.getSelectedImage());
		// Turning masking on does not make a bitmap for a head that has no shape-mask file.
		assertNull(head.get(0).getShapeMaskBitmap());
	}
}
