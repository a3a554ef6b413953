package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.alarm.R;

/**
 * AccountUi中的"我"页面：与MainUi2账户tab（AccountFragment）相同，标题栏由自己设置并带返回
 */
public class MyAccountFragment extends AccountFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// MainUi2 sets this title bar for its tab; here the right button opens settings as there.
		initTitleBar(R.string.me_Title, true, R.drawable.account_setting_btn_selector);
		return view;
	}
}
