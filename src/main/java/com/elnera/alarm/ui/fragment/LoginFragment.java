/*
 * Runs the login screen, which offers email and password login through LoginTask and third-party
 * login through ShareSDK authorization for QQ, Wechat and Sina Weibo. For manual login, the fields
 * are validated, repeat taps are blocked with isLogining, and the credentials are stored; the
 * callback then opens the next screen and finishes the activity. Third-party authorization runs on
 * a background thread, and its callbacks are posted as Messages to handleMessage. handleMessage
 * sends a login request with flag 0. On result code 11, handleNetWorkData posts a registration
 * request with flag THIRDPARTYREGISTER. currentPlat, token and userID are shared across these
 * steps and must be set before each response is handled.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.LoginTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.ForgetPwdUi;
import com.elnera.alarm.ui.activity.IndexUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.OneKeyRegisterUi;
import com.elnera.alarm.ui.activity.SetMeibuMeiHeadImgAndNicUi;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

/**
 * 登陆界面,
 * @see LoginFragment#login(String, String)
 *
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener,PlatformActionListener,Handler.Callback{

    private ImageView logo;
    
    private EditText username = null;
    private EditText password = null;
    private TextView forgetPwdButton = null;
    private TextView loginButton = null;
    private TextView registerButton = null;
    
    private ImageView loginByQQ;
    private ImageView loginByWechat;
    private ImageView loginBySinaWebo;

    private static final int THIRDPARTYLOGIN = 100;
    /**
     * Request flag passed to addAsyncTack for third-party registration; handleNetWorkData branches
     * on it to tell the registration reply from the login reply (flag 0).
     */
    private static final int THIRDPARTYREGISTER = 101;
    
    /**
     * Filled from the authorization result in handleMessage case 1, then reused by
     * handleNetWorkData and readyComitData when building and saving the third-party session.
     */
    private String userID;
    private String token;
    private String userName;
    private String gender;
    private String headImg;
    private String thirdPartyHeadImgName;
    /**
     * Set in loginByThirdParty before authorization starts; onComplete and handleNetWorkData map
     * it to a numeric type: Sina Weibo 1, Wechat 4, QQ 5.
     */
    private String currentPlat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	View view=inflater.inflate(R.layout.login_ui, container,false);

        logo = (ImageView) view.findViewById(R.id.login_logo);
        // Logo width is 22% of the display width and height is 1.428 times that, e.g. 1080px wide
        // gives a width of 237 and a height of 338 after int truncation.
        int logo_width = (int)(Utils.getDisplayWidth(this.getActivity()) * 0.22);
        logo.getLayoutParams().width=logo_width;
        logo.getLayoutParams().height=(int)(logo_width*1.428);

        username = (EditText) view.findViewById(R.id.userNameEditText);
        password = (EditText) view.findViewById(R.id.passwordEditText);
        forgetPwdButton = (TextView)view.findViewById(R.id.forgetPwdButton);
        loginButton = (TextView)view.findViewById(R.id.loginButton);
        registerButton = (TextView)view.findViewById(R.id.registerButton);
        
        loginByQQ = (ImageView) view.findViewById(R.id.login_by_qq);
        loginByWechat = (ImageView) view.findViewById(R.id.login_by_wechat);
        loginBySinaWebo = (ImageView) view.findViewById(R.id.login_by_sinawebo);

        // Wrapping the existing label in <u> makes Html.fromHtml return an underlined Spanned for
        // the forgot-password link.
        forgetPwdButton.setText(Html.fromHtml("<u>" + forgetPwdButton.getText() + "</u>"));
        forgetPwdButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginByQQ.setOnClickListener(this);
        loginByWechat.setOnClickListener(this);
        loginBySinaWebo.setOnClickListener(this);
        // 回填上次登录使用的邮箱和密码
        if(!StringUtil.isEmptyString(AlarmApplication.getInstance().getLoginEmail())
        		&& StringUtil.isValidateEmail(AlarmApplication.getInstance().getLoginEmail()) == null){
        	// Prefill happens only when the stored email is non-empty and isValidateEmail returns
        	// null, the same "no error" result validate() requires; focus then jumps to the
        	// password field, with the cursor placed after any stored password.
        	username.setText(AlarmApplication.getInstance().getLoginEmail());
        	password.requestFocus();
        	if(!StringUtil.isEmptyString(AlarmApplication.getInstance().getLoginPwd())){
        		password.setText(AlarmApplication.getInstance().getLoginPwd());
        		password.setSelection(AlarmApplication.getInstance().getLoginPwd().length());
        	}
        }
        // Any editor action on the password field, such as the keyboard's done key, starts login
        // with the trimmed text; returning true consumes the event.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView arg0, int action, KeyEvent arg2) {
				login(username.getText().toString().trim(),
						password.getText().toString().trim());
				return true;
			}
        	
        });
        //输入时去除右侧图标并恢复文字颜色
        username.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, which is cleared on
                // the first edit; both branches reset the text to white and the hint to grey.
                if (username.getCompoundDrawables()[2] != null) {
                    username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    username.setTextColor(Color.WHITE);
                    username.setHintTextColor(0xff555555);
                }else{
                    username.setTextColor(Color.WHITE);
                    username.setHintTextColor(0xff555555);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });
        //输入时去除右侧图标并恢复文字颜色
        password.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (password.getCompoundDrawables()[2] != null) {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    password.setTextColor(Color.WHITE);
                    password.setHintTextColor(0xff555555);
                }else{
                    password.setTextColor(Color.WHITE);
                    password.setHintTextColor(0xff555555);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });
        // An "error" extra on the intent that started this activity is shown in a dialog as soon
        // as the view is built.
        String errorString = this.getActivity().getIntent().getStringExtra("error");
        if(!StringUtil.isEmptyString(errorString)){
        	showInfoDialog(errorString);
        }

        return view;
    }
    
    public void onClick(View v) {
    	super.onClick(v);
    	switch(v.getId()){
    	case R.id.forgetPwdButton:
    		
    		this.getActivity().startActivity(new Intent(this.getActivity(), ForgetPwdUi.class));
    		
    		break;
    	case R.id.loginButton:
    		login(username.getText().toString().trim(),password.getText().toString().trim());
    		break;
    	case R.id.registerButton:
    		
    		// Request code 0; if registration returns RESULT_OK, onActivityResult finishes this
    		// screen too.
    		startActivityForResult(new Intent(this.getActivity(), OneKeyRegisterUi.class), 0);
    		break;
    	case R.id.login_by_qq:
    		loginByThirdParty(QQ.NAME, R.string.requestTencentOauth);
    		break;
    	case R.id.login_by_wechat:
    		loginByThirdParty(Wechat.NAME, R.string.requestWeixinOauth);
    		break;
    	case R.id.login_by_sinawebo:
    		loginByThirdParty(SinaWeibo.NAME, R.string.requestSinaOauth);
    		break;
		default:
			break;
    	}
    }

	/**
	 * Returns true only when both StringUtil checks return null, which they do for valid input; an
	 * invalid email is logged and the password check is skipped.
	 */
	private boolean validate(){
		boolean flag = false;
		if(StringUtil.isValidateEmail(username) != null){
			LogUtil.log("用户输入的email不正确");
		}else if(StringUtil.isValidatePwd(password) == null){
			LogUtil.log("用户输入的登录信息正确");
			flag = true;
		}
		return flag;
	}
	/*
	 * 登陆按钮防止重复点击
	 */
	boolean isLogining = false;
	/**
	 * Ignored while a login is in flight; on success of validate() the button is disabled and the
	 * flag set until the LoginTask callback resets them.
	 */
	public void login(final String userName,final String pwd){
		if(isLogining){
			return;
		}
		if(validate()){
    		loginButton.setClickable(false);
    		isLogining = true;
    		// Credentials are stored before the request is sent, so onCreateView can prefill them
    		// next time this screen is built.
    		AlarmApplication.getInstance().setLoginEmail(userName);
    		AlarmApplication.getInstance().setLoginPwd(pwd);
    		showWaitingDialog(R.string.login_wait, true);
    		LoginTask.getInstance().runTask(new LoginTask.LoginCallBack(){

				@Override
				public void execLoginCb(boolean result,int resultCode) {
					// The guard is released before the getActivity check, so a detached fragment
					// does not stay locked in the logging-in state.
					loginButton.setClickable(true);
					isLogining = false;
					// getActivity is null once the fragment is detached, so all UI work in the
					// callback is skipped in that case.
					if(getActivity() != null){
						dismissWaitingDialog();
						if(result){
							LogUtil.log(LogUtil.LOG_ENUM.INFO,"手动登录成功");
							SharedPreferences.Editor editor=AlarmApplication.getInstance().getSettings().edit();
							editor.putBoolean("isCheckVersion", false);editor.commit();
							getActivity().sendBroadcast(new Intent("UPDATE_ALARM_UI"));
							// The first-login flag decides between the profile setup screen and
							// the main screen.
							if(AlarmApplication.getInstance().isMeiBuMeiLoginFirst()){
								Intent intent = new Intent(getActivity(), SetMeibuMeiHeadImgAndNicUi.class);
								LoginFragment.this.startActivity(intent);
							}else{
								Intent main = new Intent(getActivity(), MainUi2.class);
								LoginFragment.this.startActivity(main);
							}
							// RESULT_OK tells an activity that started this one for a result that
							// login succeeded.
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}else{
							// Falls back to a fixed message when the result code has no mapped
							// error text (null or empty).
							String errorMsg = JsonUtil.getErrorMsg(resultCode);
							if(errorMsg == null || errorMsg.equals("")){errorMsg = "登录失败，请重试";}
							Toast.makeText(LoginFragment.this.getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
						}
					}
					
				}
    			
    		});
    	}else{
    		// A failed validation leaves the button clickable and the guard cleared, so the user
    		// can retry at once.
    		loginButton.setClickable(true);
    		isLogining = false;
    	}
	}

	@Override
	public void onLeftButtonClick() {
		// With at most one activity in the list, there is nothing to return to, so the index
		// screen is opened instead of the default back behaviour.
		if(AlarmApplication.getInstance().getActivityListSize() <= 1){
			
			this.getActivity().startActivity(new Intent(this.getActivity(), IndexUi.class));
			this.getActivity().finish();
		}else{
			super.onLeftButtonClick();
		}
		
	}

	@Override
	public boolean onBackPressed() {
		
		AlarmApplication.getInstance().clearActivityList();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the register screen means the user is signed in, so this screen
		// forwards the result and closes.
		if(resultCode==Activity.RESULT_OK){
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		 if(getActivity()!=null){
			int resultCode = JsonUtil.getCode(result);
			// Flag 0 is the third-party login sent from handleMessage: code 0 saves the session,
			// 11 triggers registration, any other code shows a failure toast.
			if(requestFlag == 0){
				if(resultCode==0){
					closeProgress();
					
					String userString = JsonUtil.getString(result, "user");
					Object user=JsonUtil.json2bean(userString, User.class);
					
					if (user!=null) {
						SharedPreferences settings=AlarmApplication.getInstance().getSettings();
						SharedPreferences.Editor editor=settings.edit();
						// A platform that matches none of the three names keeps the default type
						// 1.
						int type=1;
						if (currentPlat.equals(SinaWeibo.NAME)) {
							type=1;
						}else if (currentPlat.equals(Wechat.NAME)) {
							type=4;
						}else if (currentPlat.equals(QQ.NAME)) {
							type=5;
						}
						editor.putInt("thirdparty_logintype", type);
						// The platform token and user id are saved with the login type so the
						// third-party session can be restored from settings.
						editor.putString("weibopwd", token);
						editor.putBoolean("isweibologin", true);
						editor.putString("weiuserid", userID);
						editor.commit();
						// The full response is handed to LoginRegResponseUtil before the app
						// server starts and the main screen opens.
						LoginRegResponseUtil.getInstance().handResponseInfo(result, false,true);
						AlarmApplication.getInstance().startAppServer();
						gotoMain(0);
					}
				}else if (11==resultCode) {
					// 第三方账号未注册，先注册
					int type=1;
					if (currentPlat.equals(SinaWeibo.NAME)) {
						type=1;
					}else if (currentPlat.equals(Wechat.NAME)) {
						type=4;
					}else if (currentPlat.equals(QQ.NAME)) {
						type=5;
					}
					// The account is unknown to the server, so the authorized profile is sent to
					// the registration URI instead; the progress dialog stays open until that
					// reply arrives.
					AlarmApplication.getInstance().setThirdPlatHeadImgUrl(headImg);
					// readyComitData returns parameters beginning with "&", which are appended
					// straight onto the registration URI.
					String urlString=Url.getUri(Url.THIRDPARTY_REGISTER_URI)+readyComitData(type);
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "提交注册url："+Url.getUri(Url.THIRDPARTY_REGISTER_URI));
					addAsyncTack(THIRDPARTYREGISTER, urlString, RestfulHelper.RequestMethod.POST);
				}else {
					closeProgress();
					Toast.makeText(this.getActivity(), "登录失败~", Toast.LENGTH_SHORT).show();
				}
			}else if (requestFlag==THIRDPARTYREGISTER) {
				// The progress dialog is closed before either outcome of the registration reply is
				// handled.
				closeProgress();
				if(resultCode==0){
					String userString = JsonUtil.getString(result, "user");
					Object user=JsonUtil.json2bean(userString, User.class);
					
					if (user!=null) {
						SharedPreferences settings=AlarmApplication.getInstance().getSettings();
						SharedPreferences.Editor editor=settings.edit();
						int type=1;
						if (currentPlat.equals(SinaWeibo.NAME)) {
							type=1;
						}else if (currentPlat.equals(Wechat.NAME)) {
							type=4;
						}else if (currentPlat.equals(QQ.NAME)) {
							type=5;
						}
						editor.putInt("thirdparty_logintype", type);
						editor.putString("weibopwd", token);
						editor.putBoolean("isweibologin", true);
						editor.putString("weiuserid", userID);
						editor.commit();
						LoginRegResponseUtil.getInstance().handResponseInfo(result, false,true);
						AlarmApplication.getInstance().startAppServer();
						gotoMain(0);
					}
				}else {
					Toast.makeText(this.getActivity(), "登录失败~", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	private String readyComitData(int type){
		// The image name is the bucket name, "_", the absolute value of a random UUID hash, and
		// ".jpg", e.g. bucket "b" and hash -12345 give "b_12345.jpg"; it is stored on the
		// application and sent as img.
		thirdPartyHeadImgName=AlarmApplication.getInstance().getS3BucketName()+"_"+Math.abs(UUID.randomUUID().hashCode())+".jpg";
		AlarmApplication.getInstance().setThirdPlatHeadImgAliName(thirdPartyHeadImgName);
		StringBuilder stringBuilder=new StringBuilder();
		stringBuilder.append("&type="+type);
		// Only token, openID and uname go through encodeParam; the other values are appended as
		// they are.
		stringBuilder.append("&token="+encodeParam(token));
		stringBuilder.append("&openID="+encodeParam(userID));
		stringBuilder.append("&uname="+encodeParam(userName));
		int sex;
		// Gender "m" maps to sex 1; any other value, including null, maps to 2.
		if ("m".equals(gender)) {
			sex=1;
		}else {
			sex=2;
		}
		stringBuilder.append("&sex="+sex);
		stringBuilder.append("&img="+thirdPartyHeadImgName);
		stringBuilder.append("&imei="+Utils.getImei(getActivity()));
		stringBuilder.append("&version="+Utils.getVersionStr());
		stringBuilder.append("&phoneModel="+android.os.Build.MODEL);
		stringBuilder.append("&os="+android.os.Build.VERSION.RELEASE);
		stringBuilder.append("&netType="+Utils.getMobileType());
		stringBuilder.append("&appID="+Constant.APPID);
		return stringBuilder.toString();
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding; if UTF-8 were unsupported,
	 * the raw string is returned unencoded.
	 */
	private static String encodeParam(String value){
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	private void loginByThirdParty(final String platName,int tip){
		// currentPlat must be set before authorize, because onComplete reads it to choose the
		// platform type.
		currentPlat=platName;
		showProgress(this.getActivity(), "",getString(tip), false);
		new Thread(){
			public void run() {
				try {
					// The authorization call runs on a new thread; removeAccount and
					// removeCookieOnAuthorize(true) drop any earlier session so the user
					// authorizes afresh.
					Platform plat = ShareSDK.getPlatform(getActivity(), platName);
					plat.removeAccount();
					ShareSDK.removeCookieOnAuthorize(true);
					// The listener is registered before authorize so that onComplete, onError and
					// onCancel reach this fragment.
					plat.setPlatformActionListener(LoginFragment.this);
							plat.authorize();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// arg1 carries the outcome (1 complete, 2 error, 3 cancel) and arg2 the platform type; the
		// profile fields travel in a Bundle so handleMessage can do UI work through UIHandler.
		Message msg = new Message();
		msg.arg1 = 1;
		if (currentPlat.equals(SinaWeibo.NAME)) {
			msg.arg2=1;
		}else if (currentPlat.equals(Wechat.NAME)) {
			msg.arg2=4;
		}else if (currentPlat.equals(QQ.NAME)) {
			msg.arg2=5;
		}
		Bundle b = new Bundle();
		b.putString("token", plat.getDb().getToken());
		b.putString("userID", plat.getDb().getUserId());
		b.putString("userName", plat.getDb().getUserName());
		b.putString("gender", plat.getDb().getUserGender());
		b.putString("headerImg", plat.getDb().getUserIcon());
		msg.setData(b);
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Message msg = new Message();
		msg.arg1 = 2;
		UIHandler.sendMessage(msg, this);	
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		UIHandler.sendMessage(msg, this);	
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1) {
            case 1: { //授权完成
                    closeProgress();
                    showProgress(getActivity(), "", "授权成功,正在登录~", false);
                    // The template has 15 placeholders, filled in order: type, 0, "N", "N",
                    // userID, token, latitude, longitude, version, IMEI, model, OS release, mobile
                    // type, app ID and "N"; the 13th is %d, so getMobileType must yield an
                    // integer.
                    String urlString = Url.getUri("/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s");
                    Bundle b = msg.getData();
                    // The fields are kept because readyComitData reuses them if the server answers
                    // code 11.
                    userID=b.getString("userID");
                    token=b.getString("token");
                    userName=b.getString("userName");
                    gender=b.getString("gender");
                    headImg=b.getString("headerImg");
                    urlString = String.format(urlString, msg.arg2,0,"N","N",userID,token,LocationUtil.getInstance().getLastKnowLat(),LocationUtil.getInstance().getLastKnowLon(),
                    		Utils.getVersionStr(),Utils.getImei(AlarmApplication.getInstance()),android.os.Build.MODEL,android.os.Build.VERSION.RELEASE,Utils.getMobileType(),Constant.APPID,"N");
                    // Flag 0 routes the reply to the login branch of handleNetWorkData.
                    addAsyncTack(0, urlString, RestfulHelper.RequestMethod.GET);
            } break;
            case 2: { //授权错误
                    closeProgress();
                    Toast.makeText(getActivity(), "授权失败" , Toast.LENGTH_LONG).show();
            } break;
            case 3: { //授权取消
                    closeProgress();
                    Toast.makeText(getActivity(), "授权失败" , Toast.LENGTH_LONG).show();
                    try {
						// On cancel, the Sina Weibo account is removed whatever currentPlat is,
						// and any exception is ignored.
						Platform plat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
						plat.removeAccount();
					} catch (Exception e) {
						
					}
            } break;
		}
		return false;
	}
	
}
