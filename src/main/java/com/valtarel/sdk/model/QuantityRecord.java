/*
 * Holds an id, key, quantity and time read as strings from the cursor's current row; id stays "-1"
 * when built empty.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class QuantityRecord {
    public String id = "-1";
    public String key = "";
    public String quantity = "";
    public String time = "";

    public QuantityRecord(){}

    public QuantityRecord(Cursor c){
        id = c.getString(c.getColumnIndexOrThrow("_id"));
        key = c.getString(c.getColumnIndexOrThrow("KEY"));
        quantity = c.getString(c.getColumnIndexOrThrow("QUANTITY"));
        time = c.getString(c.getColumnIndexOrThrow("TIME"));
    }
}
