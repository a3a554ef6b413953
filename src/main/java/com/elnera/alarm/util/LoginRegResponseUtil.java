/*
 * Parses the login or registration response, spreads its parts into the application object,
 * preferences and a cached config file, and later serves that cached config back to the rest of
 * the app. handResponseInfo drives the flow: handUserInfo saves the user and credentials, then
 * handSysConfig writes the whole sysConfig JSON to cacheConfigFile and stores S3 keys, gifts and
 * video settings, and finally the server clock offset, user tags and version info are stored. Gift
 * and share tag lists are parsed from cacheConfigFile on first read and held in static fields
 * shared by every caller. Banner and login reward data are re-read from the file on each call.
 * Settings values are written through preferences and read back with fixed defaults.
 */
package com.elnera.alarm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.LoginReward;
import com.elnera.alarm.model.S3Access;
import com.elnera.alarm.model.ShareTag;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserTagModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class LoginRegResponseUtil {
    /**
     * Single instance handed out by getInstance, created on the first call.
     */
    private static LoginRegResponseUtil configUtil;
    /**
     * Static cache of parsed gifts. It stays null until it is read from cacheConfigFile or
     * replaced by handSysConfig, and once set getAllGiftList does not re-read the file.
     */
    private static List<GiftInfo> giftList = null;
    /**
     * Static cache of share tags, filled lazily by getShareTagsList. It stays null until a
     * non-empty "sharetags" entry parses.
     */
    private static List<ShareTag> shareTagsList = null;

    public static LoginRegResponseUtil getInstance() {
        if (configUtil == null) {
            configUtil = new LoginRegResponseUtil();
        }

        return configUtil;
    }

    /**
     * 获取最新的礼物列表
     *
     * @return
     */
    public List<GiftInfo> getAllGiftList() {
        // Only the first successful load reads the file. A missing file or an empty "gifts" value
        // leaves the cache null, so later calls try again.
        if (giftList == null) {
            byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheConfigFile");
            if (data != null) {
                String giftStr = JsonUtil.getString(StringUtil.newStringUtf8(data), "gifts");
                if (!StringUtil.isEmptyString(giftStr)) {
                    giftList = changeGiftStrToList(giftStr);
                }
            }
        }

        return giftList;
    }

    public List<GiftInfo> getSaleGiftList() {
        List<GiftInfo> saleList = new ArrayList<GiftInfo>();
        List<GiftInfo> allList = getAllGiftList();
        // No gift data yields an empty list rather than null.
        if (allList == null) {
            return saleList;
        }
        for (GiftInfo info : allList) {
            // Status 1 selects gifts on sale; any other status is skipped.
            if (info.getStatus() == 1) {
                saleList.add(info);
            }
        }
        return saleList;
    }

    /**
     * Returns the new list when parsing gives one. On null or an exception the previously cached
     * list is kept and returned, so a bad string never clears existing gifts.
     */
    private List<GiftInfo> changeGiftStrToList(String giftListStr) {
        try {
            List<GiftInfo> list = JsonUtil.json2List(giftListStr, GiftInfo.class);
            if (list != null) {
                giftList = list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return giftList;
    }

    private List<LoginReward> rewardStrToList(String rewardStr) {
        List<LoginReward> rewardList = null;
        try {
            // Parse failures are logged and yield null.
            rewardList = JsonUtil.json2List(rewardStr, LoginReward.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rewardList;
    }

    /**
     * Never returns null: both an unloaded list and an unknown ID give a fresh empty GiftInfo, so
     * callers need no null check.
     */
    public GiftInfo getGiftInfo(int giftID) {
        List<GiftInfo> list = getAllGiftList();
        if (list == null) {
            return new GiftInfo();
        }
        GiftInfo info;
        for (Iterator<GiftInfo> iterator = list.iterator(); iterator.hasNext(); ) {
            info = iterator.next();
            if (info.getGiftID() == giftID)
                return info;
        }
        info = new GiftInfo();
        return info;
    }

    public String getGiftImgUrl(GiftInfo info) {
        // Builds a relative path; for example, img "rose.png" gives "gift/rose.png" where the
        // separator is "/".
        return "gift" + File.separator + info.getImg();
    }

    /**
     * 将分享标签字符串转为列表
     *
     * @param shareTagsStr
     * @return
     */
    private List<ShareTag> changeShareTagsStrToList(String shareTagsStr) {
        // Like changeGiftStrToList, a null or failed parse keeps and returns the earlier cached
        // tags.
        try {
            List<ShareTag> list = JsonUtil.json2List(shareTagsStr, ShareTag.class);
            if (list != null) {
                shareTagsList = list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareTagsList;
    }

    /**
     * 获取服务端标签信息
     *
     * @return
     */
    public List<ShareTag> getShareTagsList() {
        // Loads from the same cacheConfigFile that handSysConfig writes, under the "sharetags"
        // key. handSysConfig never refreshes this cache, so a list loaded once stays for the life
        // of the process.
        if (shareTagsList == null) {
            byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheConfigFile");
            if (data != null) {
                String shareTagsStr = JsonUtil.getString(StringUtil.newStringUtf8(data), "sharetags");
                if (!StringUtil.isEmptyString(shareTagsStr)) {
                    shareTagsList = changeShareTagsStrToList(shareTagsStr);
                }
            }
        }
        return shareTagsList;
    }

    // 获取启用标签
    public List<ShareTag> getActiveShareTagsList() {
        List<ShareTag> activeList = new ArrayList<ShareTag>();
        List<ShareTag> allList = getShareTagsList();
        if (allList == null) {
            return activeList;
        }
        for (ShareTag tag : allList) {
            // Status 1 marks an active tag.
            if (tag.status == 1) {
                activeList.add(tag);
            }
        }
        return activeList;
    }

    /**
     * 获取广告图片
     */
    public HashMap<String, String> getBannerInfo() {
        // Read on every call and not cached. A missing file or an empty "rankingBanner" gives an
        // empty map; otherwise both "img" and "url" keys are put.
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheConfigFile");
        HashMap<String, String> bannerInfoMap = new HashMap<String, String>();
        if (data != null) {
            String bannerStr = JsonUtil.getString(StringUtil.newStringUtf8(data), "rankingBanner");
            if (!StringUtil.isEmptyString(bannerStr)) {
                String img = JsonUtil.getString(bannerStr, "img");
                String url = JsonUtil.getString(bannerStr, "url");
                bannerInfoMap.put("img", img);
                bannerInfoMap.put("url", url);
            }
        }
        return bannerInfoMap;
    }

    /**
     * 处理注册、登陆返回信息
     *
     * @param result
     * @param isOneKeyReg
     * @param isWeiboLogin
     * @return
     */
    public boolean handResponseInfo(String result, boolean isOneKeyReg, boolean isWeiboLogin) {
        // Steps run in order and each gates the next: the user must parse before sysConfig is
        // handled, and version info is saved only if sysConfig also succeeded.
        boolean isSuccess = false;
        try {
            String userStr = JsonUtil.getString(result, "user");
            isSuccess = handUserInfo(userStr, isOneKeyReg, isWeiboLogin);
            if (isSuccess) {
                // 处理参数
                String sysConfig = JsonUtil.getString(result, "sysConfig");
                // A false result here still lets the offset and tags below run, but it blocks the
                // version step.
                isSuccess = handSysConfig(sysConfig);

                // 设置时间差
                long timeNow = JsonUtil.getLong(result, "timeNow");
                // Stores server time minus local time; for example, timeNow 1000500 with a local
                // clock of 1000000 gives an offset of 500.
                AlarmApplication.getInstance().setIntervalTime(timeNow - System.currentTimeMillis());

                // 处理tags
                handTagsInfo(JsonUtil.getString(sysConfig, "shareTags"));
            }
            if (isSuccess) {
                String versionStr = JsonUtil.getString(result, "versionInfo");
                handleVersion(versionStr);
            }

        } catch (Exception e) {
            // An exception leaves isSuccess at its last value, so a throw after handSysConfig
            // returned true still counts as success and starts push.
            e.printStackTrace();
        }

        // Push starts only when the user and config steps reported success.
        if (isSuccess) {
            // 启动推送
            AlarmApplication.getInstance().initPushService();
        }
        return isSuccess;
    }

    /**
     * 处理用户信息
     *
     * @param userStr
     * @param isOneKeyReg
     * @param isWeiboLogin
     * @return
     */
    private boolean handUserInfo(String userStr, boolean isOneKeyReg, boolean isWeiboLogin) {
        boolean handled = false;
        // A null or unparsable user string means nothing is saved and false is returned.
        User user = JsonUtil.json2bean(userStr, User.class);

        if (user != null) {
            AlarmApplication.getInstance().user_id = user.getUserID();
            // The user is set on the application before saveBlackList runs below, because
            // saveBlackList names its preferences file after the logged-in user's ID.
            AlarmApplication.getInstance().setUser(user, userStr);
            LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册成功");

            SharedPreferences preferences = AlarmApplication.getInstance().getSettings();
            SharedPreferences.Editor editor = preferences.edit();

            if (isOneKeyReg) {
                // One-key registration stores an empty email instead of the user's.
                editor.putString("email", "");
            } else {
                editor.putString("email", user.getEmail());
            }

            editor.putString("pwd", user.getPwd());
            editor.putBoolean("isweibologin", isWeiboLogin);
            editor.putInt("userid", user.getUserID());
            editor.commit();

            AlarmApplication.getInstance().setLoginPwd(user.getPwd());
            AlarmApplication.getInstance().setLoginEmail(user.getEmail());

            // Non-Weibo logins write the password again from the application value just set; Weibo
            // logins instead turn off "isCheckVersion".
            if (!isWeiboLogin) {
                if (!StringUtil.isEmptyString(AlarmApplication.getInstance().getLoginPwd())) {
                    editor.putString("pwd", AlarmApplication.getInstance().getLoginPwd());
                }
            } else {
                editor.putBoolean("isCheckVersion", false);
            }
            editor.commit();

            String blackList = JsonUtil.getString(userStr, "blackList");
            JSONArray array = JSONArray.parseArray(blackList);
            // Only a parsable black list is saved; a missing one leaves the stored list as it was.
            if (array != null) {
                saveBlackList(array.toJSONString());
            }

            handled = true;
        }
        return handled;
    }

    /**
     * 处理用户标签信息
     *
     * @param shareTags
     * @return
     */
    private boolean handTagsInfo(String shareTags) {
        boolean hasTags = false;
        ArrayList<UserTagModel> userTagModels = (ArrayList<UserTagModel>) JsonUtil.json2List(shareTags, UserTagModel.class);
        // Only a non-empty list replaces the application's tags; null or empty keeps the current
        // ones.
        if (userTagModels != null && userTagModels.size() > 0) {
            AlarmApplication.getInstance().setUserTagModels(userTagModels);
            hasTags = true;
        }
        return hasTags;
    }

    /**
     * 处理配置文件信息
     *
     * @param sysConfig
     * @return
     */
    private boolean handSysConfig(String sysConfig) {
        boolean isSuccess = false;

        // An empty sysConfig returns false and leaves the cache file untouched.
        if (!StringUtil.isEmptyString(sysConfig)) {
            // 全局静态配置信息
            FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheConfigFile",
                    StringUtil.getBytesUtf8(sysConfig));

            // The file is written before s3Info is checked, so even a config without S3 data
            // replaces the source for cached gifts, tags, banner and rewards.
            String s3Info = JsonUtil.getString(sysConfig, "s3Info");
            S3Access s3Access = JsonUtil.json2bean(s3Info, S3Access.class);
            // Missing S3 data fails the whole step and skips the gifts and the video and photo
            // settings below.
            if (s3Access == null) {
                isSuccess = false;
                return isSuccess;
            }

            AlarmApplication.getInstance().setS3Account(Encrypt.decode(s3Access.getKeyID()));
            AlarmApplication.getInstance().setS3Pwd(Encrypt.decode(s3Access.getKey()));
            AlarmApplication.getInstance().setS3BucketName(Encrypt.decode(s3Access.getBucket()));
            AlarmApplication.getInstance().setS3Url(Encrypt.decode(s3Access.getUrl()));

            // chat
            AlarmApplication.getInstance().setS3ChatKeyID(Encrypt.decode(s3Access.getScrKeyID()));
            AlarmApplication.getInstance().setS3ChatKey(Encrypt.decode(s3Access.getScrKey()));
            AlarmApplication.getInstance().setS3ChatBucket(Encrypt.decode(s3Access.getScrBucket()));

            isSuccess = true;

            // 礼物列表
            String giftStr = JsonUtil.getString(sysConfig, "gifts");
            // Refreshes the static gift cache directly; a bad "gifts" value keeps the old list.
            giftList = changeGiftStrToList(giftStr);

            // 自拍视频配置信息
            int videoCustomCost = JsonUtil.getInt(sysConfig, "videoCustomCost");
            saveVideoCustomCost(videoCustomCost);

            // 自拍视频录制时间
            int videoRecordTime = JsonUtil.getInt(sysConfig, "scrVideoLength");
            // Server lengths come in seconds and are stored in milliseconds; for example, 9
            // becomes 9000, the same as the getter's default.
            saveVideoRecordTime(videoRecordTime * 1000);

            int customVideoRecordTime = JsonUtil.getInt(sysConfig, "scrCustomVideoLength");
            saveCustomVideoRecordTime(customVideoRecordTime * 1000);

            // 自拍视频标签
            String videoTags = JsonUtil.getString(sysConfig, "videoTags");
            saveVideoTags(videoTags);
            // 私聊图片价格
            int secretPhotoCost = JsonUtil.getInt(sysConfig, "secretPhotoCost");
            saveSecretPhotoCost(secretPhotoCost);
        }

        return isSuccess;
    }

    private void saveVideoCustomCost(int videoCustomCost) {
        AlarmApplication.getInstance().getSettings().edit().putInt("videoCustomCost", videoCustomCost).commit();
    }

    public int getVideoCustomCost() {
        // Defaults to 500 when no config has been saved.
        return AlarmApplication.getInstance().getSettings().getInt("videoCustomCost", 500);
    }

    private void saveSecretPhotoCost(int cost) {
        AlarmApplication.getInstance().getSettings().edit().putInt("secretPhotoCost", cost).commit();
    }

    public int getSecretPhotoCost() {
        return AlarmApplication.getInstance().getSettings().getInt("secretPhotoCost", 500);
    }

    private void saveVideoRecordTime(int videoRecordTime) {
        AlarmApplication.getInstance().getSettings().edit().putInt("scrVideoLength", videoRecordTime).commit();
    }

    public int getVideoRecordTime() {
        // Defaults to 9000 ms before any config is saved.
        return AlarmApplication.getInstance().getSettings().getInt("scrVideoLength", 9000);
    }

    private void saveCustomVideoRecordTime(int videoRecordTime) {
        AlarmApplication.getInstance().getSettings().edit().putInt("scrCustomVideoLength", videoRecordTime).commit();
    }

    public int getCustomVideoRecordTime() {
        // Defaults to 60000 ms before any config is saved.
        return AlarmApplication.getInstance().getSettings().getInt("scrCustomVideoLength", 60000);
    }

    private void saveVideoTags(String videoTags) {
        AlarmApplication.getInstance().getSettings().edit().putString("videoTags", videoTags).commit();
    }

    public String getVideoTags() {
        // Defaults to an empty JSON array string.
        return AlarmApplication.getInstance().getSettings().getString("videoTags", "[]");
    }

    public void saveBlackList(String blacklist) {
        // Stored in a preferences file named by the user ID, so it needs a logged-in user and each
        // account keeps its own list.
        SharedPreferences preferences = AlarmApplication.getInstance().getSharedPreferences(String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID()),
                Context.MODE_PRIVATE);
        preferences.edit().putString("blackList", blacklist).commit();
    }

    public String getBlackList() {
        SharedPreferences preferences = AlarmApplication.getInstance().getSharedPreferences(String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID()),
                Context.MODE_PRIVATE);
        return preferences.getString("blackList", "[]");
    }

    /**
     * 保存版本信息，为空时删除缓存
     *
     * @param versionStr
     */
    public void handleVersion(String versionStr) {
        // An empty value deletes the cached version file, so getVersionInfo then returns null.
        if (!StringUtil.isEmptyString(versionStr)) {
            FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheVersionFile",
                    StringUtil.getBytesUtf8(versionStr));
        } else {
            delVersionInfo();
        }
    }

    /**
     * 读取缓存的版本信息
     *
     * @return
     */
    public String getVersionInfo() {
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheVersionFile");
        if (data != null) {
            return StringUtil.newStringUtf8(data);
        } else {
            return null;
        }
    }

    /**
     * 删除缓存的版本信息
     */
    public void delVersionInfo() {
        FileUtil.deleteFolder(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheVersionFile");
    }

    /**
     * 获取登陆送优惠券
     *
     * @return
     */
    public List<LoginReward> getRewardInfo() {
        List<LoginReward> list;
        // Read fresh on each call. Returns null when the file is missing or the "loginReward"
        // value fails to parse.
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + "cacheConfigFile");
        if (data != null) {
            String reward = JsonUtil.getString(StringUtil.newStringUtf8(data), "loginReward");
            list = rewardStrToList(reward);
        } else {
            list = null;
        }
        return list;
    }
}
