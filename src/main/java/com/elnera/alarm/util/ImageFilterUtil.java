/*
 * Picks a gallery folder for saved pictures, names new files there by timestamp, and asks the
 * media scanner to index a file. getNextFileName relies on createFolders, which falls back to the
 * external storage root whenever the "alarm" folder cannot be used.
 */
package com.elnera.alarm.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ImageFilterUtil {
	
	/**
	 * 获取文件名称
	 * @return
	 */
	private static File getNextFileName() {
		File mGalleryFolder = createFolders();
		if (mGalleryFolder != null && mGalleryFolder.exists()) {
			// Names come from the millisecond clock, so two calls within the same millisecond get
			// the same file.
			return new File(mGalleryFolder, System.currentTimeMillis() + ".jpg");
		}
		return null;
	}
	
	/**
	 * 创建文件夹
	 * @return
	 */
	private static File createFolders() {
		File baseDir;

		// From API 8 on, the public Pictures directory is the base; earlier versions use the
		// storage root.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}

		if (baseDir == null)
			return Environment.getExternalStorageDirectory();

		File aviaryFolder = new File(baseDir, "alarm");

		if (aviaryFolder.exists())
			return aviaryFolder;
		if (aviaryFolder.mkdirs())
			return aviaryFolder;

		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * 更新媒体库
	 * @param filepath
	 * @param context
	 */
	  public static void updateMedia (String filepath, Context context) {
	          // The scan runs asynchronously; a null MIME array lets the scanner infer the type
	          // from the extension, and there is no completion callback.
	          MediaScannerConnection.scanFile(context, new String[] {
	                  filepath
	          }, null, null);
	    }
}
