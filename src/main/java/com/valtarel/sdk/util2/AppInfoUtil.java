/*
 * Static helpers that read and write SDK configuration for an Android app. Values come from the
 * DataKeyUtil key store, PrefManager preferences, AssetProperties asset values, the manifest's
 * application meta-data and the system Geocoder. Server URLs and the app key are chosen by
 * comparing a stored check key against a literal: on a match the stored value is used, otherwise
 * the bundled asset value. Many getters catch exceptions, print the stack trace and return a
 * fallback (a string literal, 0, null or a fixed default) instead of throwing, so callers test the
 * result rather than catch.
 */
package com.valtarel.sdk.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfoUtil {
    /**
     * Picks one of four URL sources: the mqtt_server_check key selects the key store or the asset
     * properties, and the private_protocol value selects the SSL or TCP variant within that
     * source. Example: when both match their literals, mqtt_server_ssl_url is read from the key
     * store; when neither matches, mqtt_server_url_tcp is read from the assets.
     */
    public static String getMqttServerUrl(Context context) {
        String mqttUrl;

        try {
        	String scheme = getPrivateProtocol(context) ;

            if ("".equals(DataKeyUtil.readDbKey(context, "mqtt_server_check"))) {
            	if ( "".equals(scheme) ) {
            		mqttUrl = DataKeyUtil.readDbKey(context, "mqtt_server_ssl_url");
            	} else {
            		mqttUrl = DataKeyUtil.readDbKey(context, "mqtt_server_tcp_url");
            	} 
            }
            else {
            	if ( "".equals(scheme) ) {
            		mqttUrl = AssetProperties.getAssetValue(context, "mqtt_server_url_ssl");            		
            	} else {
            		mqttUrl = AssetProperties.getAssetValue(context, "mqtt_server_url_tcp");
            	}
            }
            
            // A null from either source and any exception below end in the same normalized string,
            // so this method never returns null.
            if ( mqttUrl == null || mqttUrl.equals("") ) {
                mqttUrl = "";
            }
            
        } catch ( Exception e ) {
            e.printStackTrace();
            mqttUrl = "";
        }
        return mqttUrl;
    }

    /**
     * Reverse-geocodes one point with the device locale and returns up to three names in fixed
     * order: locality, sub-locality, thoroughfare. Geocoder is asked for at most one match, so
     * only the first address is read, and no match leaves the array empty.
     */
    public static JSONArray getLocationAddress(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        JSONArray addrArray = new JSONArray();

        // Any exception stops filling at that point, so the caller can receive fewer than three
        // entries.
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if ( addresses.size() > 0 ) {
                // one name is reused: a missing part repeats the previous part's name
                String name = "";

                if ( addresses.get(0).getLocality() != null ) {
                    name = addresses.get(0).getLocality();
                }

                if ( name != null ) {
                    addrArray.put(name);
                } else {
                    addrArray.put("");
                }

                if ( addresses.get(0).getSubLocality() != null ) {
                    name = addresses.get(0).getSubLocality();
                }

                if ( name != null ) {
                    addrArray.put(name);
                } else {
                    addrArray.put("");
                }

                if( addresses.get(0).getThoroughfare() != null ) {
                    name = addresses.get(0).getThoroughfare();
                }

                if ( name != null ) {
                    addrArray.put(name);
                } else {
                    addrArray.put("");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            // other failures are ignored and the collected parts are returned
        }
        return addrArray;
    }
    
    /**
     * Builds a message envelope holding the given id and the current time from DateUtils. If
     * either put throws, it returns null rather than a partial object, so callers must check for
     * null.
     */
    public static JSONObject buildMsgJson(String msgId){
    	JSONObject msgJson = new JSONObject();
    	
    	try{
    		msgJson.put("msgId", msgId);
    		msgJson.put("workday", DateUtils.currentDateTime());
    	} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	
    	return msgJson;
    }

    public static void setPopupActivityFlag(Context context, Boolean value) {
        DataKeyUtil.writeDbKey(context, "ispopup_activity", (value == true ? "" : ""));
    }

    public static void setRegistrationId(Context context, String value) {
        DataKeyUtil.writeDbKey(context, "registration_id", value);
    }

    /**
     * Appends one value to a JSON array kept as text under prefKey. It reads the stored text,
     * starts a new array when that text matches the literal and otherwise parses it, then writes
     * the whole array back. If the stored text is not a valid JSON array, the exception is
     * swallowed and the preference keeps its old value, so the new value is dropped.
     */
    public static void appendToPrefArray(Context context, String prefKey, Object prefContent){
    	 PrefManager prefMgr = new PrefManager(context);
    	 String tmpList = prefMgr.getString(prefKey);
    	 JSONArray jsonArray;
    	 
    	 try {
    		 if("".equals(tmpList)){
    			 jsonArray = new JSONArray();
    		 }else{
    			 jsonArray = new JSONArray(tmpList);
    		 }

    		 jsonArray.put(prefContent);
	   
    		 prefMgr.putString(prefKey, jsonArray.toString());
    	 } catch(Exception e){
    	 }
    }

    /**
     * Uses the same check-key choice as the URL getters, but neither branch normalizes its value:
     * a null from either the key store or the assets is returned as is.
     */
    public static String getAppKey(Context context) {
        String appKey;

        try {
            if ("".equals(DataKeyUtil.readDbKey(context, "app_key_check"))) {
                return DataKeyUtil.readDbKey(context, "app_key");
            }
            appKey = AssetProperties.getAssetValue(context, "app_key");
        } catch (Exception e) {
            e.printStackTrace();
            appKey = "";
        }
        return appKey;
    }

    public static void setNotiOrPopupSetting(Context context, Boolean value) {
        DataKeyUtil.writeDbKey(context, "notiorpopup_setting", (value == true ? "" : ""));
    }

    public static void setUniqueId(Context context, String uniqueId) {
        DataKeyUtil.writeDbKey(context, "unique_id", uniqueId);
    }

    /**
     * Uses the same source choice as getMqttServerUrl without the protocol split: api_server_check
     * chooses between the stored server_url and the asset api_server_url, and null or a failure
     * becomes the normalized fallback.
     */
    public static String getApiServerUrl(Context context) {
        String apiUrl;

        try {
            if ("".equals(DataKeyUtil.readDbKey(context, "api_server_check"))) {
                apiUrl = DataKeyUtil.readDbKey(context, "server_url");
            } else {
                apiUrl = AssetProperties.getAssetValue(context, "api_server_url");
            }

            if ( apiUrl == null || apiUrl.equals("") ) {
                apiUrl = "";
            }
        } catch( Exception e ) {
            e.printStackTrace();
            apiUrl = "";
        }
        return apiUrl;
    }

    /**
     * Writes to both the key store and the pref_enc_key preference; removing either write leaves
     * one of the two stores out of step.
     */
    public static void setEncKey(Context context, String value) {
        DataKeyUtil.writeDbKey(context, "", value);

        PrefManager prefMgr = new PrefManager(context);
        prefMgr.putString("pref_enc_key", value);
    }

    public static String getRegistrationId(Context context) {
        return DataKeyUtil.readDbKey(context, "registration_id");
    }

    /**
     * Stored in both the key store and pref_app_user_id, but getAppUserId reads only the key store
     * copy.
     */
    public static void setAppUserId(Context context, String userId){
        DataKeyUtil.writeDbKey(context, "app_user_id", userId);

        PrefManager prefMgr = new PrefManager(context);
        prefMgr.putString("pref_app_user_id", userId);
    }

    public static String getUniqueId(Context context){
        return DataKeyUtil.readDbKey(context, "unique_id");
    }

    /**
     * Kept only in PrefManager, unlike the license, lock, track and deny flags, which go through
     * DataKeyUtil; getDeviceCertStatus must read the same preference.
     */
    public static void setDeviceCertStatus(Context context, String status){
    	PrefManager prefMgr = new PrefManager(context);
    	prefMgr.putString("pref_devicecert_status", status);
    }

    public static String getDefaultPrefValue(Context context){
    	return DataKeyUtil.readDbKey(context, "");
    }

    public static void setLicenseFlag(Context context, String license_flag){
    	DataKeyUtil.writeDbKey(context, "license_flag", license_flag);
    }

    public static String getAppUserId(Context context) {
        return DataKeyUtil.readDbKey(context, "app_user_id");
    }
    
    public static void setSdkLockFlag(Context context, String flag) {
    	DataKeyUtil.writeDbKey(context, "sdk_lock_flag", flag);
    }
    
    public static String getCustId(Context context) {
    	return DataKeyUtil.readDbKey(context, "cust_id");
    }
    
    public static void setAppTrackFlag(Context context, String flag) {
    	DataKeyUtil.writeDbKey(context, "app_track_flag", flag);
    }

    public static Boolean isPopupActivity(Context context) {
    	return (( "".equals(DataKeyUtil.readDbKey(context, "ispopup_activity")) == true) ? true : false);
    }
    
    public static void setAppDenyFlag(Context context, String flag) {
    	DataKeyUtil.writeDbKey(context, "app_deny_flag", flag);
    }
    
    public static Boolean isNotiOrPopupSetting(Context context) {
    	return (( "".equals(DataKeyUtil.readDbKey(context, "notiorpopup_setting")) == true) ? true : false);
    }

    /**
     * Loads an asset as text and ensures it is enclosed in a script element. The opening and
     * closing tags are checked separately, so an asset with only an opening tag gets just the
     * closing tag appended. Any IOException returns the literal fallback.
     */
    public static String readAssetScript(Context context, String asset) {
        StringBuilder buf;
        try {
            InputStream input = context.getAssets().open( asset );

            int size = input.available(); // size of asset file to read
            byte[] buffer = new byte[size];

            input.read( buffer );
            input.close();

            // The 50 extra characters cover the two wrapper tags that may be added: 31 for the
            // opening tag and 9 for the closing tag, 40 in total.
            buf = new StringBuilder( size + 50 );

            // The bytes are decoded with the platform default charset.
            buf.append( new String(buffer).toString() );
            // Only presence is checked: '<script' anywhere in the text, even in the middle,
            // suppresses the opening tag.
            int pos = buf.indexOf("<script");
            if ( pos < 0 ) buf.insert(0, "<script type=\"text/javascript\">");
            pos = buf.lastIndexOf("</script>");
            if ( pos < 0 ) buf.append("</script>");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return buf.toString();
    }

    public static String getDeviceCertStatus(Context context){
    	PrefManager prefMgr = new PrefManager(context);
    	return prefMgr.getString("pref_devicecert_status");
    }

    /**
     * Returns an empty array when the stored text does not parse, because the pre-built empty
     * array survives the swallowed exception.
     */
    public static JSONArray getJsonArrayPref(Context context, String prefKey){
        PrefManager prefMgr = new PrefManager( context );
        String stmp = prefMgr.getString(prefKey);
        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray = new JSONArray(stmp);
        } catch( Exception e ) {
        }

        return jsonArray;
    }

    public static String getLicenseFlag(Context context){
    	return DataKeyUtil.readDbKey(context, "license_flag");
    }
    
    public static String getSdkLockFlag(Context context) {
    	return DataKeyUtil.readDbKey(context, "sdk_lock_flag");
    }

    public static String getAppTrackFlag(Context context) {
    	return DataKeyUtil.readDbKey(context, "app_track_flag");
    }

    public static String getAppDenyFlag(Context context) {
    	return DataKeyUtil.readDbKey(context, "app_deny_flag");
    }

    /**
     * There is no fallback here: whatever AssetProperties returns or throws reaches the caller.
     */
    public static String getGcmProjectId(Context context) {
        return AssetProperties.getAssetValue(context, "gcm_project_id");
    }

    public static String getConfigValueOrEmpty(Context context) {
        String configValue;
        try {
            configValue = AssetProperties.getAssetValue(context, "");

            if (configValue == null || configValue.equals("") || configValue == null || configValue.equals("")) {
                configValue = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            configValue = "";
        }
        return configValue;
    }

    public static String getPrivateProtocol(Context context){
    	return DataKeyUtil.readDbKey(context, "private_protocol");
    }

    /**
     * Falls back to 400 when the asset has no value or reading it fails. The result stays text,
     * and converting it is left to the caller.
     */
    public static String getMqttKeepAlive(Context context) {
        String keepAlive;
        try {
            keepAlive = AssetProperties.getAssetValue(context, "mqtt_server_keepalive");

            if ( keepAlive == null || keepAlive.equals("") ) {
                keepAlive = "400";
            }
        } catch( Exception e ) {
            e.printStackTrace();
            keepAlive = "400";
        }
        return keepAlive;
    }

    /**
     * Reads APMS_NOTI_CONTENT from the manifest application meta-data and trims it. A missing
     * meta-data bundle or key makes the chained call throw, and that case yields an empty string.
     */
    public static String getNotiContent(Context context){
        String notiContent;

        PackageManager pm = context.getPackageManager();

        try {
        	notiContent = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("APMS_NOTI_CONTENT").toString().trim();
        } catch ( Exception e ) {
            notiContent = "";
            e.printStackTrace();
        }
    	return notiContent;
    }

    /**
     * The meta-data value is unboxed through an Integer cast. A missing key or a non-integer value
     * throws, and the method returns 0, an id Android never assigns to a resource.
     */
    public static int getIconResId(Context context) {
    	int resId;
    	PackageManager pm = context.getPackageManager();
    	try {
            resId = (int)pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("APMS_SET_ICON");
        } catch ( Exception e ) {
            resId = 0;
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Uses the same lookup and 0 fallback as getIconResId, for APMS_SET_LARGE_ICON.
     */
    public static int getLargeIconResId(Context context){
    	int resId;
    	PackageManager pm = context.getPackageManager();
    	try {
    		resId = (int)pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("APMS_SET_LARGE_ICON");
        } catch ( Exception ex ) {
            resId = 0;
            ex.printStackTrace();
        }
        return resId;
    }

    /**
     * Uses the same lookup and 0 fallback as getIconResId, for APMS_SET_NOTI_SOUND.
     */
    public static int getNotiSoundResId( Context context ) {
    	int resId;

        PackageManager pm = context.getPackageManager();
        try {
        	resId = (int)pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("APMS_SET_NOTI_SOUND");
        } catch ( Exception e ) {
            resId = 0;
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Uses the same pattern as getNotiContent, for APMS_NOTI_BACK.
     */
    public static String getNotiBack( Context context ) {
    	String notiBg;

        PackageManager pm = context.getPackageManager();

        try {
        	notiBg = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("APMS_NOTI_BACK").toString().trim();
        } catch ( Exception e ) {
        	notiBg = "";
            e.printStackTrace();
        }
    	return notiBg;
    }

    /**
     * Returns the application's label from the package manager, or the package name when the info
     * lookup fails. Flags 0 are enough because only the label is read.
     */
    public static String getAppName(Context context) {
    	final PackageManager pm = context.getPackageManager();
    	ApplicationInfo ai = null;

        try {
            ai = pm.getApplicationInfo( context.getApplicationInfo().packageName, 0 );
        } catch( PackageManager.NameNotFoundException pnf ) {
        	return context.getPackageName();
        } catch ( final Throwable t ) {
        	return context.getPackageName();
        }
        return (String)( ai != null ? pm.getApplicationLabel(ai) : context.getPackageName() );
    }
}
