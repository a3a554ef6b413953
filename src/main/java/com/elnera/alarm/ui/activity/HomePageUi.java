/*
 * Activity that, after the base onCreate, builds a single HomePageFragment and passes it to the
 * inherited addFragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.HomePageFragment;

/**
 * 主页
 * 
 * 
 */
public class HomePageUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		HomePageFragment aboutFragment = new HomePageFragment();		
		addFragment(aboutFragment);
	}
}
