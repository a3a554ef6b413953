/*
 * Robolectric tests that drive the alarm app's screens as a user would and check the results in
 * the UI, in the shared store, in ClockService's saved alarms and in the shadow AlarmManager. Each
 * test first seeds users and videos through the store and logs in. It then opens screens with
 * start or takes the intent a click produced from nextStarted, and waits for asynchronous loads
 * with waitUntil. The private helpers handle the repeated steps: tapping a view and running the
 * main looper, finding views in the latest dialog or popup window, and reading the alarm
 * AlarmManager would fire next.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.AlreadyPulishVideoInfo;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.ui.activity.AlarmAlertActivity;
import com.elnera.alarm.ui.activity.AlarmSettingActivity;
import com.elnera.alarm.ui.activity.AlarmSortVedioUi;
import com.elnera.alarm.ui.activity.AlreadyPublishVideosUi;
import com.elnera.alarm.ui.activity.AlarmVideoSetUi;
import com.elnera.alarm.ui.activity.BuyVideoUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.fragment.MyAlarmLstFragment;
import com.elnera.alarm.ui.fragment.ShowBeautyPicMainFragment;
import com.elnera.alarm.ui.flowview.XListView;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.standin.ApiAs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Set, edit, ring, snooze and close an alarm; buy an alarm video; browse and manage alarm videos. */
public class AlarmJobsTest extends AppTest {

	/**
	 * Counter appended to each generated email, so that two users made within the same nanosecond
	 * still get different addresses.
	 */
	private static int seq;

	/** A user of the stand-in with the given coins; returns its id. */
	private static int user(String uname, int coins) {
		// The email combines the time with seq, so every call registers a new account and tests
		// never collide on an existing user. The returned id is then used to set the coin balance.
		int id = store.addUser("a" + System.nanoTime() + "_" + (++seq) + "@test.example", "secret1", uname, 2);
		store.setCoins(id, coins);
		return id;
	}

	private static String email(int userID) {
		// Login works by email, so tests use this to turn a user id back into the address that
		// startLoggedIn needs.
		return (String) store.profile(userID).get("email");
	}

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String message() {
		// Reads the text of the app's own confirm dialog, which is whatever dialog was shown most
		// recently. Call it only after the click that opens that dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	/** A view of the popup window on show. */
	private static View popup(int id) {
		// Robolectric records the last popup window the application showed; the repeat and snooze
		// pickers are popups, so their buttons are found here.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static void click(View v) {
		v.performClick();
		// Click handlers can post work to the main looper, so idling it first lets those effects
		// land before the next assertion reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Opens the purchase screen of a video; returns its price rows once loaded (the fragment's own "content"). */
	private static ViewGroup buy(String key, int creator) {
		BuyVideoUi buy = start(intent(BuyVideoUi.class).putExtra("paramKey", key).putExtra("toUserId", creator));
		// The screen's content holds a fragment whose root also has an R.id.content view inside
		// it, so the id is looked up twice to reach the inner container of price rows.
		ViewGroup rows = (ViewGroup) ((ViewGroup) buy.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.content);
		// The price rows load asynchronously; three children mean loading is done. The tests use
		// child 1, the 7-day offer.
		waitUntil(() -> rows.getChildCount() == 3);
		return rows;
	}

	@Test
	public void buyAnAlarmVideoForDays() throws Exception {
		int creator = user("阿杰", 0);
		String key = store.addVideo(creator, "wake", "");
		// Sixty coins buy the 50-coin 7-day offer once and leave 10, which is too few for a second
		// purchase below.
		int me = user("小美", 60);
		startLoggedIn(email(me));

		ViewGroup rows = buy(key, creator);
		assertEquals("7天 -", text(rows.getChildAt(1), R.id.days));
		assertEquals("50金币", text(rows.getChildAt(1), R.id.cys));
		click(rows.getChildAt(1));
		click(rows.getRootView().findViewById(R.id.ok_button));
		assertEquals("确定消耗50金币购买该视频7天?", message());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
		Intent setting = nextStarted();
		assertEquals(AlarmSettingActivity.class.getName(), setting.getComponent().getClassName());
		assertEquals(3, setting.getIntExtra("mode", 0));
		assertEquals(key, ((MyVideoInfo) setting.getSerializableExtra("videoInfo")).key);
		assertEquals("购买成功~", ShadowToast.getTextOfLatestToast());
		// Both balances must drop, 60 − 50 = 10: the one in the store and the one the logged-in
		// user object caches.
		assertEquals(10, store.coins(me));
		assertEquals(10, AlarmApplication.getInstance().getLoginUser().getVip().getCurrency());

		// 10 coins left: 7 days are refused before anything is sent
		rows = buy(key, creator);
		click(rows.getChildAt(1));
		click(rows.getRootView().findViewById(R.id.ok_button));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gold_deficiency_title), ShadowToast.getTextOfLatestToast());
		assertEquals(10, store.coins(me));
	}

