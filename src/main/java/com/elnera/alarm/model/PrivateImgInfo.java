/*
 * Serializable holder for an image URL, its key and a payment flag.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class PrivateImgInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public String img;
	public String key;
	//0.免费 非0需要支付
	public int pay;
}
