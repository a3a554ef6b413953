/*
 * Serializable alarm definition holding the time, on state, sound, vibration, delay, repeat and
 * category settings, with an optional video. Both constructors set every field except that the
 * second omits id, which stays 0.
 */
package com.elnera.alarm.model;

import java.io.Serializable;
import java.util.Calendar;

public class ClockInfo implements Serializable{
	
	public static final long serialVersionUID = 1L;
	
	public int id;
	/**
	 * Stored by reference, so later changes made through the caller's Calendar show up here.
	 */
	public Calendar calendar;
	/**
	 * These flags are Boolean wrappers, so unboxing a null isOn, vibrate or shakeToDelay throws
	 * NullPointerException.
	 */
	public Boolean isOn; //是否开启
	public String label;
	public String ringtone;
	public Boolean vibrate;
	public int delayInSecs; //延时时长
	public int type; 		//闹钟提醒类型
	public int userID;
	public int category; //提醒形式
	public int repeat;	//重复模式
	public Boolean shakeToDelay; //是否摇晃延时
	public String videoUrl;
	public String imgUrl; //为路径 
	public MyVideoInfo videoInfo;

	public ClockInfo(){
		
	}
	/**
	 * Arguments put repeat before category, while the fields list category first; callers must
	 * pass them in this order.
	 */
	public ClockInfo(int userID, int id, Calendar calendar, Boolean isOn, String label,
			String ringtone, Boolean vibrate, int delayInSecs, int type,
			int repeat, int category, Boolean shakeToDelay, String videoUrl,
			String imgUrl, MyVideoInfo videoInfo) {
		super();
		this.userID = userID;
		this.id = id;
		this.calendar = calendar;
		this.isOn = isOn;
		this.label = label;
		this.ringtone = ringtone;
		this.vibrate = vibrate;
		this.delayInSecs = delayInSecs;
		this.type = type;
		this.repeat = repeat;
		this.category = category;
		this.shakeToDelay = shakeToDelay;
		this.videoUrl = videoUrl;
		this.imgUrl = imgUrl;
		this.videoInfo = videoInfo;
	}
	/**
	 * Leaves id at its default 0 and otherwise matches the constructor above.
	 */
	public ClockInfo(int userID, Calendar calendar, Boolean isOn, String label,
									String ringtone, Boolean vibrate, int delayInSecs, int type,
									int repeat, int category, Boolean shakeToDelay, String videoUrl,
									String imgUrl, MyVideoInfo videoInfo) {
		super();
		this.userID = userID;
		this.calendar = calendar;
		this.isOn = isOn;
		this.label = label;
		this.ringtone = ringtone;
		this.vibrate = vibrate;
		this.delayInSecs = delayInSecs;
		this.type = type;
		this.repeat = repeat;
		this.category = category;
		this.shakeToDelay = shakeToDelay;
		this.videoUrl = videoUrl;
		this.imgUrl = imgUrl;
		this.videoInfo = videoInfo;
	}

}
