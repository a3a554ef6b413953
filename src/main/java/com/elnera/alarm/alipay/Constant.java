/*
 * Holds a server URL constant for the payment code, separate from com.elnera.alarm.data.Constant.
 */
package com.elnera.alarm.alipay;

public class Constant {

	public static final String server_url = "";
}
