/*
 * Serializable holder for a user's sharing data; each field is read and written through plain
 * accessors that do no checks.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserShareInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 分享的次数
	 */
	private int shareCount = 0;
	
	private String shareImg;//分享获得的图片


	/**
	 * 是否有新消息
	 */
	private int newReply;

	public int getShareCount() {
		return shareCount;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public String getShareImg() {
		return shareImg;
	}

	public void setShareImg(String shareImg) {
		this.shareImg = shareImg;
	}
	/**
	 * Returns the stored int as is; this class gives no meaning to any particular value.
	 */
	public int getNewReply() {
		return newReply;
	}

	public void setNewReply(int newReply) {
		this.newReply = newReply;
	}

}
