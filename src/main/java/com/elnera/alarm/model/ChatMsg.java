/*
 * Pairs a local chat message with the JSON text sent for it: MessageMinaServer writes getJsonMsg
 * and then records the send result on getMsg.
 */
package com.elnera.alarm.model;

/**
 * 通过socket发送的聊天消息：本地消息及其发送用的JSON
 */
public class ChatMsg {
	private ChatMessageInfo msg;
	private String jsonMsg;

	public ChatMessageInfo getMsg() {
		return msg;
	}

	public void setMsg(ChatMessageInfo msg) {
		this.msg = msg;
	}

	public String getJsonMsg() {
		return jsonMsg;
	}

	public void setJsonMsg(String jsonMsg) {
		this.jsonMsg = jsonMsg;
	}
}
