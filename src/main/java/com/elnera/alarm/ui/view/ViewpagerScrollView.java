/*
 * Intercepts a touch stream only when ScrollView would and the gesture detector sees a mostly
 * vertical scroll, leaving horizontal swipes to children.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that only intercepts mainly vertical scrolls, so horizontal
 * swipes reach a nested pager.
 */

public class ViewpagerScrollView extends ScrollView {
	private GestureDetector detector;
	private boolean canScroll;

	public ViewpagerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new YscrollDetector());

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ACTION_UP re-arms canScroll so each gesture's direction is judged afresh; before any UP
		// it is false and nothing is intercepted.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			canScroll = true;
		}

		return super.onInterceptTouchEvent(ev) && detector.onTouchEvent(ev);
	}

	class YscrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (canScroll) {
				// Once a scroll step is more horizontal than vertical, canScroll stays false until
				// the next ACTION_UP.
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {
					canScroll = true;

				} else {
					canScroll = false;

				}
			}
			return canScroll;
		}
	}

}
