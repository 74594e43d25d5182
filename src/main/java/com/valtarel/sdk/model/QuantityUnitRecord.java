/*
 * Holds an id, key, quantity, units and time read as strings from the cursor's current row; a
 * missing column throws, and id stays "-1" when built empty.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class QuantityUnitRecord {
    public String id = "-1";
    public String key = "";
    public String quantity = "";
    public String units = "";
    public String time = "";

    public QuantityUnitRecord(){}

    public QuantityUnitRecord(Cursor c){
        id = c.getString(c.getColumnIndexOrThrow("_id"));
        key = c.getString(c.getColumnIndexOrThrow("KEY"));
        quantity = c.getString(c.getColumnIndexOrThrow("QUANTITY"));
        units = c.getString(c.getColumnIndexOrThrow("UNITS"));
        time = c.getString(c.getColumnIndexOrThrow("TIME"));
    }
}
