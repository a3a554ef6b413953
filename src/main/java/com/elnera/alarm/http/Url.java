/*
 * Builds the server addresses the app talks to and holds its request path templates. At class
 * load, the alarm.server system property decides between a local server and the built-in default
 * hosts and ports. The path constants carry printf-style placeholders that callers fill with
 * String.format, and many end with Constant.APPID joined in at initialization. getUri and
 * getShareUri join a host, a port and one of these paths into a full URL.
 */
package com.elnera.alarm.http;

import com.elnera.alarm.data.Constant;

public class Url {

    /**
     * 服务器设置：系统属性 alarm.server = "主机:HTTP端口:聊天端口"（接口、分享页面和文件存储共用HTTP端口）；
     * 未设置时使用下面的默认主机和端口
     */
    private static final String[] SERVER = System.getProperty("alarm.server", "").split(":");
    /**
     * Local mode needs exactly three colon-separated parts, for example "h:8080:9000"; an unset
     * property or "h:8080" falls back entirely to the defaults.
     */
    private static final boolean LOCAL = SERVER.length == 3;

    public static final String SERVER_IP    = LOCAL ? SERVER[0] : "chat.example";
    /**
     * The chat port comes from the third part. A non-numeric value makes Integer.valueOf throw
     * during class initialization, so Url cannot load at all.
     */
    public static final Integer SERVER_PORT = LOCAL ? Integer.valueOf(SERVER[2]) : 8001;
    public static final String HOST = LOCAL ? "http://" + SERVER[0] : "http://api.example";
    public static final String SHARE_HOST = LOCAL ? HOST : "http://share.example";
    public static final String PAY_HOST = LOCAL ? HOST : "http://billing.example";

    /**
     * In local mode the payment port and the HTTP port both come from the second part.
     */
    public static final int PAY_PORT = LOCAL ? Integer.parseInt(SERVER[1]) : 9090;

    /**
     * Fixed at 80 in both modes.
     */
    public static final int LIMIT_SHOW_PORT = 80;

    public static final int PORT = LOCAL ? Integer.parseInt(SERVER[1]) : 8002;

    /**
     * In local mode, object storage and media go to the same host and HTTP port as the API.
     */
    public static final String OSS_END_POINT = LOCAL ? HOST + ":" + PORT : "http://oss.aliyuncs.com";

    public static final String MEDIA_HOST = LOCAL ? OSS_END_POINT : "http://media.example";

    /**
     * Paths ending in an appID query take their other values through the request, since they have
     * no placeholders before it.
     */
    public static final String ONE_KEY_REGISTER_URI = "/mbm/screech/user/reg/v1?appID=" + Constant.APPID;

    public static final String THIRDPARTY_REGISTER_URI = "/mbm/user/reg/v2?appID=" + Constant.APPID;

    /**
     * Fifteen placeholders, filled in order: two integers, ten strings, one integer, two strings.
     * Fewer arguments make String.format throw MissingFormatArgumentException, and a non-integer
     * for %d throws IllegalFormatConversionException.
     */
    public static final String LOGIN_URI = "/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s";

    public static final String FORGET_PWD_URI = "/mbm/suggest/sendMailByEmail/%s";

    public static final String S3_URI = "/mbm/screech/user/s3";

    /**
     * UpdateAppHelper.checkUpdate fills the %s with the app version string.
     */
    public static final String UPDATE_CHECK_URI = "/mbm/screech/version/%s/" + Constant.APPID;

    public static final String BANDING_EMAIL_URI = "/mbm/suggest/bindemail/%s/%s";

    public static final String CHANGE_PASSWORD_URI = "/mbm/suggest/updatePwd/%s/%s";

    public static final String DELETE_USER_URI = "/mbm/user/delfriend/%s/" + Constant.APPID;

    public static final String ACCOUNT_INFO_URI = "/mbm/screech/user/vip/info/" + Constant.APPID;

    public static final String FEEDBACK_URI = "/mbm/screech/suggest/submit?appID=" + Constant.APPID;

    public static final String GOODS_INFO_URI = "/mbm/screech/user/goods/" + Constant.APPID;

    /**
     * Absolute page addresses bypass getUri, so local mode does not change them.
     */
    public static final String PRIVATE_HTML = "http://share.example/info/sm_private.html";

    public static final String USE_EXPLAIN_HTML = "http://share.example/info/sm_info.html";

    public static final String HOWTOIMPROVELEVELURL = "http://share.example/info/levelup.html";

    public static final String ILLUSTRATE_URL = "/app/config/server/22";

    public static final String ADD_WEI_BO_URL = "/mbm/user/addsina/%s";

    /**
     * %f prints six decimals and follows the default locale, so the decimal separator can be a
     * comma.
     */
    public static final String UPDATE_LOCATION_URI = "/mbm/user/local/%f/%f/" + Constant.APPID;

