/*
 * Downloads an asset pack in the background as an IntentService. Each intent names a root URL, a
 * pack name and a resolution prefix. onHandleIntent fetches the pack's manifest, checks free
 * external storage against the sum of the listed uncompressed sizes, then downloads and unzips
 * each listed zip under the storage folder. Progress, completion and failure go out as ordered
 * broadcasts carrying the pack name: downloading fills 0 to 50 percent and unzipping 50 to 100.
 * Two static synchronized sets hold queued and running pack names, so isDownloadInProgress can
 * answer from any thread. Paths built from pack names and zip entries pass isInsideFolder before
 * anything is written.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valsabex.weemeeLibrary.ui.asset.AssetPack;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DownloadService extends IntentService {

    /**
     * Values of the "reason" extra on PACK_DOWNLOAD_FAILURE: -1 when a zip fails to download or
     * unzip, 0 when storage is short, 1 when the manifest yields no packs.
     */
    public static final int FAILURE_UNKNOWN = -1;
    public static final int FAILURE_NOSPACE = 0;
    public static final int FAILURE_SERVERNOTRESPONDING = 1;
    /**
     * Every broadcast carries the "packName" extra; the progress action also carries "progress"
     * and the boolean "unzipping".
     */
    public static final String PACK_DOWNLOAD_COMPLETE = "com.valsabex.action.PACK_DOWNLOAD_COMPLETE";
    public static final String PACK_DOWNLOAD_FAILURE = "com.valsabex.action.PACK_DOWNLOAD_FAILURE";
    public static final String PACK_DOWNLOAD_IN_PROGRESS = "com.valsabex.action.PACK_DOWNLOAD_IN_PROGRESS";

    private static final String TAG = "ASSETDOWNLOAD_TASK";

    /**
     * The task sets are static, so they outlive the service instance. They are synchronized, since
     * callers change and read them from other threads than the worker's.
     */
    private static Set<String> currentDownloadTasks = Collections.synchronizedSet(new HashSet<String>());
    private static Set<String> pendingDownloadTasks = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set true only after every zip listed in the manifest has been downloaded and unzipped.
     */
    private boolean didDownloadSomething = false;

    /**
     * Filled from the intent extras at the start of each onHandleIntent call, so the helper
     * methods read the values of the intent being handled.
     */
    private String urlToRootFolder;
    private String resPrefix;

    private String packName;

    private Handler handler;

    public boolean completed;

    public DownloadService() {
        super("DownloadService");

        // Only a default: onHandleIntent replaces it with the "resPrefix" extra, which is null if
        // the intent lacks that extra.
        resPrefix = "hdpi";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so the keep-alive setting
        // is in place before the first connection opens.
        disableConnectionReuseIfNecessary();
        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void disableConnectionReuseIfNecessary() {
        // Only below Froyo is HTTP keep-alive turned off, and then for the whole process through a
        // system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Installs the platform HTTP response cache in an "http" subfolder of the cache dir; the class
     * is looked up by reflection, and any failure is swallowed and leaves no cache installed.
     */
    private void enableHttpResponseCache() {
        long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. It registers the pack as
     * current, fetches and parses the manifest, checks space, then downloads and unzips each
     * listed pack in order. It stops at the first failure with a failure broadcast, and sends the
     * completion broadcast only when every pack has succeeded.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onHandleIntent(Intent intent) {
        // Create a wake lock to keep CPU running and keep downloading in
        // progress.
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired before the try, so the finally block can always release it, even when an
        // exception is thrown.
        PowerManager.WakeLock wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadLock");
        wake.acquire();

        try {
            AssetObfuscator.id(this);

            urlToRootFolder = intent.getStringExtra("urlToFolder");
            resPrefix = intent.getStringExtra("resPrefix");
            packName = intent.getStringExtra("packName");
            boolean isDefaultPack = intent.getBooleanExtra("defaultPack", true);

            // Download the manifest file first.
            String urlToManifestFile = urlToRootFolder + packName + '/' + resPrefix + "-manifest.xml";

            // Added to current before it is removed from pending, so isDownloadInProgress never
            // briefly finds the name in neither set.
            currentDownloadTasks.add(packName);

            if (pendingDownloadTasks.contains(packName)) {
                pendingDownloadTasks.remove(packName);
            }

            ArrayList<AssetPack> assetPackList;

            // The URL is root + packName + '/' + resPrefix + "-manifest.xml": root "R/", pack
            // "Hats" and prefix "hdpi" give "R/Hats/hdpi-manifest.xml", so the root must end with
            // '/'. downloadManifest returns an empty list instead of throwing.
            assetPackList = downloadManifest(urlToManifestFile);

            // A failure ends the download, as a failed zip does below, so no completion follows it.
            if (assetPackList.size() == 0) {
                // Server did not return a manifest, send a failure reason.
                sendServerFailureBroadcast(packName);
                return;
            }

            // The sum of uncompressed sizes must be strictly less than the free external storage.
            if (!hasEnoughSpace(getRequiredSize(assetPackList))) {
                sendNoSpaceBroadcast(packName);
                return;
            }

            // Packs are processed in manifest order; files unzipped for earlier packs stay on disk
            // if a later pack fails.
            for (int i = 0; i < assetPackList.size(); i++) {
                AssetPack assetPack = assetPackList.get(i);
                boolean result = downloadAssetPackZip(assetPack);

                if (!result) {
                    // The failure broadcast names the failing manifest entry, not the requested
                    // packName.
                    sendFailedBroadcast(assetPack.getName());
                    return;
                }

                // Every pack other than "pre-installs" gets a copy of the manifest saved into its
                // own folder.
                if (!assetPack.getName().equalsIgnoreCase("pre-installs")) {
                    saveManifest(assetPack, urlToManifestFile);
                }
            }

            didDownloadSomething = true;
            // Resources are reloaded only after all packs are on disk, and the static flag is set
            // before completion is announced.
            AssetPackManager.loadResources();
            AssetPackManager.clearAssetMapping = true;

            sendCompleteBroadcast(packName);
        } finally {
            // Every exit, a failure or an exception too, ends the pack's download and releases the
            // wake lock; a missed release keeps the CPU awake.
            pendingDownloadTasks.remove(packName);
            currentDownloadTasks.remove(packName);

            wake.release();
        }
    }

    /**
     * Returns true only if the zip downloaded without an IOException and then unzipped fully. The
     * zip is saved as storage/temp/<name>_temp.zip and deleted once unzipping has been tried,
     * whatever its result.
     */
    private boolean downloadAssetPackZip(AssetPack assetPack) {
        // Temporary file where the download is first saved to.

        File fileTemp = new File(AssetPackManager.getStorageFolder(), "temp");
        // mkdirs is called on the temp folder itself, before fileTemp is reassigned to the zip
        // file inside it.
        fileTemp.mkdirs();
        fileTemp = new File(fileTemp, assetPack.getName() + "_temp" + ".zip");
        HttpURLConnection urlConnection = null;

        OutputStream fos = null;
        // Set for every pack except "pre-installs" and passed to uncompressZipFile, where it
        // selects TranslateOutputStream for non-XML entries.
        boolean shouldObfuscate = false;

        try {
            // The temp zip must stay in the temp folder, whatever path segments such as "../" the
            // pack name holds.
            if (!isInsideFolder(new File(AssetPackManager.getStorageFolder(), "temp"), fileTemp)) {
                return false;
            }

            URL url;

            // This match is case-sensitive. The "pre-installs" zip comes from the DefaultHD folder
            // under the root, and other zips from the folder named after the pack.
            if (assetPack.getName().equals("pre-installs")) {
                url = new URL(urlToRootFolder + "DefaultHD/" + assetPack.getPath());
            } else {
                shouldObfuscate = true;
                url = new URL(urlToRootFolder + assetPack.getName() + "/" + assetPack.getPath());
            }
            urlConnection = (HttpURLConnection) url.openConnection();

            long start = System.currentTimeMillis();

            // getContentLength returns -1 when the server sends no length, and the manifest's
            // file-size is used in its place.
            int contentLength = urlConnection.getContentLength();

            if (contentLength < 0) {
                // Server did not return content length so use known file size from the manifest.
                contentLength = assetPack.getFileSize();
            }

            // A progress broadcast goes out only when the whole percent changes. With
            // contentLength 100000, 2048 bytes give 0.02048 × 50 = 1.02, truncated to 1 and sent;
            // 4096 bytes give 2.
            int progressPercent = 0, currProgressPercent = 0;
            InputStream inputStream = urlConnection.getInputStream();
            fos = new FileOutputStream(fileTemp);

            byte[] buffer = new byte[2048];
            long downloadedBytesCount = 0;

            // The loop ends when read returns a count that is not positive, which is -1 at the end
            // of the stream.
            for (int bufferLength = 0; (bufferLength = inputStream.read(buffer)) > 0; ) {
                fos.write(buffer, 0, bufferLength);
                downloadedBytesCount += bufferLength;
                float progress = (float) downloadedBytesCount / contentLength;
                // 50% of progress is for download and 50% for unzipping.
                currProgressPercent = (int) (progress * 50f);

                if (currProgressPercent != progressPercent) {
                    progressPercent = currProgressPercent;
                    sendProgressBroadcast(packName, progressPercent, false);
                }
            }

            // Elapsed wall-clock time in milliseconds, sent to Google Analytics as a timing with
            // the URL as its label.
            long finish = System.currentTimeMillis();
            float timeElapsed = finish - start;

            fos.flush();

            // Analytics errors are caught and printed, so they cannot fail a download that has
            // finished.
            Context applicationContext = getApplicationContext();
            if (applicationContext != null) {
                try {
                    EasyTracker.getInstance().setContext(applicationContext);
                    Tracker tracker = EasyTracker.getTracker();
                    tracker.trackTiming("DownloadTime", (long) timeElapsed, "Pack download time", url.toString());
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            // A partial temp zip is left in place; the next attempt's FileOutputStream truncates
            // it.
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on success and on failure; closing fos here ensures the zip file is complete
            // before unzipping reads it.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Create a folder for unzipping.
        File folder = new File(AssetPackManager.getStorageFolder(), assetPack.getName());

        if (assetPack.getName().equalsIgnoreCase("pre-installs")) {
            // If we downloaded avatar images, create a folder.
            folder = new File(Utils.AVATAR_IMAGE_FILE_DIR);
            folder.mkdirs();
            shouldObfuscate = false;
        } else if (!isInsideFolder(new File(AssetPackManager.getStorageFolder(), "."), folder)) {
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
            return false;
        }
        folder.mkdirs();

        // A truncated or corrupt archive fails the pack.
        boolean unzipped = uncompressZipFile(fileTemp, folder, packName, shouldObfuscate);

        // Delete the temp zip file.
        if (fileTemp.exists()) {
            fileTemp.delete();
        }

        return unzipped;
    }

    /**
     * Returns false if the archive could not be read or an entry not written whole.
     */
    private boolean uncompressZipFile(File zipFile, File destinationFolder, String packName, boolean shouldObfuscate) {
        byte[] buffer = new byte[2048];
        boolean unzipped = false;
        try {
            // A second ZipFile is opened only to count entries for the progress calculation.
            // Directory entries are included in totalFiles but are never counted as processed.
            // It is opened first, so an archive it refuses leaves no stream open.
            ZipFile zipEntryCountFile = new ZipFile(zipFile);
            // For example, 9 entries with 1 directory give totalFiles 9, and the last file gives
            // 8/9 × 50 + 50 = 94, so unzip progress can stop short of 100.
            int totalFiles = zipEntryCountFile.size(), processedFiles = 0;
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));

            // get the zipped file list entry
            ZipEntry ze = null;
            FileOutputStream fos = null;
            int progressPercent = 0, currProgressPercent = 0;

            try {
                while ((ze = zis.getNextEntry()) != null) {

                    String fileName = ze.getName();
                    // Entries are flattened: only the part after the last '/' is kept, so
                    // same-named files from different zip folders overwrite each other.
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    File newFile = new File(destinationFolder, fileName);

                    if (ze.isDirectory()) {
                        newFile.mkdirs();
                        continue;
                    }

                    // An entry that still resolves outside destinationFolder is skipped and not
                    // counted in progress.
                    if (!isInsideFolder(destinationFolder, newFile)) {
                        continue;
                    }

                    if (shouldObfuscate && !fileName.contains(".xml")) {
                        fos = new TranslateOutputStream(newFile, AssetObfuscator.getId());
                    } else {
                        fos = new FileOutputStream(newFile);
                    }

                    int len;

                    try {
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        fos.flush();
                    } finally {
                        // Only close errors are swallowed here; a read or write error in the copy
                        // loop still reaches the catch below and leaves unzipped false.
                        try {
                            if (fos != null) {
                                fos.close();
                            }

                            if (zis != null) {
                                zis.closeEntry();
                            }
                        } catch (IOException e) {
                        }
                    }

                    // Update zip unzipping progress
                    processedFiles++;
                    float progress = (float) processedFiles / totalFiles;
                    // Start off with 50% of progress because half of the progress is download.
                    currProgressPercent = (int) (progress * 50f) + 50;

                    if (currProgressPercent != progressPercent) {
                        progressPercent = currProgressPercent;
                        sendProgressBroadcast(packName, progressPercent, true);
                    }
                }
                // Reached only when getNextEntry returns null with no IOException, meaning every
                // entry has been read.
                unzipped = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zis != null) {
                        zis.close();
                    }

                    if (zipEntryCountFile != null) {
                        zipEntryCountFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            // Errors from opening either view of the archive end here, and the method returns
            // false.
            e.printStackTrace();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return unzipped;
    }

    /**
     * True only if file's canonical path lies strictly below baseFolder's, once ".", ".." and
     * symbolic links are resolved. The separator added to the prefix stops /data/packs2 from
     * matching base /data/packs, and the length test rejects the base itself. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File baseFolder, File file) {
        try {
            String basePath = baseFolder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix) && filePath.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursively delete all files within a folder.
     */
    private void deleteRecursive(File fileOrDirectory) {
        // Depth first: children are deleted before their directory, since File.delete removes only
        // empty directories.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Fetches the manifest URL again, uncached, and writes it to storage/<pack name>/manifest.xml,
     * replacing any earlier copy. Errors are printed and ignored, so they never fail the download.
     */
    private void saveManifest(AssetPack assetPack, String urlToManifest) {
        HttpURLConnection conn = null;
        try {
            URL manifestURL = new URL(urlToManifest);

            conn = (HttpURLConnection) manifestURL.openConnection();

            conn.setUseCaches(false);
            conn.connect();

            File folder = new File(AssetPackManager.getStorageFolder(), assetPack.getName());

            // The same containment check as for unzipping; a pack whose name leads outside the
            // storage folder gets no manifest written.
            if (!isInsideFolder(new File(AssetPackManager.getStorageFolder(), "."), folder)) {
                conn.disconnect();
                return;
            }

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 8192);

            File file = new File(folder, "manifest.xml");

            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);

            BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);

            byte[] buf = new byte[8096]; // buffer

            int bytesRead;

            try {
                while ((bytesRead = bis.read(buf)) != -1) {
                    bos.write(buf, 0, bytesRead);
                }
            } finally {
                // Closing bos writes out its 8192-byte buffer and closes fos as well.
                bos.close();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Disconnecting also closes the connection's input stream, on every exit.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the packs parsed from the manifest, or an empty list when the URL is malformed or
     * the fetch throws an IOException.
     */
    private ArrayList<AssetPack> downloadManifest(String manifest) {
        ArrayList<AssetPack> assetPackList = new ArrayList<AssetPack>();
        try {
            URL manifestURL = new URL(manifest);

            HttpURLConnection conn = (HttpURLConnection) manifestURL.openConnection();

            // Bypasses any installed response cache, so each request fetches the manifest from the
            // server.
            conn.setUseCaches(false);
            conn.connect();

            // At this point all assetPacks will be added to List.
            AssetPackManager.parseManifest(conn.getInputStream(), assetPackList);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return assetPackList;
    }


    /**
     * True from addNewDownloadIdToQueue until the worker's finally removes the name; during the
     * hand-off the name sits in both sets.
     */
    public static boolean isDownloadInProgress(String idOfDownload) {
        return pendingDownloadTasks.contains(idOfDownload) || currentDownloadTasks.contains(idOfDownload);
    }

    /**
     * Marks a pack as queued before its intent reaches the worker; onHandleIntent removes the
     * entry for the same name.
     */
    public static void addNewDownloadIdToQueue(String idOfDownload) {
        pendingDownloadTasks.add(idOfDownload);
    }

    private void sendServerFailureBroadcast(String packName) {
        Intent intent = new Intent(PACK_DOWNLOAD_FAILURE);
        intent.putExtra("reason", FAILURE_SERVERNOTRESPONDING);
        intent.putExtra("packName", packName);

        // An ordered broadcast with no required permission: receivers run one at a time in
        // priority order and can abort it.
        sendOrderedBroadcast(intent, null);
    }

    private void sendNoSpaceBroadcast(String packName) {
        Intent intent = new Intent(PACK_DOWNLOAD_FAILURE);
        intent.putExtra("reason", FAILURE_NOSPACE);
        intent.putExtra("packName", packName);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Summed as a double, so large totals do not overflow: packs of 3,000,000 and 2,000,000 bytes
     * need 5,000,000.
     */
    private double getRequiredSize(ArrayList<AssetPack> assetPackList) {
        double fileSize = 0;

        for (int i = 0; i < assetPackList.size(); i++) {
            fileSize += assetPackList.get(i).getUncompressedSize();
        }

        return fileSize;
    }

    private boolean hasEnoughSpace(double requiredSize) {
        // Check SD card to make sure there is enough space
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // The cast applies to the first operand before the multiplication, so the int product
        // cannot overflow: 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
        double sdAvailSize = (double) statFs.getAvailableBlocks()
                * statFs.getBlockSize();

        // A strict comparison, so space exactly equal to the requirement counts as not enough.
        return (sdAvailSize > requiredSize);
    }

    private void sendCompleteBroadcast(String packName) {
        Intent intent = new Intent(PACK_DOWNLOAD_COMPLETE);
        intent.putExtra("packName", packName);
        sendOrderedBroadcast(intent, null);
    }

    private void sendFailedBroadcast(String packName) {
        Intent intent = new Intent(PACK_DOWNLOAD_FAILURE);
        intent.putExtra("reason", FAILURE_UNKNOWN);
        intent.putExtra("packName", packName);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * progress runs from 0 up to 50 while downloading, with unzipping false, and from 50 to 100
     * while unzipping, with unzipping true.
     */
    private void sendProgressBroadcast(String packName, int progress, boolean unzipping) {
        Intent intent = new Intent(PACK_DOWNLOAD_IN_PROGRESS);
        intent.putExtra("packName", packName);
        intent.putExtra("progress", progress);

        intent.putExtra("unzipping", unzipping);
        sendOrderedBroadcast(intent, null);
    }
}
