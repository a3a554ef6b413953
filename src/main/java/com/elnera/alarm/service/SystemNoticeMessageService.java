/*
 * Stores system notice messages and builds them from server JSON. getSysNoticeMsg decodes one
 * notice; getOffLineSysNoticeMsgs applies it to each element of an offlineData array.
 * insertSystemNoticeMsg and saveSysMsgList then update the MsgUserDao summary row keyed by the
 * sender's user ID and save the sender through UserDao before writing the notice through
 * SystemNoticeMessageInfoDao. getDynamicMessages separately maps a flowData array to
 * DynamicMessageInfo objects. A single lazily created instance holds the DAOs and the date
 * formatter.
 */
package com.elnera.alarm.service;

import com.elnera.alarm.dao.MsgUserDao;
import com.elnera.alarm.dao.SystemNoticeMessageInfoDao;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.DynamicMessageInfo;
import com.elnera.alarm.model.MsgUserInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息 服务类
 * 
 */
public class SystemNoticeMessageService {

	private static SystemNoticeMessageService systemNoticeMessageService;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SystemNoticeMessageInfoDao systemNoticeMessageInfoDao;
	private MsgUserDao msgUserDao;
	private UserDao userDao;

	private SystemNoticeMessageService() {
		systemNoticeMessageInfoDao = SystemNoticeMessageInfoDao.getInstance();
		msgUserDao = MsgUserDao.getInstance();
		userDao = UserDao.getInstance();
	}

	/**
	 * 返回消息服务的单例
	 * 
	 * @return
	 */
	public static SystemNoticeMessageService getInstance() {
		if (systemNoticeMessageService == null) {
			systemNoticeMessageService = new SystemNoticeMessageService();
		}
		return systemNoticeMessageService;
	}

