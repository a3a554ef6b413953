/*
 * Holds only the text content of a login reward.
 */
package com.elnera.alarm.model;

/**
 * 登录奖励
 */
public class LoginReward {
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
