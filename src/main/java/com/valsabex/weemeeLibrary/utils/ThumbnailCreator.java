package com.valsabex.weemeeLibrary.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.valsabex.weemeeLibrary.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @class ThumbnailCreator
 * @description Asynchronous class used to generate a folder of thumbnails for all available
 *              weeMee a user has saved 
 *
 */
public class ThumbnailCreator extends AsyncTask<Void, Void, Boolean> {

    int         mSize;
    Context     mContext;
    ProgressDialog dialog;
    /** Set while saveAvatarThumb retries after a memory error, so it retries only once. */
    private static boolean retrying = false;

    public ThumbnailCreator(Context context, int size) {
        mContext = context;
        mSize = size;
    }

    /**
     * Display a spinning progress dialog.
     */
    @Override
    public void onPreExecute() {
        this.dialog = ProgressDialog.show(mContext, "", "Creating thumbnails...", true);
    }

    /**
     * Create a folder of thumbnail images, with a name overlay, for each saved weeMee image.
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File avatarGallery = new File(Utils.AVATAR_IMAGE_FILE_DIR);
            // The thumbs folder sits inside the avatar directory, and the .nomedia file stops
            // media scanners from listing thumbnails.
            final File avatarThumbs = new File(Utils.AVATAR_IMAGE_FILE_DIR + ".thumbs" + File.separator);
            if (!avatarThumbs.exists()) {
                avatarThumbs.mkdir();
                try {
                    new File(avatarThumbs, ".nomedia").createNewFile();
                } catch (IOException e) {
                }
            }

            /*
             * Inner anonymous file filter. Matches only .png files that are
             * neither backups (_backup.png) nor thumbnails, and that have no
             * file of the same name in the thumbs folder
             */
            FileFilter fileFilter = new FileFilter() {

                @Override
                public boolean accept(File old) {
                    if (!old.isDirectory()) {
                        String oldName = old.getName();
                        if (!oldName.endsWith("_backup.png") && !oldName.startsWith(".thumb_")) {
                            if (oldName.endsWith(".png")) {
                                File thumb = new File(avatarThumbs, ".thumb_" + oldName);
                                if (!thumb.exists()) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            };

            // listFiles returns null when the directory is missing or unreadable: nothing to make.
            File[] avatarList = avatarGallery.listFiles(fileFilter);
            if (avatarList == null) {
                return null;
            }

            for (File f : avatarList) {
                Bitmap image;
                try {
                    image = BitmapFactory.decodeFile(f.getAbsolutePath());
                }catch (OutOfMemoryError e) {
                    // Decodes again once after an OutOfMemoryError; a second failure propagates.
                    image = BitmapFactory.decodeFile(f.getAbsolutePath());                    
                }
                if (image != null) {
                    saveAvatarThumb(image, f.getName(), mSize, mContext.getResources());
                }
            }
        }

        // Always returns null, whatever the outcome.
        return null;
    }

    @Override
    public void onPostExecute(Boolean result) {
        dialog.dismiss();
    }

    /**
     * saveAvatarThumb - Create a scaled, square thumbnail with a name overlay.
     * 
     * @param bitmap - Source bitmap
     * @param name - file name to append to thumbnail
     * @param size - final pixel size to write
     * @param resources - for drawable access
     * @return Bitmap that was converted
     */
    public static Bitmap saveAvatarThumb(Bitmap bitmap, String name, int size, Resources resources) {
        try {            
            File thumbDir = new File(Utils.AVATAR_IMAGE_FILE_DIR + ".thumbs" + File.separator);
            if (!thumbDir.exists()) {
                thumbDir.mkdir();
            }

            File thumbFile = new File(thumbDir, ".thumb_" + name);

            OutputStream thumbFileOutputStream = new FileOutputStream(thumbFile);
            
            // TODO: Catch error where image could not be created.

            try {
                // The bitmap is centre-cropped to a square on its shorter side; for example,
                // 200x300 crops rows 50 to 250.
                int bit_w = bitmap.getWidth(), bit_h = bitmap.getHeight(), off_x, off_y;
                boolean portrait = (bit_w < bit_h);

                // Create a square image.
                if (portrait) {
                    off_x = 0;
                    off_y = (bit_h / 2) - (bit_w / 2);
                    bitmap = Bitmap.createBitmap(bitmap, off_x, off_y, bit_w, bit_w);
                } else {
                    off_x = (bit_w / 2) - (bit_h / 2);
                    off_y = 0;
                    bitmap = Bitmap.createBitmap(bitmap, off_x, off_y, bit_h, bit_h);
                }

                Drawable avatar = new BitmapDrawable(resources, bitmap);

                // Create a new image of the given size.
                Bitmap scaledBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaledBitmap);

                RectF outer = new RectF(0, 0, size, size);
                // For size 190 this gives a 10 px border, a 31 px footer and a corner radius of
                // about 12.7.
                int border = size / 19;
                int footer = size / 6;
                RectF inner = new RectF(border, border, size - border, size - footer);

                float radius = size / (float) 15;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setColor(Color.RED);
                // The opaque red rectangle is the mask; SRC_IN then keeps avatar pixels only where
                // the mask is drawn.
                canvas.drawRect(outer, paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                avatar.setBounds(0, 0, size, size);

                canvas.saveLayer(outer, paint, Canvas.ALL_SAVE_FLAG);
                avatar.draw(canvas);
                canvas.restore();

                paint.setXfermode(null);
                canvas.saveLayer(outer, paint, Canvas.ALL_SAVE_FLAG);

                // SRC_OUT paints translucent dark grey everywhere outside the inner rectangle,
                // framing the picture and shading the footer.
                canvas.drawRect(inner, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                paint.setColor(Color.DKGRAY);
                paint.setAlpha(200);
                canvas.drawRect(outer, paint);

                canvas.restore();
                paint.setXfermode(null);

                // Add the appropriate text footer.
                paint.setColor(Color.WHITE);
                paint.setTextSize(resources.getDimensionPixelSize(R.dimen.scalledtextsize));
                
                // Shorten the name until it fits within two thirds of the thumbnail width
                // TODO: Truncate by scaling?
                String displayName = name.substring(0, name.length() - 4);
                float nameLength = paint.measureText(displayName);

                // Each pass cuts three characters and appends "..", which removes one net
                // character until the text fits in two thirds of the width or is three characters
                // long.
                if (nameLength > size / 1.5 && displayName.length() > 3) {
                    displayName = displayName.substring(0, displayName.length() - 3);
                    displayName = displayName.concat("..");
                    nameLength = paint.measureText(displayName);
                }

                while (nameLength > size / 1.5 && displayName.length() > 3) {
                    displayName = displayName.substring(0, displayName.length() - 3);
                    displayName = displayName.concat("..");
                    nameLength = paint.measureText(displayName);
                }

                // Centres the text horizontally, with its baseline a quarter of the footer height
                // above the bottom edge.
                canvas.drawText(displayName, size / 2 - nameLength / 2, size - footer / 4, paint);

                // The stream is flushed and closed in the finally block even after compress
                // returns.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, thumbFileOutputStream);
                return scaledBitmap;
            } finally {
                thumbFileOutputStream.flush();
                thumbFileOutputStream.close();                        
            }
            
        } catch (IOException e) {
            Log.i("Thumbnail creation", "Failed to output file");
        }catch(OutOfMemoryError e) {
                // Retries once with the same arguments and returns its thumbnail; a second memory
                // error gives null.
                if (!retrying) {
                    retrying = true;
                    try {
                        return saveAvatarThumb(bitmap, name, size, resources);
                    } finally {
                        retrying = false;
                    }
                }
        }
        return null;
    }
}
