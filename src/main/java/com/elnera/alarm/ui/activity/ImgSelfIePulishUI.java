/*
 * Hosts one ImgSelfIePulishUI screen: an ImgSelfPublishFragment is created in onCreate and kept in
 * a field so that the back key can be offered to it first.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.ImgSelfPublishFragment;

public class ImgSelfIePulishUI extends BaseActivity{
    private ImgSelfPublishFragment imgSelfPublishFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		 imgSelfPublishFragment = new ImgSelfPublishFragment();
		 addFragment(imgSelfPublishFragment);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity consumes the back key when the fragment reports it handled it.
			// Otherwise the default handling runs.
			if (imgSelfPublishFragment.onBackPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
