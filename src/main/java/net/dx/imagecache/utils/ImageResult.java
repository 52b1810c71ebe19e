/*
 * A plain pair of a url and its bitmap, with no logic.
 */
package net.dx.imagecache.utils;

import android.graphics.Bitmap;

/**
 * The bitmap loaded for a url.
 */
public class ImageResult {

    public String url;

    public Bitmap bitmap;
}
