/*
 * Serializable holder for seven free-text profile strings: body, car, place, gift, purpose,
 * education and sports. Each getter and setter stores and returns its value unchanged, null
 * included.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserInfo implements Serializable {

	/**
	 * Java serialization checks this value between writer and reader. Changing it makes streams
	 * written with the old value fail to load.
	 */
	private static final long serialVersionUID = 1L;
	/*身材*/
	private String bodypart;
	/*汽车*/
	private String car;
	/*出现的地方*/
	private String place;
	/*自己送出过的礼物*/
	private String gift;
	/*伴侣期望*/
	private String purpose;
	/*文化程度*/
	private String edu;
	/*运动*/
	private String sports;


	public String getBodypart() {
		return bodypart;
	}
	public void setBodypart(String bodypart) {
		this.bodypart = bodypart;
	}
	public String getCar() {
		return car;
	}
	public void setCar(String car) {
		this.car = car;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getGift() {
		return gift;
	}
	public void setGift(String gift) {
		this.gift = gift;
	}
	public String getPurpose() {
		return purpose;
	}
	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}
	public String getEdu() {
		return edu;
	}
	public void setEdu(String edu) {
		this.edu = edu;
	}
	public String getSports() {
		return sports;
	}
	public void setSports(String sports) {
		this.sports = sports;
	}
	
	
}
