package com.brisato.lib.utils;

public final class AppConfig {

	private static final AppConfig instance = new AppConfig();

	/**
	 * Sent with install checks, message checks and downloads.
	 */
	public String channel = "default";
	/**
	 * Sent as the "driver" parameter of every task: 1 when true.
	 */
	public boolean driverMode = false;

	public static AppConfig getInstance() {
		return instance;
	}
}
