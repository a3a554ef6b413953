/*
 * Parcelable record of one video publish job: its text, local and server file names, upload states
 * and owner. The Parcel constructor and writeToParcel must handle the sixteen fields in the same
 * order and with the same types, or every later field is read from the wrong bytes. Equality and
 * hashing use only _id.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPublishBean implements Parcelable {

	/**
	 * Android calls this creator to rebuild single beans, or arrays of beans, from a Parcel.
	 */
	public static final Creator<VideoPublishBean> CREATOR = new Creator<VideoPublishBean>() {

		@Override
		public VideoPublishBean[] newArray(int size) {
			return new VideoPublishBean[size];
		}

		@Override
		public VideoPublishBean createFromParcel(Parcel source) {
			return new VideoPublishBean(source);
		}
	};
	public String publish_content;// 发布内容
	public String video_path;
	public String video_img_path;
	public int video_publish_type;// 发布类型
	public int video_publish_state;// 发布状态
	public String video_publish_time;// 发布时间
	public long recordID;
	public int video_length;// 视频时长
	public long _id;
	public int video_upload_state;// 上传视频状态
	public int video_img_upload_state;
	public String server_video_name;// 服务器上视频名字
	public String server_video_img_name;
	public int login_user_id;// 登录id
	public String tag_code;
	public int showType;

	public VideoPublishBean() {

	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a new field must go at
	 * the same position in both methods.
	 */
	public VideoPublishBean(Parcel parcel) {
		this.publish_content = parcel.readString();
		this.video_path = parcel.readString();
		this.video_img_path = parcel.readString();
		this.video_publish_type = parcel.readInt();
		this.video_publish_state = parcel.readInt();
		this.video_publish_time = parcel.readString();
		this.recordID = parcel.readLong();
		this.video_length = parcel.readInt();
		this._id = parcel.readLong();
		this.video_upload_state = parcel.readInt();
		this.video_img_upload_state = parcel.readInt();
		this.server_video_name = parcel.readString();
		this.server_video_img_name = parcel.readString();
		this.login_user_id = parcel.readInt();
		this.tag_code = parcel.readString();
		this.showType = parcel.readInt();
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.publish_content);
		dest.writeString(this.video_path);
		dest.writeString(this.video_img_path);
		dest.writeInt(this.video_publish_type);
		dest.writeInt(this.video_publish_state);
		dest.writeString(this.video_publish_time);
		dest.writeLong(this.recordID);
		dest.writeInt(this.video_length);
		dest.writeLong(this._id);
		dest.writeInt(this.video_upload_state);
		dest.writeInt(this.video_img_upload_state);
		dest.writeString(this.server_video_name);
		dest.writeString(this.server_video_img_name);
		dest.writeInt(this.login_user_id);
		dest.writeString(this.tag_code);
		dest.writeInt(this.showType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof VideoPublishBean) {
			VideoPublishBean compare = (VideoPublishBean) o;
			return this._id == compare._id;
		}
		return false;
	}

	/**
	 * Folds the 64-bit _id into an int by XORing its high and low halves, so the hash agrees with
	 * equals. For example, an _id of 5 gives 5 ^ 0 = 5.
	 */
	@Override
	public int hashCode() {
		return (int) (this._id ^ (this._id >>> 32));
	}
}
