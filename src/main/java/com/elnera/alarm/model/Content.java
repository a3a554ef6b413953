/*
 * Mutable holder pairing a letter and a code name with two integers, iconRes and nameRes, all set
 * in the constructor and changeable through setters.
 */
package com.elnera.alarm.model;

/**
 * 
 * 内容类
 *
 */
public class Content {
    
    private String letter;
    private String codeName;
    private int iconRes;
    private int nameRes;

    /**
     * All four values are required at construction, since the class has no empty constructor.
     */
    public Content(String letter, String codeName, int iconRes, int nameRes) {
        this.letter = letter;
        this.codeName = codeName;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }

  

    public String getLetter() {
		return letter;
	}



	public void setLetter(String letter) {
		this.letter = letter;
	}



	public String getCodeName() {
		return codeName;
	}



	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}



	public int getIconRes() {
		return iconRes;
	}



	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}



	public int getNameRes() {
		return nameRes;
	}



	public void setNameRes(int nameRes) {
		this.nameRes = nameRes;
	}
    
}
