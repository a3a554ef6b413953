/*
 * Android service that starts the chat client on every start command and stops it when destroyed.
 * It returns null from onBind, so it cannot be bound, and START_STICKY lets the system recreate
 * it, which restarts the client.
 */
package com.elnera.alarm.socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 消息服务：登录后由AlarmApplication启动，运行聊天socket（MessageMinaServer），停止时断开
 */
public class MessageServer extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MessageMinaServer.getInstance(this).startServer();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		MessageMinaServer.getInstance(this).stopServer();
		super.onDestroy();
	}
}
