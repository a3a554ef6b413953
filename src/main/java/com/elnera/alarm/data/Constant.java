/*
 * Holds process-wide values in one place: static mutable fields that screens share at runtime, and
 * nested classes that group compile-time constants into families. The families cover alarm
 * settings, Handler Message.what codes, instant-message ids and content types, system-user id
 * bounds, preference and cache key names, and file suffixes. Callers read them as
 * Constant.Group.NAME. Nothing here computes or checks anything, so every rule a value implies,
 * such as a range or uniqueness, holds only as far as the code that uses it enforces it.
 */
package com.elnera.alarm.data;

import android.os.Handler;

import com.elnera.alarm.http.Url;

/**
 * The non-final static fields below start at their Java defaults or the shown initializers each
 * time the process starts, and every caller shares them. None is volatile or synchronized, so a
 * write on one thread is guaranteed visible on another only through some other synchronization
 * between them.
 */
public class Constant {

    public static String APPID = "SCREECH";
    /**
     * Stays null until some caller assigns it, so posting to it before then throws
     * NullPointerException.
     */
    public static Handler handler;
    /**
     * Both start at 0 until assigned, so a ratio computed from them before the screen size is
     * stored yields 0, and integer division by either throws ArithmeticException.
     */
    public static int screenWidth, screenHeight;
    /**
     * A boxed Integer that starts null, so comparing it with == against an int, or unboxing it,
     * before assignment throws NullPointerException.
     */
    public static Integer STATE;
    public static String CHAT = "chat";
    public static boolean btnEnabled = true;// 防止多次点击的状态位
    /**
     * Built once by string concatenation when this class is initialized, or at compile time if
     * MEDIA_HOST is itself a constant; it does not follow any later change to MEDIA_HOST.
     */
    public static String DEAFULT_VIDEO_PATH = Url.MEDIA_HOST + "/video/10001/video_121212.mp4";
    public static boolean checkboxState = false;
    public static boolean needToUpdateAccount = false;
    public static boolean ME_SEND_MSG_STATE = false;
    public static boolean USER_MSG_STATE = false;
    public static boolean ANIM_PLAYING = false;//动画正在播放中
    public static boolean UPDATE_VERSION = false;//更新软件
    /**
     * A boxed Boolean that starts true; if it is ever set to null, using it in a condition throws
     * NullPointerException on unboxing.
     */
    public static Boolean canceled = true;
    /**
     * Not final, unlike the nested constants, so these type codes can be reassigned at runtime and
     * are read from the field on each use rather than inlined.
     */
    public static int isTimeMachineType = 0;
    public static int isnotTimeMachine = 1;
    public static int DETAILS_TYPE_ALARM_VIDEO = 0;
    public static int DETAILS_TYPE_SELFIE = 1;

    /**
     * 闹钟相关属性
     */
    public class Alarm {
        /**
         * Like every nested group here, Alarm is an inner (non-static) class, which may hold
         * static final fields only because each one is a compile-time constant; adding any other
         * static member would not compile before Java 16. These constants are inlined into calling
         * classes, so changing a value requires recompiling those classes too.
         */
        public static final String ACTION_ALARM_START = "ELNERA_CLOCK_START";
        public static final String ACTION_UPDATE_ALARM_UI = "UPDATE_ALARM_UI";
        /**
         * Category codes are 0, 1, 2 and 4 with no 3, so code that uses them as array indexes or
         * assumes a dense range must allow for the gap.
         */
        public static final int ALARM_CATEGORY_WORKDAY = 0;
        public static final int ALARM_CATEGORY_ONCE = 1;
        public static final int ALARM_CATEGORY_EVERYDAY = 2;
        public static final int ALARM_CATEGORY_CUSTOM = 4;
        /**
         * The repeat, once and delay types take 0 to 2 and overlap the category values, for
         * example both ONCE constants equal 1, so a category and a type cannot be told apart by
         * value alone.
         */
        public static final int ALARM_TYPE_REPEAT = 0;
        public static final int ALARM_TYPE_ONCE = 1;
        public static final int ALARM_TYPE_DELAY = 2;
        public static final int GET_ALARM_VIDEO_TYPE = 0;
        public static final int GET_ALARM_VIDEO_TYPE2 = 1;
        /**
         * The edit modes 1 to 3 and the time-display modes 1 to 2 share values, so each must be
         * compared only within its own group.
         */
        public static final int MODE_ADD_ALARM = 1;
        public static final int MODE_MODIFY_ALARM = 2;
        public static final int MODE_SETTING_ALARM = 3;
        public static final int MODE_SHOW_SHORT_TIME = 1;
        public static final int MODE_SHOW_LONG_TIME = 2;
    }

