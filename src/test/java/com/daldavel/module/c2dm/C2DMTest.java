/*
 * Tests the push module inside the launched app: the test broadcasts C2DM intents itself, shadows
 * alarms, notifications, keyguard and tasks, and checks registrations on a local PushServer.
 * Before each test the launcher is started and the test waits for the push thread's first service
 * start, keeping the REGISTER or UNREGISTER intent it sent and the device id. The push, sound and
 * vibration settings live behind C2DM's getters and setters and survive a relaunch until the
 * property file is deleted.
 */
package com.daldavel.module.c2dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.daldavel.ad.Launched;
import com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common.MainActivity;
import com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common.R;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import server.PushServer;

/** The push module as the launcher starts it, with tests playing the C2DM service and the system. */
public class C2DMTest extends Launched {
	/**
	 * The package name under which the push server keys registrations and notification sounds are
	 * resolved.
	 */
	static final String PKG = "com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common";
	static final String C2DM_ = "com.google.android.c2dm.intent.";
	Application app = RuntimeEnvironment.getApplication();
	ShadowApplication sa = shadowOf(app);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	Intent started;
	String udid;

	@Before
	public void start() throws Exception {
		started = launchAndAwaitPush();
		udid = "" + C2DMConfig.getUDID(activity);
	}

	/** Starts the launcher and waits for its push thread to ask C2DM to (un)register. */
	Intent launchAndAwaitPush() throws Exception {
		launch();
		// The push thread starts the service off the main thread, so this has to poll for it.
		await(() -> sa.peekNextStartedService() != null);
		return sa.getNextStartedService();
	}

	/**
	 * Polls up to 500 times, draining the looper and sleeping 10 ms each time, about five seconds
	 * in all, and fails if the condition still does not hold.
	 */
	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Extras come from alternating key and value arguments, e.g. ("REGISTRATION",
	 * "registration_id", "reg-1") sets one extra; the looper is drained so the receivers have run
	 * before this returns.
	 */
	void c2dm(String action, String... kv) {
		Intent i = new Intent(C2DM_ + action);
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		app.sendBroadcast(i);
		idle();
	}

	void push(String type, String active, String vib) {
		// Every push uses notice id 7, which note(7) reads back.
		c2dm("RECEIVE", "title", "T", "msg", "M", "ticker", "K", "noticeID", "7", "type", type, "active", active, "vib", vib);
	}

	Notification note(int id) {
		return shadowOf(nm).getNotification(null, id);
	}

