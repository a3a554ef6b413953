/*
 * An ImageView that grows or shrinks around its centre under a two-finger pinch and reports taps
 * through a callback. onTouchEvent does all the work. The first touch records the laid-out bounds,
 * and a second finger switches the mode to ZOOM so that move events call setScale. Lifting the
 * finger restores the recorded bounds if the view ended smaller, and pulls edges back to zero.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class TouchView extends ImageView {

	/** 默认初始化数量,0 */
	static final int NONE = 0;
	/** 初始化拖动属性,1 */
	static final int DRAG = 1;
	/** 初始化缩放属性为2 */
	static final int ZOOM = 2;
	/** 初始化拖动大的属性为3 */
	static final int BIGGER = 3;
	/** 初始化拖动小的属性为4 */
	static final int SMALLER = 4;
	/** 初始化复位属性为5 */
	static final int RESET = 5;
	/** 按下时在控件内的x坐标 */
	private int start_x;
	/** 按下时在屏幕上的y坐标减去控件顶部 */
	private int start_y;
	/** 按下时在屏幕上的x坐标 */
	private int stop_x;
	/** 按下时在屏幕上的y坐标 */
	private int stop_y;

	/** 按下时的x坐标,用于判断点击 */
	private float start_x_click;
	/** 按下时的y坐标,用于判断点击 */
	private float start_y_click;
	/** 抬起时的x坐标,用于判断点击 */
	private float stop_x_click;
	/** 抬起时的y坐标,用于判断点击 */
	private float stop_y_click;

	/** 默认的当前动画属性为NONE,按住屏幕前 */
	private int mode = NONE;
	/** 每次缩放的比例 */
	private float scale = 0.04f;
	/** 拖动 缩放 前后 手指在 屏幕上的距离 */
	private float beforeLenght, afterLenght;
	/** 自定义动画效果 */
	private TranslateAnimation trans;
	public interface MyOnClickListen {
		void MyOnClick();
	}
	/** 自定义监听事件 */
	private MyOnClickListen clickListen;
	/** 屏幕的宽 */
	private int screenW;
	/** 屏幕的高 */
	private int screenH;

	public TouchView(Context context) {
		super(context);
		init();
	}

	public TouchView(Context context, int width, int height) {
		super(context);
		setPadding(0, 0, 0, 0);
		this.screenW = width;
		this.screenH = height;
		init();
	}

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Zeroing height marks the original bounds as not yet recorded; onTouchEvent fills them on the
	 * first touch, after layout has run.
	 */
	private void init() {
		height = 0;
		left = 0;
		right = 0;
		bottom = 0;
		top = 0;
	}

	/**
	 * 两个手指的距离
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {



		// The bounds captured here are the frame that RESET restores.
		if (height == 0) {
			height = getHeight();
			left = getLeft();
			right = getRight();
			bottom = getBottom();
			top = getTop();
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			// 点击事件
			this.start_x_click = event.getX();
			this.start_y_click = event.getY();
			this.stop_x_click = 0;
			this.stop_y_click = 0;

			stop_x = (int) event.getRawX();
			stop_y = (int) event.getRawY();
			start_x = (int) event.getX();
			start_y = stop_y - this.getTop();
			if (event.getPointerCount() == 2)
				beforeLenght = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Zooming starts only when the second finger lands more than 10 px from the first.
			if (spacing(event) > 10f) {
				mode = ZOOM;
				beforeLenght = spacing(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				if (Math.abs(stop_x - start_x - this.getLeft()) < 88) {
					Math.abs(stop_y - start_y - this.getTop());
				}
			}

			// 缩放事件
			else if (mode == ZOOM) {
				if (spacing(event) > 10f) {
					// 手指放大的过程中,两个手指的距离
					afterLenght = spacing(event);
					// Gaps of 5 px or less leave beforeLenght unchanged, so slow movement adds up:
					// from a base of 100, a reading of 104 does nothing, while 106 gives a gap of
					// 6, scales once and becomes the new base.
					float gapLenght = afterLenght - beforeLenght;
					if (gapLenght == 0) {

					} else if (Math.abs(gapLenght) > 5f) {
						// 放大
						if (gapLenght > 0) {

							this.setScale(scale, BIGGER);
						}
						// 缩小
						else {
							this.setScale(scale, SMALLER);
						}
						beforeLenght = afterLenght;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// 按松开手指时
			// 点击事件
			this.stop_x_click = event.getX();
			this.stop_y_click = event.getY();
			// 如果缩小到原始尺寸以下
			if (this.getHeight() < height) {
				this.setScale(scale, RESET);
			}
			// 如果上方拉到中心以上
			if (this.getTop() < 0 && this.getBottom() < height) {
				this.layout(this.getLeft(), 0, this.getRight(), 0
						+ this.getHeight());

			}
			// 如果中心拉倒下方
			else if (this.getTop() > 0 && this.getBottom() > height) {
				this.layout(this.getLeft(), 0, this.getRight(), 0
						+ this.getHeight());
			}
			// 如果左边拉到中心以左
			if (this.getLeft() < 0 && this.getRight() < height) {
				this.layout(0, this.getTop(), 0 + this.getWidth(),
						this.getTop() + this.getHeight());
			}
			// 如果中心拉倒右方
			else if (this.getLeft() > 0 && this.getRight() > height) {
				this.layout(0, this.getTop(), 0 + this.getWidth(),
						this.getTop() + this.getHeight());
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 当触屏的时候两个手指离开屏幕时
			mode = NONE;
			break;
		}
		boolean result = true;
		// Distance between the stored press and lift points; at most 20 px calls the listener and
		// returns false. Example: press (100,100), lift (110,112) gives sqrt(244) ≈ 15.6, a click.
		float x = this.start_x_click - this.stop_x_click;
		float y = this.start_y_click - this.stop_y_click;
		float z = FloatMath.sqrt(x * x + y * y);
		if (z <= 20) {
			if (clickListen != null) {
				clickListen.MyOnClick();
			}
			result = false;
		} else {
			result = true;
		}
		return result;

	}

	private int left, right, bottom, top, height;

	/**
	 * Moves every edge out (BIGGER) or in (SMALLER) by temp times the current size, so the centre
	 * stays put: width 200 with temp 0.04 moves each side 8 px, giving 216 or 184.
	 */
	private void setScale(float temp, int flag) {

		// 每次 中心位置上的位置 不变
		if (flag == BIGGER) {
			this.setFrame(this.getLeft() - (int) (this.getWidth() * temp),// 左上
																			// x
					this.getTop() - (int) (this.getHeight() * temp), // 左上 y
					this.getRight() + (int) (this.getWidth() * temp),// 右下 x
					this.getBottom() + (int) (this.getHeight() * temp) // 右下 y
					);

		} else if (flag == SMALLER) {
			this.setFrame(this.getLeft() + (int) (this.getWidth() * temp),// 左上
																			// x
					this.getTop() + (int) (this.getHeight() * temp), // 左上 y
					this.getRight() - (int) (this.getWidth() * temp),// 右下 x
					this.getBottom() - (int) (this.getHeight() * temp) // 右下 y
					);

		} else if (flag == RESET)
			this.setFrame(left, top, right, bottom);

	}

	/**
	 * 设置imageview坐标位置
	 */
	private void setPosition(int left, int top, int right, int bottom) {
		this.layout(left, top, right, bottom);
	}

	public void SetListen(MyOnClickListen listen) {

		this.clickListen = listen;
	}
}
