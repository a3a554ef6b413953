/*
 * Pairs a gift id with a count and an exchange flag. The three-argument constructor sets all
 * three.
 */
package com.elnera.alarm.model;

public class UserGiftCount {

	public 	int giftID;
	public int count;
	/**
	 * 是否可以兑换 0:不可以 1:可以
	 */
	public int exchange;

	public UserGiftCount(){

	}

	public  UserGiftCount(int giftID,int count,int exchange){
		this.giftID=giftID;
		this.count=count;
		this.exchange=exchange;
	}
}
