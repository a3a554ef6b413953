/*
 * Sends the login request for the stored credentials and applies the server's reply to application
 * state. A lazily created single LoginTask holds the caller's LoginCallBack, while the static
 * isLogining flag keeps at most one login request in flight: runTask sets it and LoginCb clears it
 * as soon as any response arrives. runTask chooses uid or email login, fills the fifteen-slot URL
 * template and sends a GET through MbmAsyncTask. LoginCb parses the reply, hands it to
 * LoginRegResponseUtil, starts the app service and records the first-login flag before calling
 * back.
 */
package com.elnera.alarm.http;

import android.os.Build;

import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

/**
 * 这里就只写登录的请求了，登陆就是个登录，没有什么别的吧。 里面处理登陆返回的一系列工作，通知登陆成功，对返回的数据解析工作。
 */
public class LoginTask {

	/**
	 * 是否在登录时。
	 */
	private static boolean isLogining = false;

	/**
	 * Set by every runTask that is not rejected as busy, so LoginCb reports to the latest accepted
	 * caller.
	 */
	private LoginCallBack callBack;

	/**
	 * First path value of the login URL, telling the server which identifier follows: 2 sends uid
	 * 0 plus the email, 3 sends the uid plus the placeholder N.
	 */
	private static final int LOGIN_TYPE_MAIL = 2;
	private static final int LOGIN_TYPE_UID = 3;


	private static LoginTask instance = null;

