package com.valtarel.sdk.cache;

import android.graphics.Bitmap;
import android.support.v4.g.g;

import com.a.b.a.f;

public class BitmapCache extends g<String, Bitmap> implements f.b_2 {
    public BitmapCache() {
        this(calculateCacheSize());
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    public static int calculateCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        return maxMemory / 8;
    }

    @Override
    public Bitmap a(String url) {
        return super.a(url);
    }

    @Override
    public void a(String url, Bitmap bitmap) {
        super.a(url, bitmap);
    }

    @Override
    protected int b(String url, Bitmap bitmap) {
        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
    }
}
