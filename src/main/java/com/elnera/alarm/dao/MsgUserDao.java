/*
 * Keeps one summary row per conversation of the logged-in user in msgUser, and reads these rows
 * back joined with locally stored users. saveMsgUser is the only write path for new messages.
 * addNewMsg and addUnReadMsgCount differ only in how much they add to the unread counter. Every
 * method holds DataBaseHelper.lock, closes its connection in finally, and prints database errors
 * instead of throwing them.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.MsgUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息会话表msgUser的DAO：当前登录用户(currentUserID)与每个会话对方(keyID)一行，
 * 记录最后一条消息、时间和未读条数。
 */
public class MsgUserDao {
	private DataBaseHelper dataBaseHelper;
	private static MsgUserDao msgUserDao = null;

	private MsgUserDao() {
		dataBaseHelper = DataBaseHelper.getInstance();
	}

	public static MsgUserDao getInstance() {
		if (msgUserDao == null) {
			msgUserDao = new MsgUserDao();
		}
		return msgUserDao;
	}

	/**
	 * Read on every call, so each operation applies to whoever is logged in at that moment.
	 */
	private String currentUserID() {
		return String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID());
	}

	/**
	 * 更新会话的最后一条消息和时间，未读条数加addCount；会话不存在时新建
	 */
	private void saveMsgUser(int keyID, String lastMsg, int addCount) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				String currentUserID = currentUserID();
				// The same two arguments serve both the select and the update below.
				String[] args = new String[]{currentUserID, String.valueOf(keyID)};
				ContentValues cv = new ContentValues();
				cv.put("lastMsg", lastMsg);
				// Stored as the device clock in milliseconds plus
				// AlarmApplication.getIntervalTime().
				cv.put("lastMsgTime", System.currentTimeMillis() + AlarmApplication.getInstance().getIntervalTime());
				db = dataBaseHelper.getWritableDatabase();
				// The old count is read first under the same lock, so the increment cannot
				// interleave with another call holding DataBaseHelper.lock. For example, with a
				// count of 3, addUnReadMsgCount makes it 4. addNewMsg keeps 3 but still refreshes
				// lastMsg and lastMsgTime.
				cursor = db.rawQuery("select unReadMsgCount from msgUser where currentUserID = ? and keyID = ?", args);
				if (cursor.moveToNext()) {
					cv.put("unReadMsgCount", cursor.getInt(0) + addCount);
					db.update("msgUser", cv, "currentUserID = ? and keyID = ?", args);
				} else {
					// A new conversation starts with addCount unread messages, which is 0 or 1
					// from the two callers.
					cv.put("keyID", keyID);
					cv.put("currentUserID", currentUserID);
					cv.put("unReadMsgCount", addCount);
					db.insert("msgUser", null, cv);
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(cursor, db);}
		}
	}

	/**
	 * 有新消息（不计未读）
	 */
	public void addNewMsg(int keyID, String lastMsg) {
		saveMsgUser(keyID, lastMsg, 0);
	}

	/**
	 * 有新消息，未读条数加1
	 */
	public void addUnReadMsgCount(int keyID, String lastMsg) {
		saveMsgUser(keyID, lastMsg, 1);
	}

	/**
	 * 会话已读：未读条数清零
	 */
	public void setReadState(Integer keyID) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getWritableDatabase();
				// A conversation that doesn't exist is simply not updated; no row is created.
				db.execSQL("update msgUser set unReadMsgCount = 0 where currentUserID = ? and keyID = ?",
						new Object[]{currentUserID(), keyID});
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
		}
	}

	/**
	 * 删除所选会话（一个事务）
	 */
	public void deleteMsgUser(List<MsgUserInfo> delUserList) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try {
				String currentUserID = currentUserID();
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					for (MsgUserInfo msgUserInfo : delUserList) {
						// All the deletions run in one transaction. Rows in the messages table are
						// left alone.
						db.delete("msgUser", "currentUserID = ? and keyID = ?",
								new String[]{currentUserID, String.valueOf(msgUserInfo.keyID)});
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
		}
	}

	/**
	 * 删除当前用户的全部会话
	 */
	public void deleteMsgUserByType() {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getWritableDatabase();
				db.delete("msgUser", "currentUserID = ?", new String[]{currentUserID()});
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
		}
	}

	/**
	 * 按sql查询一个整数，没有结果时为defaultValue
	 */
	private int queryInt(String sql, String[] args, int defaultValue) {
		synchronized (DataBaseHelper.lock) {
			int result = defaultValue;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dataBaseHelper.getReadableDatabase();
				cursor = db.rawQuery(sql, args);
				// sum() over no rows gives NULL, and the isNull check turns that into
				// defaultValue. So a user with no conversations gets 0 from getAllUnReadCount.
				if (cursor.moveToNext() && !cursor.isNull(0)) {
					result = cursor.getInt(0);
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(cursor, db);}
			return result;
		}
	}

	/**
	 * 当前用户所有会话的未读条数之和
	 */
	public int getAllUnReadCount() {
		return queryInt("select sum(unReadMsgCount) from msgUser where currentUserID = ?",
				new String[]{currentUserID()}, 0);
	}

	/**
	 * 某会话的未读条数，没有该会话时为defaultCount
	 */
	public int getUnReadCountByID(Integer keyID, int defaultCount) {
		return queryInt("select unReadMsgCount from msgUser where currentUserID = ? and keyID = ?",
				new String[]{currentUserID(), String.valueOf(keyID)}, defaultCount);
	}

	/**
	 * 查询当前用户的会话（对方用户取自本地保存的用户表）
	 */
	private List<MsgUserInfo> queryMsgUser(String where, String[] args) {
		synchronized (DataBaseHelper.lock) {
			List<MsgUserInfo> list = new ArrayList<MsgUserInfo>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dataBaseHelper.getReadableDatabase();
				cursor = db.rawQuery("select m.keyID, m.unReadMsgCount, m.lastMsgTime, m.lastMsg,"
						+ " e.userid, e.uname, e.img, e.sex, e.age from msgUser m"
						+ " left join encounter e on e.userid = m.keyID"
						+ " where m.currentUserID = ?" + where + " order by m.lastMsgTime desc", args);
				while (cursor.moveToNext()) {
					MsgUserInfo info = new MsgUserInfo();
					// The column indexes follow the order of the select list, so changing the
					// select means changing these reads too.
					info.keyID = cursor.getInt(0);
					info.unReadMsgCount = cursor.getInt(1);
					info.lastMsgTime = cursor.getLong(2);
					info.lastMsgStr = cursor.getString(3);
					// If there is no matching encounter row, the join columns are NULL and user
					// stays unset instead of being filled with zeros.
					if (!cursor.isNull(4)) {
						BaseUserInfo user = new BaseUserInfo();
						user.setUserID(cursor.getInt(4));
						user.setUname(cursor.getString(5));
						user.setImg(cursor.getString(6));
						user.setSex(cursor.getInt(7));
						user.setAge(cursor.getInt(8));
						info.user = user;
					}
					list.add(info);
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(cursor, db);}
			return list;
		}
	}

	/**
	 * 当前用户的全部会话，最近有消息的在前
	 */
	public List<MsgUserInfo> getAllMsgUser() {
		return queryMsgUser("", new String[]{currentUserID()});
	}

	/**
	 * 某会话的信息，没有该会话时为null
	 */
	public MsgUserInfo getMsgUserInfoByID(int keyID) {
		// If several rows match this keyID, the one with the newest lastMsgTime is returned.
		List<MsgUserInfo> list = queryMsgUser(" and m.keyID = ?", new String[]{currentUserID(), String.valueOf(keyID)});
		return list.isEmpty() ? null : list.get(0);
	}
}
