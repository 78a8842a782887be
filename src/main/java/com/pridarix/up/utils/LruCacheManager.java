/*
 * Holds one process-wide bitmap cache keyed by string and measured in bytes. initialize must run
 * before getInstance, which throws otherwise. Later initialize calls keep the first instance and
 * its size.
 */
package com.pridarix.up.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

/**
 * Manages LRUCache
 */
public class LruCacheManager {

    private LruCache<String, Bitmap> cache;

    private static LruCacheManager instance = null;
    private final String tag = "LruCacheManager";

    private LruCacheManager(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();

        // Use at most 1/5th of the available application memory for the Bitmap cache

        float expectedBitmapSize = context.getResources().getDimension(R.dimen.ct) * context.getResources().getDimension(R.dimen.cv) * 4 * 10 /* number of items */;

        // The limit is the smaller of one fifth of the memory class in bytes and ten bitmaps of
        // the two dimensions at 4 bytes per pixel. For example, a memory class of 64 and
        // dimensions of 300 by 200 give min(13421772, 2400000) = 2400000, which the log below
        // shows as 2 Meg after integer division.
        final int cacheSize = Math.min((memClass * 1024 * 1024) / 5, (int) expectedBitmapSize);
        JBLog.debug(tag, "Memory Cache Size is : " + (cacheSize / (1024 * 1024)) + " Meg");

        cache = new LruCache<String, Bitmap>(cacheSize) {

            protected int sizeOfBitmap(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

        };
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LruCacheManager(context);
        }
    }

    public static LruCacheManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("LruCacheManager not initialized");
        }
        return instance;
    }

    public void clear() {
        cache.evictAll();
    }

    public void put(String key, Bitmap bitmap) {
        // Null keys are ignored by put and give null from get.
        if (key != null) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        return cache.get(key);
    }

}
