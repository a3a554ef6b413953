/*
 * Performs a GET or POST and passes the raw body, together with a TextView and a LimitShowInfo
 * supplied at construction, to a MbmAsyncTaskCb of its own. Unlike MbmAsyncTask it has no
 * preRequest hook, logs nothing and never checks for a session timeout, so every outcome goes
 * straight to the callback.
 */
package com.elnera.alarm.http;

import android.widget.TextView;

import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

import org.apache.http.conn.ConnectTimeoutException;

public class TagListAsyncTask  extends AsyncTask<String, Integer, String> {

	/** 在发送请求的时候，给请求添加一个标识，好让以后的回调能有唯一的标识 */
	private int requsetFlag;

	/** 添加一个请求回调 把回调都交给 各个 需要回调的地方去实现了 */
	private MbmAsyncTaskCb callback;

	/** 请求的URL，请求的时候需要用到 */
	private String url;

	/** 选择请求方式get还是post */
	private RestfulHelper.RequestMethod requestMothod;
	
	/**
	 * Returned unchanged through the callback together with limitShowInfo.
	 */
	private TextView textView;
	
	private LimitShowInfo limitShowInfo;

	/**
	 * 提供一个构造器，给 需要的消息 所需要带的内容赋值
	 * 
	 * 
	 * @param requsetFlag
	 *            请求标识参数
	 * @param requestMothod
	 *            请求方式
	 * @param cb
	 *            默认回调函数
	 */
	public TagListAsyncTask(int requsetFlag, RestfulHelper.RequestMethod requestMothod, MbmAsyncTaskCb cb, TextView textView, LimitShowInfo limitShowInfo) {
		super();
		this.requsetFlag = requsetFlag;
		this.requestMothod = requestMothod;
		this.callback = cb;
		this.textView = textView;
		this.limitShowInfo = limitShowInfo;
	}

	/**
	 * 在这个方法里使用到原有的restful工具类去使用请求
	 */
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		// An empty URL after space removal returns null without a request.
		url = StringUtil.removeAllSpace(params[0]);
		if (StringUtil.isEmptyString(url)) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "\u8bf7\u6c42\u5931\u8d25\u56e0\u4e3aURL\u4e0d\u5408\u6cd5");
		} else {
			try {
				if (requestMothod == RestfulHelper.RequestMethod.GET) {
					result = RestfulHelper.get(url);
				} else {
					result = RestfulHelper.post(url);
				}

			} catch (Exception e) {
				// 连接超时时返回空串而不是null
				if( e.getCause() instanceof ConnectTimeoutException ){
					// Other exceptions leave result null, giving the callback null for errors and
					// an empty string for a connect timeout.
					result = "";
				}
			}
		}
		return result;
	}

	/**
	 * 在这个方法里面去Http请求的方法里面去获取请求方式，然后判断回调
	 */
	@Override
	protected void onPostExecute(String result) {
		// Both branches make the same call; the result is never parsed here.
		if( result == null ){
			if (callback != null) {
				callback.handleNetWorkData( requsetFlag, result, textView, limitShowInfo);
			}
		}else{
			if (callback != null) {
				callback.handleNetWorkData( requsetFlag, result, textView, limitShowInfo);
			}
		}
		
		
	}

	/**
	 * The flag comes before the result here, unlike the other task callbacks in this package.
	 */
	public interface MbmAsyncTaskCb {
		public void handleNetWorkData(int requsetFlag, String result, TextView tv, LimitShowInfo info);
	}

	public enum RESULT_TYPE {
		BEAN, MAP, LIST, STRING
	}
}
