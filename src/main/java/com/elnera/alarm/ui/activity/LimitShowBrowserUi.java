/*
 * Hosts a LimitShowBrowserFragment, kept in a field, and gives it first claim on the back key
 * before the activity's default handling.
 */
package com.elnera.alarm.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.LimitShowBrowserFragment;

/**
 * @Description:每日最限图浏览Activity
 */
@SuppressLint({ "NewApi", "NewApi" })
public class LimitShowBrowserUi extends BaseActivity{
	private LimitShowBrowserFragment fragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new LimitShowBrowserFragment();
		addFragment(fragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A true result means the fragment used the key, so returning true stops the default
			// back behaviour.
			if (fragment.onBackPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
