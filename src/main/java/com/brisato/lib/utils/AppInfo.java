package com.brisato.lib.utils;

/**
 * The calling app, sent with sendMessage and genId and attached to their tasks.
 */
public class AppInfo implements TaskAttachment {

	public String packageName;
	public int version;
	public int classVersion;
	public String channel;

	public int getVersion() {
		return version;
	}

	public int getClassVersion() {
		return classVersion;
	}

	public String getChannel() {
		return channel;
	}
}
