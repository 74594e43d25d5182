/*
 * Reads string values from the apms.properties asset. Each getAssetValue call reloads the whole
 * file into the shared static Properties before the lookup, so every read opens the asset again.
 */
package com.valtarel.sdk.util2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetProperties {

    private static Properties oProperties;

    public static String getAssetValue(Context context, String key){
        loadProperties(context);
        String sValue = oProperties.getProperty(key);
        // A missing key, an empty value or a failed load all come back as "" rather than null.
        return sValue == null || StringUtils.isEmpty(sValue) ? "" : sValue;
    }

    private static void loadProperties(Context context){
        try {
            oProperties = new Properties();
            AssetManager am = context.getAssets();
            InputStream input = am.open("apms.properties");
            oProperties.load(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
