/*
 * Adds no fields; the only difference from UserVipInfo is the type.
 */
package com.elnera.alarm.model;

/**
 * 账户信息（与用户的vip信息同一JSON）
 */
public class Account extends UserVipInfo {
	private static final long serialVersionUID = 1L;
}
