/*
 * Activity that adds a SetMeibuMeiHeadImgAndNicFragment in onCreate and swallows the back key.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.SetMeibuMeiHeadImgAndNicFragment;

/**
 * 设置头像和昵称Activity
 * 
 *    
 */
public class SetMeibuMeiHeadImgAndNicUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetMeibuMeiHeadImgAndNicFragment replyFragment = new SetMeibuMeiHeadImgAndNicFragment();
		addFragment(replyFragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for back means the key never reaches the default handling, so back cannot
		// close this screen. Other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