    /**
     * handler 用户处理自动登入
     */
    public class BaseWhat {
        /**
         * 100 lies outside the 0 to 5 used by MainWhat, so the two sets can be handled by one
         * Handler without clashing.
         */
        public static final int RELOGIN = 100;
    }


    /**
     * 主界面消息属性
     */
    public class MainWhat {
        /**
         * These are Message.what codes, and each value from 0 to 5 is used once, with 2 declared
         * last; a new code for the same Handler must avoid all six.
         */
        public static final int REFRESH_BUTTOM_MSG = 0;//消息分类红点
        public static final int REFRESH_ACCOUNT_RED_POINT_VISIBLE = 1;//显示账号房间的红点
        public static final int LOGINOUT_REFRESH_BUTTOM_MSG = 3;//退出登录后要让三个界面都刷新
        public static final int REFRESH_ACCOUNT_RED_POINT_INVISIBLE = 4;//隐藏账号栏红点
        public static final int PICTURE_HANDLER_OVER = 5;//图片处理完毕
        public static final int SAVE_POPUP_MESSAGE = 2;//保存热点消息
    }

    /**
     * 消息列表界面处理handler属性
     */
    public class MsgUserWhat {
        /**
         * Values 1 to 4 are each used once, and the declaration order differs from the numeric
         * order.
         */
        public static final int REFRESH_MSGUESRLIST = 3;
        public static final int REFRESH_MSGUESRLIST_UI_NEW = 1;//刷新一个最新消息
        public static final int REFRESH_MSGUESRLIST_TASK_UI = 2;//刷新任务消息
        public static final int REFRESH_REQUEST_CUSTOM_COUNT = 4;//更新请求定制好友
    }

    /**
     * 聊天界面用到的消息属性
     */
    public class ChatWhat {
        /**
         * Codes run in hex from 0x01 to 0x11, that is 1 to 17, with 0x06 unused; the next code
         * after 0x11 would be 0x12, or 18.
         */
        public static final int UPLOAD_FILE = 0x01;// 录音和语音
        public static final int REFRESH_KEY_STATE = 0x02;// 键盘状态位
        public static final int REFRESH_UI = 0x03;// 自身状态
        public static final int REFRESH_PIC = 0x04;// 发送图片
        public static final int REFRESH_VOICE = 0x05;// 录音
        public static final int REFRESH_RECEIVE_MSG = 0x07;// 接收消息
        public static final int REFRESH_NETWORK = 0x08;// 网络状态位
        public static final int REFRESH_LOCATION = 0x09;// 发送位置
        public static final int REFRESH_OTHER_MSG = 0x0a;// 检测聊天界面中的用户信息
        public static final int REFRESH_SEND_MSG_STATE = 0x0b;
        public static final int REFRESH_OFFLINE_MSG = 0x0c;
        public static final int RECORD_OUT_OF_TIME = 0x0d;
        public static final int SHOW_BOTTOM_VIEW = 0x0e;
        public static final int UPDATE_CHAT_STATE = 0x0f;
        public static final int READ_PRIVATE_VIDEO = 0x10;
        public static final int OUT_OF_CHAT = 0x11;
    }

    /**
     * 消息界面各种消息线程ID
     */
    public class MSG_ID {
        /**
         * Ids are not contiguous: 0, 5, 6, 7 and 12, then 100 to 122, 201 to 203 and 500, so a new
         * id must be checked against every one of them.
         */
        public static final int LIVE = 0;// 心跳ID
        public static final int LOVE_MSG = 100;// 喜欢
        public static final int PAIR_MSG = 101;// 匹配
        public static final int GUEST_MSG = 102;// 来访
        public static final int OFFLINE_MSG = 103;// 离线消息
        public static final int OFFLINE_READ_BACK = 104;// 离线消息已经接收回执
        public static final int RELOGIN = 105;// 重新登陆
        public static final int READ_MESSAGE_CLOSE = 106;// 用户关闭页面不再接收消息通知
        public static final int USER_MSG_CLOSE = 107;// 用户关闭与我说话状态栏通知
        public static final int SEND_DRIVER_ID = 6;//匹配到交通线路给服务器发消息
        public static final int NOTICE_MSG = 108;
        public static final int READ_MESSAGE = 7;//推送消息类型

