package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 他人观看视频首页视频列表信息
 */
public class HomePageVideoInfo extends VideoInfo implements Serializable {

	/**
	 * Fixed version id; a different value makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public int isPraise; // 1: 当前用户是否对该视频点赞了
	public int paidCount; // 0: 视频打赏数
	public int readTimes; // 0: 视频观看数
	public int praiseCount; // 0：视频点赞数
	public int replyCount;//回复数
	/*视频状态 0未审核 1可用 2禁播（后台操作）3禁止使用（失败次数过多）*/
	public int state;
	public int length;

    public int reviveState;
    
	public long createTime;// 发布时间
    public String content;//内容
    public String tagName;//标签
}
