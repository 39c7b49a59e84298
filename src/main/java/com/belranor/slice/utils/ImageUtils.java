/*
 * Scales a bitmap to the given width and height with filtering on, which smooths the result.
 */
package com.belranor.slice.utils;

import android.graphics.Bitmap;

public class ImageUtils {

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