    public static final String BUY_SERVICE_URI = "/mbm/vip/orderandroid/%s?appID=" + Constant.APPID;

    public static final String UPDATE_BAIDU_PUSH_INFO = "/mbm/v2/user/baidupush/%s/%s/%s/" + Constant.APPID;

    public static final String UPLOAD_LIMIT_SHOW_URL = "/mbm/screech/video/uploadshare?reviveState=1&appID=" + Constant.APPID;

    public static final String GET_USER_LIMIT_SHOW_URL = "/mbm/share/queryshare/%d/%d/" + Constant.APPID;

    public static final String GET_ALARM_VIDEO_SHOW_BY_TYPE_URL = "/mbm/screech/video /querysharetype/%d/%d/" + Constant.APPID;//按video类型查询分享版本

    public static final String BROWSE_LIMIT_PHOTO_URL = "/mbm/screech/video/browseshare/%s/%d/" + Constant.APPID;

    public static final String PRAISE_LIMIT_SHOW = "/mbm/screech/video/praise/%s/%d/" + Constant.APPID;

    public static final String GET_LIMIT_SHOW_REPLY_URL = "/mbm/screech/video/queryreply/%s/%d/" + Constant.APPID;

    public static final String GET_LIMIT_SHOW_PRAISE_USER_URL = "/mbm/screech/video/querypraise/%s/%d/%d/" + Constant.APPID;

    /**
     * String.format inserts uid, key and content as given, without URL-encoding, so any encoding
     * must be done before formatting.
     */
    public static final String SEND_LIMIT_SHOW_REPLY_URL = "/mbm/screech/video/replypost/?uid=%d&paramKey=%s&content=%s&appID=" + Constant.APPID;

    /**
     * The appID here is a literal value rather than Constant.APPID.
     */
    public static final String UPLOAD_PRIVATE_PHOTO_URL = "/mbm/screech/user/addSecretPhoto?img=%s&appID=SCREECH";

    public static final String UNLOCK_PRIVATE_PHOTO_URL = "/mbm/screech/user/browseSecretPhoto?key=%s&appID=SCREECH";

    public static final String REPORT_LIMIT_SHOW = "/mbm/screech/video/report/%s/%s/%d/" + Constant.APPID;

    public static final String GET_REPLY_NUMBER = "/mbm/screech/video/getDynamicNewsCount/" + Constant.APPID;

    public static final String GET_NEW_REPLY_LIST = "/mbm/screech/video/userreply/%d/" + Constant.APPID;

    public static final String GET_NEW_DYNAMIC_LIST = "/mbm/screech/video/getDynamicNewsList/%d/%d/" + Constant.APPID;

    public static final String MEILIT_STORE = "/user/mobileUserLogin.do?email=%s&password=%s&appID=" + Constant.APPID;

    public static final String GET_MY_VIDEO_LIST = "/mbm/screech/video/getVideoList/%d/%d/" + Constant.APPID;

    /**
     * Unlike most paths this ends in %s with no Constant.APPID suffix, so the caller supplies the
     * last segment itself.
     */
    public static final String GET_MY_SELFIE = "/mbm/screech/selfie/getIssusShareList/%d/%d/%d/%s";

    public static final String GET_USER_INFO = "/mbm/screech/user/getUser/%d/" + Constant.APPID;

    public static final String GET_HOMEPAGE_VIDEO_LST = "/mbm/screech/video/getIssusVideoList/%d/%d/%d/" + Constant.APPID;

    public static final String GET_VIDEO_PRICE_LIST = "/mbm/screech/video/getScreechDaysMappingCostList/%d/%d/" + Constant.APPID;

    public static final String BUY_VIDEO = "/mbm/screech/ video/buyShareClock/%s/%d/%d/%d/" + Constant.APPID;

    /**
     * desc is a string and money and userID are integers, inserted in that order.
     */
    public static final String REQUEST_CUSTOM = "/mbm/screech/custom/askCustomRequest?desc=%s&money=%d&userID=%d&appID=" + Constant.APPID;


    public static final String ADD_FRIEND = "/mbm/screech/user/addfriend/%d/" + Constant.APPID;

    public static final String DEL_FRIEND = "/mbm/screech/user/delfriend/%d/" + Constant.APPID;

    public static final String CHANGE_USERINFO = "/mbm/screech/user/upbase?appID=" + Constant.APPID;

    public static final String GET_FANS_VISITOR_ATTENTION = "/mbm/screech/user/getVisitorOrFans/%d/%d/%d/" + Constant.APPID;

    public static final String DELETE_VIDEO = "/mbm/screech/video/delvideo/%s/%d/" + Constant.APPID;

    public static final String GET_DILLINFOS = "/mbm/screech/video/getIncomeLogList/%s/%d/" + Constant.APPID;

    public static final String GET_CUSTOM_VIDEOS = "/mbm/screech/custom/getCustomVideoList/%d/%d/" + Constant.APPID;

