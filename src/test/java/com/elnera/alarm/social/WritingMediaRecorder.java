package com.elnera.alarm.social;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** The microphone: Robolectric's recorder, which also writes its output file (an AMR header) on start, as a device's does. */
@Implements(MediaRecorder.class)
public class WritingMediaRecorder extends ShadowMediaRecorder {

	private String path;

	@Override
	@Implementation
	protected void setOutputFile(String path) {
		super.setOutputFile(path);
		this.path = path;
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
