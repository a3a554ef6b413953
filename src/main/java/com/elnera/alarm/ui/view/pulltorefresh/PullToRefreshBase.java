/*
 * Places a subclass-made view between a header and a footer label, and hides both labels with
 * negative padding of one label height. onInterceptTouchEvent and onTouchEvent share mInitialY,
 * mBeingDragged and mPullingUp: checkDragStart decides whether a move begins a pull, and the pull
 * scrolls the whole box. A release either springs back or calls startRefresh. While mRefreshing is
 * set no pull starts, until onRefreshComplete scrolls back and restores the label texts.
 */
package com.elnera.alarm.ui.view.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.R;

/**
 * A vertical box holding a loading label above and below the refreshable view. Both labels sit
 * outside the box (negative padding); pulling scrolls the box to reveal one of them, and letting
 * go past the label's height starts a refresh, which keeps the label shown until
 * onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		/** no pulling */
		DISABLED,
		/** pull down at the top only */
		PULL_FROM_START,
		/** pull down at the top and up at the end */
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;

	protected final T mRefreshableView;
	private final TextView mHeaderLabel;
	private final TextView mFooterLabel;
	private final int mLabelHeight;
	private final int mTouchSlop;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mOnRefreshListener;
	private boolean mShowIndicator = true;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private boolean mPullingUp;
	private float mInitialY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { R.attr.views_ptrMode });
		// The attribute is taken as an index into Mode in declaration order, and defaults to
		// PULL_FROM_START.
		mMode = Mode.values()[a.getInt(0, Mode.PULL_FROM_START.ordinal())];
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLabelHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderLabel = newLabel(context);
		mFooterLabel = newLabel(context);
		mRefreshableView = createRefreshableView(context, attrs);
		// the inner view takes the layout's attributes (divider, columns...) but not its
		// visibility: showing and hiding is done on this box
		mRefreshableView.setVisibility(View.VISIBLE);
		mRefreshableView.setId(android.R.id.list);
		addView(mHeaderLabel, new LayoutParams(LayoutParams.MATCH_PARENT, mLabelHeight));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooterLabel, new LayoutParams(LayoutParams.MATCH_PARENT, mLabelHeight));
		// Negative padding puts the header above the visible area and the footer below it.
		// Scrolling to a negative y reveals the header, and to a positive y the footer.
		setPadding(0, -mLabelHeight, 0, -mLabelHeight);
		resetLabels();
	}

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.GRAY);
		return label;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	/** whether the labels carry an arrow showing the pull direction */
	public void setShowIndicator(boolean showIndicator) {
		mShowIndicator = showIndicator;
		resetLabels();
	}

	/** shows the top label as refreshing and calls onPullDownToRefresh */
	public final void setRefreshing(boolean doScroll) {
		if (!mRefreshing) {
			startRefresh(false);
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
		resetLabels();
	}

	private void resetLabels() {
		String arrowDown = mShowIndicator ? "↓ " : "";
		String arrowUp = mShowIndicator ? "↑ " : "";
		mHeaderLabel.setText(arrowDown + "下拉刷新");
		mFooterLabel.setText(arrowUp + "上拉加载更多");
	}

	private void startRefresh(boolean pullUp) {
		mRefreshing = true;
		if (pullUp) {
			mFooterLabel.setText("正在加载...");
			scrollTo(0, mLabelHeight);
		} else {
			mHeaderLabel.setText("正在刷新...");
			// The box stays scrolled by one label height, which keeps the label in view until
			// onRefreshComplete.
			scrollTo(0, -mLabelHeight);
		}
		if (mOnRefreshListener != null) {
			if (pullUp) {
				mOnRefreshListener.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener.onPullDownToRefresh(this);
			}
		}
	}

	/** starts a pull once the finger has moved past the slop in a direction the mode allows */
	private void checkDragStart(float y) {
		float dy = y - mInitialY;
		// Pulling down needs the inner view at its top and works in either enabled mode. Pulling
		// up needs the view at its end and mode BOTH. Moves within the touch slop, or during a
		// refresh, change nothing.
		if (mMode == Mode.DISABLED || mRefreshing || Math.abs(dy) <= mTouchSlop) {
			return;
		}
		if (dy > 0 && isReadyForPullStart()) {
			mBeingDragged = true;
			mPullingUp = false;
		} else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
			mBeingDragged = true;
			mPullingUp = true;
		}
		if (mBeingDragged) {
			// The start point moves to where the pull begins, so the slop distance is not counted
			// in the pull.
			mInitialY = y;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				checkDragStart(ev.getY());
			}
			break;
		}
		// Once a drag begins, the box takes the rest of the gesture from the inner view; until
		// then the inner view scrolls normally.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			return mMode != Mode.DISABLED && !mRefreshing;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				checkDragStart(ev.getY());
			}
			if (mBeingDragged) {
				// The box moves half as far as the finger and is clamped so a pull cannot reveal
				// the opposite label: a 150-pixel pull down scrolls by 75. The label text switches
				// once the scroll reaches one label height, which is 120dp of finger travel.
				int distance = (int) ((ev.getY() - mInitialY) / FRICTION);
				if (mPullingUp) {
					distance = Math.min(0, distance);
					String arrow = mShowIndicator ? "↑ " : "";
					mFooterLabel.setText(arrow + (-distance >= mLabelHeight ? "松开加载更多" : "上拉加载更多"));
				} else {
					distance = Math.max(0, distance);
					String arrow = mShowIndicator ? "↓ " : "";
					mHeaderLabel.setText(arrow + (distance >= mLabelHeight ? "松开刷新" : "下拉刷新"));
				}
				scrollTo(0, -distance);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				// Only an ACTION_UP with the label fully shown refreshes; a cancel or a shorter
				// pull springs back.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(getScrollY()) >= mLabelHeight) {
					startRefresh(mPullingUp);
				} else {
					scrollTo(0, 0);
					resetLabels();
				}
				return true;
			}
			return false;
		}
		return false;
	}

	protected static boolean isFirstItemVisible(AbsListView view) {
		if (view.getCount() == 0 || view.getChildCount() == 0) {
			return true;
		}
		// An empty or not yet laid out view counts as being at its top. Otherwise the first row
		// must be item 0, with its top not above the top padding.
		return view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop();
	}

	protected static boolean isLastItemVisible(AbsListView view) {
		int count = view.getCount();
		if (count == 0 || view.getChildCount() == 0) {
			return true;
		}
		View last = view.getChildAt(view.getChildCount() - 1);
		// Likewise, the end is reached when the last item is on screen and its bottom is not below
		// the bottom padding.
		return view.getLastVisiblePosition() == count - 1
				&& last.getBottom() <= view.getHeight() - view.getPaddingBottom();
	}
}
