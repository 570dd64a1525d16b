/*
 * Holds the position, speed, rotation and scaled bitmap of one animated sprite. createFlake picks
 * one of three widths at random, keeps the source bitmap's aspect ratio and places the flake at a
 * random point in the given range. Scaled bitmaps are cached in a static map keyed only by width,
 * so all flakes of one width share a single bitmap.
 */
package com.valsabex.weemeeLibrary.ui.cloudanimation;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Flake {
    float x, y;
    float rotation;
    float speed;
    float rotationSpeed;
    int width, height;
    Bitmap bitmap;

    static HashMap<Integer,Bitmap> bitmapMap = new HashMap<Integer,Bitmap>();
    static int[] sizes = {300, 400, 500};

    static Flake createFlake(float xRange, float yRange, Bitmap bitmap) {
        Flake flake = new Flake();
        // A null source bitmap yields a flake with every field left at zero or null.
        if(bitmap != null)
        {
            // size
            float sizeRand = (float) (Math.random() * 3.0f);
            int sizeMapIndex;
            // sizeRand lies in [0, 3), so each of the three sizes is picked with roughly equal
            // chance.
            if (sizeRand > 2f) sizeMapIndex = 2;
            else if(sizeRand > 1f) sizeMapIndex = 1;
            else sizeMapIndex = 0;
            flake.width = sizes[sizeMapIndex];
            float ratio = ((float)bitmap.getHeight()) / ((float)bitmap.getWidth());
            // A 200x100 source at width 400 gives height 200.
            flake.height = (int) (flake.width * ratio);

            // position
            flake.y = (float) Math.random() * yRange;
            flake.x = (float) Math.random() * xRange;

            // speed
            flake.speed = 50.0f + (float) Math.random() * 150.0f;
            flake.rotation = 0.0f;
            flake.rotationSpeed = 0.0f;

            // bitmap
            flake.bitmap = bitmapMap.get(flake.width);
            // Only the first flake of each width pays for scaling; later ones reuse the cached
            // bitmap.
            if(flake.bitmap == null)
            {
                flake.bitmap = Bitmap.createScaledBitmap(bitmap, flake.width, flake.height, true);
                bitmapMap.put(flake.width, flake.bitmap);
            }
        }
        return flake;
    }
}
