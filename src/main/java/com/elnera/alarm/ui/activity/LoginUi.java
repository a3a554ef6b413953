/*
 * Activity that hides the title bar and adds a LoginFragment kept in a field. That fragment can
 * consume the back key before the default handling runs.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.LoginFragment;

/**
 * 登陆Activity
 * 
 *  
 */
public class LoginUi extends BaseActivity {
	LoginFragment loginFragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		loginFragment = new LoginFragment();
		addFragment(loginFragment);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loginFragment.onBackPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
