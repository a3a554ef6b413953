/*
 * Parcelable description of one video tag, made up of an id, a code, an image and a name. The
 * Parcel constructor and writeToParcel must keep the same field order, which is one int followed
 * by three strings.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoTag implements Parcelable {

	/** 标签id */
	public int tagID;

	/** 标签code */
	public String item_code;

	/** 标签图片 */
	public String item_img;

	/** 标签名字 */
	public String item_name;

	/**
	 * Android calls this creator to rebuild single tags, or arrays of tags, from a Parcel.
	 */
	public static final Creator<VideoTag> CREATOR = new Creator<VideoTag>() {

		@Override
		public VideoTag[] newArray(int size) {
			return new VideoTag[size];
		}

		@Override
		public VideoTag createFromParcel(Parcel source) {
			return new VideoTag(source);
		}
	};

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public VideoTag() {

	}

	public VideoTag(Parcel dest) {
		this.tagID = dest.readInt();
		this.item_code = dest.readString();
		this.item_img = dest.readString();
		this.item_name = dest.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.tagID);
		dest.writeString(this.item_code);
		dest.writeString(this.item_img);
		dest.writeString(this.item_name);
	}
}
