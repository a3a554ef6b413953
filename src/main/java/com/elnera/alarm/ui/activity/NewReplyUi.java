/*
 * Activity that adds the fragment returned by NewReplyFragment.getInstance with argument 0 during
 * onCreate.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.NewReplyFragment;

/**
 * 最新回复user Activity
 * 
 *
 */
public class NewReplyUi extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(NewReplyFragment.getInstance(0));
	}
	
}
