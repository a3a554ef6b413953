/*
 * Adds order content and reply text to an applied custom video record and inherits its equality by
 * record ID.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 我申请的定制视频详情
 *
 */
public class ApplyCustomVideoDetails extends ApplyCustomVideoInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**订单内容*/
	public String content;
	
	/**订单回复*/
	public String reply;
}
