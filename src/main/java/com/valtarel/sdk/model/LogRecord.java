/*
 * Maps one log row into fields, choosing which columns to read from its LOG_TYPE_FLAG.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class LogRecord {
    public String id = "-1";
    public String date = "";
    public String time = "";
    public String logType = "";
    public String api = "";
    public String param = "";
    public String result = "";
    public String privateLog = "";

    public LogRecord(){}

    public LogRecord(Cursor c){
        id = c.getString(c.getColumnIndexOrThrow("_ID"));
        logType = c.getString(c.getColumnIndexOrThrow("LOG_TYPE_FLAG"));
        // Flag "A" reads date, time, API, PARAM and RESULT; "P" reads date, time and PRIVATELOG;
        // any other flag leaves all but id and logType at their empty defaults, so those columns
        // need not exist for it.
        if("A".equals(logType)){
            date = c.getString(c.getColumnIndexOrThrow("_DATE"));
            time = c.getString(c.getColumnIndexOrThrow("_TIME"));
            api = c.getString(c.getColumnIndexOrThrow("API"));
            param = c.getString(c.getColumnIndexOrThrow("PARAM"));
            result = c.getString(c.getColumnIndexOrThrow("RESULT"));
        }else if("P".equals(logType)){
            date = c.getString(c.getColumnIndexOrThrow("_DATE"));
            time = c.getString(c.getColumnIndexOrThrow("_TIME"));
            privateLog = c.getString(c.getColumnIndexOrThrow("PRIVATELOG"));
        }

    }
}
