/*
 * Activity whose only work, after the base onCreate, is adding one new MyCollectFragmentPager
 * through the inherited addFragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.MyCollectFragmentPager;

public class MyCollectUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		MyCollectFragmentPager collectFragmentPager = new MyCollectFragmentPager();
		addFragment(collectFragmentPager);  
	}

}