        public static final int PAY_RESULT = 109;//付款成功

        public static final int OPEN_SEND_PIC = 110;//用户是否发图片通知


        public static final int ONLINE_MSG = 202;// 在线消息
        public static final int RECOMMEND_USER = 117;//推荐用户消息

        public static final int NOTICE_MSG_MEW = 119;  //私信消息

        public static final int KEY_INPUT_STATE = 5;//键盘状态位
        public static final int GANG_ONLINE_MSG = 120;//帮派在线消息
        public static final int GANG_OFFLINE_MSG = 121;//帮派离线消息
        public static final int GANG_SEND_MSG_ERROR = 122;//帮派发送消息出错
        public static final int LIMITSHOW_DYNAMIC_MESSAGE = 12;//有人看了你
        /**
         * WEI_BO_LOGIN and LOGIN both equal 201, so a switch over message ids cannot list both as
         * separate cases, and an incoming 201 matches either name.
         */
        public static final int WEI_BO_LOGIN = 201;//微博登陆帐号
        public static final int SYSTEM_MSG = 203;//系统消息
        public static final int LOGIN = 201;//登陆消息
        public static final int SINGLE_CHAT_SYS_MSG = 500;

    }

    /**
     * 系统发送的im的id
     */
    public class MSG_SYS_UID {
        /**
         * The bounds are inclusive: a uid of 8500 lies in both the group range 8000 to 9000 and
         * the overall system range; 9500 is a system id but not a group one; 100001 is neither.
         */
        public static final int MAX_SYS_ID = 100000;//系统id不大于此ID
        public static final int GANG_SYS_ID = 9000;//群系统id不大于此ID
        public static final int GANG_SYS_MIN_ID = 8000;//群系统id最小值
    }

    /**
     * Content types use 1 to 8, 11, 12, 17 to 19, 21 to 26 and -2, while the receipt,
     * exchange-request and file-send status codes reuse 0, 1 and 2. For example, 1 stands for
     * text, send failure, request accepted and file sent, so a value only has meaning within the
     * group it is compared against.
     */
    public class MSG_TYPE {
        /**
         * 普通文本消息
         */
        public static final int TEXT_MSG = 1;
        /**
         * 图片聊天消息
         */
        public static final int PIC_MSG = 2;
        /**
         * 语音消息
         */
        public static final int VOICE_MSG = 3;
        /**
         * 位置信息
         */
        public static final int LOCATION_MSG = 4;
        /**
         * 请求交换图片信息
         */
        public static final int REQUEST_PIX_MSG = 5;
        /**
         * 请求交换位置信息
         */
        public static final int REQUEST_LOCATION_MSG = 6;
        /**
         * 任务消息
         */
        public static final int TEXT_TASK = 7;
        /**
         * 勋章消息
         */
        public static final int TEXT_MEDAL = 8;

        /**
         * 送礼物消息
         */
        public static final int RECEIVER_GIFT = 11;
        /**
         * 视频消息
         */
        public static final int VIDEO_MSG = 12;
        /**
         * 系统屏蔽消息
         */
        public static final int SYS_INTERCEPT = -2;
        /**
         * 服务端发送成功回执
         */
        public static final int SEND_MSG_SUCCESS = 0;
        /**
         * 服务端发送失败回执
         */
        public static final int SEND_MSG_ERROR = 1;
        /**
         * 同意交换请求回执
         */
        public static final int REQUEST_MSG_OK = 1;
        /**
         * 拒绝交换请求回执
         */
        public static final int REQUEST_MSG_CANCEL = 2;
        /**
         * 收到交换消息被拦截的情况
         */
        public static final int REQUEST_MSG_NORMAL = 0;
        /**
         * 帮派文件发送初始化消息
         */
        public static final int FILEMSG_SEND_PER = 0;
        /**
         * 帮派文件发送成功消息
         */
        public static final int FILEMSG_SEND_OK = 1;
        /**
         * 帮派文件发送错误消息
         */
        public static final int FILEMSG_SEND_ERROR = 2;

