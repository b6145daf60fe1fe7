/*
 * submitRequest delivers a hit in the request's memory cache without using a worker. Otherwise one
 * of two worker threads loads and decodes the picture, crops it if asked, stores it in the memory
 * cache and delivers it. load goes through the file-system cache when the request names one,
 * downloading into a .part file that is renamed into place, and open picks the stream by url
 * scheme. deliver posts to the main looper and checks cancellation again there, so a request
 * cancelled in between is never told.
 */
package com.telvovia.commonlib.io;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.FileUtils;
import com.telvovia.commonlib.utils.ImageUtils;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures on background threads: from the memory cache, else from the file system cache,
 * else from the url (http, https, file or content), and tells the request's listener on the main
 * thread; a picture that cannot be had is told as null.
 */
public class ImageLoader {

    private static final Log.Logger LOGGER = new Log.Logger(ImageLoader.class);
    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Two threads; further requests wait in the executor's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void submitRequest(final ImageLoadRequest request) {
        final Bitmap cached = (request.getMemoryCache() != null) ? request.getMemoryCache().get(request.getUrl()) : null;
        if (cached != null) {
            // Even a cache hit goes through the posted delivery, so the listener is never called
            // from inside submitRequest.
            deliver(request, cached);
            return;
        }
        mExecutor.execute(() -> {
            // A request cancelled before a worker takes it is dropped without any delivery.
            if (request.isCancelled()) {
                return;
            }
            Bitmap bitmap = null;
            try {
                // A failure is logged, and null is delivered.
                bitmap = load(request);
            } catch (IOException | RuntimeException e) {
                LOGGER.e("Failed to load image " + request.getUrl(), e);
            }
            if ((bitmap != null) && (request.getPostprocessing() == 2)) {
                bitmap = cropToSquare(bitmap);
            }
            if ((bitmap != null) && (request.getMemoryCache() != null)) {
                // Stored after cropping, under the url only, so requests for the same url with
                // different postprocessing share one entry.
                request.getMemoryCache().put(request.getUrl(), bitmap);
            }
            deliver(request, bitmap);
        });
    }

    private void deliver(final ImageLoadRequest request, final Bitmap bitmap) {
        mHandler.post(() -> {
            if (!request.isCancelled() && (request.getListener() != null)) {
                request.getListener().onImageLoaded(request, bitmap);
            }
        });
    }

    private static Bitmap load(ImageLoadRequest request) throws IOException {
        final String url = request.getUrl();
        final String cacheName = request.getFileSystemCache();
        if (cacheName == null) {
            try (InputStream input = open(url)) {
                return ImageUtils.decodeImageStream(input);
            }
        }
        final File file = new File(new File(Application.getInstance().getCacheDir(), cacheName),
                Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (!file.isFile()) {
            FileUtils.createDirectoryForFile(file);
            // The copy goes to .part and is renamed only after it finishes, so an interrupted
            // download never leaves a file that isFile accepts.
            final File part = new File(file.getPath() + ".part");
            try (InputStream input = open(url); OutputStream output = new FileOutputStream(part)) {
                StreamUtils.copyStream(input, output, new byte[8192]);
            }
            // A failed rename becomes an IOException, so the worker delivers null.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot keep " + file);
            }
        }
        try (InputStream input = new FileInputStream(file)) {
            return ImageUtils.decodeImageStream(input);
        }
    }

    private static InputStream open(String url) throws IOException {
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 is an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return connection.getInputStream();
        }
        if ("file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        // Every other scheme, including content or none, goes to the content resolver, which may
        // return null.
        final InputStream input = Application.getInstance().getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot open " + url);
        }
        return input;
    }

    private static Bitmap cropToSquare(Bitmap bitmap) {
        final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if ((bitmap.getWidth() == size) && (bitmap.getHeight() == size)) {
            return bitmap;
        }
        // Offsets centre the square: 300x200 gives a size of 200 at x 50, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }
}
