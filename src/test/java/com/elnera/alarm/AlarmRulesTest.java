package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.ui.activity.AlarmAlertActivity;
import com.elnera.alarm.ui.activity.AlarmSettingActivity;
import com.elnera.alarm.util.AlarmUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the alarm jobs rest on: next ring time, repeat days, snooze. */
public class AlarmRulesTest extends AppTest {

	private static int seq;

	/** A user id of its own, so the alarms a test reads are its own (the default alarm's user 100 aside). */
	private static int owner() {
		return 900000 + (int) (System.nanoTime() % 90000) + (++seq);
	}

	/** The user's alarm of a type (-1: any) as stored. */
	private static ClockInfo stored(int me, int type) {
		for (ClockInfo alarm : ClockService.getInstance().getAlarmList(true, me)) {
			if (alarm.userID == me && (type < 0 || alarm.type == type)) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm of user " + me);
	}

	private static Calendar minutesFromNow(int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	private static int bit(Calendar day) {
		return 1 << (day.get(Calendar.DAY_OF_WEEK) - 1);
	}

	@Test
	public void nextRingTime() {
		Calendar soon = minutesFromNow(1), past = minutesFromNow(-1);
		// a time of day: the next time it comes, today or tomorrow
		assertEquals(soon, AlarmUtils.getLatestTimeInDayAt(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)));
		Calendar tomorrow = (Calendar) past.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow, AlarmUtils.getLatestTimeInDayAt(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE)));
		// repeat days: the first chosen day the time is still ahead, at most a week on
		assertEquals(soon, AlarmUtils.getLatestRepeatTime(soon, bit(soon)));
		Calendar nextWeek = (Calendar) past.clone();
		nextWeek.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(nextWeek, AlarmUtils.getLatestRepeatTime(past, bit(past)));
		assertEquals(tomorrow, AlarmUtils.getLatestRepeatTime(past, bit(tomorrow)));
		assertEquals(tomorrow, AlarmUtils.getLatestRepeatTime(past, 0x7f));
		// the time left, shown when saving, in at most the given number of units
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 26 * 60 + 30);
		assertEquals("1天2小时", AlarmUtils.getIntervalTimeString(later, 2));
		assertEquals("1天2小时30分钟", AlarmUtils.getIntervalTimeString(later, 3));
	}

	/** Saves an alarm of the given video on the alarm screen after a choice in its repeat window; returns it as stored. */
	private static ClockInfo saveWithRepeat(int me, int... clicks) {
		// the user the alarm is saved for, as the login keeps it
		AlarmApplication.getInstance().getSettings().edit().putInt("userid", me).commit();
		MyVideoInfo video = new MyVideoInfo();
		video.user = new User();
		video.key = "k" + me;
		video.video = "video/1/k" + me + ".mp4";
		AlarmSettingActivity setting = Robolectric.buildActivity(AlarmSettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlarmSettingActivity.class).putExtra("mode", 1)
						.putExtra("videoInfo", video)).setup().get();
		setting.findViewById(R.id.periodLayout).performClick();
		for (int id : clicks) {
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		}
		String shown = ((TextView) setting.findViewById(R.id.periodView)).getText().toString();
		setting.findViewById(R.id.ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClockInfo alarm = stored(me, -1);
		alarm.label = shown;
		return alarm;
	}

	@Test
	public void repeatDays() {
		ClockInfo workdays = saveWithRepeat(owner(), R.id.workDayBtn);
		assertEquals(0x3e, workdays.repeat);
		assertEquals("工作日", workdays.label);
		ClockInfo everyDay = saveWithRepeat(owner(), R.id.everyDayBtn);
		assertEquals(0x7f, everyDay.repeat);
		assertEquals("每天", everyDay.label);
		ClockInfo once = saveWithRepeat(owner(), R.id.onceBtn);
		assertEquals(0, once.repeat);
		assertEquals(1, once.type);
		assertEquals("只响一次", once.label);
		// custom: the window opens with the workdays ticked
		ClockInfo weekend = saveWithRepeat(owner(), R.id.customBtn, R.id.monday, R.id.tuesday, R.id.wednesday,
				R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday, R.id.sure);
		assertEquals(0x41, weekend.repeat);
		assertEquals(0, weekend.type);
		assertEquals("周六 周日", weekend.label);
		int day = weekend.calendar.get(Calendar.DAY_OF_WEEK);
		assertTrue(day == Calendar.SATURDAY || day == Calendar.SUNDAY);
		boolean[] days = AlarmUtils.getRepeatBoolean(0x41);
		assertTrue(days[6] && days[7] && !days[1] && !days[5]);
	}

	/** An alarm rings; its snooze is pressed: returns how long until the snooze it left (as stored) rings. */
	private static long snooze(int delayInSecs, String[] label) {
		int me = owner();
		MyVideoInfo video = new MyVideoInfo();
		video.user = new User();
		ClockInfo alarm = new ClockInfo(me, -1, minutesFromNow(0), true, "", "", false, delayInSecs, 1, 0, 1, false,
				"", "", video);
		AlarmAlertActivity alert = Robolectric.buildActivity(AlarmAlertActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlarmAlertActivity.class).putExtra("alarm", alarm)).setup().get();
		View delay = alert.findViewById(R.id.delayBtn);
		label[0] = ((TextView) delay).getText().toString();
		long now = System.currentTimeMillis();
		delay.performClick();
		return stored(me, 2).calendar.getTimeInMillis() - now;
	}

	@Test
	public void snoozeTime() {
		String[] label = new String[1];
		long in = snooze(600, label);
		assertEquals("10分钟后再响", label[0]);
		assertTrue(in > 10 * 60000 - 1000 && in < 10 * 60000 + 1000); // stored to the second
		// under a minute (the window's "default") snoozes 5 minutes
		in = snooze(30, label);
		assertEquals("5分钟后再响", label[0]);
		assertTrue(in > 5 * 60000 - 1000 && in < 5 * 60000 + 1000);
	}

	@Test
	public void aRepeatingAlarmMovesToItsNextDayWhenItRings() {
		int me = owner();
		MyVideoInfo video = new MyVideoInfo();
		video.user = new User();
		Calendar rang = minutesFromNow(-1);
		ClockService.getInstance().insertAlarm(ClockService.getInstance().getContentValuesFromAlarm(
				new ClockInfo(me, rang, true, "", "", false, 0, 0, 0x7f, 2, false, "", "", video)));
		Robolectric.buildActivity(AlarmAlertActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AlarmAlertActivity.class).putExtra("alarm", stored(me, 0))).setup();
		Calendar next = (Calendar) rang.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(next, stored(me, 0).calendar);
		assertTrue(stored(me, 0).isOn);
	}
}
