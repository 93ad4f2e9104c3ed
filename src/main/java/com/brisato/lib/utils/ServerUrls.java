package com.brisato.lib.utils;

/**
 * The SDK server's URL for each task id. The base address is the system property
 * "brisato.server.url", read on every call.
 */
public class ServerUrls {

	public static final String BASE_URL_PROPERTY = "brisato.server.url";
	private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

	/**
	 * Returns null for a task id the server does not know.
	 */
	public static String getBaseUrl(int taskId) {
		String path;
		switch (taskId) {
		case 0:
			path = "/api/checkmsg";
			break;
		case 1:
			path = "/api/getmsg";
			break;
		case 5:
			path = "/api/genid";
			break;
		case 6:
			path = "/api/sendmsg";
			break;
		case 7:
			path = "/download/touchconfig";
			break;
		case 8:
			path = "/api/install";
			break;
		case 9:
			path = "/download/brisato";
			break;
		case 10:
			path = "/download/keymap";
			break;
		case 11:
			path = "/api/keymap";
			break;
		default:
			return null;
		}
		return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path;
	}

	public static String getUrl(int taskId) {
		return getBaseUrl(taskId);
	}
}
