/*
 * Supplies SDK settings and environment strings: a per-process random UUID, the channel key,
 * server URL and image name read from the apms.properties asset, the network operator and a locale
 * tag. Only the channel key falls back to the local database when the asset value is empty.
 */
package com.valtarel.sdk.util2;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

public class SdkInfo {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static String uuidCache = null;

    public static String getOrCreateUuid(){
        // Created once per process and kept only in this static field, so a new process gets a new
        // value.
        if(uuidCache == null) {
            uuidCache = UUID.randomUUID().toString();
        }
        return uuidCache;
    }

    public static String getChannelKey(Context context) {
        String sTmpReturn = "";
        try{
            sTmpReturn = AssetProperties.getAssetValue(context, "tas_channel_key");
            if(StringUtils.isEmpty(sTmpReturn)){
                sTmpReturn = DataKeyUtil.readDbKey(context, "tas_channel_key");
            }
        }catch (Exception e){
            e.printStackTrace();
            sTmpReturn = "";
        }
        return sTmpReturn;

    }

    public static String getServerUrl(Context context) {
        String sTmpReturn = "";
            try{
                sTmpReturn = AssetProperties.getAssetValue(context, "tas_server_url");
                // getAssetValue returns "" for a missing key or failed load, and that passes
                // through unchanged.
                if(sTmpReturn == null || sTmpReturn.equals("")){
                    sTmpReturn = "";
                }
            }catch (Exception e){
                e.printStackTrace();
                sTmpReturn = "";
            }
        return sTmpReturn;
    }

    public static String getImageName(Context context) {
        String sTmpReturn = "";
        try{
            sTmpReturn = AssetProperties.getAssetValue(context, "tas_image_name");
            if(sTmpReturn == null || sTmpReturn.equals("")){
                sTmpReturn = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            sTmpReturn = "";
        }
        return sTmpReturn;
    }

    public static String getNetworkOperator(Context context) {
        String ret = "";

        TelephonyManager mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ret = mTelManager.getNetworkOperatorName();
        // Returns "none" only when the operator name is null; an empty name passes through.
        return ret == null ? "none" : ret;
    }

    public static String getLocaleTag(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        // Language and country joined by a hyphen, e.g. "ko-KR"; an empty country gives "ko-".
        return locale.getLanguage() + "-" + country;
    }

}
