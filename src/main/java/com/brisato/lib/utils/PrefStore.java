/*
 * Reads and writes long values in one private SharedPreferences file named by the caller. putLong
 * uses commit(), so the value is written before the call returns.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

	private SharedPreferences preferences;

	public PrefStore(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * 0 when the key was never stored.
	 */
	public long getLong(String key) {
		return preferences.getLong(key, 0L);
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}
}
