/*
 * Checks that BitmapCache counts size in kilobytes and evicts the least recently used bitmap when
 * full.
 */
package com.valtarel.sdk.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Test
    public void sizesInKilobytesAndEvictsTheOldest() {
        BitmapCache cache = new BitmapCache(100);
        cache.putBitmap("a", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        cache.putBitmap("b", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertNotNull(cache.getBitmap("a"));
        // Each 100×100 ARGB_8888 bitmap is 40000 bytes, about 39 KB. Two fit in 100 (78), a third
        // makes 117, so one is evicted; reading a made b the oldest, so b goes.
        cache.putBitmap("c", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertNull(cache.getBitmap("b"));
        assertNotNull(cache.getBitmap("a"));
        assertNotNull(cache.getBitmap("c"));
    }
}
