package com.elnera.alarm.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.elnera.alarm.R;
import com.elnera.alarm.crop.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The camera and the crop screen, as the app's image source dialog reaches them. */
final class Photos {

	private Photos() {
	}

	/** A small real JPEG at path. */
	static void writeJpeg(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
			}
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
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
