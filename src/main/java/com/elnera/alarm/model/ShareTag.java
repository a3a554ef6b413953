package com.elnera.alarm.model;

/**
 * 
* 类名称：ShareTag
* 
 */
public class ShareTag {

	/**
	 * Plain holder; status is a raw int and is not checked against 0 or 1.
	 */
	public int tagID;	//id
	public String name;	//名称
	public int status;	//1可用 0不可用
}
