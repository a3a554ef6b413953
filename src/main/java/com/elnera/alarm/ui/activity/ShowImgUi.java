/*
 * Container activity with the base title bar; it adds a new ShowImgFragment each time it is
 * created.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.ShowImgFragment;

/**
 * 查看大图Activity，内容为ShowImgFragment（从Intent读取图片参数）
 */
public class ShowImgUi extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(new ShowImgFragment());
	}
}
