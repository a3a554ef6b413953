/*
 * Activity that, after the base onCreate, adds a fresh NewDynamicFragment and keeps no reference
 * to it afterwards.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.NewDynamicFragment;

/**
 * 最新动态userActivity
 * 
 * 
 */
public class NewDynamicUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewDynamicFragment replyFragment = new NewDynamicFragment();
		addFragment(replyFragment);
	}
}
