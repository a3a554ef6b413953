/*
 * Base message model passed between components as a Parcelable. writeToParcel writes id, msgID,
 * toUserId, date and appID in that order, the Parcel constructor reads them back in the same
 * order, and CREATOR uses that constructor to rebuild instances.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息的模型基类，作为所有消息实体类的父类
 */
public class BaseMessageInfo implements Parcelable {

    /**
     * 唯一标识
     */
    public int id;

    /**
     * 消息id
     */
    public int msgID;

    /**
     * 发送对像（文本内容）(消息ID类型为：0,1,3,5,6，为空)
     */
    public String toUserId;
    
    /**
     * 发送时间
     */
    public String date;
    
    /**
     * 发送应用、0（android）1(ios服务器)
     */
    public String appID;

	/**
	 * Always builds a plain BaseMessageInfo, so a subclass that adds fields needs its own creator
	 * to restore them.
	 */
	public static final Creator<BaseMessageInfo> CREATOR = new Creator<BaseMessageInfo>() {
        
		@Override
        public BaseMessageInfo createFromParcel(Parcel source) {                             
			return new BaseMessageInfo(source);                              
        }    
        @Override           
        public BaseMessageInfo[] newArray(int size) {                             
            return new BaseMessageInfo[size];                          
        }           
    };   
    
    public BaseMessageInfo(){}
    /**
     * Reads must keep the exact order and types used by writeToParcel; adding or reordering a
     * field in only one place shifts every later value.
     */
    public BaseMessageInfo(Parcel parcel) {                             
    	id = parcel.readInt();
    	msgID = parcel.readInt();
    	toUserId = parcel.readString();
    	date = parcel.readString();
    	appID = parcel.readString();
    }  
    
	@Override
	public int describeContents() {
		// Zero reports that the parcel holds no special objects such as file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(id);
    	dest.writeInt(msgID);
    	dest.writeString(toUserId);
    	dest.writeString(date);
    	dest.writeString(appID);
	}             

}
