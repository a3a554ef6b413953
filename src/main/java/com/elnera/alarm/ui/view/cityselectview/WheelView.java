/*
 * Shows items from an ArrayWheelAdapter with the current one in a tinted middle band. Finger moves
 * and animation frames feed pixel deltas into doScroll. doScroll keeps the leftover shift in
 * scrollingOffset and changes currentItem each time a whole item height is crossed, notifying the
 * changing listeners. On release, one Scroller drives either a fling or a snap through the
 * animation runnable, which ends by reporting the scroll finished. The scrollingPerformed flag
 * keeps the start and finish reports to one each per gesture.
 */
package com.elnera.alarm.ui.view.cityselectview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items; the item in the middle band is the current one. Dragging or
 * flinging turns it (reporting each change of the current item), and when it stops it settles
 * on the nearest item and reports the scroll finished.
 */
public class WheelView extends View {

	private static final int SETTLE_DURATION = 300;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final int itemHeight;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float lastTouchY;
	/**
	 * Scroller positions count from 0, so the runnable keeps the last one it read and passes only
	 * the difference to doScroll. It is reset to 0 before each fling or snap starts.
	 */
	private int lastScrollY;
	/**
	 * Pixels by which the rows are shifted from their resting places; it is 0 when the wheel rests
	 * on an item. A positive value moves the rows down.
	 */
	private int scrollingOffset;
	private boolean scrollingPerformed;
	/**
	 * Set while the snap started by settle is running, so that when it ends the runnable reports
	 * the finish instead of snapping again.
	 */
	private boolean settling;

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			// While the scroller still runs, the runnable reposts itself. A finished fling leads
			// to settle, and a finished snap leads to finishScrolling. Hitting a non-cyclic end
			// force-finishes a fling in doScroll, so the wheel then snaps back from the
			// overscroll.
			if (more && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (settling) {
				settling = false;
				finishScrolling();
			} else {
				settle();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(0x22FF7A1A);
		itemHeight = (int) (textPaint.getTextSize() * 2.2f);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		invalidate();
	}

	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		if (index != currentItem) {
			scrollingOffset = 0;
			changeItem(index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void changeItem(int index) {
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	/** turns the wheel by delta pixels (down > 0 brings earlier items to the middle) */
	private void doScroll(int delta) {
		int count = itemsCount();
		scrollingOffset += delta;
		// Whole items crossed: with itemHeight 88 and offset 200, steps is 2, the item two places
		// earlier becomes current and 24 pixels remain. Division truncates toward zero, so
		// negative offsets move forward in the same way.
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		if (cyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0) {
			// Without cycling, the current item stops at the first or last one. steps is cut to
			// the moves actually made, so the leftover offset keeps the excess pull, which the
			// limit below then trims.
			steps = currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = currentItem - count + 1;
			pos = count - 1;
		}
		scrollingOffset -= steps * itemHeight;
		if (pos != currentItem) {
			changeItem(pos);
		}
		if (!cyclic) {
			// past either end the wheel only gives a little, and a fling stops there
			int limit = itemHeight / 3;
			if ((pos == 0 && scrollingOffset > limit) || (pos == count - 1 && scrollingOffset < -limit)) {
				scrollingOffset = scrollingOffset > 0 ? limit : -limit;
				scroller.forceFinished(true);
			}
		}
		invalidate();
	}

	private void startScrolling() {
		if (!scrollingPerformed) {
			scrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrollingPerformed) {
			scrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/** moves the wheel to the nearest item, then reports the scroll finished */
	private void settle() {
		int offset = scrollingOffset;
		if (offset == 0) {
			finishScrolling();
			return;
		}
		int target = -offset;
		// Snaps to the nearer item. An offset beyond half an item height finishes the move to the
		// neighbour (the earlier one when the offset is positive). Otherwise, or at a non-cyclic
		// end, it scrolls back by -offset. Example with itemHeight 88 and offset 50: target is 38,
		// doScroll reaches an offset of 88 and steps to the earlier item with 0 left.
		if (offset > itemHeight / 2 && (cyclic || currentItem > 0)) {
			target = itemHeight - offset;
		} else if (offset < -itemHeight / 2 && (cyclic || currentItem < itemsCount() - 1)) {
			target = -itemHeight - offset;
		}
		settling = true;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, target, SETTLE_DURATION);
		postOnAnimation(animation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (itemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			scroller.forceFinished(true);
			// A new touch stops any fling or snap in progress and keeps the parent from
			// intercepting, so the wheel can turn inside a scrolling container.
			removeCallbacks(animation);
			settling = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				// Only the whole-pixel part of the move is consumed, so fractions of a pixel carry
				// over to the next event.
				lastTouchY += delta;
				startScrolling();
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// Velocity is in pixels per second, capped at the system maximum. Only an ACTION_UP
			// after dragging that is faster than the minimum flings, with an effectively unbounded
			// range. A slower release, or a cancel after dragging, snaps instead. A tap that never
			// moved does neither.
			if (scrollingPerformed && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > minFlingVelocity) {
				lastScrollY = 0;
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				postOnAnimation(animation);
			} else if (scrollingPerformed) {
				settle();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (int i = 0; i < itemsCount(); i++) {
			width = Math.max(width, textPaint.measureText(adapter.getItem(i)));
		}
		int desiredWidth = (int) width + itemHeight + getPaddingLeft() + getPaddingRight();
		int desiredHeight = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, bandPaint);
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// One extra row beyond half the visible count is drawn on each side, so rows sliding in at
		// the edges appear while scrolling: with 5 visible, rows -3..3 are drawn.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			int itemCenter = center + i * itemHeight + scrollingOffset;
			textPaint.setColor(Math.abs(itemCenter - center) < itemHeight / 2 ? 0xFF333333 : 0xFF999999);
			canvas.drawText(adapter.getItem(index), x, itemCenter - (fm.ascent + fm.descent) / 2, textPaint);
		}
	}
}
