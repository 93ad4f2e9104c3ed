/*
 * Exercises the VeeCommon bridge through Robolectric shadows. Started intents, dialogs,
 * broadcasts, alarms, notifications and logs are captured and asserted, while package-manager
 * state is seeded to steer each call. Every test depends on launch() having run AppActivity's
 * onCreate, which hands the activity to VeeCommon.setContext. Tests that post through handlers or
 * broadcasts idle the main looper before asserting.
 */
package com.belretor.VeeCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.cis.supercat.AppActivity;
import com.cis.supercat.R;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Calls VeeCommon as the game's native code does, once AppActivity has started.
 */
@RunWith(RobolectricTestRunner.class)
public class VeeCommonTest {

	private AppActivity activity;

	/**
	 * setup() runs onCreate through onResume, so VeeCommon has its context before any test body
	 * runs.
	 */
	@Before
	public void launch() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Each call removes the intent it returns, and returns null when no activity was started.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private ShadowPackageManager packages() {
		return shadowOf(activity.getPackageManager());
	}

	@Test
	public void openUrlStartsAViewerAndAnEmptyUrlNothing() {
		// An empty URL must start nothing, so the null check confirms no intent was queued.
		VeeCommon.openURL("");
		assertNull(nextStarted());

		VeeCommon.openURL("http://localhost/news");
		Intent opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/news", opened.getDataString());

		// The explicit-context variant must add FLAG_ACTIVITY_NEW_TASK.
		VeeCommon.start(activity, "http://localhost/help");
		Intent started = nextStarted();
		assertEquals("http://localhost/help", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void rateUsUsesTheMarketOnlyWhenSomethingHandlesIt() {
		// Nothing resolves VeeCommon.getIntent yet, so rateUs falls back to the web store page.
		// Given an empty package, it uses the app's own package.
		VeeCommon.rateUs("");
		assertEquals("https://play.google.com/store/apps/details?id=com.cis.supercat",
				nextStarted().getDataString());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "com.example.store.Details";
		packages().addResolveInfoForIntent(VeeCommon.getIntent(activity), store);
		// With a handler present, the given package is used in place of the app's own.
		VeeCommon.rateUs("com.example.other");
		assertEquals("market://details?id=com.example.other", nextStarted().getDataString());
	}

	@Test
	public void shortcutIsOfferedOnceAndYesInstallsIt() {
		VeeCommon.addShortCutIcon();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.safe_shortcut), shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());

		// The click's work reaches the broadcast list only after the main looper is idled.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				.findFirst().get();
		assertEquals("Super Cat", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AppActivity.class.getName(), shortcut.getComponent().getClassName());
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.cis.supercat:drawable/icon", icon.resourceName);

		// A second offer shows no new dialog: the shown-dialog count stays at one.
		VeeCommon.addShortCutIcon();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Fires the earliest scheduled alarm, then drains the main looper so the receiver's posted
	 * work runs before assertions.
	 */
	private static void fire(ShadowAlarmManager alarms) {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAlarmPostsTheDuePromoAndMovesOn() {
		VeeCommon.registerLocalNotification();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		// Promo entries are numbered by key suffix. Entry 1 fell due a minute ago and entry 2
		// falls due in an hour, relative to this moment.
		long now = System.currentTimeMillis();
		Hashtable<String, String> table = new Hashtable<String, String>();
		// "tag" starts at "0". The notification id asserted below is 1, matching the first entry's
		// suffix.
		table.put("tag", "0");
		table.put("closetime", "1000");
		table.put("fireDate1", String.valueOf(now - 60000));
		table.put("ticker1", "sale");
		table.put("title1", "Sale");
		table.put("content1", "Half price today");
		table.put("fireDate2", String.valueOf(now + 3600000));
		table.put("ticker2", "event");
		table.put("title2", "Event");
		table.put("content2", "Starts in an hour");
		VeeCommon.addLocalNotification(table);

		// Only the overdue first entry is posted, under notification id 1.
		fire(alarms);
		Notification posted = notifications.getNotification(1);
		assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price today", posted.extras.getString(Notification.EXTRA_TEXT));
		// Removing by key "1" clears exactly that notification, leaving none.
		VeeCommon.removeNotificationByKey("1");
		assertEquals(0, notifications.size());

		// The tag moved on to the second promo, which is not due yet.
		fire(alarms);
		assertEquals(0, notifications.size());

		// Re-adding the same table makes the first, overdue entry post again on the next alarm.
		VeeCommon.addLocalNotification(table);
		fire(alarms);
		assertEquals(1, notifications.size());
		VeeCommon.removeAllNotifications();
		assertEquals(0, notifications.size());
	}

	@Test
	public void theLaunchLinksDataReachesTheNativeSide() {
		// A launch link whose "data" query value is expected to reach the game; the assertion
		// reads it from the "game" log tag.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("supercat://open?data=level5"));
		Robolectric.buildActivity(AppActivity.class, link).setup();
		VeeCommon.getUrlInfo();
		assertEquals("level5", ShadowLog.getLogsForTag("game").get(0).msg);

		// Without a data parameter, getUrlInfo adds no log entry, so the count stays at one.
		Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse("supercat://open"));
		Robolectric.buildActivity(AppActivity.class, bare).setup();
		VeeCommon.getUrlInfo();
		assertEquals(1, ShadowLog.getLogsForTag("game").size());
	}

	@Test
	public void aCopyThatIsNotGenuineGetsTheWarning() {
		// Seeds the app's own package with one known signature. The string is just a test value
		// compared by checkSignature.
		packages().getInternalMutablePackageInfo("com.cis.supercat").signatures =
				new Signature[] { new Signature("0a1b2c") };
		VeeCommon.checkSignature("0a1b2c");
		VeeCommon.checkPackage("com.cis.supercat");
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// A mismatching signature shows the non-cancelable warning dialog.
		VeeCommon.checkSignature("ffffff");
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.safe_warning), shadowOf(warning).getTitle());
		assertFalse(shadowOf(warning).isCancelable());
	}

	@Test
	public void installedPackagesMatchIgnoringCaseAndLaunch() {
		// An absent package is neither installed nor launchable.
		assertFalse(VeeCommon.checkIsInstalled("com.example.friend"));
		assertFalse(VeeCommon.launchApp("com.example.friend"));
		PackageInfo tool = new PackageInfo();
		tool.packageName = "com.example.tool";
		packages().installPackage(tool);
		// Installed without a MAIN/LAUNCHER activity, the package still cannot be launched.
		assertFalse(VeeCommon.launchApp("com.example.tool"));

		ComponentName main = new ComponentName("com.example.friend", "com.example.friend.Main");
		packages().addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages().addIntentFilterForActivity(main, launcher);

		// The name match ignores case, and launching starts the registered launcher component.
		assertTrue(VeeCommon.checkIsInstalled("COM.Example.Friend"));
		assertTrue(VeeCommon.launchApp("com.example.friend"));
		assertEquals(main, nextStarted().getComponent());
	}
}
