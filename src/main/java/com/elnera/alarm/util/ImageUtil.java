/*
 * Decodes local images at a reduced power-of-two sample size and writes bitmaps out as JPEG files.
 * encodeImage chains the two steps. The whole image is decoded into memory before the output
 * stream opens and truncates the file, so source and destination may be the same path.
 */
package com.elnera.alarm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnera.alarm.data.Constant;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 本地图片的解码与保存
 */
public class ImageUtil {

	/**
	 * 按需缩小解码：采样后宽高仍不小于 width x height。解码失败返回 null
	 */
	public static Bitmap decodeBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size only while one more halving keeps both sides at or above the
		// target. A 4000x3000 file for 1080x720 stops at 2 (2000x1500), because 4000 / 4 = 1000 is
		// below 1080. A width or height of 0 or less keeps the size at 1.
		while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 以 JPEG 保存到 path；isRecycle 为 true 时保存后回收 bitmap
	 */
	public static void saveBitmapToCache(Bitmap bitmap, String path, int quality, boolean isRecycle) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "saveBitmapToCache() 异常:" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "saveBitmapToCache() 异常:" + e.getMessage());
				}
			}
		}
		// The bitmap is recycled even when saving failed.
		if (isRecycle) {
			bitmap.recycle();
		}
	}

	/**
	 * 把 srcPath 的图片缩到不大于屏幕需要的尺寸，按 quality 压缩成 JPEG 写到 destPath（两者可相同）
	 */
	public static void encodeImage(String srcPath, String destPath, int quality) {
		Bitmap bitmap = decodeBitmap(srcPath, Constant.screenWidth, Constant.screenHeight);
		if (bitmap == null) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "encodeImage() 无法解码:" + srcPath);
			return;
		}
		saveBitmapToCache(bitmap, destPath, quality, true);
	}
}
