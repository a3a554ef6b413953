/*
 * Keeps one process-wide receiver for screen on/off broadcasts and passes each event to a static
 * list of listeners. The register and unregister methods only act when the registration state
 * actually changes, so repeated calls do nothing extra. Listeners stay in the list until they are
 * removed or cleared, whether or not the receiver is registered.
 */
package com.elnera.alarm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听屏幕亮/灭，通知已注册的 OnScreenListener
 */
public class ScreenActionReceiver extends BroadcastReceiver {

	/**
	 * Non-null exactly while registered, which stops a second registration or a second unregister.
	 */
	private static ScreenActionReceiver receiver;
	private static List<OnScreenListener> screenListenerList = new ArrayList<OnScreenListener>();

	public interface OnScreenListener {
		void screenStateChanged(boolean isOn);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isOn;
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			isOn = true;
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			isOn = false;
		} else {
			return;
		}
		// 监听者可能在回调里移除自己，所以遍历副本
		for (OnScreenListener listener : new ArrayList<OnScreenListener>(screenListenerList)) {
			listener.screenStateChanged(isOn);
		}
	}

	public static void registerScreenActionReceiver(Context context) {
		if (receiver == null) {
			receiver = new ScreenActionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// Registered on the application context, so it is not tied to the calling activity's
			// lifetime. Unregistering goes through the same application context below.
			context.getApplicationContext().registerReceiver(receiver, filter);
		}
	}

	public static void unRegisterScreenActionReceiver(Context context) {
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public static void addScreenListener(OnScreenListener listener) {
		// Adding a listener that is already in the list does nothing, so each listener is called
		// at most once per event.
		if (!screenListenerList.contains(listener)) {
			screenListenerList.add(listener);
		}
	}

	public static void removeScreenListener(OnScreenListener listener) {
		screenListenerList.remove(listener);
	}

	public static void clearScreenListenerList() {
		screenListenerList.clear();
	}
}
