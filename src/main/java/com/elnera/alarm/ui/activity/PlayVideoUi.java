/*
 * Hosts a PlayVideoFragment kept in a field so that the back key can be passed on to it.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.PlayVideoFragment;

/**
 * @Description:播放视频Activity
 */
public class PlayVideoUi extends BaseActivity {
	private PlayVideoFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new PlayVideoFragment();
		addFragment(fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// The fragment is notified but cannot veto back. The default key handling always runs
			// after it.
			fragment.onKeyDown();
		}
		return super.onKeyDown(keyCode, event);
	}
}
