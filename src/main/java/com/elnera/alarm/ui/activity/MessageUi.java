/*
 * Hosts a MessageFragment and forwards new intents to it. On back it either lets the fragment
 * consume the key, or returns RESULT_OK with an empty intent and finishes.
 */
package com.elnera.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.MessageFragment;

/**
 * 消息页面Activity
 *
 */
public class MessageUi extends BaseActivity {
	MessageFragment messageFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageFragment = new MessageFragment();
		addFragment(messageFragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isHandler = false;
			if (messageFragment != null) {
				isHandler = messageFragment.onBackPressed();
			}
			// The result is set and the activity finished only when the fragment did not handle
			// back.
			if (isHandler)
				return true;
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The field is set in onCreate, so this relies on onCreate having run first.
		messageFragment.onNewIntent(intent);
	}
}
