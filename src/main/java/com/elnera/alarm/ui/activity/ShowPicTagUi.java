/*
 * Activity that adds a new ShowPicTagFragment from initView, which is called right after the base
 * onCreate.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.ShowPicTagFragment;

/**
 * 预览图片
 * 
 * 
 */
public class ShowPicTagUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	private void initView(){
		addFragment(new ShowPicTagFragment());
	}
	
}
