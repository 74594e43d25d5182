/*
 * Covers two device and app info edge cases. The first is the notification texts when the manifest
 * has no meta-data. The second is the unique id on an SDK 25 device whose ANDROID_ID is the fixed
 * value set below; there, ids built for different Build.SERIAL values must differ.
 */
package com.valtarel.sdk.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;

import com.valtarel.sdk.SdkRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppAndDeviceInfoTest {
    @Rule public SdkRule sdk = new SdkRule();

    @Test
    public void notificationTextsAreEmptyWithoutTheManifestsMetaData() {
        // Nulling the metaData bundle must give empty strings for both texts, not a failure.
        shadowOf(sdk.app.getPackageManager()).getInternalMutablePackageInfo(sdk.app.getPackageName()).applicationInfo.metaData = null;
        assertEquals("", AppInfoUtil.getNotiContent(sdk.app));
        assertEquals("", AppInfoUtil.getNotiBack(sdk.app));
    }

    private String uuidOfSerial(String serial) {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        // Clearing the stored id makes updateUuidIfNeeded derive a new one from the serial that
        // was just set.
        AppInfoUtil.setUniqueId(sdk.app, "");
        DeviceUtil.updateUuidIfNeeded(sdk.app);
        return AppInfoUtil.getUniqueId(sdk.app);
    }

    @Test
    public void oldDevicesWithTheSharedAndroidIdGetTheirSerialInTheUuid() {
        Settings.Secure.putString(sdk.app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowBuild.setModel("SM-G930F");
        int sdkInt = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 and restored in finally, so later tests in the same runner see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertNotEquals(uuidOfSerial("A1"), uuidOfSerial("B2"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
    }
}
