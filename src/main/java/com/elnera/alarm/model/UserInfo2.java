/*
 * Serializable holder for level, glamour, experience, a VIP expiry value, a lord count and meibi.
 * Each is read and written through plain accessors with no range checks.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserInfo2 implements Serializable{

	private static final long serialVersionUID = 1L;
	/*等级*/
	private int level;
	/*魅力值*/
	private int glamour;
	/*财富等级*/
	private int experience;
	/*vip到期时间*/
	private long vip;
	/*被领取主权次数*/
	private int lord;
	/*美币*/
	private int meibi;
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getGlamour() {
		return glamour;
	}
	public void setGlamour(int glamour) {
		this.glamour = glamour;
	}
	public int getExperience() {
		return experience;
	}
	public void setExperience(int experience) {
		this.experience = experience;
	}
	/**
	 * The only long field in the class, matching its comment as an expiry time.
	 */
	public long getVip() {
		return vip;
	}
	public void setVip(long vip) {
		this.vip = vip;
	}
	public int getLord() {
		return lord;
	}
	public void setLord(int lord) {
		this.lord = lord;
	}
	public int getMeibi() {
		return meibi;
	}
	public void setMeibi(int meibi) {
		this.meibi = meibi;
	}
	
}
