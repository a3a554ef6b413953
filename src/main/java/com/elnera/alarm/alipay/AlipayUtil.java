/*
 * Builds the parts of an Alipay order request. getOrderInfo joins quoted key="value" pairs with
 * '&'. getSignType and getCharset return the sign type and charset pairs. checkInfo reports
 * whether PartnerConfig holds a non-empty partner and seller.
 */
package com.elnera.alarm.alipay;

public class AlipayUtil {

	/**
	 * Values are inserted as given, without escaping or URL encoding, and pname is used for both
	 * subject and body.
	 */
	public static String getOrderInfo(String orderID, String pname,
			String price, String callBack) {
		String strOrderInfo = "";
		// 合作者身份ID
		strOrderInfo += "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";

		// 卖家支付宝账号
		strOrderInfo += "&";
		strOrderInfo += ""
				+ "";
		// 商户网站唯一订单号
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + orderID + "\"";

		// 商品名称
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + pname + "\"";

		// 商品详情
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + pname + "\"";

		// 商品金额
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		strOrderInfo += "&";
		// The notify URL is callBack directly followed by the path segment, the order id and
		// Constant.APPID; for example, callBack "x/" and order 42 give "x/alipy_phone/42/" plus
		// APPID.
		strOrderInfo += "notify_url=" + "\"" + callBack + "alipy_phone/"
				+ orderID + "/" + com.elnera.alarm.data.Constant.APPID + "\"";

		return strOrderInfo;
	}

	public static String getSignType() {
		return "sign_type=" + "\"" + "RSA" + "\"";
	}

	public static String getCharset() {
		return "charset=" + "\"" + "utf-8" + "\"";
	}

	/**
	 * check the account info.
	 */
	public static boolean checkInfo() {
		String partner = PartnerConfig.PARTNER;
		String seller = PartnerConfig.SELLER;
		if (partner == null || partner.length() <= 0 || seller == null
				|| seller.length() <= 0) {
			return false;
		}
		return true;
	}
}
