/*
 * Clips the image to a rounded rectangle and strokes an optional border over it. onDraw rebuilds
 * the clip path from the current size on every frame and lets ImageView draw inside the clip. It
 * then restores the canvas, so the border is drawn unclipped. The setters only store values and
 * invalidate.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnera.alarm.R;

/**
 * ImageView drawn inside a rounded rectangle (a radius of half the view's size or more gives a
 * circle), with an optional border along its edge. In a layout the radius is
 * app:views_cornerRadius.
 */
public class RoundedImageView extends ImageView {
	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int cornerRadius;
	private float borderWidth;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.BLACK);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { R.attr.views_cornerRadius });
			cornerRadius = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}
	}

	public void setCornerRadius(int radius) {
		cornerRadius = radius;
		invalidate();
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is capped at half the smaller side: a 100×60 view with radius 50 is clipped
		// with radius 30, which makes its short ends fully round.
		float radius = Math.min(cornerRadius, Math.min(getWidth(), getHeight()) / 2f);
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
		if (borderWidth > 0) {
			float half = borderWidth / 2;
			// A stroke is centred on its path, so the rectangle is inset by half the width to keep
			// the whole border inside the view. The corner radius shrinks by the same amount,
			// never below 0, so the border stays parallel to the clip edge. Both borderWidth and
			// the radius come from the same frame.
			bounds.inset(half, half);
			borderPaint.setStrokeWidth(borderWidth);
			canvas.drawRoundRect(bounds, Math.max(0, radius - half), Math.max(0, radius - half), borderPaint);
		}
	}
}
