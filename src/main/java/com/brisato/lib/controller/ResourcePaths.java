/*
 * Each getter returns a path string under the app's private files folder without creating it.
 * DownloadTask calls mkdirs before writing.
 */
package com.brisato.lib.controller;

import android.content.Context;

import java.io.File;

/**
 * Where downloads are saved: folders under the app's own files folder.
 */
public final class ResourcePaths {

	public static final String KEYMAP_FILE_NAME = "keymap.xml";

	public static String getTouchConfigDir(Context context) {
		return dirOf(context, "touchconfig");
	}

	public static String getApkDir(Context context) {
		return dirOf(context, "apk");
	}

	public static String getKeymapDir(Context context) {
		return dirOf(context, "keymap");
	}

	/**
	 * For example, "apk" yields <filesDir>/apk. No trailing separator is added.
	 */
	private static String dirOf(Context context, String name) {
		return context.getFilesDir().toString() + File.separator + name;
	}
}
