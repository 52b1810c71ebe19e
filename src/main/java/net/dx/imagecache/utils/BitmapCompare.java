/*
 * Encodes images to byte arrays through Bitmap.compress; drawableToBytes first renders any
 * drawable that is not backed by a bitmap onto a new bitmap, and has bitmapToBytes recycle it.
 */
package net.dx.imagecache.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Turns drawables and bitmaps into encoded image bytes.
 */
public class BitmapCompare {

    /**
     * Draws the drawable at its own size (1x1 when it has none) and encodes it as PNG.
     */
    public static byte[] drawableToBytes(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap is encoded without recycling, since the drawable still
            // uses it.
            return bitmapToBytes(((BitmapDrawable) drawable).getBitmap(), Bitmap.CompressFormat.PNG, false);
        }
        // Drawables with no intrinsic size, such as plain colors, report -1, so 1 is the floor.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // The bitmap was made here, so it is recycled once it is encoded.
        return bitmapToBytes(bitmap, Bitmap.CompressFormat.PNG, true);
    }

    /**
     * Encodes the bitmap at full quality; with recycle true the bitmap is recycled afterwards.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 matters for JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
