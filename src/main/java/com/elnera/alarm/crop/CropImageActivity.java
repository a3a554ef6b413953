/*
 * Lets the user pick a fixed-ratio region of the last camera image and writes that region out as a
 * scaled JPEG. onCreate decodes a downsampled bitmap and hands it to CropView. CropView maps the
 * bitmap into the view, keeps the selection in view coordinates and converts it back to bitmap
 * pixels when saveCrop asks. The activity and the view share that one Bitmap, and onClick ends the
 * activity whichever button was pressed.
 */
package com.elnera.alarm.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnera.alarm.R;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.LogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片裁剪：裁剪ImgUploadUtil.getLastCamaraUri()的图片，选框比例为"aspect_x":"aspect_y"
 * （默认CROP_WIDTH:CROP_HEIGHT）。保存时把选中部分缩放到CROP_WIDTH x CROP_HEIGHT以内写入新文件，
 * 并记为ImgUploadUtil的最新图片路径和uri，然后RESULT_OK返回；取消或返回键为RESULT_CANCELED。
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	/**
	 * 源图解码后的最大边长
	 */
	private static final int MAX_SIDE = 1280;

	private CropView cropView;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_activity);
		cropView = (CropView) findViewById(R.id.cropView);
		findViewById(R.id.cropSave).setOnClickListener(this);
		findViewById(R.id.cropCancel).setOnClickListener(this);

		bitmap = loadBitmap(ImgUploadUtil.getLastCamaraUri());
		// If the source can't be read or isn't an image, the activity ends at once with the
		// default RESULT_CANCELED.
		if (bitmap == null) {
			finish();
			return;
		}
		cropView.setImage(bitmap, getIntent().getIntExtra("aspect_x", ImgUploadUtil.CROP_WIDTH),
				getIntent().getIntExtra("aspect_y", ImgUploadUtil.CROP_HEIGHT));
	}

	@Override
	public void onClick(View v) {
		// Cancel and a failed save both report RESULT_CANCELED, and finish() runs for every click.
		if (v.getId() == R.id.cropSave && saveCrop()) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * 写出裁剪结果；路径名带尺寸（FileUtil.generateImgPath(w,h)），上传和发布页从中读尺寸
	 */
	private boolean saveCrop() {
		Rect rect = cropView.getCropRect();
		// Uses one scale for both axes so the selection fits inside CROP_WIDTH x CROP_HEIGHT and
		// keeps its ratio. For example, a 1000x500 selection against 500x500 limits gives min(0.5,
		// 1.0) = 0.5 and a 500x250 result. A selection smaller than the limits gets a scale above
		// 1 and is enlarged.
		float scale = Math.min((float) ImgUploadUtil.CROP_WIDTH / rect.width(),
				(float) ImgUploadUtil.CROP_HEIGHT / rect.height());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		Bitmap crop = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
		// The file name comes from the actual scaled size of the bitmap, not from the nominal
		// limits.
		Uri uri = ImgUploadUtil.generateImgUriBySize(crop.getWidth(), crop.getHeight());
		try {
			FileOutputStream out = new FileOutputStream(uri.getPath());
			try {
				crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "裁剪图片保存失败:" + e.getMessage());
			return false;
		}
	}

	/**
	 * 按MAX_SIDE采样解码，打不开或不是图片时为null
	 */
	private Bitmap loadBitmap(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(uri, options);
			// The first pass only fills in outWidth and outHeight. The sample size then doubles
			// until the longest side divided by it is at most MAX_SIDE. For example, 4000x3000
			// tries 1 (4000), then 2 (2000), then 4 (1000), so inSampleSize is 4. If the bounds
			// could not be read, outWidth stays negative, the loop never runs, and the second
			// decode returns null.
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return decode(uri, options);
		} catch (IOException e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "裁剪图片读取失败:" + e.getMessage());
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		// Opens a fresh stream on every call, because the bounds pass uses up the first one.
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * 显示图片和选框：拖动选框内部移动选框，拖动右下角改变大小（保持比例），选框不出图片
	 */
	public static class CropView extends View {
		private final Paint shadePaint = new Paint();
		private final Paint framePaint = new Paint();
		private final Matrix matrix = new Matrix();// 图片到视图
		private final RectF imageRect = new RectF();// 图片在视图中的位置
		private final RectF cropRect = new RectF();// 选框，视图坐标
		private final float handleSize;
		private Bitmap bitmap;
		private float aspect = 1;// 宽/高
		private float lastX, lastY;
		private boolean isResize;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			handleSize = 24 * getResources().getDisplayMetrics().density;
			shadePaint.setColor(0x99000000);
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		}

		public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
			this.bitmap = bitmap;
			this.aspect = (float) aspectX / aspectY;
			layoutImage();
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			layoutImage();
		}

		/**
		 * 图片居中缩放到视图内，选框默认为图片中居中的最大选框
		 */
		private void layoutImage() {
			// Called from both setImage and onSizeChanged because either may happen first. It does
			// nothing until there is a bitmap and the view has a non-zero size.
			if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
				return;
			}
			imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.setRectToRect(imageRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			matrix.mapRect(imageRect);
			// Finds the largest box of the chosen ratio that fits inside the displayed image. For
			// example, an 800x600 image with aspect 1 gives w = min(800, 600) = 600 and h = 600,
			// centred on the image.
			float w = Math.min(imageRect.width(), imageRect.height() * aspect);
			float h = w / aspect;
			cropRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2,
					imageRect.centerY() + h / 2);
		}

		/**
		 * 选框在原图中的位置
		 */
		public Rect getCropRect() {
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			RectF r = new RectF(cropRect);
			inverse.mapRect(r);
			Rect rect = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
			// The box is mapped back through the inverted matrix and rounded to whole pixels.
			// intersect then clamps it to the bitmap. If it misses the bitmap or ends up empty,
			// the whole bitmap is used instead.
			if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || rect.isEmpty()) {
				rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			return rect;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) {
				return;
			}
			canvas.drawBitmap(bitmap, matrix, null);
			// 选框外变暗
			canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
			canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
			// The left and right strips only span the box's height, so they don't overlap the top
			// and bottom bands.
			canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect, framePaint);
			canvas.drawRect(cropRect.right - handleSize, cropRect.bottom - handleSize, cropRect.right,
					cropRect.bottom, framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null) {
				return false;
			}
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The gesture resizes only when the press lands within two handle sizes of the
				// bottom-right corner on both axes; any other press moves the box.
				isResize = Math.abs(x - cropRect.right) < handleSize * 2 && Math.abs(y - cropRect.bottom) < handleSize * 2;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - lastX;
				float dy = y - lastY;
				if (isResize) {
					// 按变化较大的方向改变宽度，高度随比例；不小于handleSize*2，不超出图片
					float w = cropRect.width() + (Math.abs(dx) > Math.abs(dy * aspect) ? dx : dy * aspect);
					w = Math.max(w, handleSize * 2);
					// The upper bound keeps the right edge within imageRect.right and, through the
					// ratio, the bottom edge within imageRect.bottom.
					w = Math.min(w, Math.min(imageRect.right - cropRect.left, (imageRect.bottom - cropRect.top) * aspect));
					cropRect.right = cropRect.left + w;
					cropRect.bottom = cropRect.top + w / aspect;
				} else {
					// Each delta is clamped to the room left on that side, so a drag cannot push
					// the box past imageRect.
					dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
					dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
					cropRect.offset(dx, dy);
				}
				invalidate();
				break;
			default:
				break;
			}
			// Updated on every event, including ACTION_DOWN, so the first move delta is measured
			// from the press point.
			lastX = x;
			lastY = y;
			return true;
		}
	}
}
