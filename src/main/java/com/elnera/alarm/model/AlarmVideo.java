/*
 * Plain holder for one video entry with code, image, name and tag ID strings, read and written
 * through getters and setters.
 */
package com.elnera.alarm.model;

/**
 * 闹钟视频条目
 */
public class AlarmVideo {
	
	public AlarmVideo(){
		super();
	}
	/**
	 * Takes the tag ID last though it assigns it first; all four values are stored as passed,
	 * nulls included.
	 */
	public AlarmVideo(String item_code, String item_img,
			String item_name, String tagID) {
		super();
		this.tagID = tagID;
		this.item_code = item_code;
		this.item_img = item_img;
		this.item_name = item_name;
	}
	private String item_code;
	private String item_img;
	private String item_name;
	private String tagID;
	
	public String getTagID() {
		return tagID;
	}
	public String getItem_code() {
		return item_code;
	}
	public String getItem_img() {
		return item_img;
	}
	public String getItem_name() {
		return item_name;
	}
	public void setTagID(String tagID){
		this.tagID = tagID;
	}
	public void setItem_code(String item_code) {
		this.item_code = item_code;
	}
	public void setItem_img(String item_img) {
		this.item_img = item_img;
	}
	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}
	
}