        /**
         * Video send results continue the file-send status sequence after 0 to 2, using 3 for
         * success and 4 for error.
         */
        public static final int FILEMSG_SENG_VIDEO_SUCCESS = 3;
        public static final int FILEMSG_SENG_VIDEO_ERROR = 4;

        /**
         * 系统推荐用户
         */
        public static final int SYSTEM_RECOMMEND_MSG = 17;
        /**
         * 任务推荐
         */
        public static final int SYSTEM_TASK_MSG = 18;
        /**
         * 勋章推荐
         */
        public static final int SYSTEM_MEDAL_MSG = 19;
        /**
         * 帮派进入申请消息
         */
        public static final int SYSTEM_GROUP_USER_APPLY_MSG = 21;
        /**
         * 帮派信息变更
         */
        public static final int SYSTEM_GROUP_BASE_MSG = 22;
        /**
         * 帮派解散
         */
        public static final int SYSTEM_GROUP_DISSOLVE_MSG = 23;
        /**
         * 审核通过
         */
        public static final int SYSTEM_GROUP_APPLY_PASS_MSG = 24;
        /**
         * 被踢出帮派
         */
        public static final int SYSTEM_GROUP_BE_KICK_MSG = 25;
        /**
         * 奖励常规
         */
        public static final int SYSTEM_GROUP_REWARD_MSG = 26;
    }

    /**
     * 系统通知（msgID 203）的type
     */
    public class SysNoticeType {
        public static final int GIFT = 4;//送礼物
        public static final int PRAISE = 6;//赞了我的晒美图
        public static final int REPLY = 8;//评论我的晒美图或回复我
    }

    /**
     * 美图墙属性
     */
    public class BeautifulPic {
        public static final String PREFERENCES_KEY_PIC_PRAISE = "beautiful.pic.praise";//图片点赞/取消赞
    }


    public class LimitShow {
        /**
         * Lookups match these key strings exactly, so renaming one leaves data already saved under
         * the old text unreachable.
         */
        public static final String PREFERENCES_KEY_LIST_FIRST_NOTICE = "limitshow.list.firstnotice";//限时秀首次登陆显示
        public static final String PREFERENCES_KEY_PAY_KEY = "limitshow.pay.key";//会员充值获得限时秀钥匙显示
        public static final String PREFERENCES_KEY_UPLOAD_FIRST_NOTICE = "limitshow.list.uploadnotice";//限时秀首次上传提示
        public static final String PREFERENCES_KEY_RECORD = "limitshow.record";//购买记录
        public static final String PREFERENCES_KEY_PRAISE_USRE = "limitshow.praise.user";//赞用户
        public static final String LIMIT_SHOW_BLUR_KEYWORD = "limitshow.blur.keyword";  //限时秀模糊关键词
        /**
         * Uses the beautifulpic prefix although it sits in LimitShow, so it cannot collide with
         * the limitshow.* keys above.
         */
        public static final String BEAUTIFUL_KEY_PRAISE_USRE = "beautifulpic.praise.user";// 赞美图用户


        public static final int GET_DYNAMIC_MESSAGES = 1;//获得有人看了你的动态
    }

    public class Video {
        /**
         * 限时秀最大录制时间
         */
        public static final int LIMIT_SHOW_MAX_RECORD_TIME = 9000;
        /**
         * 限时秀显示无wifi提示状片
         */
        public static final String PREFERENCES_KEY_SHOW_NOWIFI_NOTICE = "video.show.nowifi.notice";
        /**
         * 私密视频最大录制时间（单位毫秒）
         */
        public static final int PRIVATE_VIDEO_MAX_RECORD_TIME = 40000;
    }

