/*
 * Splash-screen logic that decides where the app goes after launch. onStart cancels all
 * notifications, then compares the app's version name with the one saved in settings. On a
 * mismatch it saves the new name and opens EditionStatementUi after three seconds; otherwise it
 * calls login. login either sends a third-party login request, whose reply handleNetWorkData turns
 * into MainUi2 or LoginUi, or falls back to normalLogin, which runs LoginTask for a user already
 * marked as logged in and sends anyone else to LoginUi. Each path finishes the hosting activity
 * after starting the next screen.
 */
package com.elnera.alarm.ui.fragment;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.LoginTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.EditionStatementUi;
import com.elnera.alarm.ui.activity.LoginUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

public class WelcomFragment extends BaseFragment {
	private View view;
	private String currentVersionNo;
	private String versionNo;
	private SharedPreferences settings;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.welcome_ui, container, false);
		// When opened from a notification while another activity is still in the application's
		// list, the welcome screen closes itself at once instead of running the startup flow.
		boolean isNotification = getActivity().getIntent().getBooleanExtra("isNotification", false);
		int actSize = AlarmApplication.getInstance().getActivityListSize();
		if(isNotification && actSize > 1){
			getActivity().finish();
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		ShareSDK.initSDK(getActivity());
		settings = AlarmApplication.getInstance().getSettings();
		currentVersionNo = Utils.getAppVersion(getActivity());
		// The saved name is overwritten with the current one just below, so the edition screen
		// appears only once per installed version; until a name has been saved, the default value
		// is what gets compared.
		versionNo = settings.getString("currentVersionName", "");
		NotificationManager mNotificationManager =
				 (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		if (currentVersionNo.equals(versionNo)) {
			login();
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("currentVersionName", currentVersionNo);
			editor.commit();
			//启动3秒后跳转
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The callback runs three seconds later, when the fragment may already be
					// detached and there is no activity to start from.
					if (getActivity() == null) {
						return;
					}
					startActivity(new Intent(getActivity(), EditionStatementUi.class));
					getActivity().finish();
				}
			}, 3000);
		}
	}

	private void login() {
		// A flag in settings chooses third-party login; its stored user id and password must both
		// be non-empty before a request is built.
		boolean isWeiboLogin = settings.getBoolean("isweibologin", false);
		if (isWeiboLogin) {
			String weiboUserID = settings.getString("weiuserid", null);
			String weiboPwd = settings.getString("weibopwd", null);
			if (!StringUtil.isEmptyString(weiboUserID)
					&& !StringUtil.isEmptyString(weiboPwd)) {
				String urlString = Url
						.getUri("/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s");
				// Fifteen placeholders are filled in order: login type, 0, two "N" flags, user id,
				// password, latitude, longitude, version string, IMEI, device model, OS release,
				// mobile type, app id and a final "N". The three %d slots need integer arguments,
				// so the login type and the value from getMobileType must stay numeric or
				// String.format throws.
				int logintype = settings.getInt("thirdparty_logintype", 1);
				urlString = String.format(urlString, logintype, 0, "N", "N",
						weiboUserID, weiboPwd, LocationUtil.getInstance()
								.getLastKnowLat(), LocationUtil.getInstance()
								.getLastKnowLon(), Utils.getVersionStr(), Utils
								.getImei(AlarmApplication.getInstance()),
						android.os.Build.MODEL, android.os.Build.VERSION.RELEASE,
						Utils.getMobileType(), Constant.APPID ,"N");
				// Request flag 0 is sent as a GET, and handleNetWorkData processes the reply.
				addAsyncTack(0, urlString, RestfulHelper.RequestMethod.GET);
			}
		} else {
			normalLogin();
		}
	}

	private void normalLogin() {
		if (AlarmApplication.getInstance().isHasLogIn()) {
			LoginTask.getInstance().runTask(new LoginTask.LoginCallBack() {
				@Override
				public void execLoginCb(boolean result, int resultCode) {
					if (getActivity() != null) {
						if (result) {
							startActivity(new Intent(getActivity(), MainUi2.class));
							getActivity().finish();
						} else {
							// Stays 0 when the user has no config, so a missing config counts as
							// no password change.
							int isChangePwd=0;
							try {
								if(getUser().getConfig()!=null) {
									isChangePwd = getUser().getConfig().getIsChangePwd();
								}
								// Only result codes 1 and 4, with no password change, offer a
								// retry; every other failure opens LoginUi with the matching error
								// text in the "error" extra.
								if (isChangePwd == 0&&(resultCode==1||resultCode==4)) {
									retryLoginDialog(JsonUtil.getErrorMsg(resultCode));
								}else {
									Intent intent = new Intent(getActivity(),
											LoginUi.class);
									intent.putExtra("error", JsonUtil.getErrorMsg(Integer.valueOf(resultCode)));
									getActivity().startActivity(intent);
									getActivity().finish();
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		} else {
			// A user not yet logged in sees the splash for 1.5 seconds before LoginUi; the null
			// check covers a fragment detached in the meantime.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}
					startActivity(new Intent(getActivity(), LoginUi.class));
					getActivity().finish();
				}
			}, 1500);
		}
	}

	/**
	 * The dialog's button reruns normalLogin, so the user can retry as often as the same failure
	 * repeats.
	 */
	private void retryLoginDialog(String message) {
		showInfoDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				normalLogin();
				dialog.dismiss();
			}
		}, false, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			// Code 0 means success, but the user object must also parse before the login is
			// stored, the app server started and MainUi2 opened.
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				AlarmApplication.getInstance().isLogining = true;
				String userString = JsonUtil.getString(result, "user");
				Object obj = JsonUtil.json2bean(userString, User.class);
				if (obj != null) {
					// 登录成功
					LoginRegResponseUtil.getInstance().handResponseInfo(result, false , true);
					AlarmApplication.getInstance().startAppServer();
					Intent intent = new Intent(getActivity(), MainUi2.class);
					startActivity(intent);
					getActivity().finish();
				}
			} else {
				// 登录失败
				String errorMsg = JsonUtil.getErrorMsg(resultCode);
				// The text falls back to a fixed retry message when none exists for the code;
				// either way the user lands on LoginUi.
				if (errorMsg == null || errorMsg.equals("")) {
					errorMsg = "登录失败，请重试";
				}
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getActivity(), LoginUi.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}
}
