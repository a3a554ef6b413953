/*
 * Computes alarm times with Calendar, formats them for display and schedules the next alarm.
 * getLatestRepeatTime walks forward day by day to the first day whose bit is set in the weekly
 * mask. getRepeatBoolean and getRepeatString decode that mask. setLatestAlarm loads the current
 * user's alarms, picks the earliest future ring time and registers a single broadcast for it with
 * AlarmManager.
 */
package com.elnera.alarm.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elnera.alarm.broadcast.AlarmReceiver;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.service.ClockService;

import java.util.Calendar;
import java.util.List;

/**
 * 闹钟时间计算与设置。
 * repeat 为按星期的位掩码：bit0 周日，bit1..bit6 周一..周六（与 Calendar.DAY_OF_WEEK - 1 对应），0 为只响一次。
 * category：0 工作日，1 只响一次，2 每天，4 自定义。
 * ClockInfo.type：0 重复闹钟，1 单次闹钟，2 稍后再响的记录。
 */
public class AlarmUtils {

	private static final String[] WEEK_NAMES = { "", "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	public static Calendar getCurrentTime() {
		return Calendar.getInstance();
	}

	/**
	 * month 从1开始（1为一月）
	 */
	public static Calendar getTimeAt(int year, int month, int day, int hour, int minute) {
		return getTimeAt(year, month, day, hour, minute, 0);
	}

	public static Calendar getTimeAt(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the fields that set() does not touch, milliseconds included, so the times
		// built here compare exactly.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar;
	}

	/**
	 * 下一次到达 hour:minute 的时间：今天还没过就是今天，否则是明天
	 */
	public static Calendar getLatestTimeInDayAt(int hour, int minute) {
		Calendar now = Calendar.getInstance();
		Calendar calendar = getTimeAt(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), hour, minute);
		if (!calendar.after(now)) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar;
	}

	/**
	 * 从现在起，calendar 的时分秒在 repeat 选中的某一天第一次到达的时间（一定晚于现在）
	 */
	public static Calendar getLatestRepeatTime(Calendar calendar, int repeat) {
		Calendar now = Calendar.getInstance();
		Calendar next = getTimeAt(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		// 今天已过时，下周的今天还会再选中一次，所以最多看8天
		for (int i = 0; i < 8; i++) {
			// The tested bit is DAY_OF_WEEK - 1: on a Wednesday DAY_OF_WEEK is 4, so bit 3 (value
			// 8) must be set.
			if (next.after(now) && (repeat & (1 << (next.get(Calendar.DAY_OF_WEEK) - 1))) != 0) {
				return next;
			}
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Reached only when none of bits 0..6 is set; the result is then the next occurrence of
		// the time, whatever the weekday.
		return getLatestTimeInDayAt(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	public static Calendar getTimeAfterInSecs(int secs) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, secs);
		return calendar;
	}

	/**
	 * 下标 1..7 为周一..周日，下标 0（每天）不设置
	 */
	public static boolean[] getRepeatBoolean(int repeat) {
		boolean[] bdate = new boolean[8];
		for (int i = 1; i <= 6; i++) {
			bdate[i] = (repeat & (1 << i)) != 0;
		}
		// Sunday is bit 0 but index 7, so the array runs from Monday: repeat 0x41 (bits 0 and 6)
		// sets indexes 6 and 7.
		bdate[7] = (repeat & 0x01) != 0;
		return bdate;
	}

	public static String getRepeatString(int repeat, int category) {
		if (repeat == 0 || category == 1) {
			return "只响一次";
		}
		if (category == 0) {
			return "工作日";
		}
		if (category == 2) {
			return "每天";
		}
		boolean[] bdate = getRepeatBoolean(repeat);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < bdate.length; i++) {
			if (bdate[i]) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(WEEK_NAMES[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * napTime 为秒。为0时响铃界面按5分钟处理
	 */
	public static String getNapStr(int napTime) {
		int minutes = napTime / 60;
		// Only whole minutes count: 90 seconds gives 1, and anything under 60 seconds gives the
		// default text.
		return minutes == 0 ? "默认5分钟" : minutes + "分钟";
	}

	/**
	 * 现在到 calendar 的时长，如 "1天2小时"；unitCount 为最多显示的单位个数（天、小时、分钟中非0的）
	 */
	public static String getIntervalTimeString(Calendar calendar, int unitCount) {
		long diff = calendar.getTimeInMillis() - System.currentTimeMillis();
		// 不足一分钟按一分钟算
		long minutes = diff <= 0 ? 0 : (diff + 59999) / 60000;
		long[] values = { minutes / 1440, minutes % 1440 / 60, minutes % 60 };
		String[] units = { "天", "小时", "分钟" };
		StringBuilder sb = new StringBuilder();
		int shown = 0;
		// Zero units are skipped and do not use up unitCount. For example, 1500 minutes splits
		// into 1 day, 1 hour and 0 minutes, and shows as day and hour. With unitCount 1, 61
		// minutes shows only the hour.
		for (int i = 0; i < values.length && shown < unitCount; i++) {
			if (values[i] > 0) {
				sb.append(values[i]).append(units[i]);
				shown++;
			}
		}
		return sb.length() == 0 ? "0分钟" : sb.toString();
	}

	/**
	 * 在当前用户开启的闹钟里找出最近要响的一个，用 AlarmManager 定时发给 AlarmReceiver（extra "alarm"）；没有时取消定时
	 */
	public static void setLatestAlarm() {
		AlarmApplication app = AlarmApplication.getInstance();
		List<ClockInfo> alarms = ClockService.getInstance().getAlarmList(true,
				app.getSettings().getInt("userid", 0));
		Calendar now = Calendar.getInstance();
		ClockInfo latest = null;
		for (ClockInfo alarm : alarms) {
			if (!alarm.isOn) {
				continue;
			}
			// 重复闹钟按重复日推算；单次和稍后再响的记录只看存的时间，已过则不再响
			Calendar time = alarm.type == 0 ? getLatestRepeatTime(alarm.calendar, alarm.repeat) : alarm.calendar;
			if (time.after(now) && (latest == null || time.before(latest.calendar))) {
				// The computed time is written back into the ClockInfo. Later comparisons against
				// latest.calendar therefore use real ring times, and the extra carries the time
				// the alarm will actually ring.
				alarm.calendar = time;
				latest = alarm;
			}
		}

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(app, AlarmReceiver.class);
		// The same request code and intent identify one pending broadcast, so each call replaces
		// the previous schedule or cancels it; FLAG_UPDATE_CURRENT puts the new extra into the
		// existing one.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		if (latest == null) {
			alarmManager.cancel(PendingIntent.getBroadcast(app, 0, intent, flags));
			return;
		}
		intent.putExtra("alarm", latest);
		PendingIntent operation = PendingIntent.getBroadcast(app, 0, intent, flags);
		// setExact is used from KitKat on, except from Android 12 when exact alarms are not
		// permitted; in that case, and before KitKat, the inexact set is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, latest.calendar.getTimeInMillis(), operation);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, latest.calendar.getTimeInMillis(), operation);
		}
	}
}
