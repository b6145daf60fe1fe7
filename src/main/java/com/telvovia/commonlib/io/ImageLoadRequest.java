/*
 * Holds the settings for one image load: the url, the listener, the postprocessing, optional
 * memory and file-system caches, and a cancel flag. Fields are set only through Builder, and build
 * returns the same object every time, so setters called after build change the request that was
 * built. The flag is volatile because cancel may run on one thread while ImageLoader's worker and
 * its main-thread delivery read the flag on others.
 */
package com.telvovia.commonlib.io;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * What ImageLoader is to load and whom to tell. Postprocessing 2 crops the picture to its centred
 * square; any other value keeps it as decoded.
 */
public class ImageLoadRequest {

    public interface Listener {
        void onImageLoaded(ImageLoadRequest request, Bitmap bitmap);
    }

    private String mUrl;
    private Listener mListener;
    private int mPostprocessing;
    /**
     * Keyed by url alone, and it holds the picture after postprocessing.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private String mFileSystemCache;
    private volatile boolean mCancelled = false;

    private ImageLoadRequest() {
    }

    public String getUrl() {
        return mUrl;
    }

    public Listener getListener() {
        return mListener;
    }

    public int getPostprocessing() {
        return mPostprocessing;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return mMemoryCache;
    }

    /**
     * The folder, inside the app's cache directory, that keeps the downloaded files; null to keep
     * none.
     */
    public String getFileSystemCache() {
        return mFileSystemCache;
    }

    /**
     * The listener of a cancelled request is not called.
     */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public static class Builder {
        /**
         * Created along with the builder; every setter writes straight into it.
         */
        private final ImageLoadRequest mRequest = new ImageLoadRequest();

        public Builder setUrl(String url) {
            mRequest.mUrl = url;
            return this;
        }

        public Builder setListener(Listener listener) {
            mRequest.mListener = listener;
            return this;
        }

        public Builder setPostprocessing(int postprocessing) {
            mRequest.mPostprocessing = postprocessing;
            return this;
        }

        public Builder setMemoryCache(LruCache<String, Bitmap> memoryCache) {
            mRequest.mMemoryCache = memoryCache;
            return this;
        }

        public Builder setFileSystemCache(String fileSystemCache) {
            mRequest.mFileSystemCache = fileSystemCache;
            return this;
        }

        public ImageLoadRequest build() {
            // Each call returns this same instance, not a copy.
            return mRequest;
        }
    }
}
