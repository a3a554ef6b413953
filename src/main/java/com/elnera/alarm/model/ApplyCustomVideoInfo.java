/*
 * Extends VideoInfo with the cost, timing, state and reward values of a custom video request;
 * equality uses the numeric record ID alone.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 我申请的定制视频
 *
 */
public class ApplyCustomVideoInfo extends VideoInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**记录ID*/
	public long recordID;
	/**花费的魅力值*/
	public int consumeCurrency;
	/**创建的时间*/
	public long createTime;
	/**过期的时间*/
	public long expiredTime;
	/**状态*/
	public int state;
	/**贡献的魅力值*/
	public int glamour;
	/**返回的币数，可能为0，大于0表示解锁*/
	public long currency;
	
	@Override
	public boolean equals(Object o) {
		if (o==this) {
			return true;
		}
		if (o instanceof ApplyCustomVideoInfo) {
			ApplyCustomVideoInfo video = (ApplyCustomVideoInfo)o;
			// Two records with the same recordID are equal even if every other field differs.
			return video.recordID == this.recordID;
		}
		return false;
	}
	
}
