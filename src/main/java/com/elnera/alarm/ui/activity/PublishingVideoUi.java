/*
 * Activity that, in onCreate, runs initUi to add one new PublishingVideoFragment through the
 * inherited addFragment. No other callbacks are overridden.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.PublishingVideoFragment;

/**
 * @Description:发视频Activity
 */
public class PublishingVideoUi extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		PublishingVideoFragment aboutFragment = new PublishingVideoFragment();
		addFragment(aboutFragment);
	}

}
