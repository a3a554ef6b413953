/*
 * Entry screen offering account login, one-key registration and Sina Weibo login. The first two
 * start activities for a result, and a RESULT_OK return sends the user to the main screen. Weibo
 * login runs ShareSDK on a worker thread, and its completion, cancel and error callbacks are
 * forwarded as messages to IndexHandler on the main looper. A completed authorization fills
 * userID, token, userName and gender and sends a GET login request with flag 0, whose response
 * handleNetWorkData turns into stored credentials and navigation, or into a registration prompt on
 * code 11.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.LoginUi;
import com.elnera.alarm.ui.activity.OneKeyRegisterUi;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.util.HashMap;

public class IndexFragment extends BaseFragment implements PlatformActionListener {
    private View normalLogin;
    private View sinaLogin;
    private View registerBtn;
    private IndexHandler indexHandler;
    /**
     * These four fields are filled by IndexHandler from the authorization result and read later
     * when handling the login response.
     */
    private String userID; // 微博用户ID号
    private String userName; // 微博用户名
    private String gender; // 微博性别
    private String token;  // 微博token

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.index_ui, container, false);
        initTitleBar(R.string.registandlogin_title, true, 0);
        indexHandler = new IndexHandler(getActivity().getMainLooper());
        normalLogin = view.findViewById(R.id.normalLogin);
        sinaLogin = view.findViewById(R.id.sinaLogin);
        registerBtn = view.findViewById(R.id.registerBtn);
        normalLogin.setOnClickListener(this);
        sinaLogin.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent;
        switch (view.getId()) {
            case R.id.normalLogin:
                intent = new Intent(getActivity(), LoginUi.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.registerBtn:
                intent = new Intent(getActivity(), OneKeyRegisterUi.class);
                startActivityForResult(intent, 0);
                // Disabled to block a second launch while registration is starting; onResume makes
                // it clickable again when this screen returns.
                registerBtn.setClickable(false);
                break;
            case R.id.sinaLogin:
                showProgress(getActivity(), "", getString(R.string.requestSinaOauth), false);
                // The ShareSDK platform calls run off the main thread, and its results return
                // through the listener callbacks, which post to indexHandler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Platform wechat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
                            wechat.SSOSetting(true);
                            wechat.showUser(null);
                            wechat.setPlatformActionListener(IndexFragment.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }.start();
                break;
        }
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        closeProgress();
        // Progress is closed before this check, so an empty result or a detached fragment still
        // removes the spinner.
        if (StringUtil.isEmptyString(result) || getActivity() == null)
            return;
        int resultCode = JsonUtil.getCode(result);
        if (resultCode == 0) {
            if (requestFlag == 0) {
                String userString = JsonUtil.getString(result, "user");
                User user = JsonUtil.json2bean(userString, User.class);
                if (user != null) {
                    SharedPreferences settings = AlarmApplication.getInstance().getSettings();
                    SharedPreferences.Editor editor = settings.edit();
                    // Saves the Weibo token and user ID with a login flag before handing the
                    // response to LoginRegResponseUtil and starting the app server.
                    editor.putString("weibopwd", token);
                    editor.putBoolean("isweibologin", true);
                    editor.putString("weiuserid", userID);
                    editor.commit();
                    LoginRegResponseUtil.getInstance().handResponseInfo(result, false, true);
                    AlarmApplication.getInstance().startAppServer();
                    gotoMain(0);
                }
            }
        } else {
            if (requestFlag == 0) {// sina登录错误消息
                String errorMsg = JsonUtil.getErrorMsg(resultCode);
                // Falls back to a fixed message when the code has no mapped error text.
                if (errorMsg == null || errorMsg.equals("")) {
                    errorMsg = "登录失败，请重试";
                }
                Toast.makeText(AlarmApplication.getInstance(), errorMsg,
                        Toast.LENGTH_SHORT).show();
                // Code 11 opens registration prefilled with the Weibo ID and name, then drops the
                // stored Weibo authorization so the next attempt authorizes again.
                if (11 == resultCode) {
                    Intent intent = new Intent(getActivity(), OneKeyRegisterUi.class);
                    intent.putExtra("sid", userID);
                    intent.putExtra("userName", userName);
                    startActivity(intent);

                    try {
                        Platform wechat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
                        wechat.removeAccount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getActivity(), "您的微博还未绑定用户，请先注册", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity started from here that returns RESULT_OK leads to the main screen; the
        // request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            gotoMain(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBtn.setClickable(true);
    }

    @Override
    public void onCancel(Platform arg0, int arg1) {
        // Cancel and error both post message 2, which only closes progress and clears the Weibo
        // account.
        indexHandler.sendEmptyMessage(2);
    }

    /**
     * 微博授权请求成功
     */
    @Override
    public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
        // Copies the token, user ID, screen name and gender into a Bundle so IndexHandler can read
        // them on the main thread.
        Message msg = new Message();
        msg.what = 1;
        Bundle b = new Bundle();
        b.putString("token", platform.getDb().getToken());
        b.putString("userID", platform.getDb().getUserId());
        b.putString("userName", arg2.get("screen_name").toString());
        b.putString("gender", arg2.get("gender").toString());
        msg.setData(b);
        indexHandler.sendMessage(msg);

    }

    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        indexHandler.sendEmptyMessage(2);
    }

    /**
     * Bound to the looper passed in, which onCreateView sets to the activity's main looper, so the
     * UI work in handleMessage runs on the main thread.
     */
    @SuppressLint("HandlerLeak")
    public class IndexHandler extends Handler {

        public IndexHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    closeProgress();
                    // The template has 15 placeholders filled in order by the arguments below; the
                    // three %d slots take 1, 0 and the mobile type.
                    String uri = Url.getUri("/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s");
                    Bundle b = msg.getData();
                    userID = b.getString("userID");
                    token = b.getString("token");
                    userName = b.getString("userName");
                    gender = b.getString("gender");
                    showProgress(getActivity(), "", getString(R.string.weibo_login), false);
                    uri = String.format(uri, 1, 0, "N", "N", userID, token,
                            LocationUtil.getInstance().getLastKnowLat(), LocationUtil
                                    .getInstance().getLastKnowLon(), Utils
                                    .getVersionStr(), Utils
                                    .getImei(AlarmApplication.getInstance()), Build.MODEL, Build.VERSION.RELEASE, Utils.getMobileType(), Constant.APPID, "N");
                    // Flag 0 routes the response to the Weibo login branch of handleNetWorkData.
                    addAsyncTack(0, uri, RestfulHelper.RequestMethod.GET);
                    break;
                case 2:
                    closeProgress();
                    try {
                        // Exceptions from clearing the account are ignored, so a failure here
                        // leaves only the closed progress dialog.
                        Platform wechat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
                        wechat.removeAccount();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

}
