/*
 * Runs one GET or POST for a caller and hands the raw response body to its MbmAsyncTaskCb.
 * doInBackground performs the request and onPostExecute inspects the reply. When the server code
 * equals JsonUtil.ERROR_TIMEOUT, it asks LoginTask to log in again and, on success, resends the
 * same request as a fresh task with the same flag, method, callback and flag string.
 */
package com.elnera.alarm.http;

import com.elnera.alarm.util.CountDownTimers;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 通用的HTTP请求任务，session超时时重新登录后重发请求。
 * 
 */
public class MbmAsyncTask extends AsyncTask<String, Integer, String> {

	/** 在发送请求的时候，给请求添加一个标识，好让以后的回调能有唯一的标识 */
	private int requestFlag;

	/** 添加一个请求回调 把回调都交给 各个 需要回调的地方去实现了 */
	private MbmAsyncTaskCb callback;

	/** 请求的URL，请求的时候需要用到 */
	private String url;

	/** 添加一个string flag 标示 */
	private String flagStr = "";

	/** 以后在其他地方设置 超时时间，超时回调 等 */
	private static String timeoutUrl;
	private boolean isGetS3keying;
	private MbmAsyncTaskCb timeoutCallback;
	private int timeoutFlag;
	private RestfulHelper.RequestMethod timeoutMothod;

	/** 选择请求方式get还是post */
	private RestfulHelper.RequestMethod requestMothod;

	/**
	 * 提供一个构造器，给 需要的消息 所需要带的内容赋值
	 * 
	 * 
	 * @param requestFlag
	 *            请求标识参数
	 * @param requestMothod
	 *            请求方式
	 * @param cb
	 *            默认回调函数
	 */
	public MbmAsyncTask(int requestFlag, RestfulHelper.RequestMethod requestMothod, MbmAsyncTaskCb cb) {
		super();
		this.requestFlag = requestFlag;
		this.requestMothod = requestMothod;
		this.callback = cb;

	}

	public MbmAsyncTask( int requestFlag, RestfulHelper.RequestMethod requestMothod, MbmAsyncTaskCb cb,String flagStr ) {
		super();
		this.requestFlag = requestFlag;
		this.requestMothod = requestMothod;
		this.flagStr = flagStr;
		this.callback = cb;
	}

	/**
	 * 在这个方法里使用到原有的restful工具类去使用请求
	 */
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		// The space-stripped URL is kept in the field so the retry after re-login sends exactly
		// this string.
		url = StringUtil.removeAllSpace(params[0]);
		// A null or blank URL skips the request and yields null.
		if (StringUtil.isEmptyString(url)) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "\u8bf7\u6c42\u5931\u8d25\u56e0\u4e3aURL\u4e0d\u5408\u6cd5");
		} else {
			try {
				// Any method other than GET is sent as POST.
				if (requestMothod == RestfulHelper.RequestMethod.GET) {
					result = RestfulHelper.get(url);
				} else {
					result = RestfulHelper.post(url);
				}

			} catch (Exception e) {
				// 连接超时时返回空串而不是null
				if( e.getCause() instanceof ConnectTimeoutException ){
					// Other failures leave result null, so callbacks can tell a connect timeout
					// (empty string) from other errors (null).
					result = "";
				}
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "\u8bf7\u6c42\u5f02\u5e38,\u539f\u56e0:" + e.getMessage());
			}
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "\u8bf7\u6c42\u5f97\u5230\u6570\u636e:" + result);
		}
		return result;
	}

	/**
	 * 在这个方法里面去Http请求的方法里面去获取请求方式，然后判断回调
	 */
	@Override
	protected void onPostExecute(String result) {
		// Null goes straight to the callback; getCode is consulted only for non-null bodies.
		if( result == null ){
			if (callback != null) {
				callback.handleNetWorkData(result, requestFlag, flagStr);
			}
		}else{
			if ( JsonUtil.getCode(result) == JsonUtil.ERROR_TIMEOUT) {
				LogUtil.log(LogUtil.LOG_ENUM.WARN, "HTTP\u7684session\u8d85\u65f6\uff0c\u5373\u5c06\u91cd\u65b0\u767b\u5f55");
				// 重新登录，成功后重发本次请求
				LoginTask.getInstance().runTask(new LoginTask.LoginCallBack() {
	
					@Override
					public void execLoginCb(boolean isLoginResult, int resultCode) {
						if (isLoginResult) {
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "session\u8d85\u65f6\u540e\u91cd\u65b0\u767b\u5f55\u6210\u529f");
							// The retry goes through this same onPostExecute, so another session
							// timeout triggers another login.
							MbmAsyncTask mbmAsyncTask = new MbmAsyncTask(requestFlag, requestMothod, callback, flagStr);
							
							mbmAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							
							CountDownTimers.getInstance().start();  //开启倒计时 job
						} else {
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "session\u8d85\u65f6\u540e\u91cd\u65b0\u767b\u5f55\u5931\u8d25");
							// Reached on a failed re-login, including LoginTask rejecting a
							// concurrent login; the callback then gets the original timeout body.
							// If LoginTask finds no stored password it never calls back, and
							// neither does this task.
							if (callback != null) {
								callback.handleNetWorkData(result, requestFlag, flagStr);
							}
						}
					}
				});
			} else {
				if (callback != null) {
					callback.handleNetWorkData(result, requestFlag, flagStr);
				}
			}
		}
		
		
	}

	@Override
	protected void onPreExecute() {
		// preRequest runs in the pre-execute hook, before the request is sent.
		if (callback != null) {
			callback.preRequest();
		}
	}

	/**
	 * handleNetWorkData gets the raw body, or null or an empty string as above, plus the flag
	 * values given to the constructor so one callback can tell requests apart.
	 */
	public interface MbmAsyncTaskCb {
		public void preRequest();
		public void handleNetWorkData(String result, int requestFlag, String flagStr);
	}

	public enum RESULT_TYPE {
		BEAN, MAP, LIST, STRING
	}
}
