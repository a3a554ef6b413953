/*
 * Stores and reads system notice messages in the SQLite table "systemmessages", with every row
 * tied to the logged-in user through the currentUserid column. Each method takes
 * DataBaseHelper.lock, opens a connection from the shared helper, and closes it with
 * closeDBConnection in finally, so calls from different threads run one at a time. Writes stamp
 * the current login user's id, and reads and deletes filter on it, so a login user must be set
 * before any call. The sender's id goes into sysID, and userInfo is stored as a fastjson string
 * that getMsgAll parses back into BaseUserInfo.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.MsgUserInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class SystemNoticeMessageInfoDao {
	private DataBaseHelper dataBaseHelper;
	private static SystemNoticeMessageInfoDao noticeMessageInfoDao = null;
	private SystemNoticeMessageInfoDao(){
		dataBaseHelper = DataBaseHelper.getInstance();
	}
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static SystemNoticeMessageInfoDao getInstance(){
		if(noticeMessageInfoDao == null){
			noticeMessageInfoDao = new SystemNoticeMessageInfoDao();
		}
		return noticeMessageInfoDao;
	}
	
	/**保存一条消息
	 * @param msg
	 * @return
	 */
	public long insertMsg(SystemNoticeMessageInfo msg){
		// Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; any
		// exception, such as a null fromUser or no login user, is printed and also leaves -1.
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			long result = -1;
			try{
				db = dataBaseHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("msgID", msg.msgID);
				cv.put("date", msg.date);
				cv.put("type", msg.type);
				cv.put("title", msg.title);
				cv.put("img", msg.img);
				cv.put("link", msg.link);
				cv.put("msg", msg.msg);
				cv.put("sysID", msg.fromUser.getUserID());
				cv.put("currency", msg.currency);
				// getMsgAll turns this JSON text back into a BaseUserInfo with JsonUtil.json2bean.
				cv.put("userInfo", JSON.toJSONString(msg.userInfo));
				cv.put("state", msg.state);
				cv.put("val", msg.val);
				cv.put("currentUserid", AlarmApplication.getInstance().getLoginUser().getUserID());
				cv.put("recordID", msg.recordID);
				result = db.insert("systemmessages", null, cv);
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}
	/**保存消息列表
	 * @param messageList
	 * @return
	 */
	public boolean saveMsgList(List<SystemNoticeMessageInfo> messageList){
		// Inserts every non-null message in one transaction and skips null entries. The result is
		// true only if at least one message was passed to insert and the commit was reached, so an
		// empty or all-null list gives false. SQLiteDatabase.insert returns -1 on a failed row
		// instead of throwing, so true does not prove that every row was stored.
		synchronized (DataBaseHelper.lock) {
			// The login user is read once, so every row in the batch gets the same currentUserid.
			User user = AlarmApplication.getInstance().getLoginUser();
			SQLiteDatabase db = null;
			boolean result = false;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();//<开始事务>
				for(SystemNoticeMessageInfo msg:messageList){
					if(msg != null){
						ContentValues cv = new ContentValues();
						cv.put("msgID", msg.msgID);
						cv.put("date", msg.date);
						cv.put("type", msg.type);
						cv.put("title", msg.title);
						cv.put("img", msg.img);
						cv.put("link", msg.link);
						cv.put("msg", msg.msg);
						cv.put("sysID", msg.fromUser.getUserID());
						cv.put("currency", msg.currency);
						cv.put("userInfo", JSON.toJSONString(msg.userInfo));
						cv.put("state", msg.state);
						cv.put("val", msg.val);
						cv.put("currentUserid", user.getUserID());
						cv.put("recordID", msg.recordID);
						db.insert("systemmessages", null, cv);
						result = true;
					}
				}
				db.setTransactionSuccessful();//<事务提交>
				db.endTransaction();//<结束事务>
			}catch(Exception ex){ex.printStackTrace();result = false;}
			finally{if(db != null && db.inTransaction()){db.endTransaction();}dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
		
		
	}
	/**删除消息
	 * @param userID
	 */
	public void delMsgByUserID(String userID){
		// Removes every message from the sender userID, but only those owned by the current login
		// user.
		synchronized (DataBaseHelper.lock) {
			User user = AlarmApplication.getInstance().getLoginUser();
			SQLiteDatabase db = null;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.execSQL("delete from systemmessages"
						+" where currentUserid = ? and sysID = ?",new Object[]{user.getUserID(),userID});
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(null, db);}
		}
		
	}
	/**删除消息
	 * @param id
	 */
	public void delMsgByID(String id){
		// Matches the table's own id column, which getMsgAll returns as message.id, not msgID.
		synchronized (DataBaseHelper.lock) {
			User user = AlarmApplication.getInstance().getLoginUser();
			SQLiteDatabase db = null;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.execSQL("delete from systemmessages"
						+" where currentUserid = ? and id = ? "
						,new Object[]{user.getUserID(),id});
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(null, db);}
		}
		
	}
	/**
	 * Pages by date: start is the row offset and result is the row count. For example, start=20
	 * and result=10 give the 21st to 30th messages. date is read as a string, so the order depends
	 * on how the stored text sorts. Errors are printed, and the method returns the rows read so
	 * far, never null.
	 */
	public ArrayList<SystemNoticeMessageInfo> getMsgAll(int start,int result,boolean isDesc){
		synchronized (DataBaseHelper.lock) {
			ArrayList<SystemNoticeMessageInfo> msgList = new ArrayList<SystemNoticeMessageInfo>();
			User user = AlarmApplication.getInstance().getLoginUser();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = dataBaseHelper.getReadableDatabase();
				String sql = null;
				if(isDesc){
					sql = "select * from systemmessages"
						+" where currentUserid = ? order by date desc limit ?,?";
				}else{
					sql = "select * from "
						+" systemmessages"
						+" where currentUserid = ? order by date asc limit ?,?";
				}
				// In SQLite, "limit ?,?" binds offset then count, so the arguments follow the
				// order start, result.
				cursor = db.rawQuery(sql,new String[]{user.getUserID()+"",String.valueOf(start),String.valueOf(result)});
				while(cursor.moveToNext()){
					SystemNoticeMessageInfo message = new SystemNoticeMessageInfo();
					message.id = cursor.getInt(cursor.getColumnIndex("id"));
					message.msgID = cursor.getInt(cursor.getColumnIndex("msgID"));
					message.date = cursor.getString(cursor.getColumnIndex("date"));
					message.type = cursor.getInt(cursor.getColumnIndex("type"));
					message.title = cursor.getString(cursor.getColumnIndex("title"));
					message.img = cursor.getString(cursor.getColumnIndex("img"));
					message.link = cursor.getString(cursor.getColumnIndex("link"));
					message.msg = cursor.getString(cursor.getColumnIndex("msg"));
					message.currency = cursor.getInt(cursor.getColumnIndex("currency"));
					message.state = cursor.getInt(cursor.getColumnIndex("state"));
					message.val = cursor.getString(cursor.getColumnIndex("val"));
					message.recordID = cursor.getString(cursor.getColumnIndex("recordID"));
					String userInfoStr = cursor.getString(cursor.getColumnIndex("userInfo"));
					// An empty or null userInfo column leaves message.userInfo unset.
					if(!TextUtils.isEmpty(userInfoStr)){
						message.userInfo = JsonUtil.json2bean(userInfoStr, BaseUserInfo.class);
					}
					msgList.add(message);
				}
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(cursor, db);}
			return msgList;
		}
		
	}
	/**
	 * Runs one delete per entry, matching its keyID against sysID for the current login user, all
	 * inside a single transaction.
	 */
	public void delSysMsgByUserList(List<MsgUserInfo> delUserList){
		synchronized (DataBaseHelper.lock) {
			User user = AlarmApplication.getInstance().getLoginUser();
			SQLiteDatabase db = null;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();
				for(MsgUserInfo msgUserInfo:delUserList){
					db.execSQL("delete from systemmessages"
						 + " where currentUserid = ? and sysID = ?"
						 , new Object[]{user.getUserID(),msgUserInfo.keyID});
				}
				db.setTransactionSuccessful();//<事务提交>
				db.endTransaction();//<结束事务>
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(null, db);}
		}
		
	}
}
