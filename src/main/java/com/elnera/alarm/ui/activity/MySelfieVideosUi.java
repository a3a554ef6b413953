/*
 * Activity that adds a new MySelfieFragment in onCreate. It keeps no reference to the fragment and
 * overrides no other callback.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.MySelfieFragment;

/**
 * @Description:我的自拍视频Activity
 */
public class MySelfieVideosUi extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MySelfieFragment selfieFragment = new MySelfieFragment();
		addFragment(selfieFragment);
	}
}
