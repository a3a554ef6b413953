/*
 * Holds the partner and seller constants that AlipayUtil.checkInfo requires to be non-empty, plus
 * the payment plugin file name.
 */
package com.elnera.alarm.alipay;

public class PartnerConfig {

	//合作者身份
	public final static String PARTNER = "";
	//支付宝账号
	public final static String SELLER = "";
	// 支付宝插件文件名
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
}