	private  LoginTask() {
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static LoginTask getInstance() {
		if (instance == null) {
			instance = new LoginTask();
		}
		return instance;
	}

	public static boolean isLogining() {
		return isLogining;
	}



	/**
	 * 这个方法一直保持着单例.
	 * 
	 * @param cb
	 */
	public void runTask(LoginCallBack cb) {

		// A second login while one is pending fails at once with JsonUtil.ERROR_TIMEOUT as the
		// code; MbmAsyncTask's retry treats this like a failed re-login.
		if (isLogining) {
			cb.execLoginCb(false, JsonUtil.ERROR_TIMEOUT);
			return;
		} else {
			this.callBack = cb;

			// With no stored password the method returns without setting isLogining and without
			// calling cb.
			if (StringUtil.isEmptyString(AlarmApplication.getInstance().getLoginPwd())) { // 当前连密码都为空，则不用多说，直接返回

				return;
			} else {

				isLogining = true;

				// 没有邮箱且未更改过密码时使用uid登录，否则使用邮箱登录。
				int getIsChangePwd = 0;
				User user = AlarmApplication.getInstance().getLoginUser();
				// Needs either a stored user or an email; this check also guarantees
				// getLoginUser() is non-null in the uid branch below, which runs only when the
				// email is empty.
				if (user == null && StringUtil.isEmptyString(AlarmApplication.getInstance().getLoginEmail())) {
					isLogining = false;
					return;
				}
				if (user != null && user.getConfig() != null) {
					getIsChangePwd = user.getConfig().getIsChangePwd();
				}

				// 这几个数值都必须通过一下方式取。
				String uri = "";
				// 使用uid来登录
				if (StringUtil.isEmptyString(AlarmApplication.getInstance().getLoginEmail()) && getIsChangePwd == 0) {
					LogUtil.log("\u767b\u5f55\u8d26\u53f7\uff1a" + AlarmApplication.getInstance().getLoginUser().getUserID());
					// The template has fifteen slots, and the second and thirteenth are %d, so the
					// uid and Utils.getMobileType() must be integral or String.format throws.
					// Example: no email and isChangePwd 0 give
					// login/3/uid/N/password/N/N/lat/lon/...
					uri = Url.getUri("/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s");
					uri = String.format(
							uri,
							LOGIN_TYPE_UID,
							// uid
							AlarmApplication.getInstance().getLoginUser().getUserID(),

							"N",

							// 密码
							AlarmApplication.getInstance().getLoginPwd(),
							
							"N",
							
							"N",
							
							// lat月lon 坐标
							LocationUtil.getInstance().getLastKnowLat(), LocationUtil.getInstance().getLastKnowLon(),
							// 客户端版本号 ，imei号 。设备型号 。系统版本 。
							Utils.getVersionStr(), Utils.getImei(AlarmApplication.getInstance()), Build.MODEL,
							Build.VERSION.RELEASE, Utils.getMobileType(), Constant.APPID,"N");
				} else {
					// Taken when an email exists or isChangePwd is not 0; the uid slot is sent as
					// 0 and the email fills the third slot.
					LogUtil.log("\u767b\u5f55\u8d26\u53f7\uff1a" + AlarmApplication.getInstance().getLoginEmail());
					uri = Url.getUri("/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s");
					uri = String.format(
							uri,
							LOGIN_TYPE_MAIL,
							// uid
							0,
							// 邮箱
							AlarmApplication.getInstance().getLoginEmail(),
							// 密码
							AlarmApplication.getInstance().getLoginPwd(),
							
							"N",
							
							"N",
							
							// lat月lon 坐标
							LocationUtil.getInstance().getLastKnowLat(), LocationUtil.getInstance().getLastKnowLon(),
							// 客户端版本号 ，imei号 。设备型号 。系统版本 。
							Utils.getVersionStr(), Utils.getImei(AlarmApplication.getInstance()), Build.MODEL,
							Build.VERSION.RELEASE, Utils.getMobileType(), Constant.APPID,"N");
				}

				MbmAsyncTask loginTask = new MbmAsyncTask( 0,RestfulHelper.RequestMethod.GET, new LoginCb() );
				loginTask.execute(uri);
			}
		}
	}

	/**
	 * 登录的请求结果处理，处理完结果之后，执行回调。 所有的数据已经由这里处理了
	 * 
	 */
	public class LoginCb implements MbmAsyncTask.MbmAsyncTaskCb {

		@Override
		public void preRequest() {
		}

		@Override
		public void handleNetWorkData(String result, int requestFlag, String flagStr) {
			// Cleared before the code is read, so a new login may start even if this one failed.
			isLogining = false;
			int resultCode = JsonUtil.getCode(result);
			// 处理返回的各项数据。配置各项数据。
			if (resultCode == 0) {
				LogUtil.log("\u767b\u5f55\u6210\u529f\uff01");
				AlarmApplication.getInstance().setHasLogIn(true);
				AlarmApplication.getInstance().isLogining = true;
				String userString = JsonUtil.getString(result, "user");
				Object obj = JsonUtil.json2bean(userString, User.class);
				// A code of 0 whose user field does not map to User is still reported as failure,
				// while hasLogIn stays set from above.
				if (obj != null) {
					LoginRegResponseUtil.getInstance().handResponseInfo(result,false,false);
					// 启动后台服务。
					AlarmApplication.getInstance().startAppServer();
					
					//登录成功，检测是否为首次登录
					int isFistLogin = JsonUtil.getInt(result, "isFistLogin");
					// A value of 1 marks a first login; any other value clears the flag.
					if(isFistLogin==1){
						AlarmApplication.getInstance().setMeiBuMeiLoginFirst(true);
					}else{
						AlarmApplication.getInstance().setMeiBuMeiLoginFirst(false);
					}
					   
					if (callBack != null) {
						callBack.execLoginCb(true, resultCode);
					}
				} else {
					if (callBack != null) {
						callBack.execLoginCb(false, resultCode);
					}
				}
				// 登录失败的处理。
			} else {
				if (callBack != null) {
					callBack.execLoginCb(false, resultCode);
				}
			}
		}
	}

	/**
	 * isOver is true only when the code is 0 and the user parsed; resultCode is the server code,
	 * or ERROR_TIMEOUT when the login was rejected as busy.
	 */
	public interface LoginCallBack {
		public void execLoginCb(boolean isOver, int resultCode);
	}

}