	/**
	 * 保存系统通知消息
	 * isAddUnReadNumber：是否增加未读消息条数
	 * @param monitorMessage
	 * @return
	 */
	public boolean insertSystemNoticeMsg(SystemNoticeMessageInfo monitorMessage,
			boolean isAddUnReadNumber) {
		boolean isSuccess = false;
		// Notices are filed under the sender's ID, so fromUser must be set before this call.
		int keyID = monitorMessage.fromUser.getUserID();
		// 更新消息对应表
		if (isAddUnReadNumber) {
			msgUserDao.addUnReadMsgCount(keyID,
					StringUtil.getLastMsgStrBySystemNoticeMessageInfo(monitorMessage));
		} else {
			msgUserDao.addNewMsg(keyID,
					StringUtil.getLastMsgStrBySystemNoticeMessageInfo(monitorMessage));
		}
		// 保存用户
		userDao.saveUser(monitorMessage.fromUser);
		// 保存消息
		long msgID = systemNoticeMessageInfoDao.insertMsg(monitorMessage);
		// Only a positive row id counts as success, so both 0 and -1 return false.
		if (msgID > 0)
			isSuccess = true;
		return isSuccess;
	}
	/**
	 * 保存系统消息列表
	 * 
	 * @param listMsgInfo
	 */
	public boolean saveSysMsgList(List<SystemNoticeMessageInfo> listMsgInfo) {
		// Every notice raises its sender's unread count, so two notices from one sender add two.
		for (SystemNoticeMessageInfo msgInfo : listMsgInfo) {		
			msgUserDao.addUnReadMsgCount(msgInfo.fromUser.getUserID(),
					StringUtil.getLastMsgStrBySystemNoticeMessageInfo(msgInfo));
			// 保存用户
			userDao.saveUser(msgInfo.fromUser);
		}
		return systemNoticeMessageInfoDao.saveMsgList(listMsgInfo);
	}
	/**
	 * 将当前移动设备数据库中存入对应消息用户表中的信息删除
	 * 
	 * @param keyID
	 *            用户ID
	 */
	public void delSysMsgByUserID(String keyID) {
		systemNoticeMessageInfoDao.delMsgByID(keyID);
	}
	/**
	 * 获取系统消息集合
	 * 
	 * @param first 开始位置
	 * @param maxResult 结果数
	 * @param isASC 排序标志
	 * @return
	 */
	public ArrayList<SystemNoticeMessageInfo> getMsg(int first,
			int maxResult, boolean isASC) {
		return systemNoticeMessageInfoDao.getMsgAll(first,maxResult,isASC);
	}
	/**
	 * 获取动态信息列表
	 * 
	 * @param str
	 * @return
	 */
	public LinkedList<DynamicMessageInfo> getDynamicMessages(String str) {
		LinkedList<DynamicMessageInfo> messageList = null;
		try {

			messageList =  new LinkedList<DynamicMessageInfo>();
			JSONObject jsonObject = new JSONObject(str);
			// Returns null, not an empty list, when flowData is missing or parsing fails. An empty
			// flowData array gives an empty list, so callers must handle both results.
			if (jsonObject.has("flowData")) {
				String flowDataStr = jsonObject.getString("flowData");
				// 解析JSON串
				messageList.addAll(JsonUtil.json2List(flowDataStr, DynamicMessageInfo.class));
			}else
				messageList = null;			
		} catch (Exception e) {
			messageList = null;
			e.printStackTrace();
		}
		return messageList;
	}
	/**
	 * 从JSON串中获取离线系统消息消息体
	 * 
	 * @param jsonStr
	 * @return
	 */
	public ArrayList<SystemNoticeMessageInfo> getOffLineSysNoticeMsgs(String jsonStr) {
		ArrayList<SystemNoticeMessageInfo> sysNoticeList = new ArrayList<SystemNoticeMessageInfo>();
		SystemNoticeMessageInfo sysMsg = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = null;
			// Without offlineData, or if the outer JSON is malformed, the returned list is empty
			// rather than null.
			if (jsonObject.has("offlineData")) {// 处理离线消息
				String mes = jsonObject.getString("offlineData");
				jsonArray = new JSONArray(mes);
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					String messageBodyJsonString = jsonArray.getString(i);
					sysMsg = getSysNoticeMsg(messageBodyJsonString);
					if (sysMsg != null) {
						sysNoticeList.add(sysMsg);
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sysNoticeList;

	}
	/**
	 * 解析系统通知消息体
	 */
	public SystemNoticeMessageInfo getSysNoticeMsg(String messageBodyJsonString) {
		JSONObject jsonObject = null;
		// Created before parsing and always returned, so malformed input gives a notice with
		// default fields instead of null. Only JSONException is caught here.
		SystemNoticeMessageInfo info = new SystemNoticeMessageInfo();
		try {
			jsonObject = new JSONObject(messageBodyJsonString);

			// msgID defaults to -1. A missing or non-positive time falls back to the device clock
			// plus getIntervalTime().
			int msgID = jsonObject.optInt("msgID", -1);
			BaseUserInfo bui =  JsonUtil.json2bean(jsonObject.optString("fromUser"), BaseUserInfo.class);
			info.fromUser = bui;
			int type = jsonObject.optInt("type");
			long time = jsonObject.optLong("time");
			if (time <= 0)
				time = System.currentTimeMillis()
						+ AlarmApplication.getInstance().getIntervalTime();
			String msg = null;

			// A missing data field throws here and skips the common assignments below, leaving
			// only fromUser set.
			JSONObject dataJsonObject = new JSONObject(
					jsonObject.getString("data"));
			// Types 3 and 5 build a second user from the data fields plus a recordID; type 3 also
			// reads state and val. Types 4, 6 and 8 carry only msg. Any other type leaves msg null
			// while still setting the common fields.
			switch (type) {
			case 1:
				info.title = dataJsonObject.optString("title");
				info.img = dataJsonObject.optString("img");
				info.link = dataJsonObject.optString("link");
				info.sex = dataJsonObject.optInt("sex");
				msg = dataJsonObject.optString("msg");
				break;
			case 2:
				info.currency = dataJsonObject.optInt("currency");
				msg = dataJsonObject.optString("msg");
				info.flag = dataJsonObject.optInt("flag");
				break;
			case 3:
				info.state = dataJsonObject.optInt("state");
				info.val = dataJsonObject.optString("val");	
				BaseUserInfo buserInfo = new BaseUserInfo();
				buserInfo.setUserID(dataJsonObject.optInt("userID"));
				buserInfo.setUname(dataJsonObject.optString("uname"));
				buserInfo.setImg(dataJsonObject.optString("img"));
				buserInfo.setSex(dataJsonObject.optInt("sex"));
				info.userInfo = buserInfo;
				msg = dataJsonObject.optString("msg");		
				info.recordID = dataJsonObject.optString("recordID");
			break;	
			case 4:
			case 6:
			case 8:
				msg = dataJsonObject.optString("msg");		
			break;
		    case 5:{			
				BaseUserInfo userInfo1 = new BaseUserInfo();
				userInfo1.setUserID(dataJsonObject.optInt("userID"));
				userInfo1.setUname(dataJsonObject.optString("uname"));
				userInfo1.setImg(dataJsonObject.optString("img"));
				userInfo1.setSex(dataJsonObject.optInt("sex"));
				info.userInfo = userInfo1;
				msg = dataJsonObject.optString("msg");		
				info.recordID = dataJsonObject.optString("recordID");
			break;}
			}
			
			// These fields are set after the switch, so they are filled for every type once data
			// has parsed.
			info.msg = msg;
			info.msgID = msgID;
			info.type = type;
			info.date = sdf.format(new Date(time));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

    /**
     * 
     * 删除关注表选中删除
     * @param delUserList
     */
	public void delSysMsgByUserList(List<MsgUserInfo> delUserList) {
		// Summary rows are removed first, then the stored notices for the same users.
		msgUserDao.deleteMsgUser(delUserList);
		systemNoticeMessageInfoDao.delSysMsgByUserList(delUserList);
	}


}
