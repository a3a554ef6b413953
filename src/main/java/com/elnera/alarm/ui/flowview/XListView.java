package com.elnera.alarm.ui.flowview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Waterfall list with a pull-down header (row 0) and a load-more footer (the last row).
 * Pulling the header down past its height and letting go calls onRefresh(); scrolling to the
 * end, or tapping the footer, calls onLoadMore() while loading is enabled.
 */
public class XListView extends PLA_AbsListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float OFFSET_RADIO = 1.8f;

	private final TextView mHeaderLabel;
	private final TextView mFooterLabel;
	private final int mHeaderContentHeight;
	private final int mFooterContentHeight;
	private IXListViewListener mListViewListener;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private float mPull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mHeaderContentHeight = (int) (60 * density);
		mFooterContentHeight = (int) (50 * density);
		mHeaderLabel = newLabel(context);
		mFooterLabel = newLabel(context);
		mFooterLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mHeaderView = mHeaderLabel;
		mFooterView = mFooterLabel;
		addView(mHeaderLabel);
		addView(mFooterLabel);
		setTopStateNormal();
	}

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.GRAY);
		return label;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			mFooterLabel.setText("查看更多");
		}
		mFooterHeight = enable ? mFooterContentHeight : 0;
		layoutRows();
	}

	/** shows the header as refreshing, without calling the listener */
	public void setTopRefreshing() {
		mPullRefreshing = true;
		mHeaderLabel.setText("正在刷新...");
		setHeaderHeight(mHeaderContentHeight);
	}

	public void setTopStateNormal() {
		mHeaderLabel.setText("下拉刷新");
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterLabel.setText("查看更多");
		}
	}

	private void setHeaderHeight(int height) {
		mHeaderHeight = height;
		mPull = height;
		layoutRows();
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mPullLoading && mListViewListener != null) {
			mPullLoading = true;
			mFooterLabel.setText("正在加载...");
			mListViewListener.onLoadMore();
		}
	}

	@Override
	protected boolean onPull(int dy) {
		if (getScrollY() > 0 || (mHeaderHeight == 0 && dy <= 0)) {
			return false;
		}
		mPull = Math.max(0, mPull + dy / OFFSET_RADIO);
		mHeaderHeight = (int) mPull;
		if (!mPullRefreshing) {
			mHeaderLabel.setText(mHeaderHeight > mHeaderContentHeight ? "松开刷新" : "下拉刷新");
		}
		layoutRows();
		return true;
	}

	@Override
	protected void onRelease() {
		if (mHeaderHeight == 0) {
			return;
		}
		if (!mPullRefreshing && mHeaderHeight > mHeaderContentHeight && mListViewListener != null) {
			setTopRefreshing();
			mListViewListener.onRefresh();
		} else {
			setHeaderHeight(mPullRefreshing ? mHeaderContentHeight : 0);
		}
	}

	@Override
	protected void onReachEnd() {
		startLoadMore();
	}
}
