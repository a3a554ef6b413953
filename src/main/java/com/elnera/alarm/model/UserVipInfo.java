/*
 * Serializable holder for a user's current payment value and first-payment marker, both kept as
 * plain ints with unchecked accessors.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserVipInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 当前支付
	 */
	private int currency;
	/**
	 * Static accessor that only returns the serialization version constant and touches no instance
	 * state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * 是否是第一次支付
	 */
	private int isFirstCharge;
	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}

	public int getIsFirstCharge() {
		return isFirstCharge;
	}

	public void setIsFirstCharge(int isFirstCharge) {
		this.isFirstCharge = isFirstCharge;
	}

}
