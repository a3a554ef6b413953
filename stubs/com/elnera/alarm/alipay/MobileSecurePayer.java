// Stand-in for the Alipay secure-pay client call (the Alipay client is not to be had): pays nothing.
// pay() answers the handler with an unpaid result (6001, cancelled).
package com.elnera.alarm.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {

	static final String UNPAID = "resultStatus={6001};memo={未付款};result={}";

	public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
		Message msg = handler.obtainMessage(what, UNPAID);
		handler.sendMessage(msg);
		return true;
	}
}
