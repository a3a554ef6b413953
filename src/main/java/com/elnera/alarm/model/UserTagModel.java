/*
 * A tag category's name with its list of child tags; getChildNodes returns the stored list itself.
 */
package com.elnera.alarm.model;

import java.util.ArrayList;

/**
 * 标签分类及其下的标签
 */
public class UserTagModel {
	private String name;
	private ArrayList<TagModel> childNodes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<TagModel> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(ArrayList<TagModel> childNodes) {
		this.childNodes = childNodes;
	}
}
