package com.cis.supercat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import com.belretor.VeeCommon.VeeCommon;
import com.brisato.lib.utils.ServerUrls;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void startSetsThePartsGoing() throws Exception {
		SdkServer server = SdkServer.start(0, new File("."));
		System.setProperty(ServerUrls.BASE_URL_PROPERTY, server.baseUrl());
		try {
			// Started as a launcher does, from the manifest's MAIN/LAUNCHER entry.
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup();
			// The install check runs on the SDK's own thread; its answer, the stand-in's echo of the
			// form, is logged when it arrives.
			String answer = null;
			for (int i = 0; i < 200 && answer == null; i++) {
				Thread.sleep(20);
				answer = ShadowLog.getLogsForTag("BrisatoSdk").stream().map(log -> log.msg)
						.filter(msg -> msg.startsWith("WEB RES: ")).findFirst().orElse(null);
			}

			// VeeCommon has its context: it reads the manifest's versionName.
			assertEquals("1.0", VeeCommon.GetBundleVersion());
			assertTrue(answer, answer.contains("packagename=com.cis.supercat"));
			assertTrue(WindowManagerGlobal.getInstance().getWindowViews().stream()
					.anyMatch(view -> view instanceof ImageView && view.isAttachedToWindow()));
		} finally {
			server.stop();
			System.clearProperty(ServerUrls.BASE_URL_PROPERTY);
		}
	}
}
