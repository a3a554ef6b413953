/*
 * Gives callers one shared access point for stored alarm records. The instance is created on the
 * first getInstance call and fetches the ClockDao once. Each data method passes its arguments
 * unchanged to that DAO and returns the DAO's result, so list filtering, inserts, updates, deletes
 * and the ContentValues conversion all happen in ClockDao.
 */
package com.elnera.alarm.service;

import android.content.ContentValues;

import com.elnera.alarm.dao.ClockDao;
import com.elnera.alarm.model.ClockInfo;

import java.util.List;

/**
 * 闹钟后台服务类
 * 
 */
public class ClockService {

	private static ClockService clockService;// 服务类实行单例模式

	private ClockDao clockDao;

	private ClockService() {
		clockDao = ClockDao.getInstance();
	}

	public static ClockService getInstance() {
		// The instance is created on the first call and reused afterwards. Its constructor takes
		// ClockDao.getInstance() at that moment.
		if (clockService == null)
			clockService = new ClockService();
		return clockService;
	}

	/**
	 * 获取闹钟列表 getAll 是否获取所有闹钟
	 */
	public List<ClockInfo> getAlarmList(boolean getAll,int userid) {
		return clockDao.getAlarmList(getAll,userid);
	}

	public void insertAlarm(ContentValues contentValues) {
		clockDao.insertAlarm(contentValues);
	}

	public void updateClockInfo(ContentValues contentValues, int id) {
		clockDao.updateClockInfo(contentValues, id);
	}

	public void delAlarm(int id) {
		clockDao.delAlarm(id);
	}

	/**
	 * 查询在现在这个时间点闹钟是否存在，true存在，false不存在
	 */

	public boolean findNowClock(int id) {
		return clockDao.findNowClock(id);
	}

	public ContentValues getContentValuesFromAlarm(
			ClockInfo clockInfo) {
		return clockDao.getContentValuesFromAlarm(clockInfo);
	}
}
