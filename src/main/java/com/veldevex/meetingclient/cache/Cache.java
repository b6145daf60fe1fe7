/*
 * Shared names and limits for caching user pictures: a size-bounded in-memory LRU map and the name
 * of a folder for file copies.
 */
package com.veldevex.meetingclient.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's caches: users' pictures decoded in memory (up to 8 MB) and downloaded in the cache
 * directory.
 */
public final class Cache {

    public static final LruCache<String, Bitmap> USER_BITMAPS_MEM_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are weighed by pixel bytes, so a 256×256 ARGB_8888 bitmap costs 262144 bytes
            // and 32 such bitmaps fill the limit.
            return value.getByteCount();
        }
    };

    public static final String USER_BITMAPS_FS_CACHE = "user_bitmaps";

    private Cache() {
    }
}
