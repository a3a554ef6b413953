/*
 * Basic user fields plus a public rank position on a leaderboard.
 */
package com.elnera.alarm.model;

/**
 * 排行榜用户
 */
public class RankUser extends BaseUserInfo {
	private static final long serialVersionUID = 1L;

	/** 排名 */
	public int rank;
}
