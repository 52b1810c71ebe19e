/*
 * A plain holder with public fields and no logic; image sources fill rotation while loading.
 */
package net.dx.frameworks.imagecache;

/**
 * What an image source reads: the uri to load, and the rotation in degrees that the source found
 * (the EXIF angle of a photo).
 */
public class ImageParams {

    public String uri;

    public int rotation;
}
