/*
 * One price option for buying a video: a number of days and its coin cost.
 */
package com.elnera.alarm.model;

/**
 * 购买视频的价格（天数对应的金币）
 */
public class VideoPriceInfo {
	private int days;
	private int money;

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}
}
