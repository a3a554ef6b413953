/*
 * Loads a local image into an ImageView using the project's own AsyncTask. A default photo is
 * shown first, params[0] is decoded by ImageUtil.decodeBitmap with 100 and 100 as size arguments,
 * and a non-null result replaces the placeholder.
 */
package com.elnera.alarm.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.AsyncTask;
import com.elnera.alarm.util.ImageUtil;

public class LocalImgLoadTask extends AsyncTask<String, Integer, Bitmap> {
	private ImageView imageView;

	public LocalImgLoadTask(ImageView imageView) {
		super();
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first parameter is used; any further paths are ignored.
		return ImageUtil.decodeBitmap(params[0], 100,
				100);
	}

	@Override
	protected void onPreExecute() {
		imageView.setImageResource(R.drawable.mbm_default_photo);

		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(result);

		}
	}
}
