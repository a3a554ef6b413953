/*
 * Serializable comment or reply on a show post: the text, creation time, the post's image and key,
 * the commenter, and an optional person being replied to. The public fields identify the post's
 * publisher and its types. Serializing one also serializes the nested User objects when they are
 * set.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 动态（秀）的评论/回复
 */
public class LimitShowReplyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 被评论的动态发布者ID */
	public int userID;
	/** 动态类型 */
	public int showType;
	/** 发布类型 */
	public int publishType;

	private String content;
	private long createTime;
	/** 动态图片 */
	private String img;
	/** 动态的key */
	private String key;
	/** 评论者 */
	private User user;
	/** 被回复者（userID为0时不是回复） */
	private User toUser;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Stored as a long; this class does no conversion of its own.
	 */
	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getToUser() {
		return toUser;
	}

	public void setToUser(User toUser) {
		this.toUser = toUser;
	}
}
