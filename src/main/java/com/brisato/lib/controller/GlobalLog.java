/*
 * Every message goes to logcat under the single tag "BrisatoSdk", at the level named by the
 * method.
 */
package com.brisato.lib.controller;

import android.util.Log;

public final class GlobalLog {

	private static final String TAG = "BrisatoSdk";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
