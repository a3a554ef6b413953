/*
 * Gathers unrelated static helpers. They cover request signing and GMT dates for object storage,
 * bucket and storage-setting checks, and device id, app version and network type lookups. They
 * also cover the soft keyboard, launcher shortcuts, the foreground check and the level icon row.
 * Several read the shared AlarmApplication instance instead of taking a Context; the class keeps
 * no state of its own.
 */
package com.elnera.alarm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.AlarmApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	public static int dip2px(float dipValue) {
		return ExpressionUtil.dip2px(AlarmApplication.getInstance(), dipValue);
	}

	/**
	 * OSS 请求签名："OSS " + keyId + ":" + Base64(HMAC-SHA1(secret, verb\nmd5\ntype\ndate\n + headers + resource))。
	 * 签名失败（如密钥为空）时返回 ""
	 */
	public static String generateAuthorization(String accessId, String secretKey, String verb,
			String contentMd5, String contentType, String date, String canonicalizedHeaders,
			String resource) {
		// No newline is inserted between canonicalizedHeaders and resource. Empty md5 or content
		// type still leave their line breaks, so a GET signs "GET", two empty lines, the date, and
		// then headers and resource.
		String stringToSign = verb + "\n" + contentMd5 + "\n" + contentType + "\n" + date + "\n"
				+ canonicalizedHeaders + resource;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(StringUtil.getBytesUtf8(secretKey), "HmacSHA1"));
			return "OSS " + accessId + ":"
					+ Base64.encodeBase64String(mac.doFinal(StringUtil.getBytesUtf8(stringToSign)));
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "generateAuthorization() 异常:" + e.getMessage());
			return "";
		}
	}

	/**
	 * RFC 1123 格式的 GMT 时间，如 "Sun, 06 Nov 1994 08:49:37 GMT"
	 */
	public static String getGMTDate(Date date) {
		// Locale.US keeps English day and month names on any device language. A new formatter per
		// call avoids sharing a SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * 文件名以 "bucket_" 开头（如 "12/bucket_123.jpg"），取出其中的 bucket；没有时为默认 bucket
	 */
	public static String getBucketName(String url) {
		String name = url;
		int index = name.indexOf('?');
		if (index != -1) {
			name = name.substring(0, index);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		index = name.indexOf('_');
		return index > 0 ? name.substring(0, index) : AlarmApplication.getInstance().getS3BucketName();
	}

	public static boolean isS3InfoExist() {
		AlarmApplication app = AlarmApplication.getInstance();
		// All seven storage settings must be non-empty; any missing one makes this false.
		return !StringUtil.isEmptyString(app.getS3Account()) && !StringUtil.isEmptyString(app.getS3Pwd())
				&& !StringUtil.isEmptyString(app.getS3BucketName()) && !StringUtil.isEmptyString(app.getS3Url())
				&& !StringUtil.isEmptyString(app.getS3ChatKeyID()) && !StringUtil.isEmptyString(app.getS3ChatKey())
				&& !StringUtil.isEmptyString(app.getS3ChatBucket());
	}

	/**
	 * 设备号；取不到时用本地保存的 UUID
	 */
	public static String getImei(Context context) {
		String imei = null;
		try {
			// getDeviceId can throw without the phone-state permission, so failures are logged and
			// treated like an empty id.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.WARN, "getImei() 异常:" + e.getMessage());
		}
		return StringUtil.isEmptyString(imei) ? FileUtil.getLocalImeiUUID() : imei;
	}

	public static String getVersionStr() {
		return getAppVersion(AlarmApplication.getInstance());
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 网络类型：1 wifi，2 手机网络，0 无网络（与 NetWorkBroadcastReceiver.networkType 一致）
	 */
	public static int getMobileType() {
		ConnectivityManager cm = (ConnectivityManager) AlarmApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected network other than TYPE_WIFI, mobile or not, reports 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static void showIM(TextView view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideIM(TextView view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 桌面上是否已有本应用的快捷方式（查询桌面的 favorites 表，查不到算没有）
	 */
	public static boolean hasShortcut(Context context) {
		Cursor cursor = null;
		try {
			// Only the launcher2 provider is asked. On a launcher without it the query yields null
			// or throws, and either result counts as no shortcut. The finally block closes the
			// cursor even after the return.
			cursor = context.getContentResolver().query(
					Uri.parse("content://com.android.launcher2.settings/favorites?notify=true"),
					new String[] { "title" }, "title=?",
					new String[] { context.getString(R.string.app_name) }, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 请求桌面创建启动 className 的快捷方式
	 */
	public static void addShortcut(Context context, String className) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName(context, className);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		// Setting the "duplicate" extra to false asks the launcher not to add a second icon with
		// the same name.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		context.sendBroadcast(shortcut);
	}

	/**
	 * 本进程是否在前台（有界面正在显示）
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// getMyMemoryState fills the info for the calling process only.
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * 等级图标：每4个银钻石换1个黄钻石，每4个黄钻石换1个紫钻石（ExpressionUtil.levelImgIds），高的排在前面
	 */
	public static void loadLevel(LinearLayout layout, int level, Context context) {
		// Clearing first lets the row be rebuilt on each call without piling up icons.
		layout.removeAllViews();
		// Level 23 gives {3, 1, 1}. The loop runs from the highest tier down, adding 1 icon of
		// levelImgIds[2], 1 of levelImgIds[1] and 3 of levelImgIds[0], each 14dp square. Only the
		// top tier is unbounded: level 64 gives 4 top icons.
		int[] counts = { level % 4, level / 4 % 4, level / 16 };
		int size = dip2px(14);
		for (int i = counts.length - 1; i >= 0; i--) {
			for (int j = 0; j < counts[i]; j++) {
				ImageView img = new ImageView(context);
				img.setImageResource(ExpressionUtil.levelImgIds[i]);
				layout.addView(img, new LinearLayout.LayoutParams(size, size));
			}
		}
	}
}
