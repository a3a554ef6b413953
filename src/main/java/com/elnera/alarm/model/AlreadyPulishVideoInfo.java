/*
 * Serializable record of a published video with public counters, state, timestamps and URLs; two
 * records are equal when their key strings are equal.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 已经发布的视频
 *
 */
public class AlreadyPulishVideoInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**唯一标识(视频的相册的地址)*/
	public String key;
	/**视频时间*/
	public int length;
	/**视频描述*/
	public String content;
	/**被赞次数*/
	public int praiseCount;
	/**被回复次数*/
	public int replyCount;
	/**被付费人数*/
	public int paidCount;
	/**被收藏次数*/
	public int collectCount;
	/**视频魅力值*/
	public long glamourCount;
	/**阅读量*/
	public int readTimes;
	/**视频状态*/
	public int state;
	/**是否回应*/
	public int reviveState;
	/**视频发布时间*/
	public long createTime;
	/**标签名称*/
	public String tagName;
	/**视频地址*/
	public String video;
	/**视频缩略图地址*/
	public String img;
	@Override
	public boolean equals(Object o) {
		if (o==this) {
			return true;
		}
		if (o instanceof AlreadyPulishVideoInfo) {
			AlreadyPulishVideoInfo video = (AlreadyPulishVideoInfo)o;
			// Compares keys only, so every other field may differ; the argument's key must be
			// non-null or this throws NullPointerException.
			return video.key.equals(this.key);
		}
		return false;
	}
	
}
