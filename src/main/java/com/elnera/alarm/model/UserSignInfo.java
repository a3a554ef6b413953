/*
 * Serializable holder for one sign-in counter, with an unchecked getter and setter.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserSignInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 签到
	 */
	private int loginNum;

	public int getLoginNum() {
		return loginNum;
	}

	public void setLoginNum(int loginNum) {
		this.loginNum = loginNum;
	}

}
