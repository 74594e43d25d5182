/*
 * Holds one stored message row; the Cursor constructor copies every one of the eighteen fields
 * from the cursor's current row by column name, and the empty constructor leaves them at their
 * defaults.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

public class MessageRecord {
    /**
     * -1 marks a record not yet read from the database; the cursor constructor replaces it with
     * the _id column.
     */
    public String id = "-1";
    public String userMsgId = "";
    public String msgGroupName = "";
    public String appLink = "";
    public String iconName = "";
    public String msgId = "";
    public String pushTitle = "";
    public String pushMsg = "";
    public String msgText = "";
    public String map1 = "";
    public String map2 = "";
    public String map3 = "";
    public String msgType = "";
    public String readYn = "";
    public String delYn = "";
    public String expireDate = "";
    public String regDate = "";
    public String msgGroupCode = "";

    public MessageRecord(){
    }

    /**
     * The caller must move the cursor to a row first; getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the eighteen columns is absent, so a query feeding this
     * must select all of them, including all three MAP columns.
     */
    public MessageRecord(Cursor c){
        id = c.getString(c.getColumnIndexOrThrow("_id"));
        userMsgId = c.getString(c.getColumnIndexOrThrow("USER_MSG_ID"));
        msgGroupName = c.getString(c.getColumnIndexOrThrow("MSG_GRP_NM"));
        appLink = c.getString(c.getColumnIndexOrThrow("APP_LINK"));
        iconName = c.getString(c.getColumnIndexOrThrow("ICON_NAME"));
        msgId = c.getString(c.getColumnIndexOrThrow("MSG_ID"));
        pushTitle = c.getString(c.getColumnIndexOrThrow("PUSH_TITLE"));
        pushMsg = c.getString(c.getColumnIndexOrThrow("PUSH_MSG"));
        msgText = c.getString(c.getColumnIndexOrThrow("MSG_TEXT"));
        msgType = c.getString(c.getColumnIndexOrThrow("MSG_TYPE"));
        map1 = c.getString(c.getColumnIndexOrThrow("MAP1"));
        map2 = c.getString(c.getColumnIndexOrThrow("MAP2"));
        map3 = c.getString(c.getColumnIndexOrThrow("MAP3"));
        readYn = c.getString(c.getColumnIndexOrThrow("READ_YN"));
        delYn = c.getString(c.getColumnIndexOrThrow("DEL_YN"));
        expireDate = c.getString(c.getColumnIndexOrThrow("EXPIRE_DATE"));
        regDate = c.getString(c.getColumnIndexOrThrow("REG_DATE"));
        msgGroupCode = c.getString(c.getColumnIndexOrThrow("MSG_GRP_CD"));
    }

}