    /**
     * 系统属性
     *
     */
    public class SYS {
        /**
         * With pages of 20, 45 items take three pages holding 20, 20 and 5.
         */
        public static final int PAGE_SIZE = 20;// 分页大小
        /**
         * A charset name accepted by standard Java APIs such as String.getBytes(String) and
         * URLEncoder.encode(String, String).
         */
        public static final String CHARENCODER = "UTF-8";// 编码
        /**
         * 0 means push is on and 1 means off, the reverse of reading 1 as on.
         */
        public static final int OPEN_PUSH = 0;// 开启推送
        public static final int CLOSE_PUSH = 1;// 关闭推送
        private static final int PAGE_MAX_SIZE = 10;// 分页大小

        public static final String S3_BUCKET_NAME = "s3BucketName";
        public static final String S3_URL = "s3Url";
        public static final String S3_ACCOUNT = "s3Account";
        public static final String S3_PWD = "s3Pwd";
        public static final String S3_CHAT_BUCKET = "s3ChatBucket";
        public static final String S3_CHAT_KEYID = "s3ChatKeyId";
        public static final String S3_CHAT_KEY = "s3ChatKey";
        public static final String S3URL="http://oss.aliyuncs.com";
        public static final String FIRSTOPENMYGIFT="first_open_mygift";
        public static final String FIRSTOPENCHARMMALL="first_open_charmmall";
        /**
         * Has no leading dot, unlike the .jpg, .mp4 and .amr suffixes below, so it can be joined
         * into a name ahead of the extension.
         */
        public static final String PIX_MY_EXPEND = "_s";
        /**
         * 黑名单key
         */
        public static final String BLACKLIST = "blackList";
        /**
         * 利用缓存的用户信息
         */
        public static final String CACHE_ACCOUNT_FILE = "account";
        /**
         * 利用缓存的附近用户信息
         */
        public static final String CACHE_FILE = "nearfile";
        /**
         * 利用缓存的热门用户信息
         */
        public static final String CACHE_HOT_FILE = "hotFile";
        /**
         * 利用缓存的最新用戶信息
         */
        public static final String CACHE_NEW_FILE = "newFile";
        /**
         * 消息
         */
        public static final String CACHE_MSG_FILE = "msgfile";
        /**
         * 程序配置文件
         */
        public static final String CACHE_CONFIG_FILE = "cacheConfigFile";
        /**
         * 勋章配置文件
         */
        public static final String MEDAL_CONFIG_FILE = "medalConfigFile";
        /**
         * 程序版本文件
         */
        public static final String CACHE_VERSION_FILE = "cacheVersionFile";
        /**
         * 最后一次检查软件更新的时间
         */
        public static final String LAST_CHECK_VERSION_TIME = "checkedVersionTime";
        /**
         * 大图后缀
         */
        public static final String PIX_POSTFIX = ".jpg";
        /**
         * 视频后缀
         */
        public static final String VIDEO_POSTFIX = ".mp4";

        /**
         * 音频后缀
         */
        public static final String VOICE_POSTFIX = ".amr";


        /**
         * 修改主页面Tag状态的属性
         */
        public static final String TAB_TYPE = "tabType";

        /**
         * Tab indexes run from 0 to 4 in declaration order, with TAB_ATTRACT last at 4; a value
         * outside 0 to 4 matches no tab.
         */
        public static final int TAB_COLLECT = 0; //关注
        public static final int TAB_MEET = 1; //随机遇见
        public static final int TAB_MSG = 2; //消息
        public static final int TAB_ACCOUNT = 3; //我的帐户
        public static final int TAB_ATTRACT = 4; //热门


        // 账户相关属性

        public static final String PREFERENCES_FILE_ACCOUNT = "account";
        /**
         * PREFERENCES_FILE_ACCOUNT above and CACHE_ACCOUNT_FILE are both "account", so any store
         * keyed by these names treats them as the same file.
         */
        public static final String PREFERENCES_KEY_FIRSTBOOT = "firstboot";
        public static final String PREFERENCES_KEY_USERID = "userid";
        public static final String PREFERENCES_KEY_EMAIL = "email";
        public static final String PREFERENCES_KEY_PWD = "pwd";
        public static final String PREFERENCES_IS_LOGIN = "isLogin";

