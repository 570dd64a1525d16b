package com.valsabex.weemeeLibrary.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Class containing some static utility methods.
 */
public class UIUtils {
    private static final int BRIGHTNESS_THRESHOLD = 130;

    /**
     * Calculate whether a color is light or dark, based on a commonly known
     * brightness formula.
     */
    public static boolean isColorDark(int color) {
        // Weighted brightness from 0 to 255 with 30/59/11 weights; for example, pure red gives 76,
        // which counts as dark.
        return ((30 * Color.red(color) + 59 * Color.green(color) + 11 * Color
                .blue(color)) / 100) <= BRIGHTNESS_THRESHOLD;
    }

    public static boolean isHoneycomb() {
        // Can use static final constants like HONEYCOMB, declared in later
        // versions
        // of the OS since they are inlined at compile time. This is guaranteed
        // behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isTablet(Context context) {
        // Counts large and xlarge screen size buckets as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHoneycombTablet(Context context) {
        return isHoneycomb() && isTablet(context);
    }

    /**
     * Returns the current time as a long.
     */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }

    public static Drawable getIconForIntent(Context context,
                                            Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Returns the icon of the first matching activity, or null when nothing handles the
        // intent.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.size() > 0) {
            return infos.get(0).loadIcon(pm);
        }
        return null;
    }
    

    /**
     * setWallpaper - Scales the image to the desired wallpaper height and sets it as wallpaper
     * @param bitmapFile - image file to use as wallpaper 
     * @param context - app context for wallpaper manager
     * @return boolean - wallpaper has been set
     */
    public static boolean setWallpaper(final File bitmapFile, Context context){
        if (bitmapFile.exists()) {
            WallpaperManager wallPaperManager = WallpaperManager.getInstance(context);
            int wallpaperWidth = wallPaperManager.getDesiredMinimumWidth();
            int wallpaperHeight = wallPaperManager.getDesiredMinimumHeight();
                        
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the image dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), o);
            
            final int bitmapWidth = o.outWidth;
            final int bitmapHeight = o.outHeight;

            // Adjust original high quality bitmap to fit device height,
            float scaleHeight = (float)wallpaperHeight  / (float)bitmapHeight;
            try {                
                Bitmap original = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                // Aspect ratio of original image is maintained
                Bitmap scalledBitmap = Bitmap.createScaledBitmap(original, (int)(bitmapWidth*scaleHeight), wallpaperHeight, true);              
                
                wallPaperManager.setBitmap(scalledBitmap);
                // Only the full-size decode is recycled; the scaled copy is still referenced after
                // setBitmap.
                original.recycle();
                return true;
            }catch (OutOfMemoryError e) {
                Log.e("WallpaperManager", "OOM error");
            } catch (IOException e) {
                Log.e("WallpaperManager", "IO error");
            } catch(IllegalArgumentException e) {
                Log.e("WallpaperManager", "IA error");            
            }
        }
        return false;
    }
}
