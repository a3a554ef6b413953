package com.elnera.alarm.ui.flowview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the width it is given and a height keeping the ratio of the image size
 * set with setImageWidth/setImageHeight.
 */
public class ScaleImageView extends ImageView {
	private int imageWidth;
	private int imageHeight;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int w) {
		if (imageWidth != w) {
			imageWidth = w;
			requestLayout();
		}
	}

	public void setImageHeight(int h) {
		if (imageHeight != h) {
			imageHeight = h;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (imageWidth <= 0 || imageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, width * imageHeight / imageWidth);
	}
}
