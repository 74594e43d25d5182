package com.valtarel.sdk.crypto;

import com.valtarel.sdk.util.GzipUtils;

public class StringDecryptor {
    private static String defaultKey = "DEFAULT_KEY_";

    /**
     * 암호화된 문자열을 복호화한다.
     * @param msg 암호화된 텍스트 (33자 미만이면 null 반환)
     * @param mKey 복호화 키
     * @return 복호화된 텍스트, 실패 시 null
     */
    public static String decrypt(String msg, String mKey){
        if ( msg == null || mKey == null || msg.length() < 33 ) return null;
        try {
            return GzipUtils.decompress(
            		mKey == null ?
            				BlockCipher.decrypt(TextCodec.decode(msg)) :
            				BlockCipher.decryptWithKey(TextCodec.decode(msg), mKey.getBytes())
            				);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }
}
