package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.elnera.alarm.broadcast.ExitReceiver;
import com.elnera.alarm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.socket.MessageMinaServer;
import com.elnera.alarm.socket.MessageServer;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.WelcomeUi;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push, the chat session, exit, the daily reward, the login's config, network, statistics, location. */
public class BackgroundJobsTest extends AppTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app logged in and keeps the main screen's controller, to move it to the background and back. */
	private static ActivityController<MainUi2> startMain(String email) throws Exception {
		skipGuide();
		saveLogin(email);
		Robolectric.buildActivity(WelcomeUi.class).setup();
		return Robolectric.buildActivity(MainUi2.class, nextStarted()).setup();
	}

	/** The system's answer to whether the app is in the foreground. */
	private static void foreground(boolean on) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
				android.os.Process.myPid(), null);
		info.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	private static List<String> logs(String tag) {
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The service the app starts, run as the system runs it. */
	private static ServiceController<MessageServer> runService() {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(MessageServer.class.getName(), started.getComponent().getClassName());
		ServiceController<MessageServer> service = Robolectric.buildService(MessageServer.class, started).create().startCommand(0, 1);
		waitUntil(() -> MessageMinaServer.isSocketConn);
		return service;
	}

	@Test
	public void pushAndChatFollowTheApp() throws Exception {
		ActivityController<MainUi2> main = startMain(newUser("小红"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		// after login: push initialised with the user's alias and tag, then stopped while chat runs
		List<String> push = logs("JPush");
		assertTrue(push.contains("alias=" + me + " tags=[android] stopped=false notifications=1"));
		assertEquals("stopPush", push.get(push.size() - 1));
		ServiceController<MessageServer> chat = runService();

		// to the background: chat stops, push resumes
		foreground(false);
		main.pause().stop();
		assertEquals(MessageServer.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		chat.destroy();
		assertFalse(MessageMinaServer.isSocketConn);
		push = logs("JPush");
		assertEquals("resumePush", push.get(push.size() - 1));

		// back: push stops, chat starts again
		foreground(true);
		main.restart().resume();
		push = logs("JPush");
		assertEquals("stopPush", push.get(push.size() - 1));
		runService().destroy();
	}

	/** The exit alarm BaseActivity leaves with AlarmManager, or null. */
	private static ShadowAlarmManager.ScheduledAlarm exitAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("exit".equals(intent.getAction()) && ExitReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void exitAfterFiveMinutesInTheBackgroundAndTheDoubleBack() throws Exception {
		ActivityController<MainUi2> main = startMain(newUser("小刚"));
		// a screen of the app that stops while the app stays in front (another screen opened) sets no timer
		main.pause().stop();
		assertNull(exitAlarm());
		main.restart().resume();
		// in the background: the app is to exit in five minutes; back before that, it stays
		foreground(false);
		long now = System.currentTimeMillis();
		main.pause().stop();
		long in = exitAlarm().getTriggerAtMs() - now;
		assertTrue(in >= 300000 && in < 302000);
		foreground(true);
		main.restart().resume();
		assertNull(exitAlarm());

		// five minutes in the background: the alarm's broadcast ends the app
		foreground(false);
		main.pause().stop();
		exitAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(main.get().isFinishing());
		BaseActivity.isActive = true; // a new process would start with it set

		// the double back on the main screen
		ShadowProcess.clearKilledProcesses();
		foreground(true);
		MainUi2 again = startMain(newUser("小刚")).get();
		again.onBackPressed();
		assertEquals("再按一次退出晒美", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		again.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		BaseActivity.isActive = true;
	}

	/** The dialog on show that holds the view, or null. */
	private static Dialog shownWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void theDailySignInReward() throws Exception {
		ActivityController<MainUi2> main = startMain(newUser("小芳"));
		// the first login of the day: day 1 of 7 is rewarded
		Dialog sign = shownWith(R.id.sureSignUser);
		assertNotNull(sign);
		assertEquals("经验+5", ((TextView) sign.findViewById(R.id.firstDayReward)).getText());
		assertEquals("经验+35", ((TextView) sign.findViewById(R.id.sevenDayReward)).getText());
		sign.findViewById(R.id.sureSignUser).performClick();
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
		assertFalse(sign.isShowing());
		// shown once a login: the main screen made again shows none
		Robolectric.buildActivity(MainUi2.class, main.getIntent()).setup();
		assertNull(shownWith(R.id.sureSignUser));
	}

	@Test
	public void theLoginsConfigAndStorageKeysAreCached() throws Exception {
		ActivityController<MainUi2> main = startMain(newUser("小丽"));
		LoginRegResponseUtil config = LoginRegResponseUtil.getInstance();
		assertTrue(new File(FileUtil.getImageCachePath(), "cacheConfigFile").exists());
		assertEquals(7, config.getRewardInfo().size());
		assertEquals(9000, config.getVideoRecordTime());
		assertEquals(60000, config.getCustomVideoRecordTime());
		assertTrue(config.getVersionInfo().contains("upType"));
		AlarmApplication app = AlarmApplication.getInstance();
		assertTrue(Utils.isS3InfoExist());
		String keyID = app.getS3Account();

		// keys gone: the next request of a screen fetches them again (GetS3InfoTask)
		app.setS3Account("");
		app.setS3Pwd("");
		main.get().findViewById(R.id.account).performClick();
		waitUntil(Utils::isS3InfoExist);
		assertEquals(keyID, app.getS3Account());
	}

	@Test
	public void theNetworkReceiverAndStatistics() throws Exception {
		ActivityController<MainUi2> main = startMain(newUser("小强"));
		connected(false, true);
		assertEquals(0, NetWorkBroadcastReceiver.isnet);
		assertEquals(2, NetWorkBroadcastReceiver.networkType);
		connected(false, false);
		assertEquals(-1, NetWorkBroadcastReceiver.isnet);
		connected(true, false);
		assertEquals(0, NetWorkBroadcastReceiver.isnet);
		assertEquals(1, NetWorkBroadcastReceiver.networkType);
		connected(false, null); // a Wi-Fi-only device has no mobile network to ask about
		assertEquals(-1, NetWorkBroadcastReceiver.isnet);

		// every screen's resume and pause, and the events, reach the statistics
		main.get().findViewById(R.id.account).performClick();
		main.get().findViewById(R.id.baseEnter).performClick();
		main.pause();
		List<String> stat = logs("StatService");
		assertTrue(stat.contains("resume MainUi2"));
		assertTrue(stat.contains("event accountFragment_settingUI 设置"));
		assertEquals("pause MainUi2", stat.get(stat.size() - 1));
	}

	/** The networks change: the system's broadcast goes out. A null mobile means the device has no mobile network. */
	private static void connected(boolean wifi, Boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			Boolean on = type == ConnectivityManager.TYPE_WIFI ? Boolean.valueOf(wifi) : mobile;
			shadowOf(cm).setNetworkInfo(type, on == null ? null : ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void deviceAt(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	@Test
	public void theLocationGoesWithLoginAndUpdates() throws Exception {
		LocationUtil.getInstance().deInit(); // as the app's exit leaves it (destroyData)
		// after login the device's fix, far from the last one, is sent (UPDATE_LOCATION_URI)
		deviceAt(31.2304, 121.4737);
		startMain(newUser("小美"));
		int first = AlarmApplication.getInstance().getLoginUser().getUserID();
		waitUntil(() -> (Double) store.profile(first).get("lat") == 31.2304);
		assertEquals(121.4737, (Double) store.profile(first).get("lon"), 0);
		assertEquals("31.2304", app().getSharedPreferences("account", 0).getString("lat", ""));

		// the next login carries the last fix; a new fix 3 km away is not sent
		deviceAt(31.2574, 121.4737);
		String email = newUser("小丽");
		saveLogin(email);
		Robolectric.buildActivity(WelcomeUi.class).setup();
		nextStarted();
		int second = AlarmApplication.getInstance().getLoginUser().getUserID();
		assertEquals(31.2304, (Double) store.profile(second).get("lat"), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31.2574, LocationUtil.getInstance().getLastKnowLat(), 0);
		assertEquals(31.2304, (Double) store.profile(second).get("lat"), 0);
	}
}
