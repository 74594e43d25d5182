package com.valtarel.sdk.crypto;

import com.valtarel.sdk.util.GzipUtils;

/**
 * 간단한 문자열 암호화 제공
 */
public class StringEncryptor {
	private static String defaultKey = "DEFAULT_KEY_";

	/**
	 * UTF-8로 문자열을 부호화 하며 지정된 키를 사용한다.
	 * 키 길이가 16자리 미만일 경우 defaultKey로 길이를 채워서 암호화 한다.
	 * @param {@link String} txt
	 * @param {@link String} key
	 * @return 암호화된 텍스트
	 */
	public static String encrypt( String txt, String key ) {
		return encryptWithCharset( txt, key, "UTF-8" );
	}
	
	/**
	 * 문자열을 부호화 하며 지정된 키를 사용한다.
	 * 키 길이가 16자리 미만일 경우 defaultKey로 길이를 채워서 암호화 한다.
	 * @param txt 암호화할 텍스트
	 * @param key 암호화 키
	 * @param charset 텍스트의 문자셋
	 * @return 암호화된 텍스트, 실패 시 null
	 */
	public static String encryptWithCharset( String txt, String key, String charset ) {
		if ( txt == null || key == null || charset == null ) return null;

		// 키 길이가 16자리 미만일 경우 디폴트 키를 붙임
		if( key.getBytes().length < 16 ) {
			key += defaultKey.substring(0, 16 - key.getBytes().length);
	    }

		try {
			byte[] encoded = GzipUtils.compress(txt, charset);
        	return TextCodec.encode(key == null ? BlockCipher.encrypt(encoded) : BlockCipher.encryptWithKey(encoded, key.getBytes()));
        } catch( Exception e ) {
        	e.printStackTrace();
        }
        return null;	
    }		
}
