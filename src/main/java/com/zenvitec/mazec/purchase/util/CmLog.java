/*
 * Sends the purchase code's log lines to android.util.Log under one tag, formatting a message with
 * String.format only when arguments are given.
 */
package com.zenvitec.mazec.purchase.util;

import android.util.Log;

/**
 * Log output of the purchase code, formatted with String.format.
 */
public class CmLog {
	private static final String TAG = "Mazec";

	public static void debug(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void info(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public static void warn(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void error(Throwable e) {
		// String.valueOf gives the text "null" for an exception without a message.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void error(Throwable e, String message) {
		Log.e(TAG, message, e);
	}

	public static void error(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	private static String format(String format, Object... args) {
		// A message logged without arguments may hold a bare "%".
		return args.length == 0 ? format : String.format(format, args);
	}
}
