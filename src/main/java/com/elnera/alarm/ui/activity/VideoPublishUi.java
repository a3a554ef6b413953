/*
 * Hosts a VideoPublishFragment kept in a field so the back key can be offered to it before the
 * default handling.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.VideoPublishFragment;

/**
 * 视频发表页面
 */
public class VideoPublishUi extends BaseActivity {
    private VideoPublishFragment videoPublishFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoPublishFragment = new VideoPublishFragment();
		addFragment(videoPublishFragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A true result from the fragment consumes back. Otherwise the superclass handles the
            // key as usual.
            if (videoPublishFragment.onBackPressed()) {
              return true;
            }
		}
		return super.onKeyDown(keyCode, event);
	}
}
