/*
 * Background task that uploads one local file to the object store with a signed HTTP PUT and
 * reports the result on the UI thread. runTask checks that storage info exists before executing.
 * doInBackground sends the file's bytes and, on success, can move the local file to a new cache
 * path. It returns a map from success flag to message, which onPostExecute logs and forwards to
 * the callback.
 */
package com.elnera.alarm.http;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileUploadTask extends AsyncTask<String, Integer, Map<Boolean, String>> {

	public interface FileUploadCb {
		void execFileUploadCb(boolean isSucc, String msg, String bucketName);

		public void publishProgress(long currentSize,long totalSize);
	}

	/** 回调接口实例 */
	private FileUploadCb callback = null;
	private String uploadFileName;

	/** 构造器 */
	public FileUploadTask(FileUploadCb instance) {
		this.callback = instance;
	}

	@Override
	protected void onPostExecute(Map<Boolean, String> result) {
		super.onPostExecute(result);
		// Calls the callback once per map entry with uploadFileName, which is only set in
		// doInBackground. A null result is reported as a network failure.
		if (null != result) {
			Iterator<Boolean> iterator = result.keySet().iterator();
			while (iterator.hasNext()) {
				boolean k = iterator.next();
				LogUtil.log(k ? LogUtil.LOG_ENUM.INFO : LogUtil.LOG_ENUM.ERROR, result.get(k));
				if (null != callback) {
					callback.execFileUploadCb(k, result.get(k), uploadFileName);
				}
			}
		}
		else {
			if (null != callback) {
				callback.execFileUploadCb(false, "网络出错", uploadFileName);
			}
		}
	}

	public void runTask(String... params) {
		// When storage info is missing, the callback fires at once and the task never runs.
		if (Utils.isS3InfoExist() == false) {
			if (null != callback) {
				callback.execFileUploadCb(false, "上传文件失败，因为获取S3信息失败", uploadFileName);
			}
		}
		else {
			this.execute(params);
		}
	}

	@Override
	protected Map<Boolean, String> doInBackground(String... params) {
		Map<Boolean, String> result = new HashMap<Boolean, String>();
		// params[0] is the local file path and params[1] the object name. params[2] optionally
		// overrides the default bucket, and params[3] gives the path to move the file to after a
		// successful upload.
		if (null == params ||
				params.length<2||
				StringUtil.isEmptyString(params[0])||
				StringUtil.isEmptyString(params[1])) {
			result.put(false, "上传失败，传入的参数不正确");
			return result;
		}
		String cacheFilePath = params[0];
		String newCacheFilePath="";
		uploadFileName = params[1];
		String bucket = AlarmApplication.getInstance().getS3BucketName();
		if(params.length>=3){
			bucket = params[2];
		}
		if(params.length>=4){
			newCacheFilePath = params[3];
		}

		try {
			HttpClient client = new DefaultHttpClient();
			//params的第0项为文件路径，第1项为要生成的文件名称

			String filePath = "/" + bucket + "/" + uploadFileName;
			// Example: bucket b and name u1/p.jpg give resource /b/u1/p.jpg and query x-user=u1.
			// The signature covers the resource path without the query, and the Host header is the
			// endpoint text after "://".
			String url = Url.OSS_END_POINT + filePath+"?x-user="+ uploadFileName.split("/")[0];
			HttpPut httpPut = new HttpPut(url);
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);//设置超时请求
			String date = Utils.getGMTDate(new Date());
			String signed = Utils.generateAuthorization(AlarmApplication.getInstance().getS3Account(), AlarmApplication.getInstance().getS3Pwd(), "PUT", "", "application/octet-stream", date, "", filePath);

			httpPut.setHeader("Authorization", signed);
			httpPut.setHeader("Date", date);
			httpPut.setHeader("Host", Url.OSS_END_POINT.split("://")[1]);
			httpPut.setHeader("Content-Type", "application/octet-stream");

			// If FileUtil returns null or no bytes, a failure entry is recorded and no request is
			// sent.
			byte[] fileData = FileUtil.getFileDataByPath(cacheFilePath);
			if (null != fileData && fileData.length > 0) {
				httpPut.setEntity(new ByteArrayEntity(fileData));
				HttpResponse httpResponse = client.execute(httpPut);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result.put(true, "上传文件成功");

					//在上传成功后，更新缓存路径
					int index = uploadFileName.indexOf('/');
					// The local file is moved only when a new path was given and the object name
					// contains '/'. The rename result is only logged and does not change the
					// reported success.
					if(!StringUtil.isEmptyString(newCacheFilePath)&&-1!=index) {
						File oldFile = new File(cacheFilePath);
						if(oldFile!=null&&newCacheFilePath!=null){
							boolean b =oldFile.renameTo(new File(newCacheFilePath));
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "复制文件结果：" + b);
						}
					}
				}
				else {
					result.put(false, "上传失败，返回HTTP状态码为" + httpResponse.getStatusLine().getStatusCode());
				}
			}
			else {
				result.put(false, "上传失败，因为无法获取文件信息：" + cacheFilePath);
			}
		}
		catch (Exception ex) {
			result.put(false, "上传失败，异常:" + ex.getMessage());
		}

		return result;
	}

}
