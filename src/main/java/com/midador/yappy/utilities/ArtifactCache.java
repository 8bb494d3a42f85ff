package com.midador.yappy.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.library.YappyLogger;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the messenger's images: local attachments (file or content URIs), MMS attachments and
 * avatars from the server. Previews and avatars are kept in a memory cache. Full-size images are
 * not cached, because callers may recycle them (ServerCommunicator.PostMessage does).
 */
public class ArtifactCache {
    private static final String TAG = "ArtifactCache";
    /** Longer side of a preview when the caller gives no size. */
    private static final int PREVIEW_SIZE = 600;
    /** Longer side of a full image when the caller gives no size. */
    private static final int FULL_SIZE = 2048;

    private static ArtifactCache Instance;

    private final LruCache<String, Bitmap> memoryCache;

    private ArtifactCache() {
        // An eighth of the VM's memory, counted in KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ArtifactCache GetInstance() {
        if (Instance == null) {
            Instance = new ArtifactCache();
        }
        return Instance;
    }

    /**
     * Decodes a local image, scaled so its longer side is at most maxSize (a preview or full
     * default when null) and turned by rotation degrees (the EXIF orientation when null).
     */
    public Bitmap GetLocalFile(Uri uri, boolean preview, Integer maxSize, Integer rotation) {
        if (uri == null) {
            return null;
        }
        int size = maxSize != null ? maxSize : (preview ? PREVIEW_SIZE : FULL_SIZE);
        String key = "local|" + uri + "|" + size + "|" + rotation;
        if (preview) {
            Bitmap cached = memoryCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = GetResizedRotatedImage(uri, size, rotation);
        if (preview && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Downloads attachment number mmsNum of server message webID. A preview is scaled down to the
     * preview size and cached.
     */
    public Bitmap GetMMS(String webID, int mmsNum, boolean preview) {
        if (webID == null) {
            return null;
        }
        String key = "mms|" + webID + "|" + mmsNum;
        if (preview) {
            Bitmap cached = memoryCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = new ServerCommunicator().GetMMS(webID, mmsNum);
        if (bitmap == null) {
            return null;
        }
        if (preview) {
            bitmap = ScaleDown(bitmap, PREVIEW_SIZE);
            memoryCache.put(key, bitmap);
        } else {
            bitmap = ScaleDown(bitmap, FULL_SIZE);
        }
        return bitmap;
    }

    /**
     * Avatar of key (a contact's avatar id, or an account's unique identifier), downloaded from url
     * when one is given, otherwise by key through the server's avatar route. It is scaled to size
     * dp (when given) and cached. Returns null when there is nothing to load or the load fails.
     */
    public Bitmap GetAvatar(String key, String url, String size) {
        String source = !TextUtils.isEmpty(url) ? url : key;
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        String cacheKey = "avatar|" + key + "|" + url + "|" + size;
        Bitmap cached = memoryCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Bitmap bitmap = null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            try {
                InputStream in = new URL(source).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetAvatar " + e.toString());
            }
        } else {
            bitmap = new ServerCommunicator().GetAvatar(source);
        }
        if (bitmap == null) {
            return null;
        }

        if (!TextUtils.isEmpty(size)) {
            try {
                Context ctx = EJApp.getAppContext();
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(size),
                        ctx.getResources().getDisplayMetrics());
                if (px > 0 && (bitmap.getWidth() != px || bitmap.getHeight() != px)) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, px, px, true);
                }
            } catch (NumberFormatException e) {
                YappyLogger.e(TAG, "GetAvatar size " + size);
            }
        }
        memoryCache.put(cacheKey, bitmap);
        return bitmap;
    }

    /**
     * Decodes the image at uri (file or content), subsampled and scaled so its longer side is at
     * most maxSize, then turned by rotation degrees. With a null rotation the EXIF orientation is
     * used. Returns null when the image can't be read.
     */
    public static Bitmap GetResizedRotatedImage(Uri uri, int maxSize, Integer rotation) {
        if (uri == null) {
            return null;
        }
        Context ctx = EJApp.getAppContext();
        try {
            // Bounds first, so a large photo is subsampled while decoding.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (longer / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = ctx.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            bitmap = ScaleDown(bitmap, maxSize);

            int degrees = rotation != null ? rotation : GetExifRotation(ctx, uri);
            if (degrees % 360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            return bitmap;
        } catch (Exception e) {
            YappyLogger.e(TAG, "GetResizedRotatedImage " + uri + " " + e.toString());
        } catch (OutOfMemoryError e) {
            YappyLogger.e(TAG, "GetResizedRotatedImage out of memory " + uri);
        }
        return null;
    }

    /**
     * Scales the bitmap down (never up) so its longer side is at most maxSize, keeping the aspect
     * ratio.
     */
    private static Bitmap ScaleDown(Bitmap bitmap, int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize <= 0 || longer <= maxSize) {
            return bitmap;
        }
        double scale = (double) maxSize / longer;
        int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Degrees from the image's EXIF orientation, 0 when there is none or it can't be read.
     */
    private static int GetExifRotation(Context ctx, Uri uri) {
        ExifInterface exif = null;
        InputStream in = null;
        try {
            if ("file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = ctx.getContentResolver().openInputStream(uri);
                exif = new ExifInterface(in);
            }
            if (exif == null) {
                return 0;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
