/*
 * Keeps process-wide static maps of asset files and boolean flags, filled by parsing each
 * installed pack's resources.xml under the app's external files folder. getExistingAssetPacks
 * builds the pack list from DefaultHD/manifest.xml and then from the manifest.xml of each other
 * subfolder. loadResources rebuilds the maps empty and feeds each pack's resources.xml to a
 * ResourceParser made with the pack name; addAsset and addBoolean append entries to the maps.
 * Lookups through getAssets, getBooleans and getAssetFile read the maps directly. Because the maps
 * start null, loadResources has to run before those lookups.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.valsabex.weemeeLibrary.WeeMee;
import com.valsabex.weemeeLibrary.ui.asset.AssetPack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class AssetPackManager
{
	/**
	 * When true, the next loadResources empties the pack list and all three maps before it checks
	 * anything, then resets this flag to false.
	 */
	public static Boolean clearAssetMapping = false;

	private final static String TAG = "AssetPackManager";

	/**
	 * Maps a resource key to the files added under it, in call order; addAsset stores null where
	 * no asset name was given, so positions in the list are kept.
	 */
	public static HashMap<String, ArrayList<File>> assetMap;
	public static HashMap<String, ArrayList<Boolean>> booleanMap;
	/**
	 * Maps a file's base name (no extension) to that file; a later addAsset with the same base
	 * name replaces the earlier entry.
	 */
	public static HashMap<String, File> assetNameMap;

	private static File storageFolder;

	private static ArrayList<AssetPack> existingAssetPacks;

	/**
	 * While true, getExistingAssetPacks and checkIfAllAssetsAreLoaded treat the packs as absent;
	 * getExistingAssetPacks sets it back to false.
	 */
	private static boolean reinstall = false;



	/**
	 * A null map makes size() throw, and that exception is caught and returns false; true only
	 * when all three maps hold at least one entry.
	 */
	public static boolean checkPacksLoaded(){
		try {
			Log.v(TAG, "assetMap: "+assetMap.size()+" assetNameMap: "+assetNameMap.size()+" booleanMap: "+booleanMap.size());
			if(assetMap.size() < 1 || assetNameMap.size() < 1 || booleanMap.size() < 1){
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the cached folder while it still exists. Otherwise it recomputes the folder: on API
	 * 8 and later, the app-specific external files dir from the app context; before that, the same
	 * path built by hand under the SD card root. mkdirs runs on every recompute.
	 */
	@SuppressLint("NewApi") public static File getStorageFolder()
	{
		if (storageFolder != null && storageFolder.exists())
		{
			// return cached storagefolder
		}
		else
		{
			// create a new storage folder
			// api level 8 has a function for requesting a non-visible external files directory (store assets in here)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				Context context = WeeMee.getAppContext();
				if (context != null)
				{
					storageFolder = context.getExternalFilesDir(null);
				}
			}
			else
			{
				File sdRoot = Environment.getExternalStorageDirectory();
				storageFolder = new File(sdRoot, "/Android/data/" + WeeMee.getAppContext().getPackageName() + "/files");
			}

			storageFolder.mkdirs();
		}

		return storageFolder;
	}

	/**
	 * A .nomedia file in the storage folder keeps the media scanner from indexing pack images; if
	 * creation fails, the failure is only logged.
	 */
	public static void addNoMediaFile() {
		File ext = getStorageFolder();
		File nomedia = new File(ext,".nomedia");
		if (!nomedia.exists())
		{
			try
			{
				nomedia.createNewFile();
			} 
			catch (IOException e)
			{
				Log.e("nomedia","failed making .nomedia file.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED, which means read-write, gives true; MEDIA_MOUNTED_READ_ONLY and every
	 * other state give false.
	 */
	public static boolean checkStorageAvailable()
	{
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageAvailable = true;
		}

		return mExternalStorageAvailable;
	}

	/**
	 * A ManifestParser appends the packs found in one manifest to packs; IO or SAX failure returns
	 * false. The finally block closes the buffered wrapper, and that also closes the caller's
	 * stream.
	 */
	public static boolean parseManifest(InputStream is, ArrayList<AssetPack> packs) 
	{
		InputStream is2 = new BufferedInputStream(is, 8192);

		ManifestParser manifestParser = new ManifestParser(packs); 
		try
		{
			Xml.parse(is2, Xml.Encoding.UTF_8, manifestParser);
			manifestParser.getAssetPackList();
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return false;
		}
		catch (SAXException e)
		{
			e.printStackTrace();

			return false;
		}
		finally
		{
			if (is2 != null)
			{
				try
				{
					is2.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Empties the cached list in place, so the next getExistingAssetPacks sees it as empty and
	 * rebuilds it; a null list stays null.
	 */
	public static void invalidateExistingPacks() {
		if (existingAssetPacks != null){
			if(existingAssetPacks.size() >0){
				existingAssetPacks.clear();
			}

		}
	}



	/**
	 * True only when DefaultHD holds both manifest.xml and resources.xml.
	 */
	public static boolean checkForDefaultAssets()
	{
		File sd =  getStorageFolder();
		File file = new File(sd, "DefaultHD");
		if(file.exists()) {
			File manifest = new File(file,"manifest.xml");
			if(manifest.exists()) {
				File resources = new File(file,"resources.xml");
				if(resources.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Empties the collections in place, so references that callers already hold also become empty.
	 */
	public static void clearAssetPacks(){
		existingAssetPacks.clear();
		assetMap.clear();
		assetNameMap.clear();
		booleanMap.clear();		
	}

	/**
	 * A non-empty cached list is returned as is. An empty or null list triggers a rescan, so an
	 * empty result is recomputed on every call. A missing DefaultHD manifest, or reinstall being
	 * set, returns an empty list and clears reinstall; an IOException opening any manifest also
	 * gives an empty list.
	 */
	public static ArrayList<AssetPack> getExistingAssetPacks()
	{

		if (existingAssetPacks != null && existingAssetPacks.size()>0)
		{
			// cached existing asset packs
		}
		else
		{
			existingAssetPacks = new ArrayList<AssetPack>();
			File sd =  getStorageFolder();

			File defaultManifest = new File(sd,"DefaultHD");
			try
			{

				InputStream is;
				File manifestFile = new File(defaultManifest,"manifest.xml");

				// parseManifest results are ignored here, so a manifest that fails to parse just
				// adds no packs; DefaultHD packs always land first in the list.
				if(manifestFile.exists() && !reinstall){
					is = new FileInputStream(manifestFile);
					parseManifest(is, existingAssetPacks);
					// check the other folders for packs

					File [] directories = sd.listFiles(new FileFilter() {							
						@Override
						public boolean accept(File pathname) {
							// Skips DefaultHD, which was parsed above, along with any other name
							// containing "Default", and skips plain files such as .nomedia.
							if (!pathname.getName().contains("Default") && pathname.isDirectory()){
								return true;
							} else {
								return false;
							}
						}
					});

					for (File dir : directories){
						File myFile = new File(dir,"manifest.xml");
						if (myFile.exists()){
							is = new FileInputStream(myFile);
							parseManifest(is, existingAssetPacks);
						}
					}
					Log.v("AssetPack Size", ""+existingAssetPacks.size());
					return existingAssetPacks;
				} else {
					Log.v(TAG, "man file:"+(!manifestFile.exists()?true:false)+" reinstall:"+reinstall);
					reinstall = false;

					existingAssetPacks = new ArrayList<AssetPack>();
					return existingAssetPacks;
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();

				existingAssetPacks = new ArrayList<AssetPack>();
			}
		}

		return existingAssetPacks;
	}

	/**
	 * An unknown key is logged and gets a fresh empty list that is not stored, so adding to that
	 * list does not change assetMap.
	 */
	public static ArrayList<File> getAssets(String key)
	{
		ArrayList<File> uris = null;
		if(assetMap.containsKey(key))
		{
			uris = assetMap.get(key);
		}
		else
		{
			Log.e("AssetPackManager", "getAssets failed on " + key);
			uris = new ArrayList<File>();
		}

		return uris;
	}

	/**
	 * Same lookup as getAssets, but without logging; an unknown key gets an unstored empty list.
	 */
	public static ArrayList<Boolean> getBooleans(String key)
	{
		ArrayList<Boolean> booleans = null;
		if(booleanMap.containsKey(key))
		{
			booleans = booleanMap.get(key);
		}
		else
		{
			booleans = new ArrayList<Boolean>();
		}

		return booleans;
	}

	/**
	 * A null or empty key returns null without touching the map; an absent name also returns null.
	 */
	public static File getAssetFile(String key)
	{
		if(key == null || key.equals(""))
		{
			return null;
		}
		else if(assetNameMap.containsKey(key))
		{
			return assetNameMap.get(key);
		}

		return null;
	}

	/**
	 * Strips the last extension: "lipstick_001_colour_gF_thumb.png" gives
	 * "lipstick_001_colour_gF_thumb". A name with no dot makes lastIndexOf return -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	public static String getFilename(File file) {
		String filename = file.getName();
		int point = filename.lastIndexOf('.');
		String name = filename.substring(0,point);
		return name;
	}

	/**
	 * Appends to the key's list, creating the list on first use. The file resolves to
	 * storage/packName/asset and is also indexed by base name. For example, pack DefaultHD with
	 * asset "a/b.png" stores storage/DefaultHD/a/b.png under the key and under the name "b". A
	 * null asset appends null and leaves assetNameMap untouched.
	 */
	public static void addAsset(String key,String packName, String asset) {
		if (!assetMap.containsKey(key)) {
			assetMap.put(key, new ArrayList<File>());
		}
		ArrayList<File> assets = assetMap.get(key);

		if (asset != null) {
			File ext = getStorageFolder();
			File pack = new File(ext,packName);
			File filename = new File(pack,asset);

			assets.add(filename);
			String name = getFilename(filename);
			assetNameMap.put(name, filename);
		} else {
			assets.add(null);
		}
	}

	/**
	 * Appends value, null included, to the key's list, creating the list on first use.
	 */
	public static void addBoolean(String key, Boolean value) {
		if (!booleanMap.containsKey(key)) {
			booleanMap.put(key, new ArrayList<Boolean>());
		}
		ArrayList<Boolean> assets = booleanMap.get(key);
		assets.add(value);
	}

	/**
	 * False when any map is null or empty. Otherwise it rescans the manifests the same way
	 * getExistingAssetPacks does, into a local list, and reports loaded only when that count
	 * equals the cached pack count, so an added or removed pack forces a reload.
	 */
	private static boolean checkIfAllAssetsAreLoaded()
	{
		boolean result = true;

		if (assetMap == null || booleanMap == null || assetNameMap == null || assetMap.isEmpty() || booleanMap.isEmpty() || assetNameMap.isEmpty())
		{
			result = false;
		}
		else
		{
			ArrayList<AssetPack> packs = new ArrayList<AssetPack>();
			File sd =  getStorageFolder();

			File defaultManifest = new File(sd,"DefaultHD");
			try
			{

				InputStream is;
				File manifestFile = new File(defaultManifest,"manifest.xml");

				if(manifestFile.exists() && !reinstall){
					is = new FileInputStream(manifestFile);
					parseManifest(is, packs);
					// check the other folders for packs

					File [] directories = sd.listFiles(new FileFilter() {							
						@Override
						public boolean accept(File pathname) {
							if (!pathname.getName().contains("Default") && pathname.isDirectory()){
								return true;
							} else {
								return false;
							}
						}
					});

					for (File dir : directories){
						File myFile = new File(dir,"manifest.xml");
						if (myFile.exists()){
							is = new FileInputStream(myFile);
							parseManifest(is, packs);
						}
					}
					Log.v("AssetPack Size", ""+packs.size());
					result =  packs.size() == existingAssetPacks.size();
				} else {
					Log.v(TAG, "man file:"+(!manifestFile.exists()?true:false)+" reinstall:"+reinstall);
					result = false;
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns the number of packs skipped for lacking resources.xml; parse failures are only
	 * printed and not counted. Fresh maps are created before parsing, so anything added during
	 * parsing lands in them. The pack list is reread from disk, and packs named "pre-installs" in
	 * any case are skipped.
	 */
	public static int loadResources()
	{
		int errors = 0;
		if (clearAssetMapping){
			AssetPackManager.clearAssetPacks();
		}
		clearAssetMapping = false;

		if (!checkIfAllAssetsAreLoaded())
		{	
			assetMap = new HashMap<String, ArrayList<File>>();
			booleanMap = new HashMap<String, ArrayList<Boolean>>();
			assetNameMap = new HashMap<String, File>();

			File ext = getStorageFolder();

			// The cached pack list is dropped so the rebuild reads the packs now on the device.
			invalidateExistingPacks();
			ArrayList<AssetPack> packs = getExistingAssetPacks();
			for (int i =0; i< packs.size(); i++ ) {

				AssetPack pack = packs.get(i);

				final String packName = pack.getName();
				if (packName.equalsIgnoreCase("pre-installs")){
					continue;
				}
				File packFolder = new File(ext,packName);

				File resourcesXml = new File(packFolder,"resources.xml");
				if(!resourcesXml.exists()) {
					Log.e(TAG, "Couldn't find resource file for pack named " + pack.getName());
					errors++;
					continue;
				}
				InputStream is = null;
				try
				{
					// The file is read through a TranslateInputStream when isXMLObfuscuted reports
					// that the translated form parses; otherwise the raw file is read.
					if (isXMLObfuscuted(resourcesXml)) {
						is = new BufferedInputStream(
								new TranslateInputStream(resourcesXml, AssetObfuscator.getId()),
								8192);

					} else {
						is = new BufferedInputStream(new FileInputStream(resourcesXml));
					}

					ResourceParser resourceParser = new ResourceParser(packName); 
					Xml.parse(is, Xml.Encoding.UTF_8, resourceParser);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (SAXException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							; // ignore close failure
						}
					}
				}

			}

			// hotfix the lipstick thumbs
			fixLipstickThumb();

			Log.d(TAG, "Finished loading resource xmls");
		}
		else
		{
			Log.d(TAG, "All assets already loaded");
		}
		return errors;
	}

	/**
	 * Acts only when both thumb lists have at least two entries. It removes the entry at index 1
	 * from each list and appends a DefaultHD replacement, the colour file to the colour list and
	 * the outline file to the outline list. The replacement therefore moves to the end, and
	 * addAsset also re-indexes it by base name.
	 */
	private static void fixLipstickThumb() {
		if (assetMap.containsKey("LIPSTICK_TOGGLE_OUTLINE_THUMBS") && assetMap.containsKey("LIPSTICK_TOGGLE_COLOUR_THUMBS")) {

			ArrayList<File> outlines = assetMap.get("LIPSTICK_TOGGLE_OUTLINE_THUMBS");
			ArrayList<File> colors = assetMap.get("LIPSTICK_TOGGLE_COLOUR_THUMBS");
			if (outlines != null && colors != null) {
				if(outlines.size()>1 && colors.size()>1) {    			
					outlines.remove(1);
					colors.remove(1);
					AssetPackManager.addAsset("LIPSTICK_TOGGLE_COLOUR_THUMBS", "DefaultHD", "lipstick_001_colour_gF_thumb.png");
					AssetPackManager.addAsset("LIPSTICK_TOGGLE_OUTLINE_THUMBS", "DefaultHD", "lipstick_001_outline_gF_thumb.png");
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private static boolean validateXML(File xml)
	{
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();		
			Document document = builder.parse(xml);

			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

			Source schemaFile = new StreamSource(xml);
			Schema schema = schemaFactory.newSchema(schemaFile);
			Validator validator = schema.newValidator();
			try {
				validator.validate(new DOMSource(document));
				return true;            	
			}
			catch (SAXException e) 
			{
				return false;            	
			}catch (IOException e){
				e.printStackTrace();
			}

		}catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Parses the file through a TranslateInputStream with a DummyXMLParser and returns true if
	 * that parse succeeds; any IO or SAX failure returns false.
	 */
	private static boolean isXMLObfuscuted(File xml)
	{
		boolean decoded = true;
		InputStream is = null;

		try
		{
			is = new BufferedInputStream(new TranslateInputStream(xml, AssetObfuscator.getId()), 8192);
			DummyXMLParser parser = new DummyXMLParser();
			Xml.parse(is, Xml.Encoding.UTF_8, parser);
		}
		catch (IOException e)
		{
			// translated stream could not be read, treat as not obfuscated
			decoded = false;
		}
		catch (SAXException e)
		{
			// translated content is not valid xml, so the file is not obfuscated
			decoded = false;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return decoded;
	}

	/**
	 * Same three-file check as checkForDefaultAssets, applied to the named pack folder.
	 */
	public static boolean checkIfPackExists(String packName)
	{
		File sd =  getStorageFolder();
		File file = new File(sd, packName);

		if(file.exists())
		{
			File manifest = new File(file,"manifest.xml");

			if(manifest.exists())
			{
				File resources = new File(file,"resources.xml");

				if(resources.exists())
				{
					return true;
				}
			}
		}

		return false;
	}
}
