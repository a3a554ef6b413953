/*
 * Turns timestamps and durations into Chinese display strings: relative "ago" labels, 年月日 dates,
 * 上午/下午/晚上 clock labels, weekday names and hour/minute remainders. Several methods take a
 * "yyyy-MM-dd HH:mm:ss" string and cut fixed character positions from it. countSurplusTime and
 * convertTimeToStr add AlarmApplication's interval time, so they follow that clock offset. Every
 * method is static and builds its own SimpleDateFormat, so no state is shared.
 */
package com.elnera.alarm.util;

import com.elnera.alarm.model.AlarmApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	// 将 yyyy-MM-dd HH:mm:ss 格式的时间转换为相对时间描述（几分钟前、几小时前、昨天等）
	public static String checkWeekday(String times) {

		String titles = null;

		// This substring sits outside the try, so a string shorter than 13 characters throws
		// instead of giving null.
		String hour = times.substring(11, 13);

		try {
			String temptimes = times.substring(0, 10);
			// Keeps the leading space, so newTime is the date followed by " HH:mm", with seconds
			// dropped; this is the text shown for messages two or more days old.
			String temptime = times.substring(10, 16);

			String[] time = temptimes.split("-");
			String newTime = temptimes + temptime;

			titles = checkLongTime(times, newTime);

		} catch (Exception e) {
			titles = null;
		}

		
		return titles;
	}

	private static String checkLongTime(String msgDate, String newTime) {
		String result = "";
		SimpleDateFormat myFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			Date msgDates = myFormatter.parse(msgDate);
			// Whole minutes elapsed, truncated; a future time gives a negative value that matches
			// no branch and leaves "".
			int min = (int) ((new Date().getTime() - msgDates.getTime()) / 1000 / 60);
			if (min > 0 && min < 60) {
				result = min + "分钟前";
			} else if (min >= 60 && min < 1440) {
				// 1440 minutes is one day and 2880 is two; for example 150 minutes gives 150/60 =
				// 2, so "2小时前".
				result = min/60 + "小时前";
			} else if (min >= 1440 && min < 2880) {
				result = "昨天";

			} else if (min >= 2880) {
				result = newTime;

			} else if (min == 0) {
				result = "1分钟前";
			}

		} catch (ParseException e1) {
			// A parse failure returns the empty string, not null.
			e1.printStackTrace();
		}

		return result;
	}
	public static String checkChinaday(String times) {
		// A string shorter than 10 characters is replaced by today's date before splitting.
		if(times.length()<10){
			SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
			times = formatYMD.format(new Date());
		}
		// 所以返回-为 2012-04-25 返回数组
		String[] arr = times.substring(0, 10).split("-");
		String newTime = null;
		if(arr!=null&&arr.length>=3){
			newTime = arr[0]+"年"+arr[1] + "月" + arr[2] + "日";
		}else{
			newTime = "2012年04月18日";
		}
		
		return newTime;
	}

	public static String checkCurrentTime(String times) {

		String titles = null;
		// Characters 11–12 are the hour; a non-numeric hour makes Integer.valueOf throw inside the
		// try, giving null.
		String show = times.substring(11, 13);
		try {
			String temptime = times.substring(10, 16);
			String newTime = temptime;

			// Hours 0–11 are 上午, 12–18 are 下午 and 19–23 are 晚上.
			if (Integer.valueOf(show) < 12) {
				titles = "上午 " + newTime;
			} else if (Integer.valueOf(show) > 18) {
				titles = "晚上 " + newTime;
			} else {
				titles = "下午 " + newTime;
			}

		} catch (Exception e) {
			titles = null;
		}

		return titles;
	}
	public static String checkCurrentTimeDown(String times) {
		
		String titles = null;
		String show = times.substring(11, 13);
		try {
			String temptime = times.substring(10, 16);
			
			if (Integer.valueOf(show) < 12) {
				// Same hour ranges as checkCurrentTime, but the label follows the time; only the
				// afternoon label ends in a space.
				titles = temptime+" 上午";
			} else if (Integer.valueOf(show) > 18) {
				titles = temptime+" 晚上";
			} else {
				titles = temptime+" 下午 ";
			}
			
		} catch (Exception e) {
			titles = null;
		}
		
		return titles;
	}

	// 将 yyyy-MM-dd 格式的日期转换为星期几
	public static String checkTime(String times) {
		String titles = null;
		SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
		// "E" formats in the default locale; only the English abbreviations below are replaced,
		// and any other output is returned as it is.
		SimpleDateFormat formatD = new SimpleDateFormat("E");
		try {
			Date tags = formatYMD.parse(times);
			String weekDay = formatD.format(tags); // 返回一个星期日
			// 字符串替换，将英文修改为中文
			if (weekDay.equals("Mon"))
				weekDay = "周一";
			if (weekDay.equals("Tue"))
				weekDay = "周二";
			if (weekDay.equals("Wed"))
				weekDay = "周三";
			if (weekDay.equals("Thu"))
				weekDay = "周四";
			if (weekDay.equals("Fri"))
				weekDay = "周五";
			if (weekDay.equals("Sat"))
				weekDay = "周六";
			if (weekDay.equals("Sun"))
				weekDay = "周日";
			titles = weekDay;
		} catch (Exception e) {
			titles = null;
		}
		return titles;
	}
	
	/**
	 * 计算
	 * 
	 * @param longtime
	 *            剩余时间
	 */
	public static String countSurplusTime(long longtime) {
		Date waitTime = new Date(longtime);
		// Milliseconds left until the target, shifted by the application's interval time.
		long time = waitTime.getTime() - (new Date()).getTime() + AlarmApplication.getInstance().getIntervalTime();
		long nd = 1000 * 24 * 60 * 60;
		long nh = 1000 * 60 * 60;
		long nm = 1000 * 60;
		// Whole days are dropped; for example 26 h 5 min left gives hour 2 and min 5, so "2小时5分钟".
		long hour = time % nd / nh;
		long min = time % nd % nh / nm;
		String result = "";
		if (hour == 0 && min > 0) {
			result = min + "分钟";
		} else if (hour > 0 && min == 0) {
			result = hour + "小时";
		} else if (hour > 0 && min > 0) {
			result = hour + "小时"  + min + "分钟";
		}
		// Empty when both hour and min are zero.
		return result;
	}
	/**
	 * 将时长转换为 时:分
	 * 
	 * @param longtime
	 *            时长
	 */
	public static String countTroubleTime(long longtime) {
		Date waitTime = new Date(longtime);
		long time = waitTime.getTime() ;
		long nd = 1000 * 24 * 60 * 60;
		long nh = 1000 * 60 * 60;
		long nm = 1000 * 60;
		// For example 5,400,000 ms gives hour 1 and min 30, so "1:30"; minutes are not
		// zero-padded, so 65 minutes gives "1:5".
		long hour = time % nd / nh;
		long min = time % nd % nh / nm;
		String result = "00:00";
		if (hour == 0 && min == 0) {
			result = "00:00";
		} else if (hour > 0 && min == 0) {
			result = hour + ":00";
		} else if (min > 0) {
			result = hour + ":" + min;
		}
		return result;
	}
	
	/**
	 * 把生日（字符串形式）转换为年龄
	 * @param birthday
	 * @return
	 */
	public static int birthdayConvertToAge(String birthday){
		Date now = new Date();
		Date born = new Date();
		try {
			// If parsing fails, born stays at the current time and the age comes out as 0.
			born = new SimpleDateFormat("yyyy-MM-dd").parse(birthday);
		} catch (ParseException e) {
			e.printStackTrace();
		}  //传的进来的须是字符串否则返回的是当前日期(时间)
		// Whole elapsed days divided by 365, truncated.
		return (int)((now.getTime() - born.getTime())/(1000 * 60 * 60 * 24)/365);
	}
	
	
	/**
	 * 将毫秒转化为秒
	 * @param longtime
	 * @return
	 */
	public static String convertToSecondTime(long longtime){
		long second = longtime / 1000;
		// For example 1500 ms gives second 1 and 500/60 = 8, so "01:08".
		long millSecond = longtime % 1000 / 60;
		String secondStr;
		String millSecondStr;
		if(second < 10){
			secondStr = "0" + second;
		}else{
			secondStr = second + "";
		}
		if(millSecond < 10){
			millSecondStr = "0" + millSecond;
		}else{
			millSecondStr = millSecond + "";
		}
		return secondStr + ":" + millSecondStr;
	}
	
	/**
	 * 将时间转化为几分钟，几小时，几天前
	 * @param longtime
	 * @return
	 */
	public static String convertTimeToStr(long longtime){
		long nowTime = System.currentTimeMillis() + AlarmApplication.getInstance().getIntervalTime();
		// The absolute difference means a future time is also labelled as "ago".
		long dTime = Math.abs(nowTime - longtime) / 1000 / 60 ;
			
		String s ;
		if (dTime<=60) {
			s =  dTime+"分钟前";		
		} else {
			// For example 90 minutes becomes 1, giving "1小时前"; more than 3 days is clamped to
			// "3天前".
			dTime =dTime/60;
			if (dTime<=24) {
				s = dTime+"小时前";
			} else {
				dTime =dTime/24;
				if (dTime<=3) {
					s = dTime+"天前";
				} else {
					s = "3天前";
				}
			}
		}
		return s;
	}
}