        public static final String PREFERENCES_KEY_LON = "lon";
        public static final String PREFERENCES_KEY_LAT = "lat";
        public static final String PREFERENCES_IS_WEIBO_LOGIN = "isweibologin";
        public static final String PREFERENCES_IWEIBO_USERID = "weiuserid";
        public static final String PREFERENCES_WEIBO_PWD = "weibopwd";
        /**
         * 检查软件更新的时间间隔
         */
        public static final String PREFERENCES_INTERVAL_TIME = "intervalTime";

        /**
         * 第一次运行的时间
         */
        public static final String PREFERENCES_FRIST_OPEN_TIME = "fristOpenTime";

        /**
         * 发送成功后重置发送次数
         */
        public static final String PREFERENCES_REPLY_NUM = "preferences.reply.num";
        /**
         * 大于3次未回复第4次给予提示
         */
        public static final String PREFERENCES_NEWREPLY_NUM = "preferences.newreply.num";


        /**
         * 发送动态的次数达到了8次后，将不在执行发送。
         */
        public static final String PREFERENCES_DYNAMIC_NUM = "preferences.dynamic.num";

        /**
         * 是否是首次创建快捷方式
         */
        public static final String PREFERENCES_IS_CREATE_SHORTCUT_FIRST_TIME = "isCreateShortcutFirstTime";
        /**
         * 系统默认的推送消息
         */
        public static final String DEFAULT_PUSH_TAG = "android";
        /**
         * 当前软件的版本名称
         */
        public static final String PREFERENCES_CURRENT_VERSION_NAME = "currentVersionName";
        /**
         * 当前软件的版本号
         */
        public static final String PREFERENCES_CURRENT_VERSION_CODE = "currentVersionCode";

        /**
         * 极光绑定推送的tag
         */
        public static final String TEST_PUSH_PREFIX = "";
        /**
         * 帮派新消息标志
         */
        public static final String PREFERENCES_GANG_IS_NEW = "gang_new";
        /**
         * 个人举报
         */
        public static final int DETAIL_TYPE_SELF = 0;
        /**
         * 帮派用户举报
         */
        public static final int DETAIL_TYPE_USER = 1;
        /**
         * 第三方登录类型
         */
        public static final String PREFERENCES_LOGIN_TYPE = "thirdparty_logintype";
        /**
         * 分享权限字段名
         */
        public static final String PREFERENCES_SHARE_AUTH = "share.auth";
        /**
         * 关闭分享
         */
        public static final int CLOSE_SHARE = 0;
        /**
         * 打开分享
         */
        public static final int OPEN_SHARE = 1;

        /**
         * 是否是第一次启动定制收费功能页面
         */
        public static final String VIDEOCUSTOMCOST = "videoCustomCost";

        /**
         * 0.0625 is 1/16; applied to 1080 it gives 67.5, which an int cast truncates to 67.
         */
        public static final double ENCOUNTER_IMG_GAP_PERSENT=0.0625;

        /**
         * Equal to the gap fraction but a separate constant, so changing one leaves the other
         * unchanged.
         */
        public static final double ENCOUNTER_LEFT_IMG_PERSENT=0.0625;

        /**
         * 是否是第一次启动账户账户引导页面
         */
        public static final String PREFERENCES_ACCOUNT_IS_SHOW_GUIDE = "account_is_show_guide";
        /**
         * 是否是第一次启动版本信息引导页面
         */
        public static final String PREFERENCES_VIDEOSHOW_INFO_IS_SHOW_GUIDE = "videoshow_info_is_show_guide";
        /**
         * 是否是第一次进入直播页面
         */
        public static final String PREFERENCES_VIDEOSHOW_IS_SHOW_GUIDE = "videoshow_is_show_guide";
        /**
         * 是否显示开启闹钟说明
         */
        public static final String PREFERENCES_IS_SHOW_START_ALARM_EXPLAIN = "start_alarm_explain";

        /**
         * 获取图片的宽度与高度参数拼接规则
         */
        public static final String GET_IMG_PATH = "getImgPath";
        /**
         * 取名规则
         */
        public static final String ITEM_NAME = "name";


        /**
         * 主界面类名
         */
        public static final String MAINUI_NAME = "com.elnera.mbm.ui.activity.MainUi";
        /**
         * 软件更新信息中取最新版本数据字段
         */
        public static final String SOFT_UPDATE_VERSION = "version";
    }

}
