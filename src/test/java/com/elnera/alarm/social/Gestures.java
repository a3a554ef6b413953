package com.elnera.alarm.social;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;

/** Finger gestures on the app's views, as the touch screen would deliver them. */
public final class Gestures {

	private Gestures() {
	}

	/** Scrolls the list to its end and pulls it up past the label: the "load more" gesture. */
	public static void pullUp(PullToRefreshBase<ListView> view) {
		ListView list = view.getRefreshableView();
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		relayout(list, list.getWidth(), list.getHeight());
		float density = view.getResources().getDisplayMetrics().density;
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x, y - 20 * density);
		touch(view, MotionEvent.ACTION_MOVE, x, y - 200 * density);
		touch(view, MotionEvent.ACTION_UP, x, y - 200 * density);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Scrolls the list to its top and pulls it down past its refresh label. */
	public static void pullDown(ListView list) {
		list.setSelection(0);
		relayout(list, list.getWidth(), list.getHeight());
		float density = list.getResources().getDisplayMetrics().density;
		float x = list.getWidth() / 2f, y = 10 * density;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 10; step++) {
			touch(list, MotionEvent.ACTION_MOVE, x, y + step * 20 * density);
		}
		touch(list, MotionEvent.ACTION_UP, x, y + 200 * density);
	}

	/** Measures and lays the view out again at the given size, as a window resize (the soft keyboard) does. */
	static void relayout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
	}
}
