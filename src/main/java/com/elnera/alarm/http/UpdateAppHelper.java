/*
 * Checks the server for a newer app version and reacts by prompting the user or sending them to a
 * download address. checkUpdate builds the check URL and runs an MbmAsyncTask with checkUpdateCb.
 * That callback shows a waiting dialog for manual checks, then passes the response's nested
 * version JSON to handleResult. handleResult reads the update type: a forced update opens a dialog
 * directly, while other outcomes post messages to updateHandler, which forwards them to
 * appUpdateCb. All dialogs cast ctx to BaseActivity, so the context must be one, and the update
 * flag is persisted under the "version" key of the shared settings.
 */
package com.elnera.alarm.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级帮助类
 */
public class UpdateAppHelper {
	private Context ctx;
	private UpdateCallback callback;
	private int progress;
	private ProgressDialog updateProgressDialog;
	public static final String UPDATE_SAVENAME = "updateapk";
	private static final int UPDATE_CHECKCOMPLETED = 1;
	private static final int UPDATE_DOWNLOADING = 2;
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	private static final String UPDATE_URL = "url";
	private static final String UPDATE_VERSON = "version";
	private Boolean hasNewVersion;
	private static final String UPDATE_UPTYPE = "upType";
	private static final String TAG = "AutoUpdate";
	private static final int UPDATETYPE_NONEED = 0;
	private static final int UPDATETYPE_SUGGEST = 1;
	private static final int UPDATETYPE_FORCE = 2;
	private static UpdateAppHelper updateAppServer;
	private String newVersionUrl;
	private String updateInfo = "";
	private boolean isAutoCheck;
	private String currentTempFilePath = "";
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	public UpdateAppHelper(Context context) {
		ctx = context;
		callback = appUpdateCb;
		// Constant.canceled is shared state that cancelDownload sets; each new helper clears it so
		// an earlier cancel does not carry over.
		Constant.canceled = false;
		hasNewVersion = false;
		settings = AlarmApplication.getInstance().getSettings();
		editor = settings.edit();
	}

	/**
	 * Every call discards the previous instance and builds a new one, so the static reference
	 * always points at the helper for the latest context; appUpdateCb installs through this
	 * reference.
	 */
	public static UpdateAppHelper getInstance(Context context) {
		if (updateAppServer != null) {
			updateAppServer = null;
		}
		updateAppServer = new UpdateAppHelper(context);
		return updateAppServer;
	}

