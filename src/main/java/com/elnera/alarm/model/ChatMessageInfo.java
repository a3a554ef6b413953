/*
 * Chat message model carrying content, type, direction, send states, sender and media fields,
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order, each after the parent class's fields, or every later
 * field is read wrongly. Equality and the hash code use only the local id, so two objects for the
 * same id are equal even when their other fields differ.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天消息，字段对应数据库表messages（id、msgID、toUserId即会话对方的用户ID、date见BaseMessageInfo）
 */
public class ChatMessageInfo extends BaseMessageInfo implements Parcelable {

	/** 消息内容 */
	private String msg;
	/** IN:收到的消息 OUT:发出的消息 */
	private String from;
	/** 消息类型 1:文本 2:图片 3:语音 11:礼物 12:视频 -2:聊天中的系统文本 */
	private int msgType;
	private String mark;
	/** 文件发送状态 0:发送中 1:成功 2、4:失败 3:视频已上传（待传封面） */
	private int sendFileState;
	/** 消息发送状态 1:失败 */
	private int sendState;
	/** 文件上传进度（百分比，不存库） */
	private int progress;

	/** 发送者 */
	public BaseUserInfo fromUser;
	public String img;
	public String voice;
	public String video;
	/** 语音时长（秒） */
	public int length;
	public int giftID;

	public ChatMessageInfo() {
	}

	public ChatMessageInfo(Parcel source) {
		super(source);
		msg = source.readString();
		from = source.readString();
		msgType = source.readInt();
		mark = source.readString();
		sendFileState = source.readInt();
		sendState = source.readInt();
		progress = source.readInt();
		// writeValue and readValue tag the type of the value, so a null sender comes back as null
		// and a BaseUserInfo round-trips through Serializable.
		fromUser = (BaseUserInfo) source.readValue(BaseUserInfo.class.getClassLoader());
		img = source.readString();
		voice = source.readString();
		video = source.readString();
		length = source.readInt();
		giftID = source.readInt();
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild objects; createFromParcel delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<ChatMessageInfo> CREATOR = new Creator<ChatMessageInfo>() {
		public ChatMessageInfo createFromParcel(Parcel source) {
			return new ChatMessageInfo(source);
		}

		public ChatMessageInfo[] newArray(int size) {
			return new ChatMessageInfo[size];
		}
	};

	/**
	 * 与Parcel构造器的读取顺序一致，父类的字段在前
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(msg);
		dest.writeString(from);
		dest.writeInt(msgType);
		dest.writeString(mark);
		dest.writeInt(sendFileState);
		dest.writeInt(sendState);
		dest.writeInt(progress);
		dest.writeValue(fromUser);
		dest.writeString(img);
		dest.writeString(voice);
		dest.writeString(video);
		dest.writeInt(length);
		dest.writeInt(giftID);
	}

	/**
	 * 同一条本地消息（id相同）即相等
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof ChatMessageInfo) {
			// Only the id is compared, so any two messages with the same id are equal, including
			// two that both still hold the default id 0.
			return id == ((ChatMessageInfo) o).id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps the hash code consistent with equals.
		return id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getMsgID() {
		return msgID;
	}

	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public int getSendFileState() {
		return sendFileState;
	}

	public void setSendFileState(int sendFileState) {
		this.sendFileState = sendFileState;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	/**
	 * There is no getter here, but the value is still carried through parcels.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
}
