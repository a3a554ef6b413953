/*
 * Stores chat messages and builds them from server JSON. Incoming messages are parsed by
 * getNewMessage, getMessage or getOfflineMessageList and then saved by insertMsg or saveMsgList.
 * Before the message itself is written through MessageInfoDao, these first update the
 * per-conversation summary row in MsgUserDao (last message text, and optionally the unread count)
 * and save the sender through UserDao. Outgoing messages go through insertMsgInLocal, which builds
 * an OUT message from the logged-in user and stores it via insertSendMsg. One lazily created
 * instance shares the DAOs and a formatter that renders every timestamp as yyyy-MM-dd HH:mm:ss.
 */
package com.elnera.alarm.service;

import android.content.Context;

import com.elnera.alarm.dao.MessageInfoDao;
import com.elnera.alarm.dao.MsgUserDao;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.MsgUserInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息数据 服务类
 * 
 */
public class MessageInfoService {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MessageInfoService messageInfoService;
	/**
	 * Turns epoch-millisecond times into the date strings stored on each message, using the
	 * device's default time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Context context;
	private MessageInfoDao messageInfoDao;
	private MsgUserDao msgUserDao;
	private UserDao userDao;

	/**
	 * Reads the context from AlarmApplication.getInstance(), so the application object must
	 * already exist before the first getInstance call.
	 */
	private MessageInfoService() {
		context = AlarmApplication.getInstance().getApplicationContext();
		messageInfoDao = MessageInfoDao.getInstance();
		msgUserDao = MsgUserDao.getInstance();
		userDao = UserDao.getInstance();
	}

	/**
	 * 返回消息服务的单例
	 * 
	 * @return
	 */
	public static MessageInfoService getInstance() {
		if (messageInfoService == null) {
			messageInfoService = new MessageInfoService();
		}
		return messageInfoService;
	}

