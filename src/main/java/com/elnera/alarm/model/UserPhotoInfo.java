/*
 * Serializable holder for a user's photo data: a history image, photo and check lists, a deletion
 * count, and VIP and god images, each with a state int.
 */
package com.elnera.alarm.model;

import java.io.Serializable;
import java.util.List;

public class UserPhotoInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	private String historyImg;
	
	private List<String> photoList;
	
	private List<String> checkList;
	
	private int delPhotoCount;
	
	private String vipImg;
	
	private  int vipImgState;
	/**
	 * 神照
	 */
	private String godImg;
	
	private  int godImgState;
	
	public String getHistoryImg() {
		return historyImg;
	}

	public void setHistoryImg(String historyImg) {
		this.historyImg = historyImg;
	}

	
	
	public List<String> getPhotoList() {
		return photoList;
	}

	/**
	 * Stores the caller's list itself, not a copy. Later changes by the caller show through
	 * getPhotoList, and the reverse also holds. A null list is kept as null.
	 */
	public void setPhotoList(List<String> photoList) {
		this.photoList = photoList;
	}
	
	

	public List<String> getCheckList() {
		return checkList;
	}

	/**
	 * Keeps the given list by reference, the same way setPhotoList does.
	 */
	public void setCheckList(List<String> checkList) {
		this.checkList = checkList;
	}

	public int getDelPhotoCount() {
		return delPhotoCount;
	}

	public void setDelPhotoCount(int delPhotoCount) {
		this.delPhotoCount = delPhotoCount;
	}

	public String getVipImg() {
		return vipImg;
	}

	public void setVipImg(String vipImg) {
		this.vipImg = vipImg;
	}

	public int getVipImgState() {
		return vipImgState;
	}

	public void setVipImgState(int vipImgState) {
		this.vipImgState = vipImgState;
	}

	public String getGodImg() {
		return godImg;
	}

	public void setGodImg(String godImg) {
		this.godImg = godImg;
	}

	public int getGodImgState() {
		return godImgState;
	}

	public void setGodImgState(int godImgState) {
		this.godImgState = godImgState;
	}

	

}
