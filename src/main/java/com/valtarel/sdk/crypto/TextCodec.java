/*
 * Turns cipher bytes into single-line Base64 text with NO_WRAP and decodes such text back to
 * bytes.
 */
package com.valtarel.sdk.crypto;

import android.util.Base64;

/**
 * 암호문 바이트와 전송용 텍스트(Base64) 사이의 변환.
 */
public class TextCodec {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
