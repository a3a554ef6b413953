/*
 * Shows a percentage as a ring around its text. setText stores the label, reads its leading digits
 * into a 0–100 progress and invalidates. onDraw then paints, in order, a translucent disc, a grey
 * track, an orange arc that starts at twelve o'clock and runs clockwise, and the label centred on
 * its font metrics. A single Paint is reconfigured between these steps, so each step must set its
 * own style and colour.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filling up with the percentage given by setText ("42%"), that text in its middle.
 */
public class RoundProgress extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private String text = "";
	private int progress;

	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		this.text = text;
		int end = 0;
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		// At most three leading digits are parsed, and the result is capped at 100: "42%" gives
		// 42, "250%" gives 100, "1234" parses "123" and also gives 100. Text that does not start
		// with a digit gives 0.
		progress = end == 0 ? 0 : Math.min(100, Integer.parseInt(text.substring(0, Math.min(end, 3))));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float ring = size / 10;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The stroke is centred on the circle, so the radius is pulled in by half the ring width
		// to keep the ring inside the view: a 200-pixel view gives ring 20 and radius 90.
		float radius = (size - ring) / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x88000000);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ring);
		paint.setColor(0xFFCCCCCC);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(0xFFFF7A1A);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size / 4);
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, paint);
	}
}
