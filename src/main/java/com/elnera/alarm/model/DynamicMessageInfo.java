/*
 * Carries a message string, key, user id and display type between Android components by flattening
 * them into a Parcel. writeToParcel and the Parcel constructor must handle the four fields in the
 * same order: msg, key, userId, then showType. CREATOR rebuilds objects through that constructor.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DynamicMessageInfo implements Parcelable{

    public String msg;
    public String key;
    public int userId;
    /*1：动态评论2：动态赞  3：视频点赞*/
    public int showType;
    
    public DynamicMessageInfo(){

    }
    
    /**
     * Reads the fields back in exactly the order writeToParcel wrote them. Reordering either side
     * shifts every later value into the wrong field.
     */
    public DynamicMessageInfo(Parcel parcel){
        msg = parcel.readString();
        key = parcel.readString();
        userId = parcel.readInt();
        showType = parcel.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        dest.writeString(key);
        dest.writeInt(userId);
        dest.writeInt(showType);
    }

    public static final Creator<DynamicMessageInfo> CREATOR = new Creator<DynamicMessageInfo>() {

        @Override
        public DynamicMessageInfo[] newArray(int size) {
            return new DynamicMessageInfo[size];
        }

        @Override
        public DynamicMessageInfo createFromParcel(Parcel source) {
            return new DynamicMessageInfo(source);
        }
    };
}
