/*
 * Activity that hides the title bar, adds a WelcomFragment, and blocks the back key so that it
 * cannot close the screen.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.WelcomFragment;

/**
 * 首页Activity
 * 
 *  
 */
public class WelcomeUi extends BaseActivity {
	public final String TAG = "WelcomeUi";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		WelcomFragment welcomFragment =new  WelcomFragment();
		addFragment(welcomFragment);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed before the superclass sees it. Other keys are handled as usual.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
 

}
