/*
 * One show tag with an id, a name and an image; UserTagModel groups these as its child nodes.
 */
package com.elnera.alarm.model;

/**
 * 秀场标签
 */
public class TagModel {
	private int tagId;
	private String name;
	private String img;

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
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
}
