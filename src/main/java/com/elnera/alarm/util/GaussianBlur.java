/*
 * Blurs a bitmap with three rounds of a two-pass box blur over its ARGB pixels. Each boxBlur call
 * blurs rows and writes them transposed, so the second call of a round blurs the original columns
 * and transposes them back.
 */
package com.elnera.alarm.util;

import android.graphics.Bitmap;

/**
 * 模糊处理：三次盒式模糊（近似高斯模糊），半径为短边的 1/20
 */
public class GaussianBlur {

	/**
	 * 返回模糊后的新图；isRecycle 为 true 时回收原图。原图为空时返回 null
	 */
	public static Bitmap bitmapBlurFilter(Bitmap src, boolean isRecycle) {
		if (src == null || src.isRecycled()) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		// For 400x300 the radius is 300 / 20 = 15, a 31-pixel window; a short side under 40 pixels
		// gives 1.
		int radius = Math.max(1, Math.min(w, h) / 20);
		for (int i = 0; i < 3; i++) {
			boxBlur(pixels, temp, w, h, radius); // 横向，结果转置
			boxBlur(temp, pixels, h, w, radius); // 纵向，转置回来
		}
		Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		if (isRecycle) {
			src.recycle();
		}
		return blurred;
	}

	/**
	 * 对 in（宽 w 高 h）的每一行做半径 r 的均值模糊，结果转置写入 out（宽 h 高 w）
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window: it adds the pixel entering at x + r + 1 and drops the one
				// leaving at x - r, with indices clamped so the edge pixels repeat.
				int add = in[row + Math.min(x + r + 1, w - 1)];
				int sub = in[row + Math.max(x - r, 0)];
				a += (add >>> 24) - (sub >>> 24);
				red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
	}
}
