/*
 * Obtains the device position from the Baidu location SDK through one shared instance, keeps the
 * last fix in memory and in SharedPreferences, and reports it to a server after a large move.
 * getLocation starts the client and queues a 20-second timeout on a static Handler. The listener
 * rounds each fix, compares it with the previous point, stores it, notifies the caller's callback
 * and stops the client. The timeout path instead tears the client down and reports failure, and
 * uploads return through handleNetWorkData.
 */
package com.elnera.alarm.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elnera.alarm.http.MbmAsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;

public class LocationUtil implements MbmAsyncTask.MbmAsyncTaskCb{
	
	// 常量，定义地球半径
	private static final double EARTH_RADIUS = 6378137.0;
	
	/**
	 * Set by each getLocation call, so only the latest caller hears the result.
	 */
	private LocationCallBack callBack;
	
	private static final int GET_UPDATE_LOCATION = 1;
	
	private static LocationUtil instance;
	
	/**
	 * True once init has built and registered a client; init does nothing while it is set, and
	 * only deInit clears it.
	 */
	private boolean mLocationInit = false;
	public LocationClient mLocationClient;
	private MyLocationListener mMyLocationListener;
	private double lastKnowLon = 0.0;
	private double lastKnowLat = 0.0;
	
	private static Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			// onReceiveLocation stops the client but leaves this message queued, so this check
			// lets the timeout report failure only while the client is still running.
			if(instance != null && instance.mLocationClient != null && instance.mLocationClient.isStarted())
			{
				instance.deInit();
				if(instance.callBack != null)
				{
					instance.callBack.callBackProc(false);
				}
			}
		}
	};
	
	private LocationUtil()
	{
	}
	
	public static LocationUtil getInstance()
	{
		if(instance == null)
		{
			instance = new LocationUtil();
		}
		return instance;
	}
	
	public void getLocation(LocationCallBack cb)
	{
		LogUtil.log(LogUtil.LOG_ENUM.INFO, "即将获取经纬度。");
		// Cancels a timeout left by an earlier call so it cannot fire against this request.
		handler.removeMessages(GET_UPDATE_LOCATION);
		this.callBack = cb;
		// After the listener stops the client, mLocationInit stays true and init does nothing, so
		// the existing client and its listener are simply restarted.
		if(mLocationClient == null || !mLocationClient.isStarted())
		{
			init();
		}
		mLocationClient.start();
		mLocationClient.requestLocation();
		handler.sendEmptyMessageDelayed(GET_UPDATE_LOCATION, 5*4000);//最多20s内获取经纬度
	}
	
	public void init()
	{
		
		try
		{
			// deInit clears the flag, so the next call builds a client with a registered listener.
			if(!this.mLocationInit)
			{
				this.mLocationInit = true;
				mLocationClient = new LocationClient(AlarmApplication.getInstance()); // 定位SDK
				mMyLocationListener = new MyLocationListener();
				mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
				setLocationOption();
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "初始化百度地图成功。");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "启动百度地图失败。");
		}
		
	}
	
	public void deInit()
	{
		if(mLocationClient != null)
		{
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(mMyLocationListener); // 监听函数
			mLocationInit = false;
		}
	}
	
	private void setLocationOption() {
		try {
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度
			option.setCoorType("gcj02");// 返回的定位结果为gcj02坐标
			option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
			option.setNeedDeviceDirect(false);// 不需要手机机头的方向
			option.setIsNeedAddress(false);
			this.mLocationClient.setLocOption(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public double getLastKnowLon() {
		return lastKnowLon;
	}

	public double getLastKnowLat() {
		return lastKnowLat;
	}

	public void setLastKnowLocation(double lon, double lat) {
		lastKnowLon = lon;
		lastKnowLat = lat;
	}
	
	/**
	 * Loads the point written by saveLocationToCache; a missing key parses from "0.0", and a value
	 * that fails to parse leaves the in-memory point unchanged.
	 */
	public void initLastKnowLocation() {
		SharedPreferences preferences = AlarmApplication.getInstance().getSettings();
		try {
			String lon = preferences.getString("lon", "0.0");
			String lat = preferences.getString("lat", "0.0");
			double dlon = Double.parseDouble(lon);
			double dlat = Double.parseDouble(lat);
			setLastKnowLocation(dlon, dlat);
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "prefrences读取经纬度出错");
		}
	}
	
	/**
	 * Stores each coordinate as its decimal string, the form initLastKnowLocation parses back.
	 */
	public void saveLocationToCache(double lon, double lat) {
		SharedPreferences preferences = AlarmApplication.getInstance().getSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lon", lon+"");
		editor.putString("lat", lat+"");
		editor.commit();
	}
 
	/*
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {
 
		/**
		 * Whatever the outcome, it ends by stopping the client, so the periodic scan set in
		 * setLocationOption does not keep delivering fixes.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null){
				Log.i("test", "onReceiveLocation");
				if(callBack != null) {
					callBack.callBackProc(false);
				}
			}else{
				String strLog = String.format("您当前的位置:经度:%f纬度:%f", location.getLongitude(), location.getLatitude());
				
				LogUtil.log(strLog);
				
				// 保留六位小数，精确到0.1米
				double lon = Math.round(location.getLongitude()*1000000)/1000000.0;
				double lat = Math.round(location.getLatitude()*1000000)/1000000.0;
				
				// Measured before setLastKnowLocation replaces the reference point. With no
				// cached location that point is 0,0, so the first fix is usually uploaded.
				boolean isFar = distanceofTwoPoints(lat, lon, getLastKnowLat(), getLastKnowLon()) > 5;
				setLastKnowLocation(lon, lat);
				if(isFar){
					// 距离超过5公里，上传服务器（上传的是这次的位置）
					updateLocationToServer();
				}
				saveLocationToCache(lon, lat);
				
				if (callBack != null) {
					Log.i("test", "onReceiveLocation");
					callBack.callBackProc(true);
				}
			}
			mLocationClient.stop();
		}

		@Override
		public void onReceivePoi(BDLocation poi) {
			
		}
	}
	
	/**
	 * Receives true after a fix has been handled, false when the listener gets a null location or
	 * the timeout fires first.
	 */
	public interface LocationCallBack {
		void callBackProc(boolean result);
	}
	
	// 两点间距离，以整公里计
	private double distanceofTwoPoints(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double radLng1 = rad(lng1);
		double radLng2 = rad(lng2);
		
		double a = radLat1 - radLat2;
		double b = radLng1 - radLng2;
		
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2), 2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2), 2)));
		s = s * EARTH_RADIUS;
		// Math.round returns a long, so dividing by the long 10000000 truncates to whole
		// kilometres: 5999 m gives 59990000 / 10000000 = 5 and 6000 m gives 6, so the check
		// against 5 in onReceiveLocation passes only from 6 km.
		s = Math.round(s * 10000) / 10000000;
		return s;
	}
	
	private double rad(double d)
	{
		return d * Math.PI / 180.0;
	}
	
	/**
	 * Sends the point just stored by setLastKnowLocation, latitude first, into the format string
	 * from Url.
	 */
	private void updateLocationToServer() {
		String url = Url.getUri(Url.UPDATE_LOCATION_URI);
		String urlString = String.format(url, getLastKnowLat(), getLastKnowLon());
		addAsyncTack(GET_UPDATE_LOCATION, urlString, "", RestfulHelper.RequestMethod.GET);
	}
	
	public void addAsyncTack(int requestFlag, String url, String flagStr, RestfulHelper.RequestMethod method)
	{
		//检查url是否合法
		if(!StringUtil.isEmptyString(url)) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "创建新的下载任务");
			MbmAsyncTask curTask = new MbmAsyncTask(requestFlag, method, this, flagStr);
			curTask.execute(url);
		} else {
			LogUtil.log(LogUtil.LOG_ENUM.INFO+"传入的url非法：" + url);
		}
	}

	@Override
	public void preRequest() {
	
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag, String flagStr) {
		// 处理经纬度上传结果
		int resultCode = JsonUtil.getCode(result);
		// A code of 0 means success; either outcome is only logged, with no retry and no call back
		// to the location caller.
		if (resultCode == 0) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "成功更新经纬度到服务器。");
		} else {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "更新经纬度到服务器失败。");
		}
	}
}
