/*
 * Singleton image loader built on ImageWorker that fetches image bytes through an
 * ImageBytesFetcher, decodes them downsampled, cropped to the requested size and rotated, and
 * keeps results in an ImageCache. The constructor picks a disk-backed cache under cacheDirName
 * when external storage is available and a memory-only one otherwise, so setCacheDirName must run
 * before the first getInstance. displayImage hands requests to the worker and records each view in
 * pendingViews and viewRequests, cancelling the oldest once more than 99 are queued, while
 * CacheRemoveListener prunes both when the worker removes a view. The synchronous getters check
 * the cache first, fetch on the calling thread on a miss, and store the result unless it matches
 * defaultDrawable.
 */
package net.dx.imagecache.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import net.dx.frameworks.imagecache.ImageCache;
import net.dx.frameworks.imagecache.ImageRequest;
import net.dx.frameworks.imagecache.ImageWorker;
import net.dx.frameworks.libimagecache.R;

import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;
import net.dx.utils.FileUtil;
public class ImageCacheManager extends ImageWorker {

    static final String TAG = ImageCacheManager.class.getSimpleName();

    /**
     * Shared instance, created lazily by getInstance and reset to null by destroy; displayImage
     * and the synchronous getters go through it rather than through this.
     */
    private static ImageCacheManager instance;
    private ImageSource fetcher;

    /**
     * Read only by the constructor and getCacheSize; it is null until setCacheDirName is called.
     */
    private static String cacheDirName = null;

    public static void setCacheDirName(String name) {
        cacheDirName = name;
    }

