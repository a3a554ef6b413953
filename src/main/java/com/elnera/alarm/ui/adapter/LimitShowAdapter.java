package com.elnera.alarm.ui.adapter;

import android.content.Context;

/**
 * 晒美列表（AlarmListFragment / AlarmListFragmentPager）用的瀑布流适配器，
 * 与 AlarmSortVedioListFragment 用的 AlarmSortVideoAdapter 行布局和刷新方式相同。
 */
public class LimitShowAdapter extends AlarmSortVideoAdapter {

	public LimitShowAdapter(Context context) {
		super(context);
	}
}
