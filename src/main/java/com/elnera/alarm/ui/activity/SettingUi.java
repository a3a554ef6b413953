/*
 * Hosts a SettingFragment. On back it reports RESULT_OK to the caller with a "modifyInfo" flag set
 * to true, then finishes.
 */
package com.elnera.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.SettingFragment;

/**
 * 设置Activity
 * 
 * 
 */
public class SettingUi extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();

	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		SettingFragment settingFragment = new SettingFragment();
		addFragment(settingFragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			// The flag is always true here, whatever happened in the fragment.
			intent.putExtra("modifyInfo",true);
			setResult(RESULT_OK,intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