    public static final String GET_CUSTOMVIDEO_DETAILS = "/mbm/screech/custom/getCustomVideoByRcordID/%d/" + Constant.APPID;

    public static final String GET_CUSTOM_APPLY = "/mbm/screech/custom/getCustomRequestList/%d/%d/" + Constant.APPID;

    public static final String GET_CUSTOMVIDEO_REQUEST_DETAILS = "/mbm/screech/custom/getCustomRequestByRcordID/%d/" + Constant.APPID;

    public static final String HANDLE_REUQEST_CUSTOM_APPLY = "/mbm/screech/custom/inspectCustomRequest?appID=" + Constant.APPID;

    public static final String DELETE_CUSTOM_APPLY = "/mbm/screech/custom/delCustomRequest/%d/" + Constant.APPID;


    public static final String LOGOUT_USER = "/mbm/screech/user/logout/" + Constant.APPID;

    public static final String GET_RANK_URL = "/mbm/screech/video/rank/%d/" + Constant.APPID;

    public static final String SEND_GIFT = "/mbm/screech/gift/giveGift/%d/%d/" + Constant.APPID;

    public static final String GET_GIFT_LIST = "/mbm/screech/gift/getUserGift/%d/%d/" + Constant.APPID;

    public static final String GET_GIFT_COUNT_LIST = "/mbm/screech/gift/getUserGiftStat/%d/%d/" + Constant.APPID;

    public static final String GET_RECOVER = "/mbm/screech/suggest/recover/%d/" + Constant.APPID;

    public static final String GET_FORBID = "/mbm/screech/suggest/forbid/%d/" + Constant.APPID;

    public static final String BLACKLIST_URL = "/mbm/screech/suggest/reporttype/%d/%d/" + Constant.APPID;

    public static final String SENDVERSIONANDIMEI = "/mbm/screech/version/visitor/%s/%s/" + Constant.APPID;

    public static final String GETSELFIE = "/mbm/screech/selfie/getSelfieList/%d/" + Constant.APPID;

    public static final String GET_SELFIE_INFO = "/mbm/screech/selfie/getSelfieInfo/%s/%d/" + Constant.APPID;

    public static final String SEND_SELFIE_REPLY_URL = "/mbm/screech/selfie/replypost?uid=%d&paramKey=%s&content=%s&appID=" + Constant.APPID;

    public static final String GET_SELFIE_REPLY_URL = "/mbm/screech/selfie/queryreply/%s/%d/" + Constant.APPID;

    public static final String PRAISE_SELFIE = "/mbm/screech/selfie/praise/%s/%d/" + Constant.APPID;

    public static final String GETALARMLABELVIDEO = "/mbm/screech/video/getVideoTagList/" + Constant.APPID;

    public static final String GETALLSHOWVIDEO = "/mbm/screech/selfie/getShareTagList/" + Constant.APPID;

    public static final String GETSHOWBYTAG = "/mbm/screech/selfie/getSelfListBytagID/%d/%s/" + Constant.APPID;

    public static final String GETALARMTOPVIDEO = "/mbm/screech/video/getTopVideo/%d/%s/%d/" + Constant.APPID;

    public static final String ADDCOLLECTVIDEO = "/mbm/screech/video/addCollectVideo/%s/%d/" + Constant.APPID;

    public static final String DELCOLLECTVIDEO = "/mbm/screech/video/delCollectVideo/%s/%d/" + Constant.APPID;

    public static final String GETCOLLECTVIDEOLIST = "/mbm/screech/video/getCollectVideoList/%d/" + Constant.APPID;

    public static final String COLLECT_ALL = "/mbm/screech/user/batchFriend?appID=" + Constant.APPID;

    public static final String TAST_AWARD = "/mbm/screech/video/getExpValue?appID=" + Constant.APPID;

    public static final String DEL_SELFIE = "/mbm/screech/ selfie /delShare/%s/%s";


    public static final String GANG_SEND_GIFT ="";

    public static final String LIMIT_SHOW_SEND_GIFT = "";

    /**
     * Uses 8002, the same value as the default PORT, so remote calls hit the main API port.
     */
    public static String getUri(String uri) {
        return getUri(uri, 8002);
    }

    /**
     * In local mode the port argument is ignored. Remote getUri("/x", 9090) yields HOST:9090/x,
     * while local mode yields HOST with the configured HTTP port and /x. Paths must start with
     * "/".
     */
    public static String getUri(String uri, int port) {
        return new StringBuilder(HOST).append(":").append(LOCAL ? PORT : port).append(uri).toString();
    }

    /**
     * Follows the same port rule. In local mode SHARE_HOST equals HOST, so the result matches
     * getUri.
     */
    public static String getShareUri(String uri, int port) {
        return new StringBuilder(SHARE_HOST).append(":").append(LOCAL ? PORT : port).append(uri).toString();
    }
}
