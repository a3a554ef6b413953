/*
 * Extends BaseMessageInfo with notice text, image, link, value, flag, type, state, popup message,
 * currency, two users, record id and sex, and passes it across Android components as a Parcelable.
 * The superclass part is written and read first. This class's thirteen fields follow in one fixed
 * order shared by the Parcel constructor and writeToParcel, and CREATOR rebuilds objects through
 * that constructor.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemNoticeMessageInfo extends BaseMessageInfo implements Parcelable{

	/**
	 * 标题
	 */
	public String title;
	public String img;
	/**
	 * 链接
	 */
	public String link;
	public String val;
	public int flag;
	/** 
	 * 通知：系统消息中type==1时,显示文本
	 * 紧急：系统消息中type==2时,显示文本
	 * 警报：系统消息中type==3时,显示文本
	 * <br />weclome :1
	 * <br />dynamic : 2
	 * <br />commentReply : 3
	 * <br />gift : 4
	 * <br />dailytask : 5
	 * <br />adv :6 
	 */
	public int type;
	
	
	public String msg;		//消息内容(弹窗显示内容)
	
	public int currency;		//弹窗显示的动态信息
	
	public BaseUserInfo userInfo;	//动态信息
	
	public BaseUserInfo fromUser;	//送礼用户
	
	/**
	 * 	0:系统提醒 1: 动态评论2：动态赞  3：视频点赞 4：点赞提醒  5：视频回复提醒  6：动态区
	 */
	public int state;	
	
	public String recordID;	//该消息归属（如弹出钻石提示窗口的recordID是视频号vid等）
	
	public int sex;
	
	public SystemNoticeMessageInfo() {
		super();
	}
	
	/**
	 * super(parcel) has to run first because writeToParcel writes the superclass data before these
	 * fields. Reading in any other order would misread every value.
	 */
	public SystemNoticeMessageInfo(Parcel parcel) {
		super(parcel);
		title= parcel.readString();
		img = parcel.readString();
		link = parcel.readString();
		val = parcel.readString();
		flag = parcel.readInt();
		type = parcel.readInt();
		state = parcel.readInt();
		msg = parcel.readString();
		currency = parcel.readInt();
		// BaseUserInfo's class loader lets readValue find the class of each user written by
		// writeValue. A null user comes back null.
		userInfo = (BaseUserInfo) parcel.readValue(BaseUserInfo.class.getClassLoader());
		fromUser = (BaseUserInfo) parcel.readValue(BaseUserInfo.class.getClassLoader());
		recordID = parcel.readString();
		sex = parcel.readInt();
	}
	
	
	
	public static final Parcelable.Creator<SystemNoticeMessageInfo> CREATOR = new Creator<SystemNoticeMessageInfo>() {
		public SystemNoticeMessageInfo createFromParcel(Parcel parcel) {
			return new SystemNoticeMessageInfo(parcel);
		}

		public SystemNoticeMessageInfo[] newArray(int size) {
			return new SystemNoticeMessageInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags); 
		// same order as the Parcel constructor reads
		dest.writeString(title);
		dest.writeString(img);
		dest.writeString(link);
		dest.writeString(val);
		dest.writeInt(flag);
		dest.writeInt(type);
		dest.writeInt(state);
		dest.writeString(msg);
		dest.writeInt(currency);
		dest.writeValue(userInfo);
		dest.writeValue(fromUser);
		dest.writeString(recordID);
		dest.writeInt(sex);
		
	}
	
	
	
}
