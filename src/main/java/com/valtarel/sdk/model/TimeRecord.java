/*
 * Holds a row id, key and time; VisitSender sends key and time and uses id to delete the row after
 * a "000" reply.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class TimeRecord {
    public String id = "-1";
    public String key = "";
    public String time = "";

    public TimeRecord(){}

    public TimeRecord(Cursor c){
        id = c.getString(c.getColumnIndexOrThrow("_id"));
        key = c.getString(c.getColumnIndexOrThrow("KEY"));
        time = c.getString(c.getColumnIndexOrThrow("TIME"));
    }
}
