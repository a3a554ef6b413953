/*
 * Activity that creates a SysNoticeMsgFragment in onCreate, stores it in a package-visible field
 * and adds it through addFragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.SysNoticeMsgFragment;

/**
 * 系统通知页面
 *
 */
public class SysNoticeMsgUi extends BaseActivity {
	SysNoticeMsgFragment sysNoticeMsgFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sysNoticeMsgFragment = new SysNoticeMsgFragment();
		addFragment(sysNoticeMsgFragment);
	}
}
