/*
 * Keeps decoded bitmaps in two tiers under the caller's string key. memoryCache drops
 * least-recently-used entries once their byte counts pass memCacheSize, and diskCache stores
 * compressed copies under the MD5 hex of the key. The disk tier opens on a background thread, so
 * every disk method waits on diskCacheLock until diskCacheStarting is false. initDiskCache must
 * therefore run once, or those waits never end. clearCache and close reset the disk tier under the
 * same lock.
 */
package net.dx.frameworks.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;

/**
 * Two-level bitmap cache: an LRU of decoded bitmaps in memory, sized in bytes, and a
 * DiskLruCache of compressed bitmaps in a folder. getBitmap looks in memory first, then on disk
 * (and puts a disk hit back into memory).
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * 20 MiB, that is 20,971,520 bytes; DiskLruCache drops least-recently-used entries beyond it.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20;
    /**
     * DiskLruCache discards stored entries when this differs from the version in its journal.
     */
    private static final int APP_VERSION = 1;

    /**
     * The settings of a cache: memCacheSize in bytes (an eighth of the heap by default),
     * diskCacheEnabled, and the JPEG quality of bitmaps written to disk.
     */
    public static class CacheParams {
        /**
         * maxMemory is a long, so the eighth is capped to fit an int; e.g. a 256 MB heap gives 32
         * MB.
         */
        public int memCacheSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        public boolean diskCacheEnabled = true;
        public int compressQuality = 70;
        public File diskCacheDir;

        public CacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }
    }

    private final CacheParams params;
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * Null while closed, disabled or failed to open; the disk methods then return at once.
     */
    private DiskLruCache diskCache;
    /**
     * Starts true so disk calls made before initDiskCache block, rather than find a null cache and
     * skip the disk.
     */
    private boolean diskCacheStarting = true;
    private final Object diskCacheLock = new Object();

    public ImageCache(CacheParams params) {
        this.params = params;
        // LruCache rejects a maximum of 0 or less, so a zero or negative memCacheSize becomes 1
        // byte.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are bytes, so memCacheSize counts bytes; a 1000x1000 ARGB_8888 bitmap
                // counts 4,000,000.
                return value.getByteCount();
            }
        };
    }

    /**
     * Opens the disk cache. It touches the disk, so ImageWorker calls it off the main thread.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            if (diskCache == null || diskCache.isClosed()) {
                if (params.diskCacheEnabled && params.diskCacheDir != null) {
                    try {
                        // Creates the folder and any missing parents before the cache is opened in
                        // it.
                        params.diskCacheDir.mkdirs();
                        // valueCount 1 gives each entry a single stream, index 0, which putBitmap
                        // and getBitmapFromDiskCache use.
                        diskCache = DiskLruCache.open(params.diskCacheDir, APP_VERSION, 1, DISK_CACHE_SIZE);
                    } catch (IOException e) {
                        // With the folder cleared, later initDiskCache calls, such as the one from
                        // clearCache, skip opening.
                        params.diskCacheDir = null;
                        LogUtil.error(TAG, "initDiskCache - " + e);
                    }
                }
            }
            // Runs whether or not opening worked, so waiting callers always wake and, on failure,
            // find a null diskCache.
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /**
     * Disk reads and writes wait until initDiskCache has run. Called holding diskCacheLock.
     */
    private void awaitDiskCache() {
        while (diskCacheStarting) {
            try {
                // wait releases diskCacheLock, which lets initDiskCache take it and clear the
                // flag.
                diskCacheLock.wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; each caller then checks diskCache itself.
                return;
            }
        }
    }

    /**
     * Puts the bitmap in memory and, when the disk cache is on, writes it to disk (PNG when it
     * has alpha, such as an app icon, else JPEG at compressQuality). Null keys or bitmaps are
     * ignored.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // The memory tier is filled before taking diskCacheLock, so it never waits for the disk.
        memoryCache.put(key, bitmap);
        synchronized (diskCacheLock) {
            awaitDiskCache();
            if (diskCache == null) {
                return;
            }
            String diskKey = hashKey(key);
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);
                if (snapshot != null) {
                    // An entry already on disk is kept as is, so a bitmap that came from the disk
                    // is not written again.
                    snapshot.close();
                    return;
                }
                // edit returns null while another edit of the same key is open, and the write is
                // then skipped.
                DiskLruCache.Editor editor = diskCache.edit(diskKey);
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    boolean written = bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG
                            : Bitmap.CompressFormat.JPEG, params.compressQuality, out);
                    out.close();
                    if (written) {
                        editor.commit();
                    } else {
                        // abort drops the half-written file, so a failed compress never becomes a
                        // readable entry.
                        editor.abort();
                    }
                }
            } catch (IOException e) {
                LogUtil.error(TAG, "putBitmap - " + e);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = key == null ? null : memoryCache.get(key);
        // A recycled bitmap can no longer be drawn, so it is dropped and reported as a miss.
        if (bitmap != null && bitmap.isRecycled()) {
            memoryCache.remove(key);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Reads and decodes the bitmap stored on disk under key, or null.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (diskCacheLock) {
            awaitDiskCache();
            if (diskCache == null || key == null) {
                return null;
            }
            try {
                // The whole read and decode happen under diskCacheLock, so disk reads and writes
                // run one at a time.
                DiskLruCache.Snapshot snapshot = diskCache.get(hashKey(key));
                if (snapshot == null) {
                    return null;
                }
                InputStream in = snapshot.getInputStream(0);
                try {
                    // decodeStream gives null for data it cannot decode, and callers treat that as
                    // a miss.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    // Closing the snapshot closes its input stream too.
                    snapshot.close();
                }
            } catch (IOException e) {
                LogUtil.error(TAG, "getBitmapFromDiskCache - " + e);
            }
        }
        return null;
    }

    /**
     * Memory first, then disk; a disk hit is kept in memory for the next call.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap == null) {
            bitmap = getBitmapFromDiskCache(key);
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Empties memory and deletes the disk cache's files, then opens it again.
     */
    public void clearCache() {
        memoryCache.evictAll();
        synchronized (diskCacheLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // delete closes the cache and removes its files, so the cache has to be opened
                    // anew.
                    diskCache.delete();
                } catch (IOException e) {
                    LogUtil.error(TAG, "clearCache - " + e);
                }
                diskCache = null;
            }
            // Set before initDiskCache so that disk calls made in between wait for the reopened
            // cache.
            diskCacheStarting = true;
        }
        // Reopens on the calling thread, which touches the disk there.
        initDiskCache();
    }

    public void close() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    LogUtil.error(TAG, "close - " + e);
                }
                // diskCacheStarting stays false, so later disk calls return null at once instead
                // of waiting.
                diskCache = null;
            }
        }
    }

    /**
     * The cache folder: an absolute name is kept; otherwise it is the name under the external
     * storage root when that is mounted, else under the app's cache folder.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // E.g. "/data/x" is used unchanged, while "thumbs" becomes a folder under external storage
        // or under the cache folder.
        if (uniqueName != null && uniqueName.startsWith(File.separator)) {
            return new File(uniqueName);
        }
        if (StorageUtil.isExternalStorageAvailable()) {
            return new File(StorageUtil.getStoragePath(uniqueName));
        }
        return new File(context.getCacheDir(), uniqueName);
    }

    private static String hashKey(String key) {
        try {
            // DiskLruCache keys allow only a limited character set, so the caller's key, often a
            // url, is replaced by its 32-digit lowercase hex MD5.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a" and each of the 16 bytes
                // gives two digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The mask clears the sign bit so the key has no minus sign; e.g. hashCode -1 becomes
            // 2147483647.
            return String.valueOf(key.hashCode() & 0x7fffffff);
        }
    }
}
