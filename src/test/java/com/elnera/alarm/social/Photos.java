package com.elnera.alarm.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.elnera.alarm.R;
import com.elnera.alarm.crop.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The camera and the crop screen, as the app's image source dialog reaches them. */
final class Photos {

	private Photos() {
	}

	/** A small real JPEG: a black and white checkerboard of 8 px squares. */
	static byte[] jpeg() throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? 0xffffff : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static void writeJpeg(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg());
	}

	/** Mean brightness step between neighbouring pixels of the bitmap an ImageView shows: high when sharp, low when blurred. */
	static double sharpness(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		long sum = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 1; x < b.getWidth(); x++) {
				sum += Math.abs((b.getPixel(x, y) & 0xff) - (b.getPixel(x - 1, y) & 0xff));
			}
		}
		return (double) sum / (b.getHeight() * (b.getWidth() - 1));
	}

	/** Picks the camera in the open image source dialog, "takes" a photo, saves the crop and returns both results to host. */
	static void takeAndCrop(Activity host) throws IOException {
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraView).performClick();
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		writeJpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CropImageActivity cropUi = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropUi.findViewById(R.id.cropSave).performClick();
		shadowOf(host).receiveResult(crop, shadowOf(cropUi).getResultCode(), null);
	}
}
