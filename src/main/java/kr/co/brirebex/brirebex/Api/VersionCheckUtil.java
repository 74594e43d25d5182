/*
 * Decides whether the installed app is older than the version the server reports.
 * checkLatestVersion fetches the latest version string, reads the installed versionName, records
 * both in MainActivity and passes a Boolean needsUpdate to the callback. compareVersion does the
 * numeric, segment-by-segment comparison, and the two getters read the package's version code and
 * version name.
 */
package kr.co.brirebex.brirebex.Api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import kr.co.brirebex.brirebex.MainActivity;

import retrofit2.Call;
import retrofit2.Response;

public class VersionCheckUtil {

    private static final String TAG = "VersionCheckUtil";

    /**
     * Return values of compareVersion; checkLatestVersion turns NEEDS_UPDATE into true and
     * everything else into false.
     */
    public static final int NEEDS_UPDATE = 1;
    public static final int NEEDS_NO_UPDATE = 0;

    /**
     * The callback runs only after a successful HTTP response. On an error status or a transport
     * failure it is never called, so a caller waiting on it gets no answer.
     */
    public static void checkLatestVersion(final Context context, final Callback callback) {

        Call<String> call = NetworkUtil.getApiService().getLatestVersion();
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(
                    Call<String> call,
                    Response<String> response) {
                if (response.isSuccessful()) {
                    String latestVersion = response.body();
                    String currentVersion = getCurrentVersion(context);
                    // Stores the latest version string into MainActivity.latestVersion and the
                    // installed version into currentVersion; readers of those fields depend on
                    // this.
                    MainActivity.latestVersion = latestVersion;
                    MainActivity.currentVersion = currentVersion;
                    // If the installed version cannot be read, currentVersion is null and
                    // compareVersion answers NEEDS_NO_UPDATE, so no update is offered.
                    int versionCheckResult = compareVersion(currentVersion, latestVersion);
                    boolean needsUpdate = false;
                    if(versionCheckResult == NEEDS_UPDATE) {
                        Log.d(TAG, "NEEDS_UPDATE : " + currentVersion + " TO " + latestVersion);
                        needsUpdate = true;
                    }
                    else {
                        Log.d(TAG, "NEEDS_NO_UPDATE : " +  currentVersion + " VS " + latestVersion);
                    }
                    if(callback != null)
                        callback.callback(needsUpdate);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: checkLatestVersion: " + response.errorBody().toString());
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "FAIL: checkLatestVersion: " + t);
            }
        });

    }

    /**
     * Returns NEEDS_UPDATE when v1 is older than v2; null or non-numeric input counts as no update.
     * Example: "1.2" vs "1.2.1" pads to 1.2.0 and returns NEEDS_UPDATE.
     */
    public static int compareVersion(String v1, String v2)
    {
        if(v1 == null || v2 == null)
            return NEEDS_NO_UPDATE;

        // trim drops surrounding whitespace, such as a trailing newline in the server's string,
        // before splitting on literal dots.
        String[] vals1 = v1.trim().split("\\.");
        String[] vals2 = v2.trim().split("\\.");
        int length = Math.max(vals1.length, vals2.length);
        // missing parts count as 0; an update is needed when v1 is older than v2
        for (int i = 0; i < length; i++) {
            int part1, part2;
            try {
                // Segments compare as numbers, not text. "1.10" against "1.9" gives 10 > 9 on the
                // second segment and returns NEEDS_NO_UPDATE. "2.0" against "2" runs out of
                // segments with no difference and also returns NEEDS_NO_UPDATE.
                part1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
                part2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
            } catch (NumberFormatException e) {
                // A non-numeric segment such as "1.0-beta" can't be compared: no update.
                return NEEDS_NO_UPDATE;
            }
            if (part1 < part2) {
                return NEEDS_UPDATE;
            }
            if (part1 > part2) {
                return NEEDS_NO_UPDATE;
            }
        }
        return NEEDS_NO_UPDATE;
    }

    /**
     * Returns the integer versionCode; unlike getCurrentVersion, a missing package throws a
     * RuntimeException instead of returning null.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(
                            context.getPackageName(),
                            0
                    );
            return packageInfo.versionCode;
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the versionName string that checkLatestVersion compares, or null if the package
     * cannot be found.
     */
    public static String getCurrentVersion(Context context){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "err NameNotFoundException -> "+e.toString());
            return null;
        }
    }

}
