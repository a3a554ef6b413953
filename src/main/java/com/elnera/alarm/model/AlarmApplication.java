/*
 * Holds process-wide state as an Application subclass that code reaches through a static instance
 * set in the constructor. onCreate records portrait screen dimensions into Constant, configures
 * ImageLoader from them, registers a connectivity receiver and loads the last known location.
 * Login credentials, storage account values and the interval are cached in fields and written
 * through to the "account" SharedPreferences file, and getters fall back to that file when their
 * cache is empty. A static list of activities gives the top activity and can finish them all,
 * while login, logout and exit order the push, message service, sharing and per-user data
 * teardown.
 */
package com.elnera.alarm.model;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.MbmImageDownloader;
import com.elnera.alarm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.alarm.broadcast.ScreenActionReceiver;
import com.elnera.alarm.controller.PublishVideoTastManager;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.service.UserService;
import com.elnera.alarm.socket.MessageMinaServer;
import com.elnera.alarm.socket.MessageServer;
import com.elnera.alarm.ui.activity.AlarmAlertActivity;
import com.elnera.alarm.util.CrashHandler;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AlarmApplication extends Application {

	/**
	 * Assigned in the constructor, so getInstance returns this object for the rest of the process
	 * once Android has created the application.
	 */
	private static AlarmApplication instance;//单例
	
	/**
	 * 主界面登录后联网是否刷新炫秀
	 */
	public static boolean refreshAllShow = false;
	
	//炫秀说
	public static String LIMIT_SHOW_BUCKET_NAME = "screech";
	
	/**
	 * Each of these caches a value also saved under its own key in the settings file. Null means
	 * not yet loaded, and the getter then reads the file on every call, returning an empty string
	 * when the key is absent.
	 */
	private String s3Account;
	private String s3Pwd;
	private String s3BucketName;
	private String chatKeyID;
	private String chatKey;
	private String chatBucket;
	private String s3Url;
	
	private String loginEmail;
	private String loginPwd;
	
	public static String versionName;
	/**
	 * Static cache of the logged-in user, filled lazily from UserDao by getLoginUser and replaced
	 * by setUser; clearLoginInfo sets it back to null.
	 */
	private static User user;
	/**
	 * Activities in the order they were added; the last element is treated as the current one.
	 */
	private static List<Activity> activityList = new LinkedList<Activity>();
	/**
	 * 时间间隔
	 */
	private long intervalTime = 0;
	
	/**
	 * 是否离线使用
	 */
	private boolean isOffLineUsing = false;
	/**
	 * 第一次登陆  用于完善资料
	 */
	private boolean isMeiBuMeiLoginFirst = false;
	/**
	 * 是否需要上传图片
	 */
	private boolean isNeedUploadImg = false;
	/**第三方登录头像*/
	private String thirdPlatHeadImgUrl = null;
	private String thirdPlatHeadImgAliName = null;
	/**
	 * 用户个人标签
	 */
	private ArrayList<UserTagModel> userTagModels;
	
	public int statusBarHeight;
	
	/**
	 * Opened lazily by getSettings; logout nulls it, and the next getSettings call then reopens
	 * the same file.
	 */
	private SharedPreferences settings;
	
	/**
	 * Sent as the push alias by initPushService, so it must be set before that call.
	 */
	public int user_id = 0;//用户id，用作推送别名
	
	/**
	 * 是否正在登陆中
	 */
	public boolean isLogining;
	
	//网络状态监听
	private BroadcastReceiver netEventReceiver;
	
	public AlarmApplication(){
		instance = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//注册崩溃处理
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(this);
		
		//存入屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		//横竖屏遇到的坑!
		if (dm.widthPixels < dm.heightPixels) {
			Constant.screenWidth = dm.widthPixels;
			Constant.screenHeight = dm.heightPixels;
		} else {
			Constant.screenWidth = dm.heightPixels;
			Constant.screenHeight = dm.widthPixels;
		}
		
		// Runs after the screen size is stored because initImageLoader clamps its memory cache
		// sizes against Constant.screenWidth and screenHeight.
		initImageLoader(this);
		//注册网络监听
		networkListener();
		//上次定位的经纬度，登录时上传
		LocationUtil.getInstance().initLastKnowLocation();
	}
	private void initStatusBarHeight(){
		//获取aosp中的状态条高度
		Class<?> clazz = null;
		try {
			clazz = Class.forName("com.android.internal.R$dimen");
			Object obj = clazz.newInstance();
			Field field = clazz.getField("status_bar_height");
			int StatusHeightID = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(StatusHeightID);
		} catch (Exception e) {
		}
	}
	/**
	 * 获取全局的settings
	 * @return
	 */
	public SharedPreferences getSettings(){
		// Mode 0 is private mode; the SharedPreferences object is fetched once and reused
		// afterwards.
		if(settings == null){
			settings = getSharedPreferences("account", 0);
		}
		return settings;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Unregisters the receiver registered in networkListener; logout leaves this field set so
		// this call still has it.
		unregisterReceiver(netEventReceiver);
	}
	/**
	 * 开启推送服务
	 */
	public void initPushService(){
		LogUtil.log("initPushService");
		//启动极光推送服务 
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush       
       // 设置通知消息
       JPushInterface.setLatestNotifactionNumber(this, 1);
       //设置别名
       JPushInterface.setAliasAndTags(this, null,null);
       JPushInterface.setAliasAndTags(this,user_id+"",null,new TagAliasCallback() {
			@Override
			public void gotResult(int code, String s, Set<String> set) {
				// Only the success code is logged; every other result code is ignored.
				switch (code) {
					case 0: //成功
						LogUtil.log("setAliasSuccess");
						break;
				}
			}
		});
       Set<String> set = new HashSet<String>();
       set.add("android");
       // filterValidTags may drop tags the push library rejects, so the set is replaced with the
       // filtered result before it is sent.
       set = JPushInterface.filterValidTags(set);
       JPushInterface.setTags(this, set, null);
	}
	
	public static AlarmApplication getInstance(){
		return instance;
	}
	
	/**
	 * 设置登录邮箱
	 */
	public void setLoginEmail(String email){
		loginEmail = email;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("email", email);
		editor.commit();
	}
	
	/**
	 * 获取登录邮箱
	 * @return
	 */
	public String getLoginEmail(){
		// A null or empty cached value triggers a read of the "email" key, defaulting to an empty
		// string, and the result is cached.
		if(StringUtil.isEmptyString(loginEmail)){
			SharedPreferences settings = getSettings();
			loginEmail = settings.getString("email", "");
		}
		return loginEmail;
	}
	/**
	 * 设计登录密码
	 */
	public void setLoginPwd(String pwd){
		loginPwd = pwd;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("pwd", pwd);
		editor.commit();
	}
	/**
	 * 获取登录密码
	 * @return
	 */
	public String getLoginPwd(){
		// Same lazy reload as getLoginEmail, using the "pwd" key.
		if(StringUtil.isEmptyString(loginPwd)){
			SharedPreferences settings = getSettings();
			loginPwd = settings.getString("pwd", "");
		}
		return loginPwd;
	}
	
	public void setS3Account(String s3Account){
		this.s3Account = s3Account;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3Account", s3Account);
		editor.commit();
	}
	public String getS3Account(){
		return s3Account == null ? getSettings().getString("s3Account", "") : s3Account;
	}


	public void setS3Pwd(String s3Pwd){
		this.s3Pwd = s3Pwd;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3Pwd", s3Pwd);
		editor.commit();
	}
	public String getS3Pwd(){
		return s3Pwd == null ? getSettings().getString("s3Pwd", "") : s3Pwd;
	}
	
	public void setS3BucketName(String s3BucketName){
		this.s3BucketName = s3BucketName;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3BucketName", s3BucketName);
		editor.commit();
	}
	public String getS3BucketName(){
		return s3BucketName == null ? getSettings().getString("s3BucketName", "") : s3BucketName;
	}
	
	public void setS3ChatKeyID(String chatKeyID){
		this.chatKeyID = chatKeyID;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3ChatKeyId", chatKeyID);
		editor.commit();
	}
	public String getS3ChatKeyID(){
		return chatKeyID == null ? getSettings().getString("s3ChatKeyId", "") : chatKeyID;
	}
	
	public void setS3ChatKey(String chatKey){
		this.chatKey = chatKey;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3ChatKey", chatKey);
		editor.commit();
	}
	public String getS3ChatKey(){
		return chatKey == null ? getSettings().getString("s3ChatKey", "") : chatKey;
	}
	
	public void setS3ChatBucket(String chatBucket){
		this.chatBucket = chatBucket;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3ChatBucket", chatBucket);
		editor.commit();
	}
	
	public String getS3ChatBucket(){
		return chatBucket == null ? getSettings().getString("s3ChatBucket", "") : chatBucket;
	}
	
	public void setS3Url(String s3Url){
		this.s3Url = s3Url;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putString("s3Url", s3Url);
		editor.commit();
	}
	
	public String getS3Url(){
		return s3Url == null ? getSettings().getString("s3Url", "") : s3Url;
	}
	
	public void setUser(User mUser, String jsonStr){
		// An empty jsonStr means keep the current user's JSON, taken from the cached user or from
		// the one loaded through getLoginUser. If no user exists either, mUser gets the empty
		// value as passed.
		if (StringUtil.isEmptyString(jsonStr)) {
			if (user == null) {
				user = getLoginUser();
			}
			if (user != null) {
				jsonStr = user.getJsonStr();
			}
		}
		mUser.setJsonStr(jsonStr);
		user = mUser;
		// Persists the new user together with its JSON through UserService, so the static cache
		// and storage hold the same user.
		UserService.getInstance().saveLoginUser(user, jsonStr);
	}
	public User getLoginUser(){
		if(user == null){
			// Loaded from UserDao and cached; if the DAO returns null, the next call queries it
			// again.
			user = UserDao.getInstance().getLoginUser();
		} 
		return user;
	}
	
	/**
	 * 是否有登录
	 * @return
	 */
	public boolean isHasLogIn(){
		SharedPreferences settings = getSettings();
		// Defaults to false when the flag was never written.
		return settings.getBoolean("isLogin", false);
	}
	/**
	 * 登录
	 */
	public void setHasLogIn(boolean hasLogIn){
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putBoolean("isLogin", hasLogIn);
		editor.commit();
	}

	/**
	 * 初始化ImageLoader
	 */
	public static void initImageLoader(Context context) {
		int maxImgWidth = 230;
		int maxImgHeight = 480;
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator());
				
		// Each limit is the smaller of the screen dimension and the fixed cap: a 1080x1920 screen
		// gives 230x480, while a screen 200 pixels wide gives width 200.
		maxImgWidth = Constant.screenWidth < maxImgWidth ? Constant.screenWidth
				: maxImgWidth;
	
		maxImgHeight = Constant.screenHeight < maxImgHeight ? Constant.screenHeight
				: maxImgHeight;
		
		config.memoryCacheExtraOptions(maxImgWidth, maxImgHeight);

		config.imageDownloader(new MbmImageDownloader(context))
				.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoaderConfiguration con = config.build();
		// Initialize ImageLoader with configuration. ,
		ImageLoader.getInstance().init(con);
	}
	/**
	 * 	网络监听函数
	 */
	protected void networkListener(){
		IntentFilter netChange = new IntentFilter();
		netChange.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		netEventReceiver = new NetWorkBroadcastReceiver();
		// The receiver stays registered until onTerminate unregisters it.
		registerReceiver(netEventReceiver, netChange);
	}


	public boolean isOffLineUsing() {
		return isOffLineUsing;
	}


	public void setOffLineUsing(boolean isOffLineUsing) {
		this.isOffLineUsing = isOffLineUsing;
	}


	public boolean isMeiBuMeiLoginFirst() {
		return isMeiBuMeiLoginFirst;
	}


	public void setMeiBuMeiLoginFirst(boolean isMeiBuMeiLoginFirst) {
		this.isMeiBuMeiLoginFirst = isMeiBuMeiLoginFirst;
	}


	public boolean isNeedUploadImg() {
		return isNeedUploadImg;
	}


	public void setNeedUploadImg(boolean isNeedUploadImg) {
		this.isNeedUploadImg = isNeedUploadImg;
	}


	public String getThirdPlatHeadImgUrl() {
		return thirdPlatHeadImgUrl;
	}


	public void setThirdPlatHeadImgUrl(String thirdPlatHeadImgUrl) {
		this.thirdPlatHeadImgUrl = thirdPlatHeadImgUrl;
	}


	public String getThirdPlatHeadImgAliName() {
		return thirdPlatHeadImgAliName;
	}


	public void setThirdPlatHeadImgAliName(String thirdPlatHeadImgAliName) {
		this.thirdPlatHeadImgAliName = thirdPlatHeadImgAliName;
	}


	public ArrayList<UserTagModel> getUserTagModels() {
		return userTagModels;
	}


	public void setUserTagModels(ArrayList<UserTagModel> userTagModels) {
		this.userTagModels = userTagModels;
	}

	/**
	 * 获取当前时间间隔
	 */
	public long getIntervalTime(){
		// A zero cache reads the stored value without caching it, so each call reads the file
		// until setIntervalTime stores a nonzero time; a stored 0 or an absent key returns 0.
		if(intervalTime == 0){
			SharedPreferences sp = getSettings();
			return sp.getLong("intervalTime", 0);
		}
		
		return intervalTime;
	}
	/**
	 * 设计当前时间间隔
	 */
	public void setIntervalTime(long time){
		intervalTime = time;
		SharedPreferences settings = getSettings();
		Editor editor = settings.edit();
		editor.putLong("intervalTime", time);
		editor.commit();
	}
	/**
	 * 添加activity
	 */
	public synchronized void addActivity(Activity activity){
		// Adding and removing synchronize on the application object; the reads below do not.
		activityList.add(activity);
	}
	/**
	 * 获取当前的activity
	 */
	public Activity getCurrentActivity(){
		// Returns the most recently added activity still tracked, or null when the list is empty.
		return activityList.size() > 0 ? activityList.get(activityList.size()-1) : null;
	}
	/**
	 * 是否只剩闹钟提醒界面
	 * @return
	 */
	public boolean isAlarmAlertActicity(){
		// True only when exactly one activity is tracked and it is an AlarmAlertActivity; an empty
		// list or any extra activity gives false.
		if(activityList.size() == 1){
			Activity activity = activityList.get(0);
            if (activity instanceof AlarmAlertActivity) {
               return true;
            }
		}
		return false;
	}
	/**
	 * 移除activity
	 */
	public synchronized void removeActivity(Activity activity){
		activityList.remove(activity);
	}
	/**
	 * 获取activity容器的长度
	 */
	public int getActivityListSize() {
		return activityList.size();
	}
	public List<Activity> getActivityList() {
		// Returns the live static list itself, so changes made through it change the tracking.
		return activityList;
	}
	
	public void clearActivityList() {
		int actSize = activityList.size();
		// Finishes activities from newest to oldest, then empties the list; the loop only calls
		// finish and never changes the list while it walks the indices.
		for (int i = actSize - 1; i>= 0; i--) {
			Activity activity = activityList.get(i);
			activity.finish();
		}
		activityList.clear();
	}
	/**
	 * 统计开启
	 * @param activity
	 */
	public void resumeStatService(Activity activity){
		// Pairs with pauseStatService; each one forwards the same activity lifecycle event to both
		// the push and statistics libraries.
		JPushInterface.onResume(activity);
		StatService.onResume(activity);
	}
	/**
	 * 统计暂停
	 * @param activity
	 */
	public void pauseStatService(Activity activity){
		JPushInterface.onPause(activity);
		StatService.onPause(activity);
	}
	/**
	 * 事件统计上传
	 * @param activity		当前页面
	 * @param eventID		事件id
	 * @param eventLabel	事件label（内容）
	 */
	public void onStatEvent(Activity activity,String eventID,String eventLabel){
		StatService.onEvent(activity, eventID, eventLabel);
	}
	/**
	 * 开启服务器
	 */
	public void startAppServer(){
		//极光推送服务停止
		JPushInterface.stopPush(this); 
		//定位，位置变化超过5公里时上传
		LocationUtil.getInstance().getLocation(null);
		//开启消息服务
		Intent msgIntent = new Intent(getInstance(), MessageServer.class);
		// Push notifications are stopped while MessageServer runs, and stopAppService resumes them
		// when it stops the service, so the two delivery paths alternate.
		getInstance().startService(msgIntent);
	}
	
	/***
	 * 关闭消息服务进程
	 */
	public void stopAppService(){
		Log.i("test", "stopAppService");
		//恢复极光推送服务
       JPushInterface.resumePush(this);
       
       stopService(new Intent(this,MessageServer.class));
	}
	
	/**
	 * 销毁所有activity，退出app
	 */
	public void exit(){
		// Stops background work, tears down services and shared data, finishes every tracked
		// activity and only then kills the process, since nothing after the kill call runs.
		ImageLoader.getInstance().stop();
		PublishVideoTastManager.getInstance().stopAllTask();
		destroyData();
		clearActivityList();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * 销毁各种数据
	 */
	public void destroyData(){
		// Also reached from exit; it stops the message service, releases the HTTP helper, location
		// tracking and screen listeners, and resets the shared socket flag.
		stopAppService();
		RestfulHelper.deinit();
		LocationUtil.getInstance().deInit();
		ScreenActionReceiver.clearScreenListenerList();
		MessageMinaServer.isSocketConn = false;
	}
	
	
	/**
	 * 用户登出时的解绑操作
	 */
	public void clearLoginInfo(){
		// Writing null for a string key removes it from the file; the email key is left in place.
		SharedPreferences settings = AlarmApplication.getInstance().getSettings();
		Editor editor = settings.edit();
		editor.putString("pwd", null);
		editor.putInt("userid", 0);
		editor.putString("weiuserid", null);
        editor.putBoolean("isweibologin", false);
        editor.putString("weibopwd", null);
		editor.commit();
		// Clears the per-user preferences file named after the user ID. This needs getLoginUser to
		// return a user, and it must run before deleteLoginUser and the reset of user below, which
		// remove the source of that ID.
		AlarmApplication.getInstance().getSharedPreferences(String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID()), Context.MODE_PRIVATE).edit().clear().commit();
		setHasLogIn(false);//设置为未登录状态
		isLogining = false;
		/**
		 * 清空分享授权
		 */
		 try {
			// Failures while removing either sharing account are printed and otherwise ignored, so
			// the rest of the sign-out still runs.
			ShareSDK.getPlatform(AlarmApplication.getInstance(),
					 								SinaWeibo.NAME).removeAccount(); 
			 ShareSDK.getPlatform(AlarmApplication.getInstance(),QQ.NAME).removeAccount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		UserService.getInstance().deleteLoginUser();
		//清空本地存储的用户信息
		user = null;
	}
	/**
	 * 用户登出，清除用户相应账户登入信息
	 */
	public void logout(){
		//结束所有的进程池
		PublishVideoTastManager.getInstance().stopAllTask();
		
		// clearLoginInfo uses the current user and the settings file, so it runs before the
		// reflective reset below nulls the settings field and the cached values.
		clearLoginInfo();
		
		//停止服务进程
		stopAppService();
		/**
		 * 清空分享授权
		 */
		 try {
			ShareSDK.getPlatform(AlarmApplication.getInstance(),
					 								SinaWeibo.NAME).removeAccount(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//通过反射清空所有非静态字段
		Class<? extends AlarmApplication> c = getClass();
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int modifiers = f.getModifiers();
			// 网络监听仍在注册中，onTerminate时还要用它注销，不清空
			if (Modifier.isStatic(modifiers) || f.getType() == BroadcastReceiver.class) {
				continue;
			}
			f.setAccessible(true);
			try {
				// Primitive fields cannot take null, so set throws IllegalArgumentException for
				// them and it is swallowed; this is why the boolean and long fields are reset
				// explicitly below.
				f.set(this, null);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		intervalTime = 0;
		isOffLineUsing = false;
		isMeiBuMeiLoginFirst = false;
		isNeedUploadImg = false;
		thirdPlatHeadImgUrl = null;
		thirdPlatHeadImgAliName = null;
		/**
		 * 插件：停止推送服务,清空别名
		 */
		JPushInterface.setAlias(this, null, null); 
		JPushInterface.setAliasAndTags(this, null,null);
		// Clears the alias and tags and stops push, undoing what initPushService set up.
		JPushInterface.stopPush(this);
	}
}
