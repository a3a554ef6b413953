/*
 * A ViewPager that declines to intercept a move that has travelled farther horizontally than
 * vertically since the press, leaving it to the touched child. All other events follow the normal
 * ViewPager interception.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AlarmViewPager extends ViewPager {
	private float dowX,dowY;
	public AlarmViewPager(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	public AlarmViewPager(Context context){
		super(context);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates of the press, which each later move is compared against.
			dowX = ev.getRawX();
			dowY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = Math.abs(ev.getRawX() - dowX);
			float moveY = Math.abs(ev.getRawY() - dowY);
			if (moveX > moveY) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
