/*
 * Stores and reads chat messages in the messages table. Most queries and all deletes add the
 * logged-in user's ID as a condition. Every public method holds DataBaseHelper.lock around its
 * database work and closes the connection in finally. Database errors are printed and turned into
 * an empty list, -1, false or 0 instead of being thrown. Rows are written by toValues and read
 * back by toMessage, and the private query and exec helpers serve the single-statement methods.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.MsgUserInfo;
import com.elnera.alarm.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聊天消息表messages的DAO。每条消息记录所属的登录用户(currentUserid)，
 * 会话对方的用户ID存在toUserId中，所有查询和删除都只针对当前登录用户。
 */
public class MessageInfoDao {
	/** fromuser列只保存发送者的基本信息 */
	private static final SimplePropertyPreFilter USER_FILTER = new SimplePropertyPreFilter(
			"userID", "uname", "img", "sex", "age", "level");
	private DataBaseHelper dataBaseHelper;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MessageInfoDao messageInfoDao = null;

	private MessageInfoDao() {
		dataBaseHelper = DataBaseHelper.getInstance();
	}

	public static MessageInfoDao getInstance() {
		if (messageInfoDao == null) {
			messageInfoDao = new MessageInfoDao();
		}
		return messageInfoDao;
	}

	/**
	 * Read from the login user on every call, so results follow whoever is logged in at that
	 * moment.
	 */
	private String currentUserID() {
		return String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID());
	}

	private ContentValues toValues(ChatMessageInfo msg, String currentUserID) {
		ContentValues cv = new ContentValues();
		// Only the six properties named in USER_FILTER are written, as JSON text.
		cv.put("fromuser", JSON.toJSONString(msg.fromUser, USER_FILTER));
		cv.put("msg", msg.getMsg());
		cv.put("date", msg.getDate());
		cv.put("froms", msg.getFrom());
		cv.put("msgType", msg.getMsgType());
		cv.put("msgID", msg.getMsgID());
		cv.put("mark", msg.getMark());
		cv.put("sendFileState", msg.getSendFileState());
		cv.put("sendState", msg.getSendState());
		// Passed in rather than looked up here, so a batch save reads the login user only once.
		cv.put("currentUserid", currentUserID);
		cv.put("toUserId", msg.toUserId);
		cv.put("img", msg.img);
		cv.put("voice", msg.voice);
		cv.put("giftID", msg.giftID);
		cv.put("video", msg.video);
		cv.put("length", msg.length);
		return cv;
	}

	/**
	 * Reverses toValues. Each column is looked up by name, so the table's column order does not
	 * matter.
	 */
	private ChatMessageInfo toMessage(Cursor cursor) {
		ChatMessageInfo message = new ChatMessageInfo();
		message.setId(cursor.getInt(cursor.getColumnIndex("id")));
		message.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
		message.setDate(cursor.getString(cursor.getColumnIndex("date")));
		message.setFrom(cursor.getString(cursor.getColumnIndex("froms")));
		message.setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
		message.setMsgID(cursor.getInt(cursor.getColumnIndex("msgID")));
		message.setMark(cursor.getString(cursor.getColumnIndex("mark")));
		message.setSendFileState(cursor.getInt(cursor.getColumnIndex("sendFileState")));
		message.setSendState(cursor.getInt(cursor.getColumnIndex("sendState")));
		message.toUserId = cursor.getString(cursor.getColumnIndex("toUserId"));
		message.img = cursor.getString(cursor.getColumnIndex("img"));
		message.voice = cursor.getString(cursor.getColumnIndex("voice"));
		message.giftID = cursor.getInt(cursor.getColumnIndex("giftID"));
		message.video = cursor.getString(cursor.getColumnIndex("video"));
		message.length = cursor.getInt(cursor.getColumnIndex("length"));
		String fromUserStr = cursor.getString(cursor.getColumnIndex("fromuser"));
		// A null or empty fromuser column leaves fromUser unset.
		if (!TextUtils.isEmpty(fromUserStr)) {
			message.fromUser = JsonUtil.json2bean(fromUserStr, BaseUserInfo.class);
		}
		return message;
	}

	/**
	 * 查询当前用户的消息列表
	 */
	private ArrayList<ChatMessageInfo> query(String where, String[] args, String orderLimit) {
		// The lock is held for the whole read, so no other call sharing DataBaseHelper.lock can
		// use the database in the meantime.
		synchronized (DataBaseHelper.lock) {
			ArrayList<ChatMessageInfo> msgList = new ArrayList<ChatMessageInfo>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dataBaseHelper.getReadableDatabase();
				// The fragment is added after a fixed currentUserid test. So args[0] must be the
				// current user's ID, and the fragment's own placeholders follow in order.
				// orderLimit is added after the fragment.
				cursor = db.rawQuery("select * from messages where currentUserid = ? and "
						+ where + " " + orderLimit, args);
				while (cursor.moveToNext()) {
					msgList.add(toMessage(cursor));
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(cursor, db);}
			// If an exception happens, the rows read so far are still returned.
			return msgList;
		}
	}

	/**
	 * 执行一条修改语句，出错时只打印
	 */
	private void exec(String sql, Object[] args) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getWritableDatabase();
				db.execSQL(sql, args);
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
		}
	}

	/**保存一条消息
	 * @param msg
	 * @return 新记录的id，失败为-1
	 */
	public long insertMsg(ChatMessageInfo msg) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			long result = -1;
			try {
				// The user ID is read inside the try, so a missing login user ends in -1 rather
				// than an exception.
				ContentValues cv = toValues(msg, currentUserID());
				db = dataBaseHelper.getWritableDatabase();
				// insert itself also returns -1 when the row cannot be written.
				result = db.insert("messages", null, cv);
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}

	/**保存消息列表（一个事务），至少保存了一条时返回true
	 * @param messageList
	 * @return
	 */
	public boolean saveMsgList(List<ChatMessageInfo> messageList) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			try {
				String currentUserID = currentUserID();
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					for (ChatMessageInfo msg : messageList) {
						if (msg != null) {
							// Each saved message gets its new row id written back, cast to int.
							// Null entries are skipped.
							msg.setId((int) db.insert("messages", null, toValues(msg, currentUserID)));
							result = true;
						}
					}
					// The transaction is only marked successful after every insert. An exception
					// skips this step, so endTransaction rolls the whole batch back and result is
					// forced to false. An empty list also returns false.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (Exception ex) {ex.printStackTrace();result = false;}
			finally {dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}

	/**
	 * 更新发送文件的状态
	 */
	public void updateSendFileState(long msgId, String str) {
		exec("update messages set sendFileState = ? where id = ?", new Object[]{str, msgId});
	}

	/**
	 * 获取发送文件的状态，没有该消息时为0
	 */
	public int getSendFileState(long msgId) {
		synchronized (DataBaseHelper.lock) {
			int state = 0;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dataBaseHelper.getReadableDatabase();
				cursor = db.rawQuery("select sendFileState from messages where id = ?",
						new String[]{String.valueOf(msgId)});
				if (cursor.moveToNext()) {
					state = cursor.getInt(0);
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(cursor, db);}
			return state;
		}
	}

	/**
	 * 更新消息的相关data数据
	 */
	public void updateRelData(int _id, String relDataStr) {
		exec("update messages set relDataJsonStr = ? where id = ?", new Object[]{relDataStr, _id});
	}

	/**
	 * 更新消息发送状态
	 */
	public void updateSendState(String id, String sendState) {
		exec("update messages set sendState = ? where id = ?", new Object[]{sendState, id});
	}

	/**
	 * 删除与某用户的全部消息
	 */
	public void delMsgByToUserID(String keyID) {
		exec("delete from messages where currentUserid = ? and toUserId = ?",
				new Object[]{currentUserID(), keyID});
	}

	/**
	 * 删除与某用户的某类型消息
	 */
	public void delMsgByToUserIDAndType(String keyID, String type) {
		exec("delete from messages where currentUserid = ? and toUserId = ? and msgType = ?",
				new Object[]{currentUserID(), keyID, type});
	}

	/**
	 * 删除指定id的消息
	 */
	public void delMsgByID(String id) {
		// Limited to the current user even though id is the row key.
		exec("delete from messages where currentUserid = ? and id = ?",
				new Object[]{currentUserID(), id});
	}

	/**
	 * 删除所选会话用户的全部消息（一个事务）
	 */
	public void delMsgByUserList(List<MsgUserInfo> delUserList) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try {
				String currentUserID = currentUserID();
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					// All the deletions run in one transaction, so an error partway through leaves
					// every conversation untouched.
					for (MsgUserInfo msgUserInfo : delUserList) {
						db.execSQL("delete from messages where currentUserid = ? and toUserId = ?",
								new Object[]{currentUserID, String.valueOf(msgUserInfo.keyID)});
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
	 * 删除当前用户的全部聊天消息
	 */
	public void delAllMsgByType() {
		// Removes every message of the logged-in user, whatever its type.
		exec("delete from messages where currentUserid = ?", new Object[]{currentUserID()});
	}

	/**
	 * 清空与某用户的消息记录
	 */
	public void delAllMsgByKeyID(int keyID) {
		delMsgByToUserID(String.valueOf(keyID));
	}

	/**
	 * 分页获取与某用户的消息，返回的列表总是按时间先后排列。
	 * isASC为true时从最早的消息开始数，否则从最新的消息开始数（跳过first条，取count条）。
	 */
	public ArrayList<ChatMessageInfo> getMsgAll(int keyID, int first, int count, boolean isASC) {
		// Descending order with limit first,count takes the newest messages, and the list is then
		// reversed to read oldest first. For example, with 50 messages, first 0, count 20 and
		// isASC false, rows #50 down to #31 are selected and #31..#50 are returned. id breaks ties
		// between equal dates.
		String order = isASC ? "asc" : "desc";
		ArrayList<ChatMessageInfo> list = query("toUserId = ?",
				new String[]{currentUserID(), String.valueOf(keyID), String.valueOf(first), String.valueOf(count)},
				"order by date " + order + ", id " + order + " limit ?,?");
		if (!isASC) {
			Collections.reverse(list);
		}
		return list;
	}

	/**
	 * 与某用户的某类型消息，按时间先后排列
	 */
	public ArrayList<ChatMessageInfo> getMsgAllByType(int keyID, int type) {
		// Oldest first, with id breaking ties.
		return query("toUserId = ? and msgType = ?",
				new String[]{currentUserID(), String.valueOf(keyID), String.valueOf(type)},
				"order by date asc, id asc");
	}

	/**
	 * 获取礼物信息：与用户_id的消息中消息ID为pay的那条消息的礼物ID，没有时为0
	 */
	public int getMsgByPay(String _id, String pay) {
		// Takes the newest row (highest id) whose msgID equals pay. The result is its giftID, or 0
		// when there is no such row.
		List<ChatMessageInfo> list = query("toUserId = ? and msgID = ?",
				new String[]{currentUserID(), _id, pay}, "order by id desc limit 1");
		return list.isEmpty() ? 0 : list.get(0).giftID;
	}

	/**
	 * 与某用户的最后一条消息，没有时为null
	 */
	public ChatMessageInfo getLastMsgByKeyID(int keyID) {
		List<ChatMessageInfo> list = query("toUserId = ?",
				new String[]{currentUserID(), String.valueOf(keyID)}, "order by date desc, id desc limit 1");
		return list.isEmpty() ? null : list.get(0);
	}
}
