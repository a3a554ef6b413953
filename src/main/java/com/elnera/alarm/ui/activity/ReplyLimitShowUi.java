/*
 * Activity that adds a newly created ReplyLimitShowFragment during onCreate and overrides nothing
 * else.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.ReplyLimitShowFragment;

/**
 * 回复此最限
 */
public class ReplyLimitShowUi extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(new ReplyLimitShowFragment());
	}

}
