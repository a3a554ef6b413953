/*
 * Hosts a StartAlarmFragment kept in a field and gives it the first chance to consume the back
 * key.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.StartAlarmFragment;

/**
 * 开火
 * 
 *  
 */
public class StartAlarmUi extends BaseActivity {
	private StartAlarmFragment alarmFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}
	
	/**
	 * 初始化UI
	 */
	private void initUi() {
		alarmFragment = new StartAlarmFragment();
		addFragment(alarmFragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The field is set in initUi during onCreate. A true return stops the default back
            // handling, and false falls through to the superclass.
            if (alarmFragment.onBackPressed()) {
              return true;
            }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
