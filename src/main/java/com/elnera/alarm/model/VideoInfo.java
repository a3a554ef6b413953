/*
 * Serializable bundle of the data needed to watch a video. Every field is public, so callers can
 * set fields directly or pass them all at once through the full constructor.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 视频观看时需要的数据信息: 图片地址, 视频地址, key, 用户信息, 当前时间毫秒
 */
public class VideoInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String img;// 图片路径

	public String video;// 视频路径

	public String key;

	public User user;// 用户信息

	public long now;// 当前时间显示

	public String tagName;// 标签名字

	/**
	 * Leaves every field at its default, which is null for the references and 0 for now.
	 */
	public VideoInfo() {
	}

	public VideoInfo(String img, String video, String key, User user, long now, String tagName) {
		super();
		this.img = img;
		this.video = video;
		this.key = key;
		this.user = user;
		this.now = now;
		this.tagName = tagName;
	}

}
