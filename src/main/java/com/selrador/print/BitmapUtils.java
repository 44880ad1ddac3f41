/*
 * Caps a bitmap's width; a bitmap that is already narrow enough comes back as the same object.
 */
package com.selrador.print;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * 缩小到不超过给定宽度，保持宽高比
     */
    public static Bitmap compressBitmapWidth(Bitmap bitmap, int maxWidth) {
        if (bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        // 800x600 at 384 gives 288; the floor of 1 keeps truncation from reaching 0.
        int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
    }
}
