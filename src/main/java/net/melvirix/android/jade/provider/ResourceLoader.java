/*
 * Downloads resource files from a CDN URL into an app-private folder and serves them from there as
 * Files, as Bitmaps or straight into an ImageView through Ion. Each URL maps to a file in the
 * resource folder named after the file name guessed from the URL. A download is written to a
 * temporary file in the cache directory and renamed into that folder only after isServed accepts
 * the response, so a stored resource file means a finished download. Picture loading for a
 * Resource picks among its files by device RAM and can show a low-resolution file before the best
 * one.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.ResourceFile;
import net.melvirix.android.jade.util.SystemUtils;

public class ResourceLoader {

    private static final String TAG = ResourceLoader.class.getSimpleName();

    /**
     * Resource URLs are this prefix followed by a ResourceFile's file name; the field is public
     * and not final, so other code can point it elsewhere before URLs are built.
     */
    public static String RESOURCE_BASE_URL = "https://cdn.example/api/experiences-service/files/resources/";
    private static final String RESOURCE_FOLDER = "resources";

    /**
     * Blocks until the download ends, so call it off the main thread. An already stored file is
     * returned without any request. Null comes back when no resource file name can be derived, the
     * request throws, the status is not 200 or the rename fails; in the last two cases the cache
     * file is deleted.
     */
    public static File downloadFileSync(final Context context, final String url) {
        final File resourceFile = getResourceFile(context, url);
        if (resourceFile != null && !resourceFile.exists()) {
            // Downloads go to a temporary cache file first, then get moved into the resource folder
            File cacheResourceFile = getResourceCacheFile(context, url);
            try {
                // withResponse keeps the status headers so isServed can reject error bodies that
                // Ion still writes to the cache file.
                Response<File> response = Ion.with(context).load(url).write(cacheResourceFile).withResponse().get();
                File result = response.getResult();
                if (isServed(response) && result != null && result.renameTo(resourceFile)) {
                    return resourceFile;
                }
                cacheResourceFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Error occurred downloading resource synchronously", e);
            }
            // Reached when the download throws or the file can't be moved into the resource folder.
            return null;
        }
        return resourceFile;
    }

    /**
     * True when the download completed with HTTP 200; Ion writes an error page like any body.
     */
    public static boolean isServed(Response<?> response) {
        // Example: a 404 reply has no exception but code 404, so this is false and callers treat
        // the written body as unusable; missing headers also give false.
        return response.getException() == null && response.getHeaders() != null
                && response.getHeaders().code() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Asynchronous form of downloadFileSync: the future completes at once with the stored file
     * when it exists, otherwise with the renamed file or with the error.
     */
    public static com.koushikdutta.async.future.Future<File> downloadFile(final Context context, final String url) {
        final File resourceFile = getResourceFile(context, url);
        if (resourceFile != null && resourceFile.exists()) {
            SimpleFuture<File> future = new SimpleFuture<>();
            future.setComplete(resourceFile);
            return future;
        }
        File cacheResourceFile = getResourceCacheFile(context, url);
        final SimpleFuture<File> future = new SimpleFuture<>();
        Ion.with(context).load(url).write(cacheResourceFile).withResponse().setCallback(new FutureCallback<Response<File>>() {
            @Override
            public void onCompleted(Exception e, Response<File> response) {
                // A finished request with a non-200 status becomes an error here, reusing the
                // response's own exception when it has one, so the future reports a failure
                // instead of delivering an error page.
                if (e == null && !isServed(response)) {
                    e = response.getException() != null ? response.getException()
                            : new IOException("HTTP " + response.getHeaders().code() + " for " + url);
                }
                if (e != null) {
                    cacheResourceFile.delete();
                    future.setComplete(e);
                } else if (response.getResult() != null) {
                    // The future gets resourceFile, the rename target, not the cache file Ion
                    // wrote to.
                    response.getResult().renameTo(resourceFile);
                    future.setComplete(resourceFile);
                }
            }
        });
        return future;
    }

    public static com.koushikdutta.async.future.Future loadPictureFile(Context context, String url, ImageView view) {
        return loadPictureFile(context, url, view, R.drawable.placeholder);
    }

    /**
     * Shows the stored file at once when present. Otherwise the returned future belongs to the
     * download, not to the display: the bitmap reaches the view only in the callback, after the
     * move into the resource folder, and a failed or non-200 download leaves the view untouched.
     */
    public static com.koushikdutta.async.future.Future loadPictureFile(final Context context, String url, final ImageView view, final int placeholder) {
        final File resourceFile = getResourceFile(context, url);
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).placeholder(placeholder).intoImageView(view);
        }
        final File cacheResourceFile = getResourceCacheFile(context, url);
        return Ion.with(context).load(url).write(cacheResourceFile).withResponse().setCallback(new FutureCallback<Response<File>>() {
            @Override
            public void onCompleted(Exception e, Response<File> response) {
                if (e != null || !isServed(response)) {
                    Log.e(TAG, "Error occurred loading picture resource", e);
                    cacheResourceFile.delete();
                } else if (response.getResult() != null) {
                    response.getResult().renameTo(resourceFile);
                    Ion.with(context).load(resourceFile).withBitmap().smartSize(false).placeholder(placeholder).intoImageView(view);
                }
            }
        });
    }

    public static com.koushikdutta.async.future.Future loadPictureResource(Context context, Resource resource, ImageView view) {
        return loadPictureResource(context, resource, view, R.drawable.placeholder);
    }

    /**
     * Returns null for a null resource. A stored best file is shown directly; otherwise the lowest
     * file is requested first, and a callback on that future requests the best file into the same
     * view when no exception is reported. Example: on a low-RAM device getBestAvailableResource
     * already returns the lowest file, so lowRes equals hdRes and only one download runs.
     */
    public static com.koushikdutta.async.future.Future loadPictureResource(final Context context, final Resource resource, final ImageView view, final int placeholder) {
        if (resource == null) return null;
        final File resourceFile = getBestAvailableResourceFile(context, resource);
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).placeholder(placeholder).intoImageView(view);
        }
        final String lowRes = getLowestAvailableResource(resource);
        final String hdRes = getBestAvailableResource(context, resource);
        // A missing low-resolution URL, or one equal to the best URL, needs no preview step.
        if (Strings.isNullOrEmpty(lowRes) || lowRes.equals(hdRes)) {
            return loadPictureFile(context, hdRes, view, placeholder);
        } else {
            return loadPictureFile(context, lowRes, view, placeholder).setCallback(new FutureCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    if (e != null) {
                        Log.e(TAG, "Error occurred loading picture resource", e);
                    } else {
                        loadPictureFile(context, hdRes, view, placeholder);
                    }
                }
            });
        }
    }

    /**
     * When no file is stored the bitmap comes straight from the URL and nothing is written to the
     * resource folder.
     */
    public static com.koushikdutta.async.future.Future<Bitmap> loadBitmap(Context context, String url) {
        File resourceFile = getResourceFile(context, url);
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).asBitmap();
        } else {
            return Ion.with(context).load(url).withBitmap().smartSize(false).asBitmap();
        }
    }

    public static com.koushikdutta.async.future.Future<Bitmap> loadBitmap(Context context, String url, int width) {
        File resourceFile = getResourceFile(context, url);
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).resizeWidth(width).asBitmap();
        } else {
            return Ion.with(context).load(url).withBitmap().smartSize(false).resizeWidth(width).asBitmap();
        }
    }

    /**
     * Only the stored file is removed, so the next load downloads it again.
     */
    public static void deleteFile(Context context, String url) {
        File file = getResourceFile(context, url);
        try {
            file.delete();
        } catch (Exception e) {
            Log.e(TAG, "Error occurred deleting resource", e);
        }
    }

    public static String getBestAvailableResource(Context context, Resource resource) {
        boolean lowRamDevice = SystemUtils.isLowRamDevice(context);
        return getBestAvailableResource(resource, lowRamDevice);
    }
    
    /**
     * Low-RAM devices get the lowest-resolution file, others the best. Example: a file named
     * tree.jpg yields RESOURCE_BASE_URL + "tree.jpg"; null is returned for a null resource or when
     * it has no such file.
     */
    public static String getBestAvailableResource(Resource resource, boolean lowRamDevice) {
        if (resource == null) return null;
        ResourceFile file = null;
        if (lowRamDevice) {
            file = resource.getLowestAvailableFile();
        } else {
            file = resource.getBestAvailableFile();
        }
        if (file != null) {
            return RESOURCE_BASE_URL + file.file;
        }
        return null;
    }

    public static String getLowestAvailableResource(Resource resource) {
        if (resource == null) return null;
        ResourceFile file = resource.getLowestAvailableFile();
        if (file != null) {
            return RESOURCE_BASE_URL + file.file;
        }
        return null;
    }

    public static File getBestAvailableResourceFile(Context context, Resource resource) {
        String url = getBestAvailableResource(context, resource);
        if (url == null) return null;
        return getResourceFile(context, url);
    }

    /**
     * Context.getDir creates this app-private directory when it does not exist yet.
     */
    public static File getResourceFolder(Context context) {
        return context.getDir(RESOURCE_FOLDER, Context.MODE_PRIVATE);
    }

    /**
     * The name comes from the URL alone, so two URLs with the same final file name share one
     * stored file. Null is returned only when guessing the name throws; the folder lookup sits
     * outside the try.
     */
    public static File getResourceFile(Context context, String url) {
        File folder = getResourceFolder(context);
        try {
            String fileName = URLUtil.guessFileName(url, null, null);
            return new File(folder, fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a new uniquely named empty file in the cache directory with prefix cache and, as
     * suffix, the guessed name cut at its last dot; tree.jpg gives a name like cache123tree. A
     * name without a dot makes substring throw, which is caught and yields null.
     */
    public static File getResourceCacheFile(Context context, String url) {
        try {
            String fileName = URLUtil.guessFileName(url, null, null);
            return File.createTempFile("cache", fileName.substring(0, fileName.lastIndexOf('.')), context.getCacheDir());
        } catch (Exception e) {
            return null;
        }
    }
}
