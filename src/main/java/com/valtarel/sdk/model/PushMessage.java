/*
 * Copies a push intent's extras into public string fields. Message id, type and data come from the
 * short keys i, t and d; the other fields come from keys matching their own names.
 */
package com.valtarel.sdk.model;

import android.os.Bundle;

/**
 * A received push, read from the extras PushReceiver.onReceive puts on the intent.
 */
public class PushMessage {
    public String msgId = "";
    public String notiTitle = "";
    public String notiMsg = "";
    public String notiImg = "";
    public String message = "";
    public String sound = "";
    public String msgType = "";
    public String data = "";
    public String popupFlag = "";

    public PushMessage(Bundle extras) {
        // With a null bundle every field stays empty, and getString's default turns missing keys
        // into empty strings too.
        if (extras == null) return;
        msgId = extras.getString("i", "");
        notiTitle = extras.getString("notiTitle", "");
        notiMsg = extras.getString("notiMsg", "");
        notiImg = extras.getString("notiImg", "");
        message = extras.getString("message", "");
        sound = extras.getString("sound", "");
        msgType = extras.getString("t", "");
        data = extras.getString("d", "");
        popupFlag = extras.getString("popupFlag", "");
    }
}
