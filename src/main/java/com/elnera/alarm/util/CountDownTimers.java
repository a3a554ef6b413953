/*
 * Wraps Android's CountDownTimer in one shared instance that ticks each second, keeps the
 * remaining time in lastTime and forwards ticks and the finish to an optional ICountDown listener.
 */
package com.elnera.alarm.util;

import android.os.CountDownTimer;

public class CountDownTimers extends CountDownTimer {
	public long lastTime;
	public boolean isRequest;
	private ICountDown countDown;
	public interface ICountDown {
		void onTick(long millisUntilFinished);
		void onFinish();
	}
	
	private static CountDownTimers instance;
	public static CountDownTimers getInstance() {
		if (instance == null) {
			instance = new CountDownTimers(1000, 1000);
		}
		return instance;
	}
	
	/**
	 * Always replaces the shared instance with a new timer of millis length; the old timer is not
	 * cancelled here, and neither getInstance starts the countdown, which needs start().
	 */
	public static CountDownTimers getInstance(long millis) {
		instance = new CountDownTimers(millis, 1000);
		return instance;
	}
	
	public void setCountDown(ICountDown countDown) {
		this.countDown = countDown;
	}
	
	public CountDownTimers(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		lastTime = millisInFuture;
		isRequest = false;
	}

	@Override
	public void onFinish() {
		instance.lastTime = 0;
		if (countDown != null) {
			countDown.onFinish();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		lastTime = millisUntilFinished;
		if (countDown != null) {
			countDown.onTick(lastTime);
		}
	}

}
