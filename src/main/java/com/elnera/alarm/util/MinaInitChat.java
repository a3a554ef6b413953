/*
 * Builds the chat login and heartbeat messages as JSON strings from credentials saved in
 * preferences and keeps them in static fields for later sending. init must run after login has
 * stored "userid", "pwd" and "isweibologin", or the messages carry defaults such as user ID 0.
 * Until init runs, LOGIN and LIVE are null.
 */
package com.elnera.alarm.util;

import android.content.SharedPreferences;

import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;

import org.json.JSONObject;

public class MinaInitChat {
    public static String LOGIN;
    public static String LIVE;
    public static String LOGIN_OUT;

    public static void init() {
        SharedPreferences settings = AlarmApplication.getInstance().getSettings();
        int userID = settings.getInt("userid", 0);
        String pwd = settings.getString("pwd", null);
        String weiToken = settings.getString("weibopwd", null);
        boolean isWeiboLogin = settings.getBoolean("isweibologin", false);

        try {
            // Weibo logins send type 2 with the token saved under "weibopwd"; all others send type
            // 1 with the saved password.
            if (isWeiboLogin) {
                JSONObject login = new JSONObject();
                login.put("msgID", Constant.MSG_ID.LOGIN);
                login.put("appID", Constant.APPID);
                login.put("type", 2);

                JSONObject data = new JSONObject();
                data.put("userID", userID);
                data.put("token", weiToken);
                login.put("data", data);
                LOGIN = login.toString();
            } else {
                JSONObject login = new JSONObject();
                login.put("msgID", Constant.MSG_ID.LOGIN);
                login.put("appID", Constant.APPID);
                login.put("type", 1);

                JSONObject data = new JSONObject();
                data.put("userID", userID);
                data.put("pwd", pwd);
                login.put("data", data);
                LOGIN = login.toString();
            }

            JSONObject live = new JSONObject();
            live.put("msgID", Constant.MSG_ID.LIVE);
            LIVE = live.toString();

        } catch (Exception e) {
            // A failure is only logged, and the static strings keep whatever they held before.
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, e.getMessage());
        }

    }
}
