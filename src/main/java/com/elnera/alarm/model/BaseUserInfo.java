/*
 * Serializable holder for the profile fields that User and RankUser share. level is a public
 * field, and the rest are reached through plain getters and setters.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 用户基本信息
 */
public class BaseUserInfo implements Serializable {
	/**
	 * An explicit UID stops Java serialization from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private int userID;
	private String uname;
	/**
	 * CollectListAdapter joins this with userID as "userID/img" to load the head image.
	 */
	private String img;
	/** 性别 1:男 2:女 */
	private int sex;
	private int age;
	/** 等级 */
	public int level;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}
}
