/*
 * Formats ints as lowercase hex, padding 0–15 to two digits, and checks strings for null or empty.
 */
package com.valtarel.sdk.util2;

/**
 * Hex value printing and empty string checking utilities
 */
public class StringUtils {

	public static String toHexPadded(int aValue) {
		String ret = null;

		// Only 0–15 get a leading zero: 10 gives "0a", 255 gives "ff", and -1 gives "ffffffff".
		if (aValue >= 0 && aValue < 16) {
			ret = "0" + Integer.toHexString(aValue);
		} else {
			ret = Integer.toHexString(aValue);
		}

		return ret;
	}

	public static boolean isEmpty(String string) {
        return (string == null || "".equals(string)) ? true : false;
    }

    public static boolean anyEmpty(String[] arr){
        for(String s : arr){
            if(isEmpty(s)){
                return true;
            }
        }
        return false;
    }
}
