/*
 * Builds the SDK's server requests and hands them to the inherited dispatcher. Form posts
 * (NetworkTask) go to the serial queue through addTask, and file fetches (DownloadTask) go to the
 * download pool through addDownloadTask. Each builder fills the form parameters, may set attach so
 * results and cancellation can be matched back, and sets a token. The dispatcher refuses a task
 * equal to one already listed, or whose token belongs to an unfinished task, so a fixed token
 * allows one such request at a time. URLs come from one shared ServerUrls, looked up by the
 * numeric task id.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.VersionUtil;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.ResourcePaths;

import java.util.ArrayList;
import java.util.List;

public final class NetworkCore extends TaskDispatcher {

	/**
	 * Application context from the constructor, not the caller's, so the core keeps no reference
	 * to an Activity; used for package name, resources, preferences and connectivity checks.
	 */
	private Context mContext;

	/**
	 * Static, so every NetworkCore passes the same ServerUrls instance to its dispatcher.
	 */
	private static ServerUrls serverUrls = new ServerUrls();

	public NetworkCore(Handler handler, Context context) {
		super(context.getApplicationContext(), handler, serverUrls);
		mContext = context.getApplicationContext();
	}

	public static NetworkCore create(Handler handler, Context context) {
		return new NetworkCore(handler, context);
	}

	/**
	 * 安装统计
	 * 
	 * @param context
	 */
	public final void checkInstall(Context context) {
		if (mContext != null) {
			// Id 8 is created without a url; startNextTask fills it from serverUrls.getUrl(8) when
			// the task reaches the head of the queue.
			NetworkTask task = new NetworkTask(8);
			task.putParam("channel", AppConfig.getInstance().channel);
			task.putParam("packagename", context.getPackageName());
			task.putParam("version", VersionUtil.getVersionCode(context) + "");
			task.token = "check:install";
			// Blocking: goes ahead of every waiting task. The fixed token means a second install
			// check is rejected while one is still pending.
			addTask(task, true);
		}
	}

	/**
	 * Queues an id-6 post with the JSON payload and the app's version, class version and channel;
	 * because the token is fixed, a second call while one is still queued is refused as a repeat.
	 */
	public final void sendMessage(long gameId, String jsonStr, AppInfo appParams,
			String uuid) {
		if (mContext != null) {
			NetworkTask task = new NetworkTask(6);
			task.putParam("gid", gameId + "");
			task.putParam("jsonStr", jsonStr);
			task.putParam("version",
					appParams.getVersion() + "");
			task.putParam("classversion",
					appParams.getClassVersion() + "");
			task.putParam("channel",
					appParams.getChannel());
			task.putParam("uuid", uuid);
			// The AppInfo becomes the attachment, so cancelTaskByAttachment(appParams) can find
			// and stop this request.
			task.attach = appParams;
			task.token = "sendmsg";
			addTask(task, false);
		}
	}

	/**
	 * 请求touch Config
	 */
	public final void downloadTouchConfig(Context context, long timeStamp,
			String pkgName) {
		Log.e("NetworkCore", ServerUrls.getBaseUrl(7));
		// The query string is appended by hand: for pkgName com.example and timeStamp 1000 the url
		// ends in ?packageName=com.example&timeStamp=1000, and the file is saved as
		// com.example.xml in the touch config directory.
		DownloadTask task = new DownloadTask(7, ServerUrls.getBaseUrl(7)
				+ "?packageName=" + pkgName + "&timeStamp=" + timeStamp,
				ResourcePaths.getTouchConfigDir(context), pkgName + ".xml", 0L);
		task.token = "downloadtouch";
		addDownloadTask(task);
	}

	/**
	 * 下载机型驱动库
	 * 
	 * @param context
	 * @param serialNo
	 * @param lastModified
	 */
	public final void downloadBrisato(Context context, String serialNo,
			String lastModified) {

		if (mContext != null) {
			// Only starts when the active network is Wi-Fi, Ethernet or LTE; on any other network
			// the call only logs.
			if (isWifiOrMobileConnected(mContext)) {
				// serialNo is sent as the channel query parameter, and lastModified is passed
				// through to the DownloadTask.
				DownloadTask task = new DownloadTask(9, serverUrls.getUrl(9)
						+ "?packagename=" + context.getPackageName()
						+ "&channel=" + serialNo, ResourcePaths.getApkDir(context),
						"Brisato.apk", 0L, lastModified);
				task.token = "download:brisato";
				addDownloadTask(task);
			} else {
				GlobalLog
						.w("cancel download brisato due to non-wifi network");
			}
		}
	}

	/**
	 * 下载制定手机型号的遥控器配置文件
	 */
	public final boolean downloadControllerKeymap() {
		// Returns false when mContext is null or when addDownloadTask refuses the task as a repeat
		// or because the download pool is shut down.
		if (mContext != null) {
			DownloadTask task = new DownloadTask(10,
					serverUrls.getUrl(10) + "?packagename="
							+ mContext.getPackageName() + "&channel="
							+ AppConfig.getInstance().channel,
					ResourcePaths.getKeymapDir(mContext),
					ResourcePaths.KEYMAP_FILE_NAME, 0L, null);
			task.token = "download:controllerkeymap";
			return addDownloadTask(task);
		}
		return false;
	}

	/**
	 * 请求消息
	 */

	public final void getMessage(String token, long timestamp,
			String market_sign, int minGid, String channel,
			String pkgName, int versionNumber, int sendCount) {

		if (mContext != null) {
			NetworkTask task = new NetworkTask(1);
			task.putParam("uid", token);
			task.putParam("packagename", pkgName);
			task.putParam("version", versionNumber + "");
			task.putParam("msgtimestamp", timestamp + "");
			// Language code sent to the server: "1" when the locale language starts with "zh",
			// otherwise "3", including a null language.
			String language = "1";

			if (mContext != null) {
				String currentLanguage = mContext.getResources()
						.getConfiguration().locale.getLanguage();
				if (currentLanguage == null
						|| !currentLanguage.startsWith("zh")) {
					language = "3";
				}
			}
			task.putParam("lang", language);
			// putParam turns null into an empty string, so "tag" is always sent, empty.
			task.putParam("tag", null);
			task.putParam("classversion", minGid + "");
			task.putParam("channel", channel == null ? "" : channel);
			task.putParam("brisato", sendCount + "");
			task.attach = pkgName;
			// The token includes the package name, so requests for different packages can queue
			// together while a second one for the same package is refused.
			task.token = "getmsg:" + pkgName;
			addTask(task, false);
		}
	}

	/**
	 * 生成云id
	 * 
	 * @param macAndroidId
	 * @param ai
	 */
	public final void genId(String macAndroidId, AppInfo ai) {
		// Queues an id-5 post with the device id and the app's package, version, class version and
		// channel; ai is attached for matching the result.
		if (mContext != null) {
			NetworkTask task = new NetworkTask(5);
			task.putParam("uuid", macAndroidId);
			task.putParam("packagename", ai.packageName);
			task.putParam("version", ai.getVersion() + "");
			task.putParam("classversion", ai.getClassVersion() + "");
			task.putParam("channel", ai.getChannel());
			task.attach = ai;
			task.token = "genid";

			addTask(task, false);
		}
	}

	public final void cancelTaskByAttachment(TaskAttachment attach) {
		// Scans a copy of both lists, queue first, and stops only the first task whose attach
		// equals the argument; stopTask then looks it up again by taskId and token.
		List<NetworkTask> cloneList = new ArrayList<NetworkTask>();
		cloneList.addAll(taskQueue);
		cloneList.addAll(downloadList);
		NetworkTask match = null;
		for (NetworkTask task : cloneList) {
			if (task.attach != null && task.attach.equals(attach)) {
				match = task;
				break;
			}
		}
		if (match != null) {
			this.stopTask(match);
		}
	}

	/**
	 * 获取消息
	 */
	public final void checkMessage(String toke_macAndroidId,
			boolean foregroundWindow, String pkgName,
			String market_sign, int minGid, String channel,
			int versionNumber, boolean start, int sendCount) {
		if (mContext != null) {
			NetworkTask task = new NetworkTask(0);
			task.putParam("uid", toke_macAndroidId);
			task.putParam("packagename", pkgName);
			task.putParam("version", versionNumber + "");
			task.putParam("tag", null);
			task.putParam("classversion", minGid + "");
			task.putParam("channel", channel == null ? "" : channel);
			task.putParam("start", start ? "1" : "0");
			task.putParam("brisato", sendCount + "");
			task.attach = pkgName;

			// dayfirstreq is only sent when foregroundWindow is true; otherwise the key is absent.
			if (foregroundWindow) {
				task.putParam("dayfirstreq", "1");
			}

			// The start flag is part of the token, e.g. start true and com.example give
			// "checkmsg:1com.example", so a start and a non-start check for one package can queue
			// together.
			task.token = "checkmsg:" + (start ? "1" : "0") + pkgName;

			// Start requests are throttled per package through a preference file named
			// brisato_sdk_for_<pkgName>; a start within 180000 ms (3 minutes) of the stored time
			// returns without queuing and without updating the time.
			if (start) {
				String spFileId = "brisato_sdk_for_" + pkgName;
				PrefStore sp = new PrefStore(mContext, spFileId);

				long lastStartTime = sp.getLong("last_start_time");
				long currentTimestamp = System.currentTimeMillis();

				if (currentTimestamp - lastStartTime < 180 * 1000) {
					return;
				} else {
					// The new time is stored before addTask, so it counts even if the dispatcher
					// then refuses the task as a repeat.
					sp.putLong("last_start_time", currentTimestamp);
				}
			}

			addTask(task, false);
		}
	}

	/**
	 * 获取遥控器key map
	 */
	public final void checkKeymap() {
		// Needs any connected network, unlike downloadBrisato; the id-11 request is queued
		// blocking, ahead of waiting tasks.
		if (isNetworkConnected(mContext)) {
			NetworkTask task = new NetworkTask(11);
			task.putParam("channel", AppConfig.getInstance().channel);
			task.putParam("packagename", mContext.getPackageName());
			task.putParam("version", VersionUtil.getVersionCode(mContext) + "");
			task.token = "check:keymap";
			addTask(task, true);
		}
	}
	
	/**
	 * findTaskByToken returns the first match, download list before queue; a task not yet started,
	 * or one asked to stop, counts as not running.
	 */
	public final boolean isTaskRunning(String token)
	{
		NetworkTask task = findTaskByToken(token);
		return task !=null && task.isRunning();
	}

}
