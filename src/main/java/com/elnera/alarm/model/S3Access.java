/*
 * Holds eight strings in two sets of key ID, key, bucket and URL, with the second set prefixed
 * scr, and passes them between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel handle the fields in the same order. There is no Parcel constructor, so
 * createFromParcel builds through the no-arg constructor and assigns the private fields directly.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class S3Access implements Parcelable {
	private String keyID;
	private String key;
	private String bucket;
	private String url;
	private String scrKeyID;
	private String scrKey;
	private String scrBucket;
	private String scrUrl;

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getScrKeyID() {
		return scrKeyID;
	}

	public void setScrKeyID(String scrKeyID) {
		this.scrKeyID = scrKeyID;
	}

	public String getScrKey() {
		return scrKey;
	}

	public void setScrKey(String scrKey) {
		this.scrKey = scrKey;
	}

	public String getScrBucket() {
		return scrBucket;
	}

	public void setScrBucket(String scrBucket) {
		this.scrBucket = scrBucket;
	}

	public String getScrUrl() {
		return scrUrl;
	}

	public void setScrUrl(String scrUrl) {
		this.scrUrl = scrUrl;
	}

	/**
	 * Returns the same static CREATOR that the Parcelable mechanism uses.
	 */
	public static Parcelable.Creator<S3Access> getCreator() {
		return CREATOR;
	}

	public S3Access() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes keyID, key, bucket and url, then the scr set. createFromParcel reads the same
	 * sequence, so a change on one side must be mirrored on the other.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(keyID);
		parcel.writeString(key);
		parcel.writeString(bucket);
		parcel.writeString(url);
		parcel.writeString(scrKeyID);
		parcel.writeString(scrKey);
		parcel.writeString(scrBucket);
		parcel.writeString(scrUrl);
	}

	public static final Parcelable.Creator<S3Access> CREATOR = new Parcelable.Creator<S3Access>() {

		@Override
		public S3Access createFromParcel(Parcel parcel) {
			// The new object's private fields can be set directly because the anonymous CREATOR
			// class is nested inside S3Access.
			S3Access access = new S3Access();
			access.keyID = parcel.readString();
			access.key = parcel.readString();
			access.bucket = parcel.readString();
			access.url = parcel.readString();
			access.scrKeyID = parcel.readString();
			access.scrKey = parcel.readString();
			access.scrBucket = parcel.readString();
			access.scrUrl = parcel.readString();
			return access;
		}

		@Override
		public S3Access[] newArray(int size) {
			return new S3Access[size];
		}
	};
}
