// Stand-in for the JPush SDK internal cn.jpush.android.service.ServiceInterface (the SDK is not served):
// the SDK reports a message's delivery status to its server here; this stand-in logs it.
package cn.jpush.android.service;

import android.content.Context;
import android.util.Log;

public class ServiceInterface {

	public static void a(String msgId, int code, Context context) {
		a(msgId, code, null, context);
	}

	public static void a(String msgId, int code, String detail, Context context) {
		Log.i("JPush", "message " + msgId + " status " + code + (detail == null ? "" : " " + detail));
	}
}
