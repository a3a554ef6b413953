/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the handler it
 * replaces. On a crash it logs the exception and writes a file to the cache crash directory. The
 * file holds the app version, device model, Android release and stack trace. The exception is then
 * passed on to the previous handler.
 */
package com.elnera.alarm.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息写入缓存目录 crash/ 下的日志文件，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler instance;

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		// The application context is kept, so the singleton holds no reference to an activity.
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复 init 时不能把自己记成默认处理器
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		saveCrashInfo(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Throwable ex) {
		PrintWriter writer = null;
		try {
			File dir = FileUtil.getDiskCacheDir(context, "crash");
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			// The file name has one-second resolution, and FileWriter truncates, so a second crash
			// within the same second replaces the earlier file.
			writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			writer.println("version: " + Utils.getVersionStr());
			writer.println("model: " + android.os.Build.MODEL + ", android " + android.os.Build.VERSION.RELEASE);
			ex.printStackTrace(writer);
		} catch (Exception e) {
			// A failure while writing is only logged, so the exception still reaches the previous
			// handler.
			Log.e(TAG, "save crash info failed", e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
