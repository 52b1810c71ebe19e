/*
 * Adds request fields to ImageParams; ImageWorker compares requests by url alone.
 */
package net.dx.frameworks.imagecache;

/**
 * One image to show: its url (also the cache key), the size to crop to (0 keeps the source size)
 * and the drawable resource shown when loading fails (-1 for none).
 */
public class ImageRequest extends ImageParams {

    public String url;

    public int width;

    public int height;

    /**
     * finish shows it only when it is above 0, so the default -1 falls back to the loading image.
     */
    public int placeholder = -1;
}
