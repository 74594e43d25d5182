/*
 * Holds an id, key and value read as strings from the cursor's current row; id stays "-1" when
 * built empty.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class SettingRecord {
    public String id = "-1";
    public String key = "";
    public String value = "";

    public SettingRecord(){}

    public SettingRecord(Cursor c){
        id = c.getString(c.getColumnIndexOrThrow("_id"));
        key = c.getString(c.getColumnIndexOrThrow("KEY"));
        value = c.getString(c.getColumnIndexOrThrow("VALUE"));
    }
}
