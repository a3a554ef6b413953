/*
 * Fetches S3 account settings from the server, one request at a time, and stores them in the
 * AlarmApplication singleton. runTask sets the shared static flag isGetS3Keying and sends a GET
 * through MbmAsyncTask. GetS3KeyCallback clears the flag when the response arrives, decodes the
 * s3Info fields into the application and reports the outcome to the caller's GetS3CallBack.
 */
package com.elnera.alarm.http;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.S3Access;
import com.elnera.alarm.util.Encrypt;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

/**
 * 获取S3的账号信息
 */
public class GetS3InfoTask {

	
	/** 是否正在获取S3中，false，未进行中，可以请求，true，正在请求，不可请求*/
	public static boolean  isGetS3Keying;
	
	/** 回调，账号到手执行刷新数据 */
	private  GetS3CallBack cbBack;
	
	
	/** 不在请求中时才发起请求 */
	public void runTask( GetS3CallBack cbBack ){
		// While a request is pending the call is dropped: the given callback is neither stored nor
		// invoked, so only the first caller hears the result.
		if( !isGetS3Keying ){
			isGetS3Keying = true;
			this.cbBack = cbBack;
			String url = Url.getUri( "/mbm/screech/user/s3" );
			MbmAsyncTask asyncTask = new MbmAsyncTask( 0,RestfulHelper.RequestMethod.GET, new GetS3KeyCallback() );
			asyncTask.execute( url );
		}
	}
	
	
	public class GetS3KeyCallback implements MbmAsyncTask.MbmAsyncTaskCb{

		@Override
		public void preRequest() {
			
		}

		@Override
		public void handleNetWorkData(String jsonStr, int requestFlag, String flagStr ) {
			// Cleared before any parsing so that a later runTask can send again whatever the
			// outcome, including an empty response.
			isGetS3Keying = false;

			if( !StringUtil.isEmptyString(jsonStr) ){
				int resultCode = JsonUtil.getCode(jsonStr);
				if( resultCode == 0 ){
					String s3Str = JsonUtil.getString(jsonStr, "s3Info");
					Object s3ContentObject = JsonUtil.json2bean( s3Str, S3Access.class );
					// If s3Info does not map to an S3Access, no callback is made at all.
					if( s3ContentObject instanceof S3Access ){
						LogUtil.log(LogUtil.LOG_ENUM.INFO,"\u83b7\u53d6S3\u4fe1\u606f\u6210\u529f");
						S3Access  s3a = (S3Access) s3ContentObject;
						//先解密获取到的数据
						AlarmApplication.getInstance().setS3Account(Encrypt.decode( s3a.getKeyID() ));
						AlarmApplication.getInstance().setS3Pwd(Encrypt.decode( s3a.getKey() ));
						AlarmApplication.getInstance().setS3BucketName(Encrypt.decode( s3a.getBucket() ));
						AlarmApplication.getInstance().setS3ChatKeyID(Encrypt.decode( s3a.getScrKeyID() ));
						AlarmApplication.getInstance().setS3ChatKey(Encrypt.decode( s3a.getScrKey() ));
						AlarmApplication.getInstance().setS3ChatBucket(Encrypt.decode( s3a.getScrBucket() ));
						AlarmApplication.getInstance().setS3Url(Encrypt.decode( s3a.getUrl() ));
						// Reports true only after all seven decoded values are stored on the
						// application.
						cbBack.handleS3CallBack( true );
					}
				}else{
					LogUtil.log(LogUtil.LOG_ENUM.ERROR,"\u83b7\u53d6S3\u4fe1\u606f\u5931\u8d25,json="+jsonStr);
					cbBack.handleS3CallBack( false );
				}
			}else{
				// A null or empty body counts as failure; MbmAsyncTask yields null for most
				// request errors and an empty string on a connect timeout.
				cbBack.handleS3CallBack( false );
			}
		}
	}

	public interface GetS3CallBack{
		public void handleS3CallBack( boolean ret );
	}	
	
}
