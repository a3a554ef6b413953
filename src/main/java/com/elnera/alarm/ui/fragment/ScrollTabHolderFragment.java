package com.elnera.alarm.ui.fragment;

import android.widget.AbsListView;

import com.elnera.alarm.i.ScrollTabHolder;

/**
 * 个人主页各tab的基类：列表滚动时通知mScrollTabHolder（HomePageFragment）
 */
public abstract class ScrollTabHolderFragment extends BaseFragment implements ScrollTabHolder {

	protected ScrollTabHolder mScrollTabHolder;

	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		mScrollTabHolder = scrollTabHolder;
	}

	/**
	 * 子类只把自己列表的滚动交给mScrollTabHolder，不接收其它页的滚动
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
			int pagePosition) {
	}
}
