/*
 * Tests NetworkCore end to end against a local HTTP server. Each test issues calls, pumps the main
 * looper until the expected "taskId:state" events arrive, and inspects the recorded events, the
 * echoed request bodies and the files saved under ResourcePaths' folders. Setup gives each test a
 * fresh server on a free port, points ServerUrls at that server through the system property and
 * registers the recording listener. Teardown releases the core and undoes both, so tests share no
 * server or property state.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.ResourcePaths;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sdkserver.SdkServer;

/**
 * Drives NetworkCore as its caller does: a Handler on the main looper, a TaskListener and the
 * server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCoreTest {

	private static final String PKG = "com.example.game";

	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();

	private Context context;
	private SdkServer server;
	private NetworkCore core;
	/** "taskId:state" for each event, in order. */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Only the last body per task id is kept, so a later event overwrites an earlier one.
	 */
	private final Map<Integer, String> bodies = new HashMap<Integer, String>();

	@Before
	public void startCore() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port. The temporary folder is what /download/NAME serves from.
		server = SdkServer.start(0, serverFolder.getRoot());
		// ServerUrls reads this property on every call, so setting it here redirects all task
		// URLs.
		System.setProperty(ServerUrls.BASE_URL_PROPERTY, server.baseUrl());
		core = NetworkCore.create(new Handler(Looper.getMainLooper()), context);
		core.addTaskListener(new TaskListener() {
			@Override
			public void onTaskEvent(int taskId, int state, NetworkTask task) {
				events.add(taskId + ":" + state);
				bodies.put(taskId, task.getWebContent());
			}
		});
	}

	/**
	 * Clearing the property returns later tests to ServerUrls' default base address.
	 */
	@After
	public void stopServer() {
		core.release();
		server.stop();
		System.clearProperty(ServerUrls.BASE_URL_PROPERTY);
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds. Events are delivered on the main
	 * looper's handler, so each round drains it.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("events: " + events, done.getAsBoolean());
	}

	private long count(String event) {
		return events.stream().filter(event::equals).count();
	}

	private AppInfo app() {
		AppInfo app = new AppInfo();
		app.packageName = PKG;
		app.version = 3;
		app.classVersion = 2;
		app.channel = "store";
		return app;
	}

	@Test
	public void aRequestReportsStartThenTheServersAnswer() throws Exception {
		core.genId("uuid-1", app());
		await(() -> events.contains("5:0"));
		// Exactly two events: 11 on start, then 0 on success.
		assertEquals(Arrays.asList("5:11", "5:0"), events);
		String body = bodies.get(5);
		assertTrue(body, body.contains("uuid=uuid-1"));
		assertTrue(body, body.contains("packagename=" + PKG));
		assertTrue(body, body.contains("channel=store"));
		assertTrue(body, body.contains("sdk_version=260"));
	}

	@Test
	public void aDownloadSavesItsFile() throws Exception {
		// The file name matches the last path segment of task 10's URL, /download/keymap.
		Files.write(new File(serverFolder.getRoot(), "keymap").toPath(), "<keymap/>".getBytes());
		// true means the download was accepted for running.
		assertTrue(core.downloadControllerKeymap());
		await(() -> events.contains("10:0"));
		File saved = new File(ResourcePaths.getKeymapDir(context), ResourcePaths.KEYMAP_FILE_NAME);
		assertEquals("<keymap/>", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void aMissingFileOrAServerThatIsDownGivesMinusOne() throws Exception {
		core.downloadTouchConfig(context, 5L, PKG);
		await(() -> events.contains("7:-1"));
		assertFalse(new File(ResourcePaths.getTouchConfigDir(context), PKG + ".xml").exists());

		// With nothing listening, the request fails outright, giving -1 and no body.
		server.stop();
		core.genId("uuid-1", app());
		await(() -> events.contains("5:-1"));
		assertNull(bodies.get(5));
	}

	@Test
	public void checkMessageSendsOneStartCheckPer180Seconds() throws Exception {
		// The first call with the start flag set sends start=1.
		core.checkMessage("uid", true, PKG, "", 1, "store", 3, true, 0);
		await(() -> events.contains("0:0"));
		assertTrue(bodies.get(0), bodies.get(0).contains("start=1"));

		core.checkMessage("uid", true, PKG, "", 1, "store", 3, true, 0);
		core.checkMessage("uid", true, PKG, "", 1, "store", 3, false, 0);
		// The three calls yield only two start/finish pairs in total, and the later body carries
		// start=0.
		await(() -> count("0:0") == 2);
		assertEquals(2, count("0:11"));
		assertTrue(bodies.get(0), bodies.get(0).contains("start=0"));
	}

	@Test
	public void theDriverLibraryDownloadsOnlyOnWifiEthernetOrLte() throws Exception {
		Files.write(new File(serverFolder.getRoot(), "brisato").toPath(), "apk".getBytes());
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A UMTS mobile connection, which is not among the allowed network types.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
		core.downloadBrisato(context, "serial", null);
		// Checked right after the call: the download was never started.
		assertFalse(core.isTaskRunning("download:brisato"));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		core.downloadBrisato(context, "serial", "Tue, 01 Dec 2026 00:00:00 GMT");
		await(() -> events.contains("9:0"));
		assertTrue(new File(ResourcePaths.getApkDir(context), "Brisato.apk").exists());
	}

	@Test
	public void theQueueRunsBlockingTasksFirstRejectsRepeatsAndStops() throws Exception {
		// A server that takes connections and never answers keeps each request running.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// A socket that accepts connections but never replies keeps each started request in
		// progress, so the queue's order can be observed.
		System.setProperty(ServerUrls.BASE_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
		try {
			AppInfo app = app();
			// Only one task runs at a time. This first one starts at once, and the rest wait.
			core.checkMessage("uid", false, "com.example.a", "", 1, "store", 3, false, 0);
			core.getMessage("uid", 0L, "", 1, "store", "com.example.b", 3, 0);
			// A duplicate of the previous getMessage; only one getmsg event ever appears.
			core.getMessage("uid", 0L, "", 1, "store", "com.example.b", 3, 0);
			core.genId("uuid-1", app);
			core.checkInstall(context);
			// One event, 0:11, shows a single task running while four more are queued.
			await(() -> events.size() == 1);
			assertTrue(core.isTaskRunning("checkmsg:0com.example.a"));

			// Drops the queued genId task, whose attach is this AppInfo, so 5:11 never appears.
			core.cancelTaskByAttachment(app);
			// Stopping the running task frees the queue; the next event is 8:11, not 1:11,
			// although getmsg was queued earlier.
			core.stopTask(core.findTaskByToken("checkmsg:0com.example.a"));
			assertFalse(core.isTaskRunning("checkmsg:0com.example.a"));
			await(() -> events.size() == 2);
			core.stopTask(core.findTaskByToken("check:install"));
			await(() -> events.size() == 3);
			core.checkInstall(context);
			// Stopped before it could run, so no second 8:11 event follows.
			core.stopTask(core.findTaskByToken("check:install"));
			Thread.sleep(100);
			core.stopTask(core.findTaskByToken("getmsg:com.example.b"));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// Stopped tasks report no 0 or -1 event. Only the three starts remain.
			assertEquals(Arrays.asList("0:11", "8:11", "1:11"), events);

			// After release the core accepts no new tasks, so the keymap download returns false.
			core.release();
			assertFalse(core.downloadControllerKeymap());
		} finally {
			silent.close();
		}
	}

	@Test
	public void aTaskSurvivesItsBundle() {
		Bundle in = new Bundle();
		in.putString("url", "http://127.0.0.1/api/sendmsg");
		in.putString("json_str", "{\"level\":5}");
		in.putString("token", "sendmsg");
		in.putInt("task_id", 6);
		// Two round trips through a Bundle keep the JSON body, token and task id.
		Bundle out = new NetworkTask(new NetworkTask(in).getBundle()).getBundle();
		assertEquals("{\"level\":5}", out.getString("json_str"));
		assertEquals("sendmsg", out.getString("token"));
		assertEquals(6, out.getInt("task_id"));
	}
}
