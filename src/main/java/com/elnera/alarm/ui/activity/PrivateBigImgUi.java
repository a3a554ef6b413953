/*
 * Container activity with the base title bar; it adds a new PrivateBigImgFragment each time it is
 * created.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.PrivateBigImgFragment;

/**
 * 私密照片大图Activity，内容为PrivateBigImgFragment（从Intent读取图片参数）
 */
public class PrivateBigImgUi extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(new PrivateBigImgFragment());
	}
}