	/** The video a purchase hands on to the alarm screen (BuyVideoFragment's "videoInfo"). */
	private static MyVideoInfo video(int creator, String uname, String key) {
		User user = new User();
		user.setUserID(creator);
		user.setUname(uname);
		// Paths follow a video/creator/key pattern, so the alarm screen points at the same files
		// the store holds for that key.
		return new MyVideoInfo("video/" + creator + "/" + key + ".jpg", "video/" + creator + "/" + key + ".mp4", key, user,
				0, 0, 0, 1, 3, 0, false, 0, "起床");
	}

	/** The user's first alarm of a type (type -1: any), as the app keeps it. */
	private static ClockInfo alarmOf(int userID, int type) {
		// The list can also hold other users' alarms, such as the default alarm of user 100, hence
		// the extra userID check.
		for (ClockInfo alarm : ClockService.getInstance().getAlarmList(true, userID)) {
			if (alarm.userID == userID && (type < 0 || alarm.type == type)) {
				return alarm;
			}
		}
		return null;
	}

	/** The alarm AlarmManager holds for AlarmReceiver: what it carries, checked against the time it fires. */
	private static ClockInfo scheduled() {
		// The shadow returns the earliest scheduled alarm, which is the one the system would fire
		// first.
		ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
		assertNotNull(next);
		Intent fired = shadowOf(next.operation).getSavedIntent();
		ClockInfo alarm = (ClockInfo) fired.getSerializableExtra("alarm");
		// Checks that the alarm is scheduled for exactly the time the alarm itself carries, to the
		// millisecond.
		assertEquals(alarm.calendar.getTimeInMillis(), next.getTriggerAtMs());
		return alarm;
	}

