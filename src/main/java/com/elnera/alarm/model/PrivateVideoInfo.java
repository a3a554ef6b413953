/*
 * Plain holder for a video, its cover image, its time, and sender and receiver details.
 */
package com.elnera.alarm.model;

public class PrivateVideoInfo {
	public String  video;
	public String  img;
	public long createTime;
	public int fromUserID;
	public String fromUserHeadImg;
	public int fromUserSex;
	public String fromUserName;
	public int toUserID;
	public String toUserHeadImg;
	public String toUserName;
	
}
