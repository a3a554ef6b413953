/*
 * Writes text to the Android log only when MYLOG_SWITCH is true, splitting it into pieces of at
 * most 1000 characters at INFO, WARN or ERROR level.
 */
package com.elnera.alarm.util;

import android.util.Log;

public class LogUtil {
	public static Boolean MYLOG_SWITCH = false;
	private static final String TAG = "QinNi";

	
	public static void log(String msg) {
		log(LOG_ENUM.INFO, TAG, msg);
	}
	
	public static void i(String tag, String msg) {
		log(LOG_ENUM.INFO, tag, msg);
	}
	
	public static void log(LOG_ENUM type, String msg) {
		log(type, TAG, msg);
	}
	
	public static void log(LOG_ENUM type, String tag, String msg) {
		if(MYLOG_SWITCH)
		{
			// 分段输出，每段最多1000个字符
			int logSize = 1000;
			// E.g. 2500 characters gives loop 2 and pieces 0–1000, 1000–2000, 2000–2500; an exact
			// multiple such as 2000 adds an empty last piece.
			int loop = msg.length()/logSize;
			for(int i=0;i<=loop;i++) {
				int start = i * logSize;
				int end = (i+1) * logSize;
				if(end > msg.length()) {
					end = msg.length();
				}
				String sectionLogMsg = msg.substring(start, end);
				switch(type)
				{
				case INFO: Log.i(tag, sectionLogMsg); break;
				case WARN: Log.w(tag, sectionLogMsg); break;
				case ERROR: Log.e(tag, sectionLogMsg); break;
				}
			}
		}
	}
	
	public enum LOG_ENUM
	{
		INFO,
		WARN,
		ERROR,
	}
}