	@Test
	public void setAnAlarmWithAVideoRepeatAndSnooze() throws Exception {
		int creator = user("阿杰", 0);
		String key = store.addVideo(creator, "wake", "");
		int me = user("小美", 0);
		startLoggedIn(email(me));

		// a video the server no longer has: not set
		AlarmSettingActivity gone = start(intent(AlarmSettingActivity.class).putExtra("mode", 3)
				.putExtra("videoInfo", video(creator, "阿杰", "s0")));
		click(gone.findViewById(R.id.ok_button));
		waitUntil(() -> gone.getString(R.string.alarm_set_fail_tips).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(gone.isFinishing());
		assertNull(alarmOf(me, -1));

		// after a purchase: the bought video, a custom repeat and a snooze time
		AlarmSettingActivity setting = start(intent(AlarmSettingActivity.class).putExtra("mode", 3)
				.putExtra("videoInfo", video(creator, "阿杰", key)));
		assertEquals("阿杰", text(setting, R.id.name));
		click(setting.findViewById(R.id.timeLayout));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime only moves the picker; the positive button is what hands the chosen time back
		// to the screen.
		time.updateTime(6, 45);
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("06:45", text(setting, R.id.timeView));
		click(setting.findViewById(R.id.periodLayout));
		click(popup(R.id.customBtn));
		click(popup(R.id.monday)); // workdays were ticked: drop Monday, add Sunday
		click(popup(R.id.sunday));
		click(popup(R.id.sure));
		// Only the ticked days are listed, in week order from Tuesday, with Sunday last.
		assertEquals("周二 周三 周四 周五 周日", text(setting, R.id.periodView));
		click(setting.findViewById(R.id.napLayout));
		click(popup(R.id.threeView));
		click(popup(R.id.sure));
		assertEquals("10分钟", text(setting, R.id.napView));
		click(setting.findViewById(R.id.ok_button));
		waitUntil(setting::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(setting.getString(R.string.alarm_setting_success_hint_title)));

		ClockInfo alarm = alarmOf(me, 0);
		// In the rules test, workdays are 0x3e with bit n for Calendar day n+1. Dropping Monday
		// (0x02) leaves 0x3c, and adding Sunday (0x01) gives 0x3d.
		assertEquals(0x3d, alarm.repeat);
		// The snooze choice is stored in seconds: 10 minutes is 600.
		assertEquals(600, alarm.delayInSecs);
		assertEquals(key, alarm.videoInfo.key);
		assertEquals(6, alarm.calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, alarm.calendar.get(Calendar.MINUTE));
		// The first ring date must fall on a chosen day, so it can be neither Monday nor Saturday.
		assertTrue(alarm.calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && alarm.calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
		// AlarmManager holds this alarm, or the default one (user 100) if that rings first
		ClockInfo held = scheduled();
		assertTrue(held.id == alarm.id || held.userID == 100);
		// Because AlarmManager holds the earliest alarm, whatever it holds can never be later than
		// ours.
		assertFalse(held.calendar.after(alarm.calendar));
	}

	/** Sets the time on the alarm screen through its time picker. */
	private static void setTime(AlarmSettingActivity setting, int hour, int minute) {
		click(setting.findViewById(R.id.timeLayout));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Adds an alarm from the alarm page: its add button, the favourite video, the given time, "once" if asked. */
	private static void addAlarm(View page, int hour, int minute, boolean once) {
		click(page.findViewById(R.id.addBtn));
		// The add button only starts the video chooser; start then runs the intent it produced.
		AlarmVideoSetUi chooser = start(nextStarted());
		ListView list = ((PullToRefreshListView) chooser.findViewById(R.id.list)).getRefreshableView();
		// The list counts as loaded only once it holds a data row besides its header and footer
		// rows.
		waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// The first data row sits right after the headers. Here that is the collected video.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		click(chooser.findViewById(R.id.baseEnter));
		Intent next = nextStarted();
		// Mode 1 marks a new alarm made from the chooser. The purchase path uses 3 and editing
		// uses 2.
		assertEquals(1, next.getIntExtra("mode", 0));
		AlarmSettingActivity setting = start(next);
		setTime(setting, hour, minute);
		if (once) {
			click(setting.findViewById(R.id.periodLayout));
			click(popup(R.id.onceBtn));
		}
		click(setting.findViewById(R.id.ok_button));
		waitUntil(setting::isFinishing);
	}

	/** Taps a row of the alarm page, changes the alarm there (null: deletes it) and returns to the page. */
	private static void editAlarm(MainUi2 main, ListView list, int row, Calendar at) {
		JobHelp.clickRow(list, row);
		Intent edit = nextStarted();
		assertEquals(2, edit.getIntExtra("mode", 0));
		AlarmSettingActivity setting = start(edit);
		if (at == null) {
			click(setting.findViewById(R.id.del));
		} else {
			setTime(setting, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
			click(setting.findViewById(R.id.ok_button));
		}
		assertTrue(setting.isFinishing());
		// The edit screen runs for a result, so its result code and intent are handed back to the
		// main screen, as the system would, to make the page reload.
		shadowOf(main).receiveResult(edit, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}

	@Test
	public void myAlarmsAddedEditedAndDeletedFromTheAlarmPage() throws Exception {
		int creator = user("阿杰", 0);
		String key = store.addVideo(creator, "wake", "");
		int me = user("小美", 0);
		// Collecting the video puts it among the user's favourites, which the alarm chooser lists.
		ApiAs.call(me, "video/addCollectVideo", Arrays.asList(key, "" + creator));
		MainUi2 main = startLoggedIn(email(me));

		// tab 0's strip: 我的闹钟, the default alarm first
		TextView tab = (TextView) ((ViewGroup) main.getMyalarmtab().getChildAt(0)).getChildAt(2);
		assertEquals("我的闹钟", tab.getText().toString());
		click(tab);
		assertTrue(tab.getWidth() > 0); // laid out, so it can be seen and tapped
		View page = null;
		// The tab's child fragments are searched for the alarm list; its view is the page that has
		// the add button and the list.
		for (Fragment f : JobHelp.fragment(main, ShowBeautyPicMainFragment.class).getChildFragmentManager().getFragments()) {
			page = f instanceof MyAlarmLstFragment ? f.getView() : page;
		}
		ListView list = (ListView) page.findViewById(R.id.clockLst);
		// Before anything is added, the page shows only the default alarm.
		waitUntil(() -> JobHelp.rows(list) == 1);

		addAlarm(page, 6, 45, false);
		addAlarm(page, 8, 0, true);
		waitUntil(() -> JobHelp.rows(list) == 3);
		assertEquals("06:45", JobHelp.text(JobHelp.row(list, 1), R.id.time));
		// A new alarm whose repeat is left unchanged repeats on workdays.
		assertEquals("工作日", JobHelp.text(JobHelp.row(list, 1), R.id.repeat));
		assertEquals("08:00", JobHelp.text(JobHelp.row(list, 2), R.id.time));
		assertEquals("只响一次", JobHelp.text(JobHelp.row(list, 2), R.id.repeat));
		assertEquals(main.getString(R.string.adapter_alarm_on), JobHelp.text(JobHelp.row(list, 2), R.id.state));

		// the 08:00 alarm now rings in a minute; the 06:45 one is deleted
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		editAlarm(main, list, 2, at);
		// The row shows hours and minutes only, so the expected text is formatted the same way.
		String time = new SimpleDateFormat("HH:mm").format(at.getTime());
		waitUntil(() -> time.equals(JobHelp.text(JobHelp.row(list, 2), R.id.time)));
		editAlarm(main, list, 1, null);
		waitUntil(() -> JobHelp.rows(list) == 2);
		// After the 06:45 row is deleted, the edited alarm moves up to row 1.
		assertEquals(time, JobHelp.text(JobHelp.row(list, 1), R.id.time));
		// That alarm repeats only once, which is type 1, and it rings soonest, so it must be the
		// one AlarmManager holds.
		assertEquals(alarmOf(me, 1).id, scheduled().id);
	}

	/** AlarmManager's time comes: its broadcast goes out; returns the screen it opens, built as the system would. */
	private static ActivityController<AlarmAlertActivity> ring() throws Exception {
		// Sending the pending intent acts as the trigger time. The receiver starts the alert
		// screen, and its intent is then built into a running activity.
		alarms().peekNextScheduledAlarm().operation.send();
		Intent alert = nextStarted();
		assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmAlertActivity.class, alert).setup();
	}

	@Test
	public void theAlarmRingsAtItsTime() throws Exception {
		int me = user("小美", 0);
		startLoggedIn(email(me));
		// the default alarm, made to ring once a minute from now
		ClockInfo alarm = alarmOf(100, -1);
		AlarmSettingActivity setting = start(intent(AlarmSettingActivity.class).putExtra("mode", 2).putExtra("alarm", alarm));
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		click(setting.findViewById(R.id.timeLayout));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));
		click(setting.findViewById(R.id.periodLayout));
		click(popup(R.id.onceBtn));
		click(setting.findViewById(R.id.ok_button));
		// Set to ring once, a minute from now, it is the earliest alarm and so the one scheduled.
		assertEquals(alarm.id, scheduled().id);

		// it rings and plays the default alarm video
		ActivityController<AlarmAlertActivity> alert = ring();
		VideoView video = (VideoView) alert.get().findViewById(R.id.videoView);
		// The video path is set asynchronously, so the test waits for it before comparing it with
		// the default video file.
		waitUntil(() -> shadowOf(video).getVideoPath() != null);
		assertEquals(FileUtil.getVideoFinishFile(Constant.DEAFULT_VIDEO_PATH).getAbsolutePath(), shadowOf(video).getVideoPath());
		assertEquals(false, alarmOf(100, 1).isOn); // a one-time alarm is off once it has rung
		// snooze: rings again in 5 minutes
		assertEquals("5分钟后再响", text(alert.get().getWindow().getDecorView(), R.id.delayBtn));
		// The time is taken before the click, so the expected gap is measured from just before the
		// snooze is set: 5 minutes, minus 1 second and up to 2 seconds over.
		long now = System.currentTimeMillis();
		click(alert.get().findViewById(R.id.delayBtn));
		// The first alert is torn down before the snooze rings, so only one alert screen is alive
		// at a time.
		alert.pause().stop().destroy();
		ClockInfo snooze = scheduled();
		// Type 2 is the snooze alarm that the delay button creates.
		assertEquals(2, snooze.type);
		long in = snooze.calendar.getTimeInMillis() - now;
		assertTrue(in >= 5 * 60000 - 1000 && in <= 5 * 60000 + 2000);

		// it rings again and is closed: the wake-up counts on the server
		int exp = (Integer) store.profile(me).get("exp");
		alert = ring();
		click(alert.get().findViewById(R.id.closeBtn));
		assertTrue(alert.get().isFinishing());
		// Closing the alarm reports the wake-up to the server, which raises the user's exp by 2.
		waitUntil(() -> (Integer) store.profile(me).get("exp") == exp + 2);
		alert.pause().stop().destroy();
	}

	/** The texts of the alarm videos a list shows, in order. */
	private static List<String> shown(ViewGroup list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View text = list.getChildAt(i).findViewById(R.id.contentText);
			// Header and footer rows have no contentText view and are skipped.
			if (text != null) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void browseHotAndNewAlarmVideos() throws Exception {
		int creator = user("阿杰", 0);
		// Only the two "wake" videos belong to this tag. The praise puts the older one first under
		// hot, while the new list puts the newest first.
		String older = store.addVideo(creator, "wake", "早起的鸟");
		store.addVideo(creator, "wake", "新的一天");
		store.addVideo(creator, "funny", "笑一笑");
		store.praise(older, creator);
		startLoggedIn(email(user("小美", 0)));

		AlarmSortVedioUi sort = start(intent(AlarmSortVedioUi.class).putExtra("title", "起床").putExtra("tagCode", "wake"));
		assertEquals("起床", text(sort, R.id.showHead));
		ViewPager pager = (ViewPager) sort.findViewById(R.id.viewPager);
		XListView hot = (XListView) pager.getChildAt(0).findViewById(R.id.listView);
		XListView latest = (XListView) pager.getChildAt(1).findViewById(R.id.listView);
		waitUntil(() -> shown(hot).size() == 2 && shown(latest).size() == 2);
		assertEquals(Arrays.asList("早起的鸟", "新的一天"), shown(hot));
		assertEquals(Arrays.asList("新的一天", "早起的鸟"), shown(latest));
		assertEquals("热门", pager.getAdapter().getPageTitle(0));
	}

	@Test
	public void myPublishedAlarmVideosAndTheirDelete() throws Exception {
		int me = user("阿杰", 0);
		String first = store.addVideo(me, "wake", "");
		String second = store.addVideo(me, "sweet", "");
		// Another user collects the second video, so its row reads 1 person.
		ApiAs.call(user("小美", 0), "video/addCollectVideo", Collections.singletonList(second));
		startLoggedIn(email(me));

		AlreadyPublishVideosUi mine = start(intent(AlreadyPublishVideosUi.class));
		ListView list = (ListView) mine.findViewById(R.id.listView);
		// The adapter count also covers header and footer rows, so those are subtracted to get the
		// data rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		int row = list.getHeaderViewsCount(); // the newest first
		assertEquals(second, ((AlreadyPulishVideoInfo) list.getAdapter().getItem(row)).key);
		assertEquals("设为闹钟", text(list.getChildAt(row), R.id.stateIcon));
		assertEquals("1人", text(list.getChildAt(row), R.id.setAlarmCount));
		// The long press is invoked on the listener directly; item 0 of the dialog it opens is
		// delete.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("确定删除该视频?", message());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
		waitUntil(() -> "删除成功~".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(store.hasShow(second));
		// After the delete, the remaining video moves up into the same row.
		assertEquals(first, ((AlreadyPulishVideoInfo) list.getAdapter().getItem(row)).key);
		assertTrue(store.hasShow(first));

		// on a full first page, a long press on the load-more row at its end offers no delete
		for (int i = 0; i < 9; i++) {
			// Nine more videos plus the one left make 10, a full first page, which brings up the
			// load-more footer.
			store.addVideo(me, "more" + i, "");
		}
		ListView full = (ListView) start(intent(AlreadyPublishVideosUi.class)).findViewById(R.id.listView);
		waitUntil(() -> full.getFooterViewsCount() == 1 && full.getAdapter().getCount() - full.getHeaderViewsCount() - 1 == 10);
		// The footer is the last position in the adapter.
		int footer = full.getAdapter().getCount() - 1;
		full.getOnItemLongClickListener().onItemLongClick(full, full.getChildAt(footer), footer, footer);
		// The latest alert dialog is not showing, so the long press on the footer opened no delete
		// choice.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
