/*
 * Keeps decoded bitmaps in memory, keyed by URL, evicting the least recently used first, and
 * serves as Volley's ImageLoader cache. Both the capacity and each entry's size are counted in
 * kilobytes.
 */
package com.valtarel.sdk.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapCache() {
        this(calculateCacheSize());
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Returns one eighth of the heap limit in KB, the same unit sizeOf uses. For example, a 256 MB
     * heap is 262144 KB, which gives a capacity of 32768 KB.
     */
    public static int calculateCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        return maxMemory / 8;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return super.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        super.put(url, bitmap);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        // Gives the bitmap's pixel bytes in whole KB, so a bitmap under 1 KB counts as 0 toward
        // the capacity.
        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
    }
}
