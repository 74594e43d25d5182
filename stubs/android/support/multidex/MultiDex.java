// Stand-in for the Android support library's MultiDex: this platform loads every class itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * Does nothing in this stub; the library's install loads secondary dex files on older Android.
     */
    public static void install(Context context) {
    }
}
