/*
 * Helpers around fastjson for reading server responses: they convert JSON text to beans or lists,
 * pull single values by key, and map a response's numeric code to a user-facing Chinese message.
 * On empty input every reader returns a neutral value (null, 0, or 1 for getCode) without
 * throwing, and on a parse failure it logs through LogUtil and returns the same value. getCode
 * builds on getObject, and each reader parses the whole string on every call, so reading several
 * keys reparses the text each time.
 */
package com.elnera.alarm.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 *json工具类
 *
 */
public class JsonUtil {


    ////////////////////////////////////////////////////////////
    /// 以下用于解析返回结果中的错误码
    ////////////////////////////////////////////////////////////
    public static final int SUCCESS = 0;// 成功
    /**
     * Response codes compared against the value getCode reads from the "code" key; only some of
     * them have a message in getErrorMsg.
     */
    public static final int FAILED = 1;// 失败

    public static final int ERROR_DB = 2;// 服务器数据库错误
    public static final int ERROR_INPUT = 3;// 用户输入有误
    public static final int ERROR_TIMEOUT = 4;// 超时操作，需要重新登陆
    public static final int ERROR_OPERATION = 6;					// 操作失败，请重试

    public static final int ERROR_EMEIL_USED = 10; // 邮箱被使用
    public static final int ERROR_NO_USER = 11; // 用户不存在
    public static final int ERROR_PWD = 12; // 密码错误
    public static final int ERROR_NOT_FOUND = 13; // 用户名未找到
    public static final int ERROR_CREDITPOINT_SHORTAGE = 14; // 积分不足
    public static final int ERROR_IS_NOT_VIP = 16; // vip未认证
    public static final int ERROR_ACCOUNT_ABNORMAL = 19; // 您的账号已被封停，如有疑问，请联系客服
    public static final int ERROR_NO_MEMBERS_CEILING = 20; // 房间人数未达上限
    public static final int ERROR_MEMBERS_CEILING = 21; // 群成员达到上限

    public static final int ERROR_READY_TICKET = 23; // 已经兑换过代金券
    public static final int ERROR_TICKET = 24; // 已经兑换过其他代金券
    public static final int ERROR_NOT_TICEKT = 25; // 你没有代金券

    public static final int ERROR_WEIBO_AUTHPRIZE = 28; // 微博授权失败
    public static final int ERROR_VIDEO_NO_EXSIT = 29; // 视频不存在
    
    public static final int ERROR_MUST_EMAIL_LOGIN = 46;	//	已绑定邮箱，必须用邮箱登录

    /**
     * Constants in these groups are not in numeric order; matching is by value only, so
     * declaration order carries no meaning.
     */
    public static final int ERROR_HAVE_NO_GANG_CARD = 74;       //没有帮派卡
    public static final int ERROR_DEVICE_DISABLED = 57;       //对不起，你的设备已被封闭
    public static final int ERROR_HAVE_ENOUGH_GROUPER = 77;       //帮派组队人已经够，不能再召唤了！

    //帮派 Response
    public static final int ERROR_NOT_IN_GANG = 64;          //对不起，你已不在该帮派
    public static final int ERROR_TIME_YET_TO_COME = 61;          //帮派召唤时间未到
    public static final int ERROR_HAVE_CREATE_GANG = 63;         //对不起，你已经创建了帮派
    public static final int ERROR_HAVE_NOT_GANG_CARD = 42;       //对不起，你没有购买帮派卡
    public static final int ERROR_GANG_NOT_EXIST = 72;       //对不起，该帮派不存在
    public static final int ERROR_HAVE_JOININ_OTHER_GANG = 65;       //对不起，你已经加入了帮派，请先退出

