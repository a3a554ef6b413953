/*
 * Adds currency, content and reply to a custom video record; equality still compares the key
 * inherited through CustomVideoInfo.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 定制视频信息
 */
public class CustomVideoDetails extends CustomVideoInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**币数*/
	public int currency;
	/**定制视频标题*/
	public String content;
	/**定制视频回复*/
	public String reply;
	
}
