/*
 * A ViewPager that decides, per touch, whether its parent may take the gesture, so it can sit
 * inside another scrolling container. onInterceptTouchEvent makes that choice by tracking the last
 * x position, and it still returns the superclass's own result.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
    private float lastX;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyViewPager(Context context) {
        super(context);
    }

    // keep touches for the pager, except when swiping past its first or last page
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Exceptions from these checks, such as a null parent, are swallowed so the event still
        // reaches the superclass.
        try {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			    getParent().requestDisallowInterceptTouchEvent(true);
			    lastX = ev.getX();
			    break;
			case MotionEvent.ACTION_UP:
			    getParent().requestDisallowInterceptTouchEvent(false);
			    lastX = ev.getX();
			    break;

			case MotionEvent.ACTION_MOVE:
			    // On the first page, a move to the right (for example from x 100 to 120) lets the
			    // parent intercept. lastX is updated only while the pager keeps the gesture.
			    if (this.getCurrentItem() == 0) {
			        if (lastX < ev.getX()) {
			            getParent().requestDisallowInterceptTouchEvent(false);
			        } else {
			            lastX = ev.getX();
			            getParent().requestDisallowInterceptTouchEvent(true);
			        }
			    } 
			    else if(this.getCurrentItem() == this.getAdapter().getCount() - 1) {
			        if (lastX > ev.getX()) {
			            getParent().requestDisallowInterceptTouchEvent(false);
			        } else {
			            lastX = ev.getX();
			            getParent().requestDisallowInterceptTouchEvent(true);
			        }
			    }
			    break;
			}
		} catch (Exception e) {
		}
        return super.onInterceptTouchEvent(ev);
    }

}
