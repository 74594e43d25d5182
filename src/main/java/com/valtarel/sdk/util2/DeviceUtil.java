/*
 * Reads device and environment facts: API level, mobile and Wi-Fi connectivity, screen size, OS
 * and app versions, model and a root probe. It also derives a device identifier and stores it
 * through AppInfoUtil. updateUuidIfNeeded checks the stored value and the enable_ApmsUUID asset
 * flag, then calls createDeviceUuid, which hashes ANDROID_ID and falls back to model and serial or
 * to telephony identifiers. Identifiers come back as 36-character strings, or as "" when none can
 * be built.
 */
package com.valtarel.sdk.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtil {

    public static boolean isSdkAtLeast16(){
        boolean 	bUse = true;

        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) bUse =false;
        } catch (Exception e) {
        }

        return bUse;
    }

    public static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Connecting counts as connected; a device with no mobile network info returns false.
        if(mobile != null && mobile.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    public static int[] getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height= display.getHeight();
        int[] arr = {width, height};
        return arr;
    }

    public static String getOsVersion(){
        String ret = "";

        try{
            Build.VERSION osVerInfo = new Build.VERSION();
            ret = osVerInfo.RELEASE;
        }catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(wifi != null && wifi.isConnectedOrConnecting())
            return true;
        return false;
    }

    public static String getModel() {
        return android.os.Build.MODEL;		//Build.MODEL으로 기기 모델명 출력
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    public static String isRooted() {
        try {
            // Reports "Y" when a process named su can be started at all; it is destroyed at once
            // and its output is never read.
            Runtime.getRuntime().exec(new String[] {"su"}).destroy();
            return "Y";
        } catch (Exception e) {
            return "N";
        }
    }

    public static boolean updateUuidIfNeeded(Context context) {
        String strOldUUID = AppInfoUtil.getUniqueId(context);
        // A stored ID of two or more characters after trimming is kept, and the method returns
        // false.
        if (strOldUUID.trim().length() > 1){
            Logger.logInfo("strOldUUID is exists, strOldUUID : " + strOldUUID);
            return false;
        }

        String enableApmsUUID = AssetProperties.getAssetValue(context, "enable_ApmsUUID").trim();
        // Proceeds when the flag is "Y" or absent, since getAssetValue returns "" for a missing
        // key; any other value stops the update.
        if (!(enableApmsUUID.equals("Y")) && !enableApmsUUID.isEmpty()) {
            return false;
        }

        String strNewUUID = createDeviceUuid(context);
        // If createDeviceUuid returns "" and the stored value is also "", nothing is written and
        // false is returned.
        if(strOldUUID.equals(strNewUUID)){
            return false;
        }else{
            Logger.logInfo("ChangeNewUUID : " + strNewUUID);
            AppInfoUtil.setUniqueId(context, strNewUUID);
            return true;
        }
    }

    @SuppressLint("HardwareIds")
    private static String getSerial(){
        // Empty string when the build reports Build.UNKNOWN as its serial.
        return Build.SERIAL.equals(Build.UNKNOWN) ? "" : Build.SERIAL;
    }


    private static String getTelephonyUuid(Context context){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null identifier into the text "null", so the hashCode calls
        // below cannot fail on it.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        long mostSigBits = androidId.hashCode();
        // The device ID hash fills the upper 32 bits and the SIM serial hash the lower 32; masking
        // with 0xffffffffL stops a negative int hash from sign-extending over the upper half.
        long leastSigBits = ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL);
        UUID deviceUUID = new UUID(mostSigBits, leastSigBits);

        int padCount = 36 - deviceUUID.toString().length();

        StringBuilder strUId = new StringBuilder();
        strUId.append(deviceUUID.toString());

        for(int i = 0; i < padCount;i++){
            strUId.append("0");
        }

        return strUId.toString();
    }

    private static String createDeviceUuid(Context context){
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder strUId = new StringBuilder();
        UUID deviceUUID = null;
        try {
            // Normally the ID is a name-based (MD5, version 3) UUID of the UTF-8 bytes of
            // ANDROID_ID; only one fixed ANDROID_ID value takes the fallback branch.
            if(!"9774d56d682e549c".equals(androidID)){
                deviceUUID = UUID.nameUUIDFromBytes(androidID.getBytes("utf8"));
            }else{
                Logger.logWarn("Not Support Devices Create androidID");
                // Up to API 25 the fallback hashes serial and model; newer releases use telephony
                // identifiers only when READ_PHONE_STATE is granted, and otherwise no UUID is
                // built.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    final String model, serial;
                    model = "" + getModel();
                    serial = "" + getSerial();
                    deviceUUID = new UUID(androidID.hashCode(),
                            ((long)serial.hashCode() << 32) | (model.hashCode() & 0xffffffffL));
                }else {
                    int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE);
                    if (hasPermission == PackageManager.PERMISSION_GRANTED){
                        Logger.logInfo("PERMISSION_GRANTED");
                        return getTelephonyUuid(context);
                    }else {
                        Logger.logInfo("PERMISSION_DENIED");
                        Logger.logError("Not Support Devices Create UUID");
                    }
                }
            }

            if(deviceUUID == null) return "";


            // A UUID's text form is 36 characters, and the loop fills any shortfall with '0' so
            // the result has that length.
            int padCount = 36 - deviceUUID.toString().length();
            strUId.append(deviceUUID.toString());

            for(int i = 0; i < padCount;i++){
                strUId.append("0");
            }
        } catch (UnsupportedEncodingException e) {
            e.getStackTrace();
            return "";
        }
        return strUId.toString();
    }
}
