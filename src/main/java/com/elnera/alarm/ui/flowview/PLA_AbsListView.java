/*
 * Lays out a two-column waterfall list. layoutItems measures every adapter item after a data or
 * width change and records each item's column, top and height in three parallel arrays indexed by
 * adapter position. placeRows then uses the current scroll to attach views only for items that
 * overlap the viewport, sends the rest to per-type scrap lists, and reports the visible rows.
 * Drags scroll the content unless a subclass takes them through onPull, flings run on an
 * OverScroller stepped by a posted runnable, and taps become item clicks. Subclasses provide the
 * header and footer views and heights, and they hook onPull, onRelease and onReachEnd.
 */
package com.elnera.alarm.ui.flowview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Waterfall list: the adapter's items are laid out in two columns, each item going under the
 * shorter column, between an optional full-width header row and footer row. Rows are counted
 * as the callers see them: header 0, items 1..n, footer n + 1 (getAdapter().getCount() counts
 * all of them). Only the items on screen are attached; the others are recycled.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	/**
	 * Positions and counts in onScroll use row numbering, with the header and footer included.
	 */
	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private static final int COLUMNS = 2;

	/** full-width rows before and after the items, and their current heights */
	protected View mHeaderView;
	protected View mFooterView;
	protected int mHeaderHeight;
	protected int mFooterHeight;

	private ListAdapter mAdapter;
	/**
	 * getAdapter returns this row view rather than mAdapter, so callers see header, items and
	 * footer.
	 */
	private final RowAdapter mRows = new RowAdapter();
	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Tops are measured from the start of the item area, which is below the top padding and the
	 * header.
	 */
	private int[] mItemTop = new int[0];
	private int[] mItemHeight = new int[0];
	private int[] mItemColumn = new int[0];
	private int mItemsHeight;
	/**
	 * A width of -1 never matches a computed column width, so the first onLayout always measures
	 * the items.
	 */
	private int mColumnWidth = -1;
	private boolean mDataChanged = true;
	/**
	 * A value of -1 means no selection is pending.
	 */
	private int mPendingSelection = -1;
	/**
	 * Keyed by adapter position. The item type is saved at attach time, so recycle files each view
	 * under the type it was made for.
	 */
	private final SparseArray<View> mActiveViews = new SparseArray<View>();
	private final SparseIntArray mActiveTypes = new SparseIntArray();
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;

	/**
	 * Each animation frame advances the scroller and scrolls to its position. The runnable posts
	 * itself again until the fling ends, then reports idle.
	 */
	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			mScroller.computeScrollOffset();
			scrollContentTo(mScroller.getCurrY());
			if (mScroller.isFinished()) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				postOnAnimation(this);
			}
		}
	};

	/**
	 * Any change, invalidation included, marks the item placement stale and asks for a layout, and
	 * the layout remeasures everything.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/** the rows: header, the items, footer */
	@Override
	public ListAdapter getAdapter() {
		return mRows;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregister first so the old adapter's changes no longer relayout this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		// Attached views and scrap belong to the old adapter, whose view types may not match the
		// new one, so both are dropped.
		for (int i = mActiveViews.size() - 1; i >= 0; i--) {
			removeViewInLayout(mActiveViews.valueAt(i));
		}
		mActiveViews.clear();
		mScrapViews.clear();
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mDataChanged = true;
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/** scrolls so that the given row (as counted by getAdapter()) is at the top */
	public void setSelection(int position) {
		// The selection is applied in the next onLayout, once the item tops are known.
		mPendingSelection = position;
		requestLayout();
	}

	private int headerRows() {
		return mHeaderView == null ? 0 : 1;
	}

	private int contentHeight() {
		return getPaddingTop() + mHeaderHeight + mItemsHeight + mFooterHeight + getPaddingBottom();
	}

	/**
	 * For example, a content height of 1500 in an 800-pixel view allows 700, and content shorter
	 * than the view allows 0.
	 */
	protected int maxScroll() {
		return Math.max(0, contentHeight() - getHeight());
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Items are remeasured only on a data change or a new column width. With a width of 720
		// and padding of 10 on each side, each column is 350.
		if (mDataChanged || mColumnWidth != (getWidth() - getPaddingLeft() - getPaddingRight()) / COLUMNS) {
			layoutItems();
		}
		int y = getScrollY();
		if (mPendingSelection >= 0) {
			int row = mPendingSelection - headerRows();
			// A negative row is the header, so the list scrolls to the top. A row past the items,
			// such as the footer, scrolls to the end of the items. With a header, selection 3 is
			// item 2, at paddingTop + mHeaderHeight + mItemTop[2].
			y = row < 0 ? 0 : getPaddingTop() + mHeaderHeight + (row < mItemTop.length ? mItemTop[row] : mItemsHeight);
			mPendingSelection = -1;
		}
		// The scroll is clamped to the range 0..maxScroll.
		scrollTo(0, Math.min(Math.max(0, y), maxScroll()));
		placeRows();
	}

	/** measures every item to place it: its column, its top within the items, its height */
	private void layoutItems() {
		// Recycle everything first, since the same position may now hold different data.
		for (int i = mActiveViews.size() - 1; i >= 0; i--) {
			recycle(mActiveViews.keyAt(i));
		}
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		mItemTop = new int[count];
		mItemHeight = new int[count];
		mItemColumn = new int[count];
		mColumnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / COLUMNS;
		int[] bottoms = new int[COLUMNS];
		for (int i = 0; i < count; i++) {
			// Picks the shortest column, and ties go to the lower index because the test is
			// strict. Bottoms of {300, 250} pick column 1, and the first item goes left.
			int column = 0;
			for (int c = 1; c < COLUMNS; c++) {
				if (bottoms[c] < bottoms[column]) {
					column = c;
				}
			}
			View child = obtainView(i);
			LayoutParams lp = child.getLayoutParams();
			// The width is always the column width. The height is exact for a fixed layout height
			// and unconstrained otherwise, which gives the view's natural height.
			child.measure(MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY),
					lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Only the size is kept, and the view goes straight back to scrap. The next item can
			// reuse it, so measuring n items needs few views.
			addScrap(mAdapter.getItemViewType(i), child);
			mItemColumn[i] = column;
			mItemTop[i] = bottoms[column];
			mItemHeight[i] = child.getMeasuredHeight();
			bottoms[column] += mItemHeight[i];
		}
		// The item area is as tall as the taller column.
		mItemsHeight = 0;
		for (int bottom : bottoms) {
			mItemsHeight = Math.max(mItemsHeight, bottom);
		}
		mDataChanged = false;
	}

	private View obtainView(int position) {
		ArrayList<View> scrap = mScrapViews.get(mAdapter.getItemViewType(position));
		// Reuses the most recently scrapped view of the same type, and passes null when there is
		// none so the adapter inflates a new one.
		View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
		View child = mAdapter.getView(position, convertView, this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		return child;
	}

	private void addScrap(int type, View view) {
		// Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE, are never reused.
		if (type < 0) {
			return;
		}
		ArrayList<View> scrap = mScrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mScrapViews.put(type, scrap);
		}
		scrap.add(view);
	}

	private void recycle(int position) {
		View child = mActiveViews.get(position);
		removeViewInLayout(child);
		mActiveViews.remove(position);
		// Uses the type saved at attach time, not the adapter's current answer for this position.
		addScrap(mActiveTypes.get(position), child);
		mActiveTypes.delete(position);
	}

	private void layoutFullRow(View row, int top, int height) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// Full-width rows span from the left padding to the right padding.
		row.layout(getPaddingLeft(), top, getPaddingLeft() + width, top + height);
	}

	/** places the rows again, now if the items are placed, else at the next layout */
	protected void layoutRows() {
		// While data is dirty or the view is unsized, the arrays are stale, so the work waits for
		// onLayout.
		if (mDataChanged || getWidth() == 0) {
			requestLayout();
		} else {
			placeRows();
		}
	}

	/** places the rows for the current scroll, attaching the items on screen, and reports them */
	private void placeRows() {
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int last = -1;
		int y = getPaddingTop();
		if (mHeaderView != null) {
			layoutFullRow(mHeaderView, y, mHeaderHeight);
			// The header counts as row 0 when it starts above the viewport bottom and its bottom
			// is at or below the scroll top.
			if (y < bottom && y + mHeaderHeight >= top) {
				first = last = 0;
			}
			y += mHeaderHeight;
		}
		int rowOffset = headerRows();
		for (int i = 0; i < mItemTop.length; i++) {
			int itemTop = y + mItemTop[i];
			View child = mActiveViews.get(i);
			// An item is on screen when it overlaps the range [top, bottom).
			if (itemTop < bottom && itemTop + mItemHeight[i] > top) {
				// Only new views, or views that asked for layout, are measured. They get the exact
				// recorded height, so a content change inside a view never shifts the placement.
				if (child == null || child.isLayoutRequested()) {
					if (child == null) {
						child = obtainView(i);
						// addViewInLayout adds the child without requesting another layout while
						// this one is running.
						addViewInLayout(child, -1, child.getLayoutParams(), true);
						mActiveViews.put(i, child);
						mActiveTypes.put(i, mAdapter.getItemViewType(i));
					}
					child.measure(MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(mItemHeight[i], MeasureSpec.EXACTLY));
				}
				int left = getPaddingLeft() + mItemColumn[i] * mColumnWidth;
				child.layout(left, itemTop, left + mColumnWidth, itemTop + mItemHeight[i]);
				if (first < 0) {
					// Item positions are offset by the header row to match row numbering.
					first = rowOffset + i;
				}
				last = rowOffset + i;
			} else if (child != null) {
				// Views that have scrolled off go back to scrap for reuse.
				recycle(i);
			}
		}
		y += mItemsHeight;
		if (mFooterView != null) {
			layoutFullRow(mFooterView, y, mFooterHeight);
			if (y < bottom && y + mFooterHeight >= top) {
				if (first < 0) {
					first = rowOffset + mItemTop.length;
				}
				last = rowOffset + mItemTop.length;
			}
		}
		invalidate();
		if (mOnScrollListener != null) {
			// When nothing is visible, first stays -1 and the call reports first 0 with count 0.
			// The total comes from mRows, so it includes the header and footer.
			mOnScrollListener.onScroll(this, Math.max(first, 0), first < 0 ? 0 : last - first + 1, mRows.getCount());
		}
	}

	private void scrollContentTo(int y) {
		int target = Math.min(Math.max(0, y), maxScroll());
		// Direction is judged from the requested y, not the clamped target, so a pull past the end
		// still counts as moving toward it.
		boolean towardEnd = y > getScrollY();
		if (target != getScrollY()) {
			scrollTo(0, target);
			layoutRows();
		}
		// onReachEnd fires on every such call at the end while dragging or flinging, not just
		// once.
		if (towardEnd && target == maxScroll() && mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			onReachEnd();
		}
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/** a drag of dy pixels (down > 0) at the current scroll; true when the subclass took it */
	protected boolean onPull(int dy) {
		// The default lets every drag scroll the content.
		return false;
	}

	/** the finger left after a drag */
	protected void onRelease() {
	}

	/** a scroll toward the end reached it */
	protected void onReachEnd() {
	}

	private void startDragging(float y) {
		mDragging = true;
		mLastY = y;
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		if (getParent() != null) {
			// Stops the parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			mDragging = false;
			// A touch during a fling grabs the list at once, without waiting for the slop.
			if (!mScroller.isFinished()) {
				// a touch stops a fling and holds the list
				mScroller.abortAnimation();
				removeCallbacks(mFlingRunnable);
				startDragging(ev.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDragging(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Events are taken from the children only once a drag starts, so taps and short moves
		// still reach them.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Resets the gesture state the same way as interception, and returns true to receive
			// the rest of the gesture.
			onInterceptTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDragging(ev.getY());
			}
			if (mDragging) {
				// Only the whole-pixel part is consumed, so the fractional remainder carries into
				// the next move.
				int dy = (int) (ev.getY() - mLastY);
				mLastY += dy;
				if (!onPull(dy)) {
					// A finger moving down (dy > 0) lowers scrollY, which shows earlier content.
					scrollContentTo(getScrollY() - dy);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				onRelease();
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocity = (int) mVelocityTracker.getYVelocity();
				// Flings only when the speed passes the system minimum and there is room to
				// scroll. The velocity is negated because an upward finger, with negative
				// velocity, increases scrollY.
				if (Math.abs(velocity) > mMinimumVelocity && maxScroll() > 0) {
					mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, maxScroll());
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					postOnAnimation(mFlingRunnable);
				} else {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else {
				// Children are laid out in content coordinates, so the tap's y is shifted by the
				// scroll.
				clickItemAt(ev.getX(), ev.getY() + getScrollY());
			}
			recycleVelocityTracker();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				onRelease();
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			recycleVelocityTracker();
			return true;
		}
		return true;
	}

	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	private void clickItemAt(float x, float y) {
		for (int i = 0; i < mActiveViews.size(); i++) {
			View child = mActiveViews.valueAt(i);
			// Only attached item views are tested, so taps on the header or footer never click.
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mActiveViews.keyAt(i);
				// The click is reported with row numbering and the item's own ID.
				performItemClick(child, headerRows() + position, mAdapter.getItemId(position));
				return;
			}
		}
	}


	/** the rows as the callers count them: header, the adapter's items, footer */
	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return headerRows() + (mAdapter == null ? 0 : mAdapter.getCount()) + (mFooterView == null ? 0 : 1);
		}

		/**
		 * Maps a row to an adapter position, and returns -1 for the header, the footer, or
		 * out-of-range rows.
		 */
		private int item(int position) {
			int item = position - headerRows();
			return mAdapter != null && item >= 0 && item < mAdapter.getCount() ? item : -1;
		}

		@Override
		public Object getItem(int position) {
			int item = item(position);
			return item < 0 ? null : mAdapter.getItem(item);
		}

		@Override
		public long getItemId(int position) {
			int item = item(position);
			return item < 0 ? -1 : mAdapter.getItemId(item);
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			int item = item(position);
			if (item >= 0) {
				return mAdapter.getView(item, convertView, parent);
			}
			// Non-item rows return the header or footer view itself and ignore convertView.
			return position < headerRows() ? mHeaderView : mFooterView;
		}
	}
}