    /**
     * Only the first call builds the manager; later calls return it and ignore their context until
     * destroy clears the instance.
     */
    public static ImageCacheManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ImageCacheManager(context);
        }
        return instance;
    }

    /**
     * Returns the current instance without creating one, so the result is null before the first
     * getInstance and after destroy.
     */
    public static ImageCacheManager peekInstance() {
        return instance;
    }

    // 默认图片
    private Drawable defaultDrawable;
    /**
     * Package-private, like pendingViews, so CacheRemoveListener can remove entries; holds the
     * latest request per view, and a view shown again replaces its earlier entry.
     */
    Map<ImageView, ImageRequest> viewRequests;
    /**
     * Views passed to displayImage, oldest first, with a capacity of 100; displayImage polls once
     * the queue holds more than 99, so its add always finds room.
     */
    Queue<ImageView> pendingViews;
    private Context context;

    protected ImageCacheManager(final Context context) {
        super(context);
        this.context = context;
        this.pendingViews = new ArrayBlockingQueue<ImageView>(100);
        this.viewRequests = new HashMap<ImageView, ImageRequest>();
        fetcher = new ImageBytesFetcher(context);
        // 使用SD卡作为缓存
        if (StorageUtil.isExternalStorageAvailable()) {
            ImageCache.CacheParams config = new ImageCache.CacheParams(context, cacheDirName);
            config.compressQuality = 50;
            addImageCache(config);
        } else {
            // Without external storage the disk cache is switched off and only a memory cache is
            // kept, under the name "cacle" as written.
            ImageCache.CacheParams config = new ImageCache.CacheParams(context, "cacle");
            config.diskCacheEnabled = false;
            config.memCacheSize = 1024 * 1024;
            config.compressQuality = 50;
            addImageCache(config);
        }
        // Lets the worker's removal callback keep pendingViews and viewRequests in step with the
        // views it drops.
        setCacheRemoveListener(new CacheRemoveListener(this));
    }

    /**
     * Worker-side load for one request; it returns null when the fetch fails or the decoded bitmap
     * has already been recycled, and otherwise returns the sized and rotated bitmap.
     */
    @Override
    protected Bitmap loadBitmap(final ImageRequest request) {
        LogUtil.info(TAG, "取网络or内存卡==" + request.url);
        ImageResult result = fetchResult(request);
        if (result == null || result.bitmap.isRecycled()) {
            return null;
        }
        return result.bitmap;
    }

    /**
     * drawableId becomes the worker's loading image and resId becomes defaultDrawable, which the
     * getters compare results against; an OutOfMemoryError is swallowed and skips whichever step
     * has not yet run.
     */
    public void setPlaceholder(int drawableId, int resId) {
        try {
            defaultDrawable = context.getResources().getDrawable(resId);
            setLoadingImage(drawableId);
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Copies the url into both request.uri and the result, then downloads and decodes; it returns
     * null, after logging the url, when no bitmap comes back or any Exception is thrown.
     * decodeSampledBitmap has already turned an OutOfMemoryError into a null bitmap.
     */
    private ImageResult fetchResult(final ImageRequest request) {
        ImageResult imageResult = new ImageResult();
        imageResult.url = request.uri = request.url;

        try {
            Bitmap bitmap = downloadBitmap(request);
            if (bitmap != null) {
                imageResult.bitmap = bitmap;
            } else {
                LogUtil.error(TAG, "load from web fail: " + imageResult.url);
                imageResult = null;
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "url=" + imageResult.url);
            LogUtil.printException(e);
            imageResult = null;
        }

        return imageResult;
    }

    /**
     * A cache hit returns at once; on a miss the image is fetched synchronously with no size set
     * on the request, and null is returned if the fetch fails.
     */
    public Bitmap getBitmap(final String url) {
        Bitmap bitmap = instance.getImageCache().getBitmap(url);
        if (bitmap == null) {
            ImageRequest request = new ImageRequest();
            request.url = url;
            ImageResult result = fetchResult(request);
            if (result == null) {
                return null;
            }
            // 加载失败,用户头像不缓存
            if (DrawableUtil.toDrawable(result.bitmap, context) == defaultDrawable) {
                LogUtil.warn(TAG, "加载用户头像失败=" + url);
            } else {
                instance.getImageCache().putBitmap(url, result.bitmap);
            }
            bitmap = result.bitmap;
        }
        return bitmap;
    }

    /**
     * A null byte array from the fetcher yields null without any decode; the request's width,
     * height and rotation drive the decode.
     */
    private Bitmap downloadBitmap(final ImageRequest request) throws Exception {
        final byte[] bytes = fetcher.fetch(request);
        Bitmap bitmap = null;
        if (bytes != null) {
            bitmap = decodeSampledBitmap(bytes, 0, bytes.length, request.width,
                                         request.height, request.rotation);
        }
        return bitmap;
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, and the second decodes with the
     * computed sample size, then crops to width x height and rotates by degree. A width of 0 makes
     * the image's own size the target. It returns null if decoding fails or memory runs out.
     */
    public static Bitmap decodeSampledBitmap(final byte[] data, final int offset, final int length, int width,
            int height, int degree) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            BitmapFactory.decodeByteArray(data, offset, length, options);
            // Only width is tested, so a zero width with a nonzero height still takes both values
            // from the image.
            if (width == 0) {
                width = options.outWidth;
                height = options.outHeight;
            }
            options.inSampleSize = calculateInSampleSize(options, width, height);
            LogUtil.info(TAG, "options.inSampleSize=" + options.inSampleSize + " outWidth=" + options.outWidth
                        + " outHeight=" + options.outHeight + " width=" + width + " height=" + height);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
            if (bitmap != null) {
                // Crops and scales to exactly width x height, and recycles the intermediate decoded
                // bitmap.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                bitmap = rotateBitmap(thumbnail, degree);
            }
        } catch (OutOfMemoryError oom) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Rotates about the bitmap's centre with filtering and recycles the input, so callers must use
     * only the returned bitmap; a zero angle or a null bitmap returns the argument unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, final int rotate) {
        // 旋转图片 动作
        if (rotate != 0) {
            if (bitmap != null) {
                Matrix m = new Matrix();
                m.setRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                Bitmap rotated =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
        }
        return bitmap;
    }

    /**
     * Starts from the rounded ratio of the shorter side, then raises the factor until the sampled
     * pixel count is at most twice the target area. For a 1000x800 image and a 200x200 target,
     * round(800/200)=4 and 800000/16=50000 is not above 80000, so the result is 4. For 1000x400 to
     * 100x100, a factor of 4 gives 25000, which is above 20000, and 5 gives 16000, so the result
     * is 5. A rounded ratio of 0 makes the first check divide by zero, and the loop then lifts the
     * factor to 1.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if ((height > reqHeight) || (width > reqWidth)) {
            if (width > height) {
                inSampleSize = Math.round((float) height / reqHeight);
            } else {
                inSampleSize = Math.round((float) width / reqWidth);
            }
            float totalPixels = height * width;
            float maxPixels = reqWidth * reqHeight * 2;
            // 采样后像素数不超过目标尺寸的两倍
            while (totalPixels / (inSampleSize * inSampleSize) > maxPixels) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * An empty or null url only sets the placeholder resource and records nothing. Otherwise the
     * request goes to the worker through the shared instance, and the view is recorded in both
     * collections.
     */
    public void displayImage(String url, ImageView imageView, int width, int height, int placeholder) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholder);
        } else {
            final ImageRequest request = new ImageRequest();
            request.url = url;
            request.width = width;
            request.height = height;
            request.placeholder = placeholder;

            instance.loadImage(request, imageView);
            pendingViews.add(imageView);
            viewRequests.put(imageView, request);
            // For example, the 100th tracked view brings the size to 100, so the first view is
            // polled and its request cancelled, leaving 99.
            if (pendingViews.size() > 99) {
                ImageView view = pendingViews.poll();
                ImageRequest oldrequest = viewRequests.remove(view);
                if (oldrequest != null) {
                    cancelWork(oldrequest, view);
                }
            }
        }
    }

    /**
     * The square target comes from the cache_icon dimension, truncated to int, with a placeholder
     * of -1.
     */
    public void displayImage(String url, ImageView imageView) {
        int size = (int) context.getResources().getDimension(R.dimen.cache_icon);
        displayImage(url, imageView, size, size, -1);
    }

    public void displayImage(String url, ImageView imageView, int placeholder) {
        int size = (int) context.getResources().getDimension(R.dimen.cache_icon);
        displayImage(url, imageView, size, size, placeholder);
    }

    public void displayImage(String url, ImageView imageView, int width, int height) {
        displayImage(url, imageView, width, height, -1);
    }

    /**
     * Cancels the request of every queued view that still has a map entry, then empties both
     * collections; a view whose entry is already gone is only cleared.
     */
    public void cancelAll() {
        ImageRequest oldrequest;
        for (ImageView view : pendingViews) {
            oldrequest = viewRequests.remove(view);
            if (oldrequest != null) {
                cancelWork(oldrequest, view);
            }
        }
        pendingViews.clear();
        viewRequests.clear();
    }

    /**
     * Measures the directory with FileUtil.getTotalSize and then calls clearCache, so the figure
     * returned is the one taken before clearing.
     */
    public long getCacheSize() {
        File dir = ImageCache.getDiskCacheDir(context, cacheDirName);
        LogUtil.info(TAG, dir.getAbsolutePath());
        long ret = FileUtil.getTotalSize(dir);
        clearCache();
        return ret;
    }

    /**
     * Stops worker tasks, clears and closes the cache, and nulls the shared instance so the next
     * getInstance builds a fresh manager.
     */
    public void destroy() {
        setExitTasks(true);
        clearCache();
        closeCache();
        instance = null;
    }

    /**
     * Blocks on the network and returns null on any exception. The stream is closed in finally.
     */
    public Drawable loadDrawable(String url) {
        Drawable drawable = null;
        InputStream is = null;
        try {
            is = new URL(url).openStream();
            drawable = Drawable.createFromStream(is, "image.jpg");
        } catch (Exception e) {
            LogUtil.printException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return drawable;
    }

    /**
     * Like getBitmap, but decodes the bytes at full size with no sampling, cropping or rotation;
     * fetchResultRaw always returns a result object, whose bitmap is null when the fetch failed.
     */
    public Bitmap fetchBitmap(final String url) {
        Bitmap bitmap = instance.getImageCache().getBitmap(url);
        if (bitmap == null) {
            ImageRequest request = new ImageRequest();
            request.url = url;
            ImageResult result = fetchResultRaw(request);
            // 加载失败
            if (DrawableUtil.toDrawable(result.bitmap, context) == defaultDrawable) {
                LogUtil.warn(TAG, "获取图片失败=" + url);
            } else {
                instance.getImageCache().putBitmap(url, result.bitmap);
            }
            bitmap = result.bitmap;
        }
        return bitmap;
    }

    /**
     * Synchronous, sized variant of getBitmap; a placeholder of -1 leaves the request's own
     * placeholder untouched, and a cache hit ignores width and height. It returns null when the
     * fetch fails.
     */
    public Bitmap loadBitmap(final String url, int width, int height, int placeholder) {
        Bitmap bitmap = instance.getImageCache().getBitmap(url);
        if (bitmap == null) {
            ImageRequest request = new ImageRequest();
            request.url = url;
            request.width = width;
            request.height = height;
            if (placeholder != -1) {
                request.placeholder = placeholder;
            }
            ImageResult result = fetchResult(request);
            if (result == null) {
                return null;
            }
            // 加载失败
            if (DrawableUtil.toDrawable(result.bitmap, context) == defaultDrawable) {
                LogUtil.warn(TAG, "获取图片失败=" + url);
            } else {
                instance.getImageCache().putBitmap(url, result.bitmap);
            }
            bitmap = result.bitmap;
        }
        return bitmap;
    }

    /**
     * Unlike fetchResult, a failure keeps the result object with a null bitmap instead of
     * returning null; exceptions are logged and swallowed.
     */
    private ImageResult fetchResultRaw(final ImageRequest request) {
        ImageResult imageResult = new ImageResult();
        imageResult.url = request.uri = request.url;
        try {
            Bitmap bitmap = downloadRaw(request);
            if (bitmap != null) {
                imageResult.bitmap = bitmap;
            } else {
                LogUtil.error(TAG, "load from web fail: " + imageResult.url);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "url=" + imageResult.url);
            LogUtil.printException(e);
        }

        return imageResult;
    }

    /**
     * Plain full-size decode; a null byte array throws NullPointerException here, which
     * fetchResultRaw catches.
     */
    private Bitmap downloadRaw(final ImageRequest request) throws Exception {
        byte[] rawData = fetcher.fetch(request);
        return BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
    }
}
