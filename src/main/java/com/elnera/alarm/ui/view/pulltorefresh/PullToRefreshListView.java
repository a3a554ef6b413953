package com.elnera.alarm.ui.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list carries one empty header row and one empty footer row, so its items start at
	 * position 1 (setSelection(index + 1)) and it holds one footer before the caller adds its own
	 * (getFooterViewsCount() == 1).
	 */
	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		listView.addHeaderView(new FrameLayout(context), null, false);
		listView.addFooterView(new FrameLayout(context), null, false);
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		return listView;
	}

	/**
	 * The empty header row has no height, so a list filled upwards to its top (as after
	 * setSelection(index + 1)) leaves it off screen: the first item at the top counts as well.
	 */
	@Override
	protected boolean isReadyForPullStart() {
		ListView v = mRefreshableView;
		return isFirstItemVisible(v) || v.getFirstVisiblePosition() == 1 && v.getChildAt(0).getTop() >= v.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return isLastItemVisible(mRefreshableView);
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	public void setSelection(int position) {
		mRefreshableView.setSelection(position);
	}
}
