/*
 * Checks asset-pack loading under Robolectric. The first test runs a resources XML text through
 * ResourceParser and reads the results back from AssetPackManager's static maps. The second writes
 * XML bytes through TranslateOutputStream and reads them back through TranslateInputStream inside
 * a small BufferedInputStream.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceParserTest
{
	@Test
	public void listsAndBooleansFillTheirKeysAndAnEmptyItemAddsNull() throws Exception
	{
		// The maps are static and shared by every test in the run, so fresh ones are set before
		// parsing.
		AssetPackManager.assetMap = new HashMap<String, ArrayList<File>>();
		AssetPackManager.booleanMap = new HashMap<String, ArrayList<Boolean>>();
		AssetPackManager.assetNameMap = new HashMap<String, File>();
		// HATS holds a file name, an empty item and a whitespace-only item; both of the last two
		// are expected as null entries, so the list stays three long.
		String xml = "<resources><list name=\"HATS\"><item>hat_001.png</item><item/><item> </item></list>"
				+ "<booleans name=\"HATS_MASKABLE\"><item>true</item><item>false</item></booleans>"
				+ "<list name=\"TOPS\"><item>top_001.png</item></list></resources>";

		Xml.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), Xml.Encoding.UTF_8, new ResourceParser("Party"));

		// The parser's argument names the pack folder that each item's file resolves under.
		File pack = new File(AssetPackManager.getStorageFolder(), "Party");
		File hat = new File(pack, "hat_001.png");
		assertEquals(Arrays.asList(hat, null, null), AssetPackManager.getAssets("HATS"));
		assertEquals(Arrays.asList(new File(pack, "top_001.png")), AssetPackManager.getAssets("TOPS"));
		assertEquals(Arrays.asList(true, false), AssetPackManager.getBooleans("HATS_MASKABLE"));
		assertEquals(hat, AssetPackManager.getAssetFile("hat_001"));
		// Only the two list names land in assetMap; the booleans block goes to booleanMap alone.
		assertEquals(2, AssetPackManager.assetMap.size());
		assertFalse(AssetPackManager.booleanMap.containsKey("HATS"));
	}

	@Test
	public void aStoredFileReadsBackWholeThroughAMarkedBufferedStream() throws Exception
	{
		byte[] xml = "<resources><list name=\"HATS\"><item>hat_001.png</item></list></resources>".getBytes("UTF-8");
		File file = File.createTempFile("resources", ".xml");
		TranslateOutputStream out = new TranslateOutputStream(file, 0x5a);
		// A copy goes in, so the expected bytes stay as written even if the stream changes the
		// array it is given in place.
		out.write(xml.clone(), 0, xml.length);
		out.close();
		// With a mark set, the buffer fills past its start, reading at an offset.
		InputStream in = new BufferedInputStream(new TranslateInputStream(file, 0x5a), 16);
		in.mark(xml.length);
		assertArrayEquals(xml, in.readNBytes(xml.length));
		in.close();
	}
}
