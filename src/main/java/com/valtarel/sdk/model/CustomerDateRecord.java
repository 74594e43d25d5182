/*
 * Holds a customer id and date read by column name from the cursor's current row; a missing column
 * throws.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class CustomerDateRecord {
    public String custId = "";
    public String date = "";

    public CustomerDateRecord(){}

    public CustomerDateRecord(Cursor c){
        custId = c.getString(c.getColumnIndexOrThrow("CUST_ID"));
        date = c.getString(c.getColumnIndexOrThrow("DATE"));
    }
}
