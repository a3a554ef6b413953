/*
 * Activity that adds a GiftFragmentPager in onCreate and keeps it in a field.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.GiftFragmentPager;

/**
 * 兑换礼物
 */
public class UserGiftUi extends BaseActivity{

	private GiftFragmentPager userGiftFragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userGiftFragment = new GiftFragmentPager();
		addFragment(userGiftFragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and every other key go straight to the default handling, and the fragment is not
		// consulted.
		return super.onKeyDown(keyCode, event);
	}
}
