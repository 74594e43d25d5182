/*
 * Writes Android log messages at four levels, each prefixed with the file name and line number of
 * the calling code. Output goes to the shared tag sLogTag, or to a caller-given tag for the Tagged
 * variants, and only while sIsDebug is true. Both settings start with logging on and a fixed tag,
 * and loadLogTag and loadDebugFlag can replace them from asset values.
 */
package com.valtarel.sdk.util2;

import android.content.Context;
import android.util.Log;

public class Logger {

	private static Boolean sIsDebug = true;
	private static String sLogTag = "APMS";

	public static final byte[] COMMA = {','};
	public static final byte[] CR =  {0x0D};

	private static final ThreadLocal<Object> sThreadLocal = new ThreadLocal<Object>() {};

	public static final void logDebug(String message) {
		logAtLevel(0, callerLocation(4) + "> " + message);
	}

	public static final void logDebugTagged(String strTagName, String message){
		logTagged(strTagName, 0, callerLocation(4) + "> " + message);
	}

	public static final void logInfo(String message) {
		logAtLevel(1, callerLocation(4) + "> " + message);
	}

	public static final void logWarn(String message) {
		logAtLevel(2, callerLocation(4) + "> " + message);
	}

	public static final void logError(String message) {
		logAtLevel(3, callerLocation(4) + "> " + message);
	}

	public static final void logErrorTagged(String strTagName, String message){
		logTagged(strTagName, 3, callerLocation(4) + "> " + message);
	}

	// "file:line" of the caller at the given stack depth
	private static final String callerLocation(int callerStackIndex) {
		// Adds one because this method sits between the log method and the stack lookup; adding or
		// removing a wrapper shifts which frame is named.
		return stackFileName(callerStackIndex + 1) + ":" + stackLineNumber(callerStackIndex + 1);
	}

	private static final String stackFileName(int callerStackIndex) {
		try {
			final StackTraceElement[] stk = Thread.currentThread().getStackTrace();
			return stk[callerStackIndex].getFileName();
		} catch (Throwable t) {}
		// Returned when the frame index is out of range or the stack lookup throws.
		return "FFF";
	}

	private static final String stackLineNumber(int readerCallerStackIndex) {
		try {
			final StackTraceElement[] stk = Thread.currentThread().getStackTrace();
			return String.valueOf(stk[readerCallerStackIndex].getLineNumber());
		} catch (Throwable t) {}
		return "LLL";
	}

	public static void loadLogTag(Context context){
		String tmpTag = AssetProperties.getAssetValue(context, "debug_tag");
		sLogTag = tmpTag == null || StringUtils.isEmpty(tmpTag) ? "" : tmpTag;
	}

	public static void loadDebugFlag(Context context){
		String tmpDebugFlag = AssetProperties.getAssetValue(context, "debug_flag");
		// Any value other than "Y", including a missing key, turns logging off.
		sIsDebug = tmpDebugFlag.equals("Y");
	}

	@SuppressWarnings("fallthrough")
	private static void logAtLevel(int level, String message) {
		if (!sIsDebug) return;

		// switch (0) matches no case, so control enters default and falls through every branch;
		// only the if matching level logs, e.g. level 2 reaches Log.w, and a level outside 0–3
		// logs nothing.
		switch (0) {
		default:
			if (level == 0) Log.d(sLogTag, message);
		case 1:
			if (level == 1) Log.i(sLogTag, message);
		case 2:
			if (level == 2) Log.w(sLogTag, message);
		case 3:
			if (level == 3) Log.e(sLogTag, message);
		}
	}

	@SuppressWarnings("fallthrough")
	private static void logTagged(String strTagName, int level, String message) {
		if (!sIsDebug) return;

		switch (0) {
		default:
			if (level == 0) Log.d(strTagName, message);
		case 1:
			if (level == 1) Log.i(strTagName, message);
		case 2:
			if (level == 2) Log.w(strTagName, message);
		case 3:
			if (level == 3) Log.e(strTagName, message);
		}
	}



}
