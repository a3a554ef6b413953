/*
 * Parses each JSON string received over the socket, switches on msgID and then type, stores chat
 * and system notice messages through their services, and posts Android Handler messages to the
 * affected screens. The chat screen registers a handler and the open partner's ID through
 * setMessageHandler. The system notice screen does the same through setSysNoticeHandler. These IDs
 * decide whether an incoming message is appended to an open screen or only counted in the
 * conversation list and bottom badge. Every other screen handler is read from a static getter at
 * send time, and the refresh is skipped when it is null.
 */
package com.elnera.alarm.socket;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.ChatMsg;
import com.elnera.alarm.model.DynamicMessageInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.service.SystemNoticeMessageService;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.fragment.AlarmListFragment;
import com.elnera.alarm.ui.fragment.MsgUserFragment;
import com.elnera.alarm.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息管理类
 */
public class MessageManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static MessageManager msgManager;
	private MessageInfoService messageInfoService;
	private SystemNoticeMessageService systemNoticeMessageService;
	/**
	 * Set together with currentChatKeyID by setMessageHandler; until then it is null and chat
	 * screen refreshes are skipped.
	 */
	private Handler handler;// 指向聊天消息
	private Handler sysNoticeMsgHandler;// 指向系统消息
	/**
	 * Compared with a notice sender's user ID by isOnSysNoticeMsgUI; it holds 0 until
	 * setSysNoticeHandler is called.
	 */
	private int currentSysKeyID;
	private int currentChatKeyID;

	private MessageManager() {
		messageInfoService = MessageInfoService.getInstance();
		systemNoticeMessageService = SystemNoticeMessageService.getInstance();
	}

	public static MessageManager getInstance() {
		if (msgManager == null)
			msgManager = new MessageManager();
		return msgManager;
	}

	/**
	 * 处理接受到的JSON 聊天的JSON 系统消息的JSON
	 */
	public void handleReceiveMsg(String outJsonData) {
		// A JSONException, such as a missing msgID, type or result key, is printed and the message
		// is dropped with no refresh.
		try {
			List<ChatMessageInfo> list = new ArrayList<ChatMessageInfo>();
			ArrayList<SystemNoticeMessageInfo> noticeMessageInfos = new ArrayList<SystemNoticeMessageInfo>();
			JSONObject jsonObject = new JSONObject(outJsonData);
			int msgID = jsonObject.getInt("msgID");
			switch (msgID) {
			case Constant.MSG_ID.LOGIN:
				int result = jsonObject.getInt("result");
				// Only result 3 is handled: the socket server is stopped and BaseActivity receives
				// RELOGIN. Any other login result is ignored.
				if (result == 3) {// reologin
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "您已经在其它地方登陆");
					MessageMinaServer.getInstance(AlarmApplication.getInstance()).stopServer();
					refreshBaseHandler(Constant.BaseWhat.RELOGIN);
				}
				break;
			case Constant.MSG_ID.ONLINE_MSG:
				int type = jsonObject.getInt("type");
				switch (type) {
				// Type -1 carries a batch of offline chat messages. The whole batch is saved, but
				// only messages from the open chat partner are pushed to the chat screen.
				case -1:
					ArrayList<ChatMessageInfo> offLineChatMessageInfos = messageInfoService.getOfflineMessageList(outJsonData);
					if (offLineChatMessageInfos.size() == 0)
						break;

					ArrayList<ChatMessageInfo> onMsgUiChatMsgList = new ArrayList<ChatMessageInfo>();
					for (ChatMessageInfo chatMessageInfo : offLineChatMessageInfos) {
						if (isOnMessageUi(chatMessageInfo))
							onMsgUiChatMsgList.add(chatMessageInfo);
					}
					// 这里存储离线消息
					boolean flag = messageInfoService.saveMsgList(offLineChatMessageInfos);
					// 由于离线消息直接加载进入到界面中,直接刷新界面展示即可
					if (flag) {
						refreshOnMessageUiOffLine(onMsgUiChatMsgList);
						refreshOnMsgUserUi();
						refreshButtomMsg();
					}
					break;
				// A single live chat message. insertMsg receives whether the sender's chat is not
				// open. On success, an open chat gets a one-element list; otherwise the
				// conversation list is updated with keyID = sender ID and type 1, and the badge is
				// refreshed.
				default:
					ChatMessageInfo msgInfo = messageInfoService.getMessage(outJsonData);
					flag = messageInfoService.insertMsg(msgInfo, !isOnMessageUi(msgInfo));
					if (flag) {
						if (isOnMessageUi(msgInfo)) {
							list.clear();
							list.add(msgInfo);
							refreshOnMessageUi(list);
						} else {
							refreshOnMsgUserUi(msgInfo.fromUser.getUserID(), 1, msgInfo);
							refreshButtomMsg();
						}
					}
					break;
				}
				break;
			case Constant.MSG_ID.SYSTEM_MSG:

				type = jsonObject.getInt("type");
				SystemNoticeMessageInfo noticeMessageInfo = null;
				switch (type) {
				// Type -3 dynamic alarm messages go straight to AlarmListFragment and are not
				// stored.
				case -3:// 处理硬编码的系统消息,dynamicMessages
					handlerLimitShowMessage(systemNoticeMessageService.getDynamicMessages(outJsonData));// 动态报警信息
					break;
				case -1:
					ArrayList<SystemNoticeMessageInfo> offLineNoticeMessageInfos = systemNoticeMessageService.getOffLineSysNoticeMsgs(outJsonData);
					if (offLineNoticeMessageInfos.size() == 0)
						break;

					noticeMessageInfo = null; // 系统消息
					ArrayList<SystemNoticeMessageInfo> onSysMsgUIMsgs = new ArrayList<SystemNoticeMessageInfo>();
					int addRequestCount = 0;
					// Offline notices: a notice of type 2 with flag 1 replaces any earlier one, so
					// only the last is sent as the first-login reward after the loop. Type 5
					// notices are counted; for example, three of them produce one count message
					// with 3.
					for (SystemNoticeMessageInfo systemNoticeMessageInfo : offLineNoticeMessageInfos) {
						if(isOnSysNoticeMsgUI(systemNoticeMessageInfo)){
							onSysMsgUIMsgs.add(systemNoticeMessageInfo);
						}
						
						if (systemNoticeMessageInfo.type == 2) {
							if (systemNoticeMessageInfo.flag == 1) {
								noticeMessageInfo = systemNoticeMessageInfo;
							}
						}
						// 这里处理和添加我为好友  请求
						if(systemNoticeMessageInfo.type == 5){
							addRequestCount++;
						}
					}
					if (noticeMessageInfo != null) {
						sendFirstLoginReward(noticeMessageInfo);// 首次登录游戏得到的赠送
					}
					
					if(addRequestCount > 0){
						sendRefreshRequestCustomCount(addRequestCount);
					}
					
					// 这里存储离线消息
					boolean flag = systemNoticeMessageService.saveSysMsgList(offLineNoticeMessageInfos);
					// 由于离线消息直接加载进入到界面中,直接刷新界面展示即可
					if (flag) {
						refreshOnSysNoticeMsgUI(onSysMsgUIMsgs);
						refreshOnMsgUserUi();
						refreshButtomMsg();
					}
					break;
				default:
					// A single live notice triggers the reward on flag 1 whatever its type, and
					// the request count on type 5. Both are sent before the save result is
					// checked.
					noticeMessageInfo = systemNoticeMessageService.getSysNoticeMsg(outJsonData);
					flag = systemNoticeMessageService.insertSystemNoticeMsg(noticeMessageInfo, !isOnSysNoticeMsgUI(noticeMessageInfo));
					if (noticeMessageInfo.flag == 1) {
						sendFirstLoginReward(noticeMessageInfo);// 首次登录游戏得到的赠送
					}
					
					//处理出将非离线的请求消息，进行通知
					if(noticeMessageInfo.type == 5){
						sendRefreshRequestCustomCount(1);
					}
					
					if (flag) {
						if (isOnSysNoticeMsgUI(noticeMessageInfo)) {
							noticeMessageInfos.add(noticeMessageInfo);
							refreshOnSysNoticeMsgUI(noticeMessageInfos);
						} else {
							// Type 2 marks a system notice entry for the conversation list, as
							// opposed to type 1 for chat.
							refreshOnMsgUserUi(noticeMessageInfo.fromUser.getUserID(), 2, noticeMessageInfo);
							refreshButtomMsg();
						}
					}
					break;
				}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 
	 * 通知信息用戶有朋友请求添加
	 * @param addCount
	 */
	private void sendRefreshRequestCustomCount(int addCount) {
		// The count travels in arg1 of the message; arg2 is 0.
		if (MsgUserFragment.getHandler() != null) {
			Message msg = MsgUserFragment.getHandler().obtainMessage(Constant.MsgUserWhat.REFRESH_REQUEST_CUSTOM_COUNT,addCount, 0);			
			MsgUserFragment.getHandler().sendMessage(msg);
		}
	}
	/**
	 * 发送首次登录赠送消息
	 * 
	 * @param noticeMessageInfo
	 */
	private void sendFirstLoginReward(
			SystemNoticeMessageInfo noticeMessageInfo) {
		// The reward notice reaches BaseActivity as obj with what 2.
		if (BaseActivity.baseHandler != null) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = noticeMessageInfo;
			BaseActivity.baseHandler.sendMessage(msg);
		}
	}

	/**
	 * 刷新
	 * 
	 * @param type
	 */
	public void refreshOnMsgUserUi(int keyID, int type, Parcelable message) {
		// The bundle carries keyID, type and the message under the key "message" for the
		// conversation list to update one entry.
		if (MsgUserFragment.getHandler() != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("keyID", keyID);
			bundle.putInt("type", type);
			bundle.putParcelable("message", message);
			msg.setData(bundle);
			msg.what = Constant.MsgUserWhat.REFRESH_MSGUESRLIST_UI_NEW;
			MsgUserFragment.getHandler().sendMessage(msg);
		}
	}

	/**
	 * 仅仅去刷新UI
	 */
	public void refreshOnMsgUserUi() {
		if (MsgUserFragment.getHandler() != null) {
			Message msg = new Message();
			msg.what = Constant.MsgUserWhat.REFRESH_MSGUESRLIST;
			MsgUserFragment.getHandler().sendMessage(msg);
		}
	}

	/**
	 * 判断是不是在消息界面
	 * 
	 * @param info
	 * @return
	 */
	private boolean isOnMessageUi(ChatMessageInfo info) {
		// The message belongs to the open chat only when its sender ID equals the ID registered by
		// setMessageHandler.
		int keyID = info.fromUser.getUserID();
		return keyID == this.currentChatKeyID ? true : false;
	}

	/**
	 * 判断是不是在系统消息界面
	 * 
	 * @param systemNoticeMessageInfo
	 */
	private boolean isOnSysNoticeMsgUI(
			SystemNoticeMessageInfo systemNoticeMessageInfo) {
		int sysID =systemNoticeMessageInfo.fromUser.getUserID() ;
		return sysID == this.currentSysKeyID ? true : false;
	}

	/**
	 * 把用户发送的信息封装为聊天消息类进行刷新
	 * 
	 */
	public void refreshSendResultMsg(ChatMsg resultMsg) {
		// The send result is unwrapped to its ChatMessageInfo and shown as a state update (what
		// 11) on the chat screen.
		refreshMsgState(resultMsg.getMsg());
	}

	/**
	 * 即时发送消息
	 * 
	 * @param sendMsg
	 */
	public void sendOnlineMsg(ChatMsg sendMsg) {
		// A null message is ignored. Exceptions from the socket send are logged and not rethrown,
		// so callers see no failure.
		if (null != sendMsg) {
			try {
				MessageMinaServer.getInstance(AlarmApplication.getInstance()).sendMessage(sendMsg);
			} catch (Exception e) {
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, e.getMessage());
			}
		}
	}

	/**
	 * 
	 * @param messages
	 */
	public void refreshOnMessageUi(List<ChatMessageInfo> messages) {

		if (handler != null) {
			Message msg = new Message();
			// A null list sends what 3 with no data; otherwise what 7 carries the list. The cast
			// requires the list to be an ArrayList at runtime, or a ClassCastException is thrown.
			if (messages != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("message",
						(ArrayList<? extends Parcelable>) messages);
				msg.setData(bundle);
				msg.what = 7;
			} else {
				msg.what = 3;
			}
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 
	 * @param noticeMessageInfos
	 */
	public void refreshOnSysNoticeMsgUI(ArrayList<SystemNoticeMessageInfo> noticeMessageInfos) {
		if (this.sysNoticeMsgHandler != null) {
			// The notice list is sent with what 7 and both args 0, under the key "message".
			Message message = sysNoticeMsgHandler.obtainMessage(7, 0, 0);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("message", noticeMessageInfos);
			message.setData(bundle);
			sysNoticeMsgHandler.sendMessage(message);
		}
	}

	public void refreshOnMessageUiOffLine(ArrayList<ChatMessageInfo> chatMsgs) {
		if (handler != null) {
			Message msg = new Message();
			// For a null or empty list, the message is still sent with what left at 0 and no
			// bundle.
			if (chatMsgs != null && chatMsgs.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("message", chatMsgs);
				msg.setData(bundle);
				msg.what = 12;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * 刷新底部的消息提醒UI
	 */
	public void refreshButtomMsg() {
		try {
			// Exceptions while posting to the main screen are printed, not propagated.
			if (MainUi2.getHandler() != null) {
				Message msg = new Message();
				msg.what = Constant.MainWhat.REFRESH_BUTTOM_MSG;
				MainUi2.getHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 消息更新到底部消息弹出、
	 */
	public void sendPopupMessage(ChatMessageInfo messageInfo) {
		try {
			if (MainUi2.getHandler() != null) {
				Message msg = new Message();
				msg.what = Constant.MainWhat.SAVE_POPUP_MESSAGE;
				msg.obj = messageInfo;
				MainUi2.getHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新HandlerMessage界面
	 * 
	 * @param what
	 */
	public void refreshBaseHandler(int what) {
		// Sends a bare what code, such as RELOGIN from a login result of 3, to the base activity.
		if (BaseActivity.baseHandler != null) {
			Message msg = new Message();
			msg.what = what;
			BaseActivity.baseHandler.sendMessage(msg);
		}
	}

	/**
	 * 广播投递消息
	 * 
	 * @param messages
	 */
	public void handlerLimitShowMessage(LinkedList<DynamicMessageInfo> messages) {
		// The linked list is passed as obj with what 1, not copied into a bundle.
		if (AlarmListFragment.getHandler() != null) {
			Message msg = new Message();
			msg.obj = messages;
			msg.what = 1;
			AlarmListFragment.getHandler().sendMessage(msg);
		}
	}

	/**
	 * 刷新消息状态
	 */
	public void refreshMsgState(ChatMessageInfo messageInfo) {
		Message msg = new Message();
		// Nothing is sent when no chat handler is registered.
		if (handler != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("message", messageInfo);
			msg.setData(bundle);
			msg.what = 11;
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * current Handler
	 * 
	 * @param messageHandler
	 */
	public void setMessageHandler(Handler messageHandler,int currentUserID) {
		// The handler and partner ID are replaced as a pair, so later chat routing and refreshes
		// follow the most recent caller.
		this.handler = messageHandler;
		this.currentChatKeyID = currentUserID;
	}

	/**
	 * @param handler
	 */
	public void setSysNoticeHandler(Handler handler,int userid) {
		this.sysNoticeMsgHandler = handler;
		this.currentSysKeyID = userid;
	}
}
