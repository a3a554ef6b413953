/*
 * Pairs an audio path with the ImageView shown for it. Both are fixed at construction and exposed
 * read-only.
 */
package com.elnera.alarm.model;

import android.widget.ImageView;

public class PlayingVoiceInfo {

	private ImageView voiceIcon;
	private String path;

	public PlayingVoiceInfo(String path, ImageView view) {
		this.path = path;
		voiceIcon = view;
	}
	public String getPath() {
		return path;
	}
	public ImageView getImageView() {
		return voiceIcon;
	}
	
}
