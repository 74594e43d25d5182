/*
 * Keeps one location fix in shared preferences through PrefManager: the Context constructor loads
 * it, save writes it back, and both do nothing for a null context.
 */
package com.valtarel.sdk.model;

import android.content.Context;

import com.valtarel.sdk.util2.PrefManager;

public class GeoRecord {
    public String id = "-1";
    public String geoId = "";
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public String createdAt= "";
    public String inOut = "";


    public GeoRecord(){}

    public GeoRecord(Context context){
        if(context == null) return;
        PrefManager pm = new PrefManager(context);
        geoId = pm.getString("geo_id").trim();
        latitude = pm.getDouble("latitude");
        longitude = pm.getDouble("longitude");
        inOut = pm.getString("InOut").trim();
        createdAt = pm.getString("created_at").trim();
    }

    public void save(Context context){
        if(context == null) return;
        PrefManager pm = new PrefManager(context);
        // Empty strings and coordinates of exactly 0.0 are skipped, so they never overwrite stored
        // values: a record with geoId "" and latitude 37.5 writes only latitude and keeps the old
        // geo_id.
        if(geoId != null && !"".equals(geoId))
            pm.putString("geo_id", geoId);
        if (latitude != 0.0)
            pm.putDouble("latitude", latitude);
        if (longitude != 0.0)
            pm.putDouble("longitude", longitude);
        if(inOut != null && !"".equals(inOut))
            pm.putString("InOut", inOut);
        if(createdAt != null && !"".equals(createdAt))
            pm.putString("created_at", createdAt);
    }
}