	MbmAsyncTask.MbmAsyncTaskCb checkUpdateCb = new MbmAsyncTask.MbmAsyncTaskCb() {

		private Dialog waitingDialog;

		@Override
		public void preRequest() {
			// Automatic checks run silently, so only a user-started check shows the cancelable
			// waiting dialog.
			if (!isAutoCheck) {
				View root = LayoutInflater.from(ctx).inflate(R.layout.waiting_dialog, null);
				TextView msg = (TextView) root.findViewById(R.id.waitingmsg);
				msg.setText(ctx.getString(R.string.system_waiting));
				waitingDialog = new Dialog(ctx, R.style.MyDialog);
				waitingDialog.setContentView(root);
				waitingDialog.setCancelable(true);
				waitingDialog.show();
			}
		}

		@Override
		public void handleNetWorkData(String result, int what, String obj) {
			// The dialog is closed before parsing so it disappears even when the server reports an
			// error.
			if (!isAutoCheck && waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
				waitingDialog.cancel();
				waitingDialog = null;
			}
			// A code of 0 means success; the "version" field holds a JSON string that handleResult
			// parses a second time.
			int code = JsonUtil.getCode(result);
			if (code == 0) {
				String verionCode = JsonUtil.getString(result, UPDATE_VERSON);
				handleResult(verionCode, isAutoCheck);
			} else {
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "check new verson error");
			}

		}
	};

	/**
	 * Empty or null input is ignored; isAutoCheck is stored again because callers may reach this
	 * method without going through checkUpdate.
	 */
	public void handleResult(String result, boolean isAutoCheck) {
		if (result != null && !result.equals("")) {
			this.isAutoCheck = isAutoCheck;
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A missing or non-integer upType throws JSONException, which the outer catch
				// swallows, so nothing is shown or saved.
				int updateType = jsonObject.getInt(UPDATE_UPTYPE);
				// When "url" is absent, the value from an earlier check is kept.
				if (jsonObject.has(UPDATE_URL)) {
					newVersionUrl = jsonObject.getString(UPDATE_URL);
				}

				String version = "";
				if (jsonObject.has(UPDATE_VERSON)) {
					version = jsonObject.getString(UPDATE_VERSON);
				}

				// A failure reading the description only resets it to empty; the check continues.
				try {
					if (jsonObject.has("des")) {
						updateInfo = jsonObject.getString("des");
					}
				} catch (Exception e) {
					e.printStackTrace();
					updateInfo = "";
				}

				if (newVersionUrl != null && !newVersionUrl.startsWith("http")) {
					newVersionUrl = "http://" + newVersionUrl;
				}

				LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取版本编号成功:" + version);
				// Suggested update: the flag is saved and the completion message lets appUpdateCb
				// offer an optional dialog.
				if (UPDATETYPE_SUGGEST == updateType) {
					hasNewVersion = true;
					updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
					editor.putBoolean(UPDATE_VERSON, true);
					editor.commit();
				} else if (UPDATETYPE_FORCE == updateType) { // 强制升级
					((BaseActivity) ctx).showAlertDialog(ctx.getString(R.string.system_import_update), updateInfo,
							new DialogInterface.OnClickListener() {// ok

								@Override
								public void onClick(DialogInterface dialog, int which) {// 确定
									// Forced update: the dialog has no negative button and passes
									// false, and confirming hands newVersionUrl to an ACTION_VIEW
									// intent instead of downloading in-app.
									editor.putBoolean(UPDATE_VERSON, true);
									editor.commit();
									Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(newVersionUrl));
									ctx.startActivity(intent);
								}
							},null,false,3);
				} else if (updateType == UPDATETYPE_NONEED) {// 不用更新

					// Any upType other than 0, 1 or 2 matches no branch and changes nothing.
					hasNewVersion = false;
					editor.putBoolean(UPDATE_VERSON, false);
					editor.commit();
					if (!isAutoCheck)
						updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For example, version "1.2" fills the %s of UPDATE_CHECK_URI, and getUri prefixes the host
	 * and port 8002 (or the local port).
	 */
	public void checkUpdate(boolean isAutoCheck) {
		LogUtil.log(LogUtil.LOG_ENUM.ERROR, "checkUpdate()");
		this.isAutoCheck = isAutoCheck;
		String urlString = Url.getUri(Url.UPDATE_CHECK_URI);
		urlString = String.format(urlString, Utils.getVersionStr());
		MbmAsyncTask task = new MbmAsyncTask(0, RestfulHelper.RequestMethod.GET, checkUpdateCb);
		task.execute(urlString);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the helper, so
	 * callbacks and their dialogs run there; build it on the UI thread.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CHECKCOMPLETED:
				// hasNewVersion and updateInfo are read when the message is handled, not when it
				// was sent.
				callback.checkUpdateCompleted(hasNewVersion, updateInfo);
				break;
			case UPDATE_DOWNLOADING:
				callback.downloadProgressChanged(progress);
				break;
			case UPDATE_DOWNLOAD_ERROR:
				// The error message's obj must be non-null, because toString is called on it.
				callback.downloadCompleted(false, msg.obj.toString());
				break;
			case UPDATE_DOWNLOAD_COMPLETED:
				callback.downloadCompleted(true, "");
				// After a successful download the saved "update available" flag is cleared.
				editor.putBoolean(UPDATE_VERSON, false);
				editor.commit();
				break;
			case UPDATE_DOWNLOAD_CANCELED:
				callback.downloadCanceled();
				break;
			}
		}
	};

	public interface UpdateCallback {
		public void checkUpdateCompleted(Boolean hasUpdate, String updateInfo);

		public void downloadProgressChanged(int progress);

		public void downloadCompleted(Boolean sucess, String cause);

		public void downloadCanceled();
	}

	/**
	 * Default callback wired in the constructor, turning handler messages into dialogs, progress
	 * updates, a toast or an install.
	 */
	UpdateCallback appUpdateCb = new UpdateCallback() {

		@Override
		public void downloadProgressChanged(int progress) {
			// Progress is applied only while the dialog is showing; otherwise it is dropped.
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.setProgress(progress);
			}
		}

		@Override
		public void downloadCompleted(Boolean sucess, String cause) {
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			if (sucess) {
				// Installs through the static latest instance, whose currentTempFilePath is used,
				// rather than through this helper.
				updateAppServer.installApk();
			} else {
				Toast.makeText(ctx, R.string.udpate_getmsgerr, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void downloadCanceled() {

		}

		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, String updateInfo) {
			// A suggested update offers confirm or dismiss, and confirm opens the download address
			// in a viewer.
			if (hasUpdate) {
				((BaseActivity) ctx).showAlertDialog(ctx.getString(R.string.udpate_alertmsg), updateInfo,
						new DialogInterface.OnClickListener() {// ok

							@Override
							public void onClick(DialogInterface dialog, int which) {// 确定
								dialog.dismiss();
								dialog.cancel();
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(newVersionUrl));
								ctx.startActivity(intent);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dialog.cancel();
							}
						}, true);
			} else if (!isAutoCheck) {
				((BaseActivity) ctx).showAlertDialog("", ctx.getString(R.string.system_new_version), new DialogInterface.OnClickListener() {// ok

					@Override
					public void onClick(DialogInterface dialog, int which) {// 确定
						dialog.dismiss();
						dialog.cancel();
					}
				}, null, true);
			}
		}
	};

	// 安装apk
	public void installApk() {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The package installer is launched on currentTempFilePath through a file Uri with the APK
		// MIME type.
		intent.setDataAndType(Uri.fromFile(new File(currentTempFilePath)), "application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	public void delFile() {
		LogUtil.log(LogUtil.LOG_ENUM.ERROR, "The TempFile(" + currentTempFilePath + ") was deleted.");
		File myFile = new File(currentTempFilePath);
		if (myFile.exists())
			myFile.delete();
	}

	public void cancelDownload() {
		// Only sets the shared flag; the download code is expected to poll it.
		Constant.canceled = true;
	}
}
