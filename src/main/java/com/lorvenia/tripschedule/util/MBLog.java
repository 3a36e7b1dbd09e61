/*
 * Logs debug messages under tag MBDebug and errors under MBError. Setting DEBUG to false silences
 * both.
 */
package com.lorvenia.tripschedule.util;

import android.util.Log;

public class MBLog {

	private static final boolean DEBUG = true;

	public static void d(String msg) {
		if (DEBUG) {
			Log.d("MBDebug", msg);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e("MBError", msg);
		}
	}

}
