package com.brisato.lib;

import android.content.Context;

public final class VersionUtil {

	/**
	 * The app's versionCode from its manifest, or 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
