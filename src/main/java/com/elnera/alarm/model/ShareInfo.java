/*
 * Holds four share strings, self and other, each in a plain form and a wx form. The getters and
 * setters do no checks, so any value, null included, is stored as given.
 */
package com.elnera.alarm.model;

public class ShareInfo {
	private String shareself;
	private String shareother;
	private String sharewxself;
	private String sharewxother;

	public String getShareself() {
		return shareself;
	}

	public void setShareself(String shareself) {
		this.shareself = shareself;
	}

	public String getShareother() {
		return shareother;
	}

	public void setShareother(String shareother) {
		this.shareother = shareother;
	}

	public String getSharewxself() {
		return sharewxself;
	}

	public void setSharewxself(String sharewxself) {
		this.sharewxself = sharewxself;
	}

	public String getSharewxother() {
		return sharewxother;
	}

	public void setSharewxother(String sharewxother) {
		this.sharewxother = sharewxother;
	}

}
