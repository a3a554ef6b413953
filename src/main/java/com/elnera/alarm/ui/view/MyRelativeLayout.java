package com.elnera.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes, as when the soft keyboard opens or closes.
 */
public class MyRelativeLayout extends RelativeLayout {

	public interface OnKeyBoardChangeListener {
		void onKeyBoardChange(int w, int h, int oldW, int oldH);
	}

	private OnKeyBoardChangeListener onKeyBoardChangeListener;

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
		onKeyBoardChangeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onKeyBoardChangeListener != null) {
			onKeyBoardChangeListener.onKeyBoardChange(w, h, oldw, oldh);
		}
	}
}
