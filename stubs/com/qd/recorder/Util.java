// Stand-in for the camera recorder library's com.qd.recorder.Util (not to be had): names the
// picture files, in the app's image cache folder, where the chat screen looks for files it sends.
package com.qd.recorder;

import android.content.Context;

import com.elnera.alarm.util.FileUtil;

import java.io.File;
import java.util.UUID;

public class Util {

	/** Path of a new .jpg that the caller then writes. */
	public static String createImagePath(Context context) {
		return new File(FileUtil.getImageCachePath(), "rec_" + UUID.randomUUID() + ".jpg").getAbsolutePath();
	}
}
