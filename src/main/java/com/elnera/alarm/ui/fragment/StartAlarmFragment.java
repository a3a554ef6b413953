/*
 * Shows the start-alarm explanation screen with a left title button that acts as back; on back, if
 * the launching intent set "isGotoMain", it first calls gotoMain(0) and then runs the base back
 * handling.
 */
package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.alarm.R;

public class StartAlarmFragment extends BaseFragment implements
		View.OnClickListener {
	private boolean isGotoMain;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.start_alarm_ui, container, false);
		isGotoMain=getActivity().getIntent().getBooleanExtra("isGotoMain",
				false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		initTitleBar(R.string.start_alarm_explain_title, true, 0);
		// Clears the left button's text so only its selector background shows.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
	}

	@Override
	public void onLeftButtonClick() {
		super.onLeftButtonClick();
		onBackPressed();
	}

	@Override
	public boolean onBackPressed() {
		if (isGotoMain) {
			gotoMain(0);
		}
		// The base result is returned whether or not gotoMain ran.
		return super.onBackPressed();
	}

}
