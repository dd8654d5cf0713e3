/*
 * Builds the image-loading setup and the thumbnail sources for shared content.
 * initGlobalImageLoader configures the shared Universal Image Loader singleton once, sizing its
 * memory cache from device RAM and its decode limit from the thumbnail side returned by
 * getThumbnailSide. getThumbnailUriStrFromURiString maps a content item and its type to a URI
 * string that loader can open, falling back to bundled drawables. getLocalVideoFrame and
 * getRoundedCornerBitmap are standalone bitmap helpers, and trimMemoryCache empties only the
 * in-memory cache.
 */
package com.teltario.zenlink.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.ConstantValue;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class ThumbnailUtils {
    /**
     * Shared bitmap format for callers: RGB_565 stores 2 bytes per pixel and no alpha channel,
     * half the memory of ARGB_8888.
     */
    public final static Bitmap.Config mBitmapConfig = Bitmap.Config.RGB_565;

    public static void initGlobalImageLoader(Context context) {
        // Guarded so repeated calls keep the first configuration; the loader singleton is
        // process-wide.
        if (!ImageLoader.getInstance().isInited()) {
            // Each thumbnail is at most one grid cell wide, so cached bitmaps are capped to a
            // square of that side through memoryCacheExtraOptions.
            int px_size = getThumbnailSide(context);
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(getLruMemoryCacheSize(context)))
                    .memoryCacheExtraOptions(px_size, px_size)
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .imageDownloader(new ShareLinkImagDownloader(context))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .build();

            // Must run before any display call on ImageLoader, or the loader has no configuration
            // to work from.
            ImageLoader.getInstance().init(config);
        }
    }

    public static void trimMemoryCache() {
        // Skips clearing when init has not happened yet, so calling this before
        // initGlobalImageLoader does nothing.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }


    public static String getThumbnailUriStrFromURiString(Context context, String slURIString, ConstantValue.ContentType slType, boolean bThumbFileByteArray) {
        String strRet = null;
        if (slURIString == null) {
            strRet = null;
        } else if (ConstantValue.ContentType.TYPE_IMAGE == slType) {
            if (!bThumbFileByteArray)
                strRet = Uri.decode(slURIString);
            else
                strRet = slURIString;
        } else if (ConstantValue.ContentType.TYPE_AUDIO == slType) {
            // A null result means no local match, so the bundled audio placeholder is used.
            strRet = Utils.getLocalAudioUri(slURIString, context);
            if (strRet == null)
                strRet = "drawable://" + R.drawable.thumb_audio;
        } else if (ConstantValue.ContentType.TYPE_VIDEO == slType) {
            strRet = Utils.getLocalVideoUri(slURIString, context);
            if (strRet == null)
                strRet = "drawable://" + R.drawable.thumb_video;
        } else if (ConstantValue.ContentType.TYPE_CONTACT == slType) {
            strRet = "drawable://" + R.drawable.thumb_contact;
        } else if (ConstantValue.ContentType.TYPE_FOLDER == slType) {
            strRet = "drawable://" + R.drawable.ic_folder;
        } else if (ConstantValue.ContentType.TYPE_FILE == slType) {
            Uri uri = Uri.parse(slURIString);

            String mimetype = null;
            // URIs with a file scheme get their MIME type from FileUtils; any other scheme asks
            // the ContentResolver.
            if (ImageDownloader.Scheme.ofUri(slURIString) == ImageDownloader.Scheme.FILE) {
                File file = new File(slURIString);
                mimetype = FileUtils.getMimeType(file);
            } else {
                mimetype = context.getContentResolver().getType(uri);
            }
            if (mimetype != null) {
                // Encodes the MIME type into an opaque "mime" URI, so the type string itself, not
                // the file, selects the thumbnail.
                uri = Uri.fromParts("mime", "//" + Uri.encode(mimetype), null);
                if (bThumbFileByteArray)
                    strRet = uri.toString();
                else
                    strRet = Uri.decode(uri.toString());
            }
        }

        return strRet;
    }

    public static int getThumbnailSide(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        Point screenSize = new Point();
        disp.getSize(screenSize);
        // Only the width is used, because the grid width depends on the screen's horizontal size.
        int screenWidth = screenSize.x;

        return LayoutUtils.getGridWidth(context, screenWidth, LayoutUtils.getMode(context));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int getLruMemoryCacheSize(Context context) {
        // ActivityManager.MemoryInfo.totalMem exists only from API 16; older devices always get
        // the small cache.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // The test is strictly greater than 1 GiB: a 2 GB device gets 16 MB, and a device
            // reporting exactly 1,073,741,824 bytes gets 4 MB.
            if (memoryInfo.totalMem > (1024l * 1024 * 1024)) {
                return 16 * 1024 * 1024;
            }
        }

        return 4 * 1024 * 1024;
    }

    /**
     * Returns null for a null URI or for any failure to read a frame; the context argument is not
     * read.
     */
    public static Bitmap getLocalVideoFrame(String uri, Context context) {
        if(uri == null) return null;
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(uri);
                // A negative time lets MediaMetadataRetriever pick a representative frame instead
                // of one at a set time.
                bitmap = retriever.getFrameAtTime(-1);
            }
            catch (IllegalArgumentException ex)
            {
                // Assume this is a corrupt video file
            }
            catch (RuntimeException ex)
            {
                // Assume this is a corrupt video file.
            }
            finally
            {
                try
                {
                    // Release runs in finally so the native retriever is freed even when reading
                    // the frame failed.
                    retriever.release();
                }
                catch (RuntimeException ex)
                {
                    // Ignore failures while cleaning up.
                }
            }
        } catch (Throwable e){

        }
        return bitmap;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size with corners of radius pixels made
     * transparent. The input bitmap is recycled, so callers must not use it afterward, except when
     * its width or height is 0, where it is returned unchanged.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if(width == 0 || height == 0) return bitmap;

        // ARGB_8888 is needed because the cut-off corners must hold transparent pixels.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();

        paint.setAntiAlias(true);

        // Clears the canvas to fully transparent so that only the rounded shape gets coverage.
        canvas.drawARGB(0, 0, 0, 0);
        // The colour only matters for its alpha; SRC_IN keeps source pixels wherever this opaque
        // mask was drawn.
        paint.setColor(color);

        // Draw the rounded mask.
        final RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // Keep only the source pixels that fall inside the rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        final Rect src = new Rect(0, 0, width, height);
        final Rect dst = src;
        // Source and destination rectangles match, so the bitmap is copied 1:1 with no scaling.
        canvas.drawBitmap(bitmap, src, dst, paint);

        if(bitmap != null )
        {
            bitmap.recycle();
        }

        return output;
    }
}
