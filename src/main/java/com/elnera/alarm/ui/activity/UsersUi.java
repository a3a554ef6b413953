/*
 * Activity that, through initUi after the base onCreate, adds a new CollectFragmentPager with
 * addFragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.CollectFragmentPager;

public class UsersUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		CollectFragmentPager collectFragmentPager = new CollectFragmentPager();
		addFragment(collectFragmentPager);
	}

}