    /**
     * 解析出错误码对应的提示信息
     *
     * @param code
     * @return
     */
    public static String getErrorMsg(Integer code) {
        String msg = null;
        // Codes without a case, such as ERROR_NOT_FOUND (13), return null, so callers need their
        // own fallback text; FAILED and ERROR_DB share the same network-timeout message.
        switch (code) {
            case SUCCESS:
                msg = "成功";
                break;
            case ERROR_EMEIL_USED:
                msg = "该邮箱已被使用，请使用其它邮箱。";
                break;
            case FAILED:
                msg = "网络连接超时，请检查您的网络状况。";
                break;
            case ERROR_DB:
                msg = "网络连接超时，请检查您的网络状况。";
                break;
            case ERROR_INPUT:
                msg = "您输入的信息错误，请检查。";
                break;
            case ERROR_TIMEOUT:
                msg = "操作超时，请重新登录。";
                break;
            case ERROR_OPERATION:
                msg = "操作失败，请重试。";
                break;
            case ERROR_NO_USER:
                msg = "用户不存在，请检查您输入的账号是否正确。";
                break;
            case ERROR_ACCOUNT_ABNORMAL:
                msg = "您的账号已被封停，如有疑问，请联系客服。";
                break;
            case ERROR_PWD:
                msg = "您输入的密码有误，请重新输入。";
                break;
            case ERROR_WEIBO_AUTHPRIZE:
                msg = "微博授权失败，请重试";
                break;
            case ERROR_MUST_EMAIL_LOGIN:
                msg = "已绑定邮箱，必须用邮箱登录";
                break;
            case ERROR_DEVICE_DISABLED:
                msg = "对不起，你的设备已被封闭";
                break;

            default:
                break;
        }
        return msg;
    }

    /**
     * json字符串转化为javabean对象
     *
     * @param jsonStr
     * @param c
     * @return
     */
    public static <T> T json2bean(String jsonStr, Class<T> c) {
        T result = null;
        // Returns null without parsing when the text is empty or no class is given; a parse error
        // is logged and also yields null.
        if (StringUtil.isEmptyString(jsonStr) || c == null) {
            return result;
        }

        try {
            result = JSON.parseObject(jsonStr, c);
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "不能转化为bean对象：," + "因为：" + e.getMessage());
        }
        return result;
    }

    /**
     * json字符串转化为json数组
     *
     * @param jsonStr
     * @param c
     * @return
     */
    public static <T> List<T> json2List(String jsonStr, Class<T> c) {
        List<T> result = null;
        // Same contract as json2bean: null for empty text, a missing class or a parse error.
        if (StringUtil.isEmptyString(jsonStr) || c == null) {
            return result;
        }

        try {
            result = JSON.parseArray(jsonStr, c);
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "不能转化为json数组：," + "因为：" + e.getMessage());
        }
        return result;
    }

    public static int getCode(String rt) {
        // Starts at 1 (FAILED), so a missing "code" key, unparsable text or a non-Integer value
        // such as the string "0" all count as failure; {"code":0} yields 0.
        int code = 1;

        Object codeObj = getObject(rt, "code");
        if (codeObj instanceof Integer) {
            code = ((Integer) codeObj).intValue();
        }
        return code;
    }

    public static int getInt(String jsonStr, String key) {
         // Stays 0 on empty input or a parse error, which callers cannot tell apart from a real 0
         // value.
         int result = 0;
        if (StringUtil.isEmptyString(jsonStr) || StringUtil.isEmptyString(key)) {
            return result;
        }
        try {
            JSONObject obj = JSON.parseObject(jsonStr);
            if (obj != null) {
                result = obj.getIntValue(key);
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "不能转化为json对象：" + jsonStr + "," + "因为：" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public static long getLong(String jsonStr, String key) {
        long result = 0;
        if (StringUtil.isEmptyString(jsonStr) || StringUtil.isEmptyString(key)) {
            return result;
        }
        try {
            JSONObject obj = JSON.parseObject(jsonStr);
            if (obj != null) {
                // getLong returns a Long that is unboxed into result here; any exception inside
                // the try, including one from unboxing, leaves result at 0.
                result = obj.getLong(key);
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "不能转化为json对象：" + jsonStr + "," + "因为：" + e.getMessage());
        }
        return result;
    }

    public static String getString(String jsonStr, String key) {
        String result = null;
        if (StringUtil.isEmptyString(jsonStr) || StringUtil.isEmptyString(key)) {
            return result;
        }
        try {
            JSONObject obj = JSON.parseObject(jsonStr);
            if (obj != null) {
                // Null is returned on empty input, on a parse error, or when the key has no value.
                result = obj.getString(key);
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "不能转化为json对象：" + jsonStr + "," + "因为：" + e.getMessage());
        }
        return result;
    }

    public static Object getObject(String jsonStr, String key) {
        Object result = null;
        if (StringUtil.isEmptyString(jsonStr) || StringUtil.isEmptyString(key)) {
            return result;
        }
        JSONObject obj = null;
        // Only the parse is inside the try; the lookup runs afterward, and both a key holding JSON
        // null and an absent key yield null.
        try {
            obj = JSON.parseObject(jsonStr);
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "不能转化为json对象：" + jsonStr + "," + "因为：" + e.getMessage());
        }
        if (obj != null && obj.containsKey(key)) {
            result = obj.get(key);
        }

        return result;
    }

}
