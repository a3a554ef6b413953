/*
 * Records connectivity in static fields each time the broadcast arrives. Wi-Fi is checked first,
 * then mobile data. isnet ends as 0 if either is connected and -1 otherwise. networkType is set to
 * 1 for Wi-Fi or 2 for mobile. The static handler is only stored and returned here.
 */
package com.elnera.alarm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class NetWorkBroadcastReceiver extends BroadcastReceiver {
	public static int isnet = 0; // 网络状态 0有，-1无
	/**
	 * Written only when a connection is found, so it keeps the last connected type while isnet is
	 * -1.
	 */
	public static int networkType = 0;
	private static Handler handler;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		isnet = wifi == NetworkInfo.State.CONNECTED ? 0 : -1;
		if (isnet == 0) {
			networkType = 1;
		}

		if (wifi != NetworkInfo.State.CONNECTED) {

			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// getNetworkInfo returns null on devices without that network type, so a missing
			// mobile entry counts as not connected.
			NetworkInfo.State moblie = mobileInfo == null ? null : mobileInfo.getState();
			isnet = moblie == NetworkInfo.State.CONNECTED ? 0 : -1;
			if (isnet == 0) {
				networkType = 2;
			}

		}

	}

	public static void setHandler(Handler handler) {
		NetWorkBroadcastReceiver.handler = handler;
	}

	public static Handler getHandler() {
		return handler;
	}

}
