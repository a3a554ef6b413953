/*
 * Activity that, through initUi after the base onCreate, adds one new TicketFragment with the
 * inherited addFragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.TicketFragment;

public class TicketUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		TicketFragment ticketFragment = new TicketFragment();
		addFragment(ticketFragment);
	}

}
