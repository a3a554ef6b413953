/*
 * Stores and reads alarm rows in the clockInfos table through the shared DataBaseHelper singleton.
 * getAlarmList turns each row into a ClockInfo, and getContentValuesFromAlarm does the reverse,
 * flattening a ClockInfo into column values for insertAlarm or updateClockInfo. Every database
 * method holds DataBaseHelper.lock while it opens, uses and closes its own database handle, so
 * calls from different threads run one at a time. Clock rows are matched by the clockID primary
 * key.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.util.AlarmUtils;
import com.elnera.alarm.util.JsonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClockDao {

    /**
     * Set once in the private constructor and used by every database method.
     */
    private DataBaseHelper dataBaseHelper;

    private static ClockDao clockDao;

    private ClockDao(){
        dataBaseHelper = DataBaseHelper.getInstance();
    }

    /**
     * Creates the single instance on first call and returns that same object on every later call.
     */
    public static ClockDao getInstance(){
        if(clockDao == null){
            clockDao = new ClockDao();
        }
        return clockDao;
    }

    /**
     * 返回指定用户以及默认用户（userID 为 100）的闹钟
     * @param isGetAll 为 false 时不返回 type 为 2 的闹钟
     * @param userID 用户ID
     * @return 闹钟列表
     */
    public List<ClockInfo> getAlarmList(boolean isGetAll, int userID){
    	List<ClockInfo> alarmList;
        synchronized (DataBaseHelper.lock) {
            
            alarmList = new ArrayList<ClockInfo>();
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            // The user ID is bound to the placeholder and 100 is fixed in the SQL, so the rows of
            // both users come back together. When userID is itself 100, the same rows match.
            Cursor c = db.query("clockInfos", null, "userID in (?,100)", new String[]{String.valueOf(userID)}, null, null, null);
            while (c.moveToNext()) {
            	int id = c.getInt(c.getColumnIndex("clockID"));
            	// The stored month is passed through unchanged; getContentValuesFromAlarm writes
            	// it 1-based. For example, March is Calendar.MONTH 2 and is stored as 3.
            	Calendar calendar = AlarmUtils.getTimeAt(c.getInt(c.getColumnIndex("year")),
                		c.getInt(c.getColumnIndex("month")),
                		c.getInt(c.getColumnIndex("day")),
                		c.getInt(c.getColumnIndex("hour")),
                		c.getInt(c.getColumnIndex("minute")),
                		c.getInt(c.getColumnIndex("second")));
                // Only a stored 1 becomes true; 0, or any other number, becomes false. vibrate and
                // shakeToDelay are read the same way.
                boolean isOn = 1 == (c.getInt(c.getColumnIndex("isOn"))) ? true:false;
                String label = c.getString(c.getColumnIndex("label"));
                // The parameter is overwritten with each row's own owner, so every ClockInfo
                // carries its stored userID (the requested user or 100). The query above has
                // already bound the original value, so the result set does not change.
                userID = c.getInt(c.getColumnIndex("userID"));
                String ringtone = c.getString(c.getColumnIndex("ringtone"));
                boolean vibrate = 1 == c.getInt(c.getColumnIndex("vibrate")) ? true:false;
                int delayInSecs = c.getInt(c.getColumnIndex("delayInSecs"));
                int repeat = c.getInt(c.getColumnIndex("repeat"));
                int type = c.getInt(c.getColumnIndex("type"));
                int category = c.getInt(c.getColumnIndex("category"));
                boolean shakeToDelay = 1 == c.getInt(c.getColumnIndex("shakeToDelay")) ? true:false;
                String videoUrl = c.getString(c.getColumnIndex("videoUrl"));
                String imgUrl = c.getString(c.getColumnIndex("imgUrl"));
                String videoStr = c.getString(c.getColumnIndex("videoInfo"));
                // Turns the JSON text that getContentValuesFromAlarm wrote with fastjson back into
                // a MyVideoInfo.
                MyVideoInfo videoInfo = JsonUtil.json2bean(videoStr, MyVideoInfo.class);
                // With isGetAll true, every row is added. Otherwise rows whose type is 2 are left
                // out and all other rows are added.
                if(isGetAll){
                	ClockInfo alarm = new ClockInfo(userID,id, calendar, isOn, label, ringtone, vibrate,
                			delayInSecs,type,repeat,category,shakeToDelay,videoUrl,imgUrl,videoInfo);
                	alarmList.add(alarm);
                }else if(type != 2){//跳过 type 为 2 的闹钟
                	ClockInfo alarm = new ClockInfo(userID,id, calendar, isOn, label, ringtone, vibrate,
                			delayInSecs,type,repeat,category,shakeToDelay,videoUrl,imgUrl,videoInfo);
                	alarmList.add(alarm);
                }
            }

            // The cursor is closed before the database it reads from. Both are closed while the
            // lock is still held, so no other DAO call can use the handle in between.
            c.close();
            db.close();
            
           
        }
        
        return alarmList;
    }

    /**
     * 插入alarm数据库
     *
     * @param contentValues
     */
    public void insertAlarm(ContentValues contentValues) {
        // Each write opens its own handle under the shared lock and closes it before releasing the
        // lock.
        synchronized (DataBaseHelper.lock) {
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            db.insert("clockInfos", null, contentValues);
            db.close();
        }
    }

    /**
     * 更新闹钟信息
     *
     * @param contentValues
     */
    public void updateClockInfo(ContentValues contentValues, int clockID) {
        synchronized (DataBaseHelper.lock) {
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            // Only the row whose clockID equals the argument is changed. If no row matches,
            // nothing is written and no row is inserted.
            db.update("clockInfos", contentValues, "clockID=?", new String[]{new StringBuilder(String.valueOf(clockID)).toString()});
            db.close();
        }
    }

    public void delAlarm(int id) {
        synchronized (DataBaseHelper.lock) {
            SQLiteDatabase wowoDatabase = dataBaseHelper.getReadableDatabase();
            wowoDatabase.delete("clockInfos", "clockID=?", new String[]{new StringBuilder(String.valueOf(id)).toString()});
            wowoDatabase.close();
        }
    }
    
    /**
     * 查找当前闹钟是否存在
     * @param id
     * @return
     */
    public boolean findNowClock(int id){
    	// The lock is held until the return value has been read and both the cursor and the
    	// database are closed.
    	synchronized (DataBaseHelper.lock) {
    		SQLiteDatabase sd = dataBaseHelper.getReadableDatabase();
    		 Cursor cursor = sd.rawQuery("select * from clockInfos where clockID=?",new String[]{new StringBuilder(String.valueOf(id)).toString()});
    		 // This is true when at least one row has the given clockID. The column values are
    		 // never read.
    		 boolean flag = cursor.moveToNext();
    		 cursor.close();
    		 sd.close();
    		 return flag;
    	}
    }

    /**
     * clockID is never put, so on insert the AUTOINCREMENT key supplies it, and on update the key
     * stays as it is.
     */
    public ContentValues getContentValuesFromAlarm(ClockInfo clockInfo) {
        ContentValues values = new ContentValues();
        // A null ClockInfo gives an empty ContentValues.
        if (clockInfo != null) {
            Calendar calendar = clockInfo.calendar;
            values.put("year", calendar.get(Calendar.YEAR));
            // Calendar months start at 0, so the stored month is 1–12.
            values.put("month", calendar.get(Calendar.MONTH) + 1);
            values.put("day", calendar.get(Calendar.DAY_OF_MONTH));
            values.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
            values.put("minute", calendar.get(Calendar.MINUTE));
            values.put("second", calendar.get(Calendar.SECOND));
            // Booleans are stored as 1 or 0, which is what getAlarmList compares against when it
            // reads them back.
            values.put("isOn", clockInfo.isOn ? 1 : 0);
            values.put("userID", clockInfo.userID);
            values.put("label", clockInfo.label);
            values.put("ringtone", clockInfo.ringtone);
            values.put("vibrate", clockInfo.vibrate ? 1 : 0);
            values.put("delayInSecs", clockInfo.delayInSecs);
            values.put("type", clockInfo.type);
            values.put("repeat", clockInfo.repeat);
            values.put("category", clockInfo.category);
            values.put("shakeToDelay", clockInfo.shakeToDelay ? 1 : 0);
            values.put("videoUrl", clockInfo.videoUrl);
            values.put("imgUrl", clockInfo.imgUrl);
            // The video details are kept as a JSON string in one TEXT column rather than in
            // separate columns.
            values.put("videoInfo", JSON.toJSONString(clockInfo.videoInfo));
        }

        return values;
    }
}
