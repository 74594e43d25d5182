/*
 * Holds a key and value read by column name from the cursor's current row; a missing column
 * throws.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class KeyValueRecord {
    public String key = "";
    public String value = "";

    public KeyValueRecord(){}

    public KeyValueRecord(Cursor c){
        key = c.getString(c.getColumnIndexOrThrow("KEY"));
        value = c.getString(c.getColumnIndexOrThrow("VALUE"));
    }
}