	/**
	 * 保存收到的消息
	 * isAddUnReadNumber：是否增加未读消息条数
	 */
	public boolean insertMsg(ChatMessageInfo message, boolean isAddUnReadNumber) {
		boolean isSuccess = false;
		// toUserId must hold a decimal integer, or Integer.valueOf throws out of this method. A
		// key of 0 skips every write and returns false.
		int keyID = Integer.valueOf(message.toUserId);
		if (keyID != 0) {
			// 更新消息对应表
			if (isAddUnReadNumber) {
				msgUserDao.addUnReadMsgCount(keyID,
						StringUtil.getLastMsgStrByChatMessageInfo(message));
			} else {
				msgUserDao.addNewMsg(keyID,
						StringUtil.getLastMsgStrByChatMessageInfo(message));
			}
			// 保存用户
			userDao.saveUser(message.fromUser);
			// 保存消息
			long msgID = messageInfoDao.insertMsg(message);
			// The id is assigned before the -1 check, so after a failed insert the message carries
			// id -1 and the method returns false.
			message.setId(Long.valueOf(msgID).intValue());
			if (msgID != -1) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	public long insertSendMsg(ChatMessageInfo messageInfo) {

		// Outgoing messages only refresh the conversation's last-message text. They leave the
		// unread count alone and do not save a user. The DAO's row id is returned as is.
		int keyID = Integer.valueOf(messageInfo.toUserId);
		msgUserDao.addNewMsg(keyID,
				StringUtil.getLastMsgStrByChatMessageInfo(messageInfo));
		return messageInfoDao.insertMsg(messageInfo);
	}

	/**
	 * 保存消息列表
	 * 
	 * @param listMsgInfo
	 */
	public boolean saveMsgList(List<ChatMessageInfo> listMsgInfo) {
		// Each message raises its conversation's unread count and saves its sender before the
		// whole list is written in one DAO call. An empty list changes no summaries and returns
		// whatever saveMsgList gives for it.
		for (ChatMessageInfo msgInfo : listMsgInfo) {
			int keyID = Integer.valueOf(msgInfo.toUserId);
			msgUserDao.addUnReadMsgCount(keyID,
					StringUtil.getLastMsgStrByChatMessageInfo(msgInfo));
			// 保存用户
			userDao.saveUser(msgInfo.fromUser);
		}
		return messageInfoDao.saveMsgList(listMsgInfo);
	}

	/**
	 * 更新发送语音/图片/视频标识
	 * 
	 * @param msgId
	 *            消息数据库中的id
	 * @param str
	 *            发送文件状态标识
	 */
	public void updateSendFileState(long msgId, String str) {
		messageInfoDao.updateSendFileState(msgId, str);
	}

	/**
	 * 获取发送语音/图片/视频标识
	 * 
	 * @param msgId
	 * 
	 * @return sendFileState
	 * 
	 */
	public int getSendFileState(long msgId) {
		return messageInfoDao.getSendFileState(msgId);
	}

	/**
	 * 更新数据库中消息的相关data数据
	 * 
	 * @param _id
	 *            消息数据库中的id
	 * @param relDataStr
	 *            相关data数据
	 */
	public void updateRelData(int _id, String relDataStr) {
		messageInfoDao.updateRelData(_id, relDataStr);
	}

	/**
	 * 已读状态更新
	 * 
	 * @param toUserID
	 */
	public void updateIsReadState(String toUserID) {
		// Marks the conversation read through its summary row. toUserID must be numeric, or
		// Integer.valueOf throws.
		msgUserDao.setReadState(Integer.valueOf(toUserID));
	}

	/**
	 * 更新消息发送状态
	 * 
	 * @param id
	 *            消息的唯一标识
	 * @param sendState
	 *            消息发送状态
	 */
	public void updateSendState(String id, String sendState) {
		messageInfoDao.updateSendState(id, sendState);
	}

	/**
	 * 将当前移动设备数据库中存入对应消息用户表中的信息删除
	 * 
	 * @param keyID
	 *            用户ID
	 */
	public void delMsgByToUserID(String keyID) {
		messageInfoDao.delMsgByToUserID(keyID);
	}

	/**
	 * 将当前移动设备表中用户ID为x 且 type = y 的消息内容删除
	 * 
	 * @param keyID
	 *            用户ID
	 * @param type
	 *            消息类型
	 */
	public void delMsgByToUserIDAndType(String keyID, String type) {
		messageInfoDao.delMsgByToUserIDAndType(keyID, type);
	}

	/**
	 * 删除指定Id的消息
	 * 
	 * @param _id
	 * 
	 */
	public void delMsgByID(String _id) {
		messageInfoDao.delMsgByID(_id);
	}

	/**
	 * 
	 * 删除关注表选中删除
	 * 
	 * @param delUserList
	 */
	public void delMsgByUserList(List<MsgUserInfo> delUserList) {
		// Summary rows are deleted first, then the messages for the same users.
		msgUserDao.deleteMsgUser(delUserList);
		messageInfoDao.delMsgByUserList(delUserList);
	}

	/**
	 * 删除关注表全部数据
	 */
	public void delAllMsgByType() {

		msgUserDao.deleteMsgUserByType();
		messageInfoDao.delAllMsgByType();
	}

	/**
	 * 清空当前用户的消息记录
	 * 
	 * @param keyID
	 */
	public void delAllMsgByKeyID(int keyID) {
		msgUserDao.getMsgUserInfoByID(keyID);
		messageInfoDao.delAllMsgByKeyID(keyID);
	}

	/**
	 * 获取当前用户的消息记录数据
	 * 
	 * @param keyID
	 * @return
	 */
	public ArrayList<ChatMessageInfo> getMsgAll(int keyID, int first,
			int count, boolean isASC) {
		// first and count are passed through for paging, and isASC picks the sort direction in the
		// DAO.
		return messageInfoDao.getMsgAll(keyID, first, count, isASC);
	}

	/**
	 * 根据用户ID和type查询messages
	 * 
	 * @param keyID
	 *            用户ID
	 * @param type
	 *            发送消息的类型
	 * @return messages
	 */
	public ArrayList<ChatMessageInfo> getMsgAllByType(int keyID, int type) {
		return messageInfoDao.getMsgAllByType(keyID, type);
	}

	/**
	 * 获取礼物信息
	 * 
	 * @param _id
	 *            用户ID
	 * @param pay
	 *            消息ID
	 * @return payID
	 */
	public int getMsgByPay(String _id, String pay) {
		return messageInfoDao.getMsgByPay(_id, pay);
	}

	public ChatMessageInfo getLastMsgByKeyID(int keyID) {
		ChatMessageInfo message = null;
		message = messageInfoDao.getLastMsgByKeyID(keyID);
		return message;
	}

	/**
	 * 统计某个关注用户的最新未读信息数
	 * 
	 * @param toUserID
	 * @return
	 */
	public int countUnReadMsgByToUserID(String toUserID) {
		// Parses toUserID as an int before the lookup, so a non-numeric string throws.
		return msgUserDao.getUnReadCountByID(Integer.valueOf(toUserID), 0);
	}

	/**
	 * 统计所有的未读信息数量
	 * 
	 * @return
	 */
	public int countUnReadMsg() {
		return msgUserDao.getAllUnReadCount();
	}

	/**
	 * 获取新留言消息体
	 */
	public ChatMessageInfo getNewMessage(JSONObject jsonObject) {

		try {
			// Returns null when relData is absent.
			if (jsonObject.has("relData")) {
				ChatMessageInfo messageInfo = new ChatMessageInfo();

				int msgTransMsgID = jsonObject.optInt("msgID");
				String getKeyID = jsonObject.optString("userID");
				if (StringUtil.isEmptyString(getKeyID)) {
					getKeyID = jsonObject.optString("fromUserID");
				}
				// 解析JSON串
				messageInfo.setMsgID(msgTransMsgID);
				// A missing fromUser or time, or a relData that is not valid JSON, throws into the
				// catch below, and the method returns null.
				String userInfo = jsonObject.getString("fromUser");
				BaseUserInfo user = JsonUtil.json2bean(userInfo,
						BaseUserInfo.class); // json2bean为JSON字符串转javabean
												// 对象
				messageInfo.fromUser = user;
				messageInfo.setFrom("IN");
				messageInfo.setMark(null);
				messageInfo.setSendFileState(0);
				long time = jsonObject.getLong("time");
				messageInfo.setDate(sdf.format(new Date(time)));
				String relDataStr = jsonObject.optString("relData");
				JSONObject relDataJsonObject = new JSONObject(relDataStr);
				// ctx is optional. Without it the message text stays unset.
				if (relDataJsonObject.has("ctx")) {
					messageInfo.setMsg(relDataJsonObject.getString("ctx"));
				}

				return messageInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取在线群发消息
	 * 
	 * @param str
	 * @return
	 */
	public ChatMessageInfo getOnlineMassMessage(String str) {
		// Returns null only when str is not valid JSON. Otherwise the message is returned with
		// msgType taken from msgID, even if the inner parsing fails part way.
		JSONObject jsonObject =null;
		try {
			 jsonObject = new JSONObject(str);
			ChatMessageInfo messageInfo = new ChatMessageInfo();
			List<Map<String, String>> messageBodyList = new LinkedList<Map<String, String>>();
			JSONArray messageCtxArray = null;

			try {
				int msgID = jsonObject.getInt("msgID");
				JSONObject contextObject = null;
				Map<String, String> map = null;
				
					// 解析JSON串
					messageInfo.setMsgType(msgID);
					// The msg field holds a JSON array in string form whose objects must each have
					// msg and key. A missing field jumps to the inner catch.
					messageCtxArray = new JSONArray(jsonObject.getString("msg"));
					for (int j = 0; j < messageCtxArray.length(); j++) {
						contextObject = (JSONObject) messageCtxArray.get(j);
						map = new HashMap<String, String>();
						map.put("msg", contextObject.getString("msg"));
						map.put("key", contextObject.getString("key"));
						messageBodyList.add(map);
					}
				
					return messageInfo;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return messageInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取离线消息列表
	 * 
	 * @param jsonStrData
	 * @return
	 */
	public ArrayList<ChatMessageInfo> getOfflineMessageList(String jsonStrData) {
		// The list is never null. If the outer JSON is malformed, it comes back with whatever was
		// collected before the failure, which is nothing when the top-level parse fails.
		ArrayList<ChatMessageInfo> messageInfos = new ArrayList<ChatMessageInfo>();
		try {
			JSONObject jsonStr = new JSONObject(jsonStrData);
			if (jsonStr.has("offlineData")) {
				String offlineData = jsonStr.getString("offlineData");
				JSONArray messageJsonArray = new JSONArray(offlineData);
				int length = messageJsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject offlineBodyJson = messageJsonArray
							.getJSONObject(i);
					// Each element is turned back into a string because getMessage takes a string.
					// Entries it cannot parse come back null and are dropped.
					ChatMessageInfo messageInfo = this.getMessage(offlineBodyJson.toString());
					if (messageInfo != null) {
						messageInfos.add(messageInfo);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageInfos;

	}

	/**
	 * 单独获取消息体
	 * 
	 * @param messageBodyJsonString
	 * @return
	 */
	public ChatMessageInfo getMessage(String messageBodyJsonString) {
		JSONObject messageBodyJson = null;
		ChatMessageInfo messageInfo = null;
		try {
			messageBodyJson = new JSONObject(messageBodyJsonString);
			messageInfo = new ChatMessageInfo();
			// msgID defaults to -1 when absent.
			int msgID = messageBodyJson.optInt("msgID", -1);
			int msgType = messageBodyJson.optInt("type");
			long time = messageBodyJson.optLong("time");
			// A missing or non-positive time is replaced by the device clock plus
			// AlarmApplication's getIntervalTime().
			if (time <= 0) {
				time = System.currentTimeMillis()
						+ AlarmApplication.getInstance().getIntervalTime();
			}

			BaseUserInfo user = JsonUtil.json2bean(
					messageBodyJson.getString("fromUser"), BaseUserInfo.class); // json2bean为JSON字符串转javabean
																				// 对象

			messageInfo.fromUser = user;
			// The conversation key is the sender's ID, so the incoming message is filed under the
			// sender.
			messageInfo.toUserId = String.valueOf(user.getUserID());
			messageInfo.setFrom("IN");
			messageInfo.setMsgID(msgID);
			messageInfo.setMsgType(msgType);
			messageInfo.setDate(sdf.format(new Date(time)));
			messageInfo.setMark(null);
			messageInfo.setSendFileState(0);

			JSONObject dataJsonObject = new JSONObject(
					messageBodyJson.getString("data"));

			// The type picks which data fields are read. Types -2 and 1 share the text branch,
			// where getString fails on a missing msg and so nulls the whole result. Image and
			// voice files resolve to Constant.CHAT/<senderID>/<name>; for example, sender 42 with
			// img "a.jpg" gives CHAT + "/42/a.jpg". The video branch keeps img and video exactly
			// as sent. Any other type returns the message with no body fields.
			switch (msgType) {
			case -2:
			case 1:// 文本消息
				messageInfo.setMsg(dataJsonObject.getString("msg"));
				break;
			case 2: {// 图片
				messageInfo.img = Constant.CHAT + File.separator
						+ messageInfo.fromUser.getUserID() + File.separator
						+ dataJsonObject.optString("img");
			}
				break;
			case 3: {// 语音
				messageInfo.voice = Constant.CHAT + File.separator
						+ messageInfo.fromUser.getUserID() + File.separator
						+ dataJsonObject.optString("voice");
				messageInfo.length = dataJsonObject.optInt("length");
			}
				break;

			case 11:// 礼物
				messageInfo.giftID = dataJsonObject.optInt("giftID");
				messageInfo.setMsg(dataJsonObject.optString("msg"));
				break;
			case 12:// 视频
				messageInfo.img = dataJsonObject.optString("img");
				messageInfo.video = dataJsonObject.optString("video");
				messageInfo.setMsg(dataJsonObject.optString("msg"));
				break;
			}

		} catch (Exception e) {
			// Any failure, including a missing fromUser or data field, discards the partially
			// built message.
			e.printStackTrace();
			messageInfo = null;
		}
		return messageInfo;
	}

	/**
	 * 获取在线推荐用户消息列表
	 */
	public List<ChatMessageInfo> getOnlineRecommendUserList(String str) {
		JSONObject jsonObject =null;
		List<ChatMessageInfo> messageInfos = null;
		String jsonArrayUserList = null;
		// The list is never null. It is empty when the user key is absent or the JSON does not
		// parse.
		messageInfos = new ArrayList<ChatMessageInfo>();
		try {
			 jsonObject = new JSONObject(str);
			// 解析JSON串
			if (jsonObject.has("user")) {
				jsonArrayUserList = jsonObject.getString("user");
				List<User> userList = JsonUtil.json2List(
						jsonArrayUserList, User.class);
				// One message is created per user entry. Each copies msgID and time from the outer
				// object, and a failure mid-loop returns the messages added so far.
				for (User temUser : userList) {
					ChatMessageInfo temMessageInfo = new ChatMessageInfo();

					int msgTransMsgID = jsonObject.getInt("msgID");
					String userID = null;
					if (Constant.MSG_ID.ONLINE_MSG == msgTransMsgID) {
						userID = jsonObject.getString("userID");
					} else {
						userID = jsonObject.getString("fromUserID");
					}

					long time = jsonObject.getLong("time");
					temMessageInfo.setFrom("IN");
					temMessageInfo.setMsgID(msgTransMsgID);
					temMessageInfo.setDate(sdf.format(new Date(time)));
					temMessageInfo.setMark(null);
					temMessageInfo.setSendFileState(0);

					messageInfos.add(temMessageInfo);
				}
				return messageInfos;
			} else {
				return messageInfos;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageInfos;
	}

	/**
	 * 消息插入本地数据库，本地直接添加
	 * 
	 * @param local
	 *            本地显示数据
	 * @param keyID
	 *            谁的数据
	 * @param type
	 *            文本，图片，语音，礼物，视频数据
	 * @return
	 */
	public ChatMessageInfo insertMsgInLocal(String local, int keyID, int type,
			int sendFileState) {
		// Read outside the try block, so a failure here propagates to the caller.
		User u = AlarmApplication.getInstance().getLoginUser();
		ChatMessageInfo messageInfos = null;
		try {
			// Uses the same clock adjustment as parsed messages without a time, so local and
			// received messages are timestamped on one scale.
			long time = System.currentTimeMillis()
					+ AlarmApplication.getInstance().getIntervalTime();
			messageInfos = new ChatMessageInfo();
			messageInfos.toUserId = String.valueOf(keyID);
			messageInfos.fromUser = u;
			messageInfos.setFrom("OUT");
			messageInfos.setMsgID(Constant.MSG_ID.ONLINE_MSG);
			messageInfos.setMsgType(type);
			messageInfos.setMark(null);
			messageInfos.setDate(sdf.format(new Date(time)));
			messageInfos.setSendFileState(sendFileState);

			switch (type) {
			case 1:// 文本
				messageInfos.setMsg(local);
				break;
			case 2: {// 图片
				messageInfos.img = Constant.CHAT + File.separator
						+ messageInfos.fromUser.getUserID() + File.separator
						+ local;
			}
			break;
			case 11:// 礼物
				// local has the form "<text>@@<giftID>". For example, "hi@@7" stores msg "hi" and
				// giftID 7.
				String[] msg = local.split("@@");
				messageInfos.setMsg(msg[0]);
				messageInfos.giftID = Integer.valueOf(msg[1]);
				break;
			// The duration is taken from the file name. For example, "v_123_15.amr" splits on "_"
			// to "15.amr", and the part before the dot gives length 15. A name with fewer than
			// three parts throws, so nothing is saved.
			case 3:// 语音，文件名第三段为时长
				String fileName = local.split("_")[2];
				String voiceTime = fileName.split("\\.")[0];

				messageInfos.voice = Constant.CHAT + File.separator
						+ messageInfos.fromUser.getUserID() + File.separator
						+ local;
				messageInfos.length = Integer.valueOf(voiceTime);
				break;

			case 12:// 视频
				// local has the form "<videoFile>@@<coverFile>". Both files resolve under
				// CHAT/<userID>/.
				String[] videoMsgType = local.split("@@");
				messageInfos.video = Constant.CHAT + File.separator
						+ messageInfos.fromUser.getUserID() + File.separator
						+ videoMsgType[0];
				messageInfos.img = Constant.CHAT + File.separator
						+ messageInfos.fromUser.getUserID() + File.separator
						+ videoMsgType[1];// 封面图片
				messageInfos.setMsg("给你发送了一个视频~");
				break;
			}

			// The message is saved only after every field is filled. Its id then takes the
			// returned row id.
			long msgID = insertSendMsg(messageInfos);
			messageInfos.setId(Integer.valueOf(String.valueOf(msgID)));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions are swallowed, so the returned message may not have been saved and may have
		// no id.
		return messageInfos;
	}
}
