package com.elnera.alarm.social;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;


import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;

/** Finger gestures on the app's views, as the touch screen would deliver them. */
final class Gestures {

	private Gestures() {
	}

	/** Scrolls the list to its end and pulls it up past the label: the "load more" gesture. */
	static void pullUp(PullToRefreshBase<ListView> view) {
		ListView list = view.getRefreshableView();
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		float density = view.getResources().getDisplayMetrics().density;
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x, y - 20 * density);
		touch(view, MotionEvent.ACTION_MOVE, x, y - 200 * density);
		touch(view, MotionEvent.ACTION_UP, x, y - 200 * density);
	}

	private static void touch(PullToRefreshBase<?> view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
