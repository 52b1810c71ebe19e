/*
 * Wraps a bitmap in a BitmapDrawable; the context's resources set the density the drawable is
 * scaled by.
 */
package net.dx.imagecache.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Wraps bitmaps as drawables.
 */
public class DrawableUtil {

    /**
     * A new BitmapDrawable of the bitmap at the context's density.
     */
    public static Drawable toDrawable(Bitmap bitmap, Context context) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
