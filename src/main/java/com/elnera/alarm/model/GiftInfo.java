/*
 * Plain gift record with an id, a name, an image, an on-sale status, a glamour value and a coin
 * price. It has only getters and setters.
 */
package com.elnera.alarm.model;

/**
 * 礼物信息
 */
public class GiftInfo {
	private int giftID;
	private String name;
	private String img;
	/** 1:在售 */
	private int status;
	/** 魅力值 */
	private int glamour;
	/** 价格（金币） */
	private int exchange;

	public int getGiftID() {
		return giftID;
	}

	public void setGiftID(int giftID) {
		this.giftID = giftID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	/**
	 * The only documented value is 1, meaning on sale.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getGlamour() {
		return glamour;
	}

	public void setGlamour(int glamour) {
		this.glamour = glamour;
	}

	/**
	 * This value is the price in coins.
	 */
	public int getExchange() {
		return exchange;
	}

	public void setExchange(int exchange) {
		this.exchange = exchange;
	}
}