	@Test
	public void registration() throws Exception {
		assertEquals(C2DM_ + "REGISTER", started.getAction());
		// The first launch asks C2DM to register with a sender on the push-service domain.
		assertTrue(started.getStringExtra("sender").endsWith("@push-service.example"));
		c2dm("REGISTRATION", "registration_id", "reg-1");
		await(() -> "reg-1".equals(PushServer.registrationOf(PKG, udid)));
		// Turning push off as the user unregisters both with C2DM and on the server; turning it
		// back on registers again under the new id.
		C2DM.setPush(C2DM.USER_FALSE);
		assertEquals(C2DM_ + "UNREGISTER", sa.getNextStartedService().getAction());
		assertNull(PushServer.registrationOf(PKG, udid));
		C2DM.setPush(C2DM.USER_TRUE);
		assertEquals(C2DM_ + "REGISTER", sa.getNextStartedService().getAction());
		c2dm("REGISTRATION", "registration_id", "reg-2");
		await(() -> "reg-2".equals(PushServer.registrationOf(PKG, udid)));
		C2DM.setSound(C2DM.USER_FALSE);
		C2DM.setVib(C2DM.USER_FALSE);
		// Settings survive a relaunch: push turned on by the user reads 3, and sound and vibration
		// turned off read 2; deleting the property file resets all three to 1.
		launchAndAwaitPush();
		assertEquals(Arrays.asList(3, 2, 2), Arrays.asList(C2DM.getPush(), C2DM.getSound(), C2DM.getVib()));
		new C2DMConfig.PropertyUtil(app).deleteFile();
		launchAndAwaitPush();
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(C2DM.getPush(), C2DM.getSound(), C2DM.getVib()));
	}

	@Test
	public void remotePush() throws Exception {
		// A vib of "1" with no sound extra gives default sound and vibration; a named sound with a
		// vib of "0" gives no defaults and a sound URI under the app's package.
		push(null, null, "1");
		Notification n = note(7);
		assertEquals("T", shadowOf(n).getContentTitle());
		assertEquals("M", shadowOf(n).getContentText());
		assertEquals("K", n.tickerText);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		c2dm("RECEIVE", "msg", "S", "noticeID", "8", "sound", "ding", "vib", "0");
		assertEquals(0, note(8).defaults);
		assertEquals(PKG, note(8).sound.getAuthority());
		nm.cancelAll();
		// Type "bar,toast" posts a notification and shows a toast; "popup" while unlocked shows a
		// toast too.
		push("bar,toast", null, null);
		assertNotNull(note(7));
		assertEquals(1, ShadowToast.shownToastCount());
		push("popup", null, null);
		assertEquals(2, ShadowToast.shownToastCount());
		// While the keyguard restricts input, a popup starts ShowMsgActivity instead of showing a
		// toast.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		push("popup", null, null);
		assertEquals(ShowMsgActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		// With ShowMsgActivity already the top task, a popup also goes to that activity and the
		// toast count stays at 2.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(PKG, ShowMsgActivity.class.getName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		push("popup", null, null);
		assertEquals(ShowMsgActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void localPush() throws Exception {
		// A local push for id 5 with a delay of 60 seconds schedules an alarm 60000 ms after the
		// call; firing it posts notification 3000005 and a toast of its message.
		long t = System.currentTimeMillis();
		C2DM.registerLocalpush(5, "LT", "LM", "LK", "bar,toast", null, null, "app", 60);
		ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
		assertTrue(a.triggerAtTime >= t + 60000 && a.triggerAtTime <= System.currentTimeMillis() + 60000);
		a.operation.send();
		idle();
		assertEquals("LT", shadowOf(note(3000005)).getContentTitle());
		assertEquals("LM", ShadowToast.getTextOfLatestToast());
		// Unregistering cancels id 6, and with push turned off by the user, id 7 schedules
		// nothing, so no alarms remain.
		C2DM.registerLocalpush(6, "LT", "LM", "LK", "bar", null, null, "app", 60);
		C2DM.unRegisterLocalpush(6);
		C2DM.setPush(C2DM.USER_FALSE);
		C2DM.registerLocalpush(7, "LT", "LM", "LK", "bar", null, null, "app", 60);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void reboot() throws Exception {
		C2DM.registerLocalpush(8, "RT", "RM", "RK", "bar", null, null, "app", 60);
		C2DM.registerLocalpush(9, "RT", "RM", "RK", "bar", null, null, "app", 90);
		// The shutdown broadcast comes before the unregister calls, and boot completion later
		// schedules both pushes again.
		app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
		idle();
		C2DM.unRegisterLocalpush(8); // the reboot: no alarms left, nothing in memory
		C2DM.unRegisterLocalpush(9);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(2, alarms.getScheduledAlarms().size());
		// After unregistering 9 only the alarm for 8 remains; firing it posts notification 3000008
		// and leaves no alarm.
		C2DM.unRegisterLocalpush(9);
		alarms.getNextScheduledAlarm().operation.send();
		idle();
		assertEquals("RT", shadowOf(note(3000008)).getContentTitle());
		assertNull(alarms.getNextScheduledAlarm());
	}

	/** A popup pushed while locked: the dialog activity C2DMReceiver asked for, started. */
	ActivityController<ShowMsgActivity> popup(String title, String active, String bulk) {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// Type "bar,popup" both posts a notification and asks for the dialog; a bulk_id, when
		// given, is confirmed to the server after a positive click.
		c2dm("RECEIVE", "title", title, "msg", "M", "noticeID", "7", "icon", "icon", "type", "bar,popup", "active", active, "bulk_id", bulk);
		return Robolectric.buildActivity(ShowMsgActivity.class, sa.getNextStartedActivity()).setup();
	}

	/**
	 * Returns whatever the activity then started, or null; the activity must be finishing after
	 * any button.
	 */
	Intent click(ShowMsgActivity act, int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		assertTrue(act.isFinishing());
		return sa.getNextStartedActivity();
	}

	@Test
	public void pushDialog() throws Exception {
		ShowMsgActivity act = popup("T", "web:example.com/a", "bulk-1").get();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("T", d.getTitle());
		assertEquals("M", d.getMessage());
		assertEquals(R.drawable.icon, d.getIconId());
		assertEquals(1, shadowOf(nm).size());
		assertEquals("http://example.com/a", click(act, AlertDialog.BUTTON_POSITIVE).getDataString());
		assertEquals(0, shadowOf(nm).size());
		assertTrue(PushServer.confirmed("bulk-1"));
		// An https link keeps its scheme, "app" opens MainActivity, and the neutral button starts
		// nothing.
		assertEquals("https://example.com/b", click(popup("T", "web:https://example.com/b", null).get(), AlertDialog.BUTTON_POSITIVE).getDataString());
		assertEquals(MainActivity.class.getName(), click(popup("T", "app", null).get(), AlertDialog.BUTTON_POSITIVE).getComponent().getClassName());
		assertNull(click(popup("T", "app", null).get(), AlertDialog.BUTTON_NEUTRAL));
		act = popup("T", "app", null).get();
		// Pressing back also finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertTrue(act.isFinishing());
		// A second popup delivered through onNewIntent dismisses the shown dialog and shows one
		// titled from the new push.
		ActivityController<ShowMsgActivity> c = popup("T", "app", null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		c2dm("RECEIVE", "title", "T2", "msg", "M2", "noticeID", "9", "type", "popup");
		c.newIntent(sa.getNextStartedActivity());
		idle();
		assertFalse(first.isShowing());
		assertEquals("T2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void notificationTap() throws Exception {
		// Tapping the notification's saved intent runs NotificationMessage, which opens the web
		// link and finishes; a push with no active value still leads to MainActivity.
		push("bar", "web:example.com/n", null);
		Intent tap = shadowOf(note(7).contentIntent).getSavedIntent();
		assertTrue(Robolectric.buildActivity(NotificationMessage.class, tap).setup().get().isFinishing());
		assertEquals("http://example.com/n", sa.getNextStartedActivity().getDataString());
		push("bar", null, null);
		tap = shadowOf(note(7).contentIntent).getSavedIntent();
		assertTrue(Robolectric.buildActivity(NotificationMessage.class, tap).setup().get().isFinishing());
		assertEquals(MainActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingRules() throws Exception {
		// Default values switch registration just as user values do, but once the user has chosen,
		// a default no longer changes the setting or starts a service.
		C2DM.setPush(C2DM.DEFAULT_FALSE);
		assertEquals(C2DM_ + "UNREGISTER", sa.getNextStartedService().getAction());
		assertEquals(C2DM.DEFAULT_FALSE, C2DM.getPush());
		C2DM.setPush(C2DM.DEFAULT_TRUE);
		assertEquals(C2DM_ + "REGISTER", sa.getNextStartedService().getAction());
		assertEquals(C2DM.DEFAULT_TRUE, C2DM.getPush());
		C2DM.setPush(C2DM.USER_FALSE);
		sa.getNextStartedService();
		C2DM.setPush(C2DM.DEFAULT_TRUE);
		assertNull(sa.getNextStartedService());
		assertEquals(C2DM.USER_FALSE, C2DM.getPush());
		// Sound follows the same rule: after the user's choice, a default is ignored.
		C2DM.setSound(C2DM.DEFAULT_FALSE);
		assertEquals(C2DM.DEFAULT_FALSE, C2DM.getSound());
		C2DM.setSound(C2DM.USER_FALSE);
		C2DM.setSound(C2DM.DEFAULT_TRUE);
		C2DM.setVib(C2DM.USER_FALSE);
		assertEquals(C2DM.USER_FALSE, C2DM.getSound());
		// Sound and vibration turned off by the user override the push's vib of "1", giving no
		// defaults; turning both on restores them.
		push("bar", null, "1");
		assertEquals(0, note(7).defaults);
		C2DM.setSound(C2DM.USER_TRUE);
		C2DM.setVib(C2DM.USER_TRUE);
		push("bar", null, "1");
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, note(7).defaults);
	}

	@Test
	public void serverAnswers() throws Exception {
		// sendToServer returns DEFAULT_FALSE when the server's registration changed and
		// DEFAULT_TRUE when it did not, as when offline or when unregistering one the server no
		// longer holds.
		C2DMReceiver.registrationId = "reg-n";
		assertEquals(C2DM.DEFAULT_FALSE, C2DM.sendToServer(C2DM.register));
		assertEquals("reg-n", PushServer.registrationOf(PKG, udid));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the network can be restored after the offline check.
		android.net.NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(C2DM.DEFAULT_TRUE, C2DM.sendToServer(C2DM.unregister));
		assertEquals("reg-n", PushServer.registrationOf(PKG, udid));
		shadowOf(cm).setActiveNetworkInfo(net);
		assertEquals(C2DM.DEFAULT_FALSE, C2DM.sendToServer(C2DM.unregister));
		assertNull(PushServer.registrationOf(PKG, udid));
		assertEquals(C2DM.DEFAULT_TRUE, C2DM.sendToServer(C2DM.unregister));
	}
}
