/*
 * Background task that fetches one stored object over a signed HTTP GET, streams it to a local
 * path and reports the outcome on the UI thread. runTask checks that storage info exists before
 * executing. doInBackground builds the request and returns a one-entry map from success flag to
 * message. onPostExecute logs that entry and hands it to the callback together with the names
 * recorded in the background.
 */
package com.elnera.alarm.http;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownLoadTask extends android.os.AsyncTask<String, Integer, Map<Boolean, String>> {

	private static final int IO_BUFFER_SIZE = 1024 * 8;
	private String videoFileName;
	private String videoPath;

	public interface VideoDownloadCb {
		void handleVideoDownload(boolean isSucc, String msg, String videoName, String videoPath);
	}

	/** 回调接口实例 */
	private VideoDownloadCb callback = null;

	/** 构造器 */
	public FileDownLoadTask(VideoDownloadCb instance) {
		this.callback = instance;
	}

	@Override
	protected void onPostExecute(Map<Boolean, String> result) {
		super.onPostExecute(result);
		// Logs at INFO or ERROR depending on the key and calls the callback once per entry. A null
		// result is reported as a network failure.
		if (null != result) {
			Iterator<Boolean> iterator = result.keySet().iterator();
			while (iterator.hasNext()) {
				boolean k = iterator.next();
				LogUtil.log(k ? LogUtil.LOG_ENUM.INFO : LogUtil.LOG_ENUM.ERROR, result.get(k));
				if (null != callback) {
					callback.handleVideoDownload(k, result.get(k), videoFileName, videoPath);
				}
			}
		}
		else {
			if (null != callback) {
				callback.handleVideoDownload(false, "网络出错", videoFileName, videoPath);
			}
		}
	}

	/**
	 * When storage info is missing, the callback fires at once and the task never runs.
	 * videoFileName is only set in doInBackground, so it is null in that callback.
	 */
	public void runTask(String... params) {
		if (Utils.isS3InfoExist() == false) {
			if (null != callback) {
				callback.handleVideoDownload(false, "下载文件失败，因为获取S3信息失败", videoFileName, null);
			}
		}
		else {
			this.execute(params);
		}
	}

	@Override
	protected Map<Boolean, String> doInBackground(String... params) {
		Map<Boolean, String> result = new HashMap<Boolean, String>();
		// params[0] is the object name and params[1] the local destination path. Both must be
		// non-empty, otherwise only the failure entry is returned.
		if (null != params && 2 <= params.length && false == StringUtil.isEmptyString(params[0])
				&& false == StringUtil.isEmptyString(params[1])) {
			videoFileName = params[0];
			videoPath = params[1];
			HttpClient client = new DefaultHttpClient();
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				// If getBucketName returns b for name v.mp4, the resource is /b/v.mp4, appended to
				// the base from getS3Url. The same path and the GMT date sent in the Date header
				// feed generateAuthorization.
				String filePath = "/" + Utils.getBucketName(videoFileName) + "/" + videoFileName;
				String url = AlarmApplication.getInstance().getS3Url() + filePath;
				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);// 设置超时请求
				String date = Utils.getGMTDate(new Date());
				String signed = Utils.generateAuthorization(AlarmApplication.getInstance().getS3ChatKeyID(),
						AlarmApplication.getInstance().getS3ChatKey(), RestfulHelper.RequestMethod.GET.toString(), "", "", date, "",
						filePath);
				httpGet.setHeader("Authorization", signed);
				httpGet.setHeader("Date", date);
				HttpResponse httpResponse = client.execute(httpGet);
				// Only status 200 counts as success. Any other status leaves the destination file
				// unopened.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {// 取得数据，成功
					InputStream inputStream = httpResponse.getEntity().getContent();
					FileOutputStream fos = new FileOutputStream(videoPath);
					in = new BufferedInputStream(inputStream, IO_BUFFER_SIZE);
					out = new BufferedOutputStream(fos, IO_BUFFER_SIZE);
					byte[] b = new byte[1024];
					int temp = 0;
					// read returns -1 at end of stream, which ends the copy. flush pushes the last
					// buffered bytes before success is recorded.
					while ((temp = in.read(b, 0, 1024)) > 0) {
						out.write(b, 0, temp);
					}
					out.flush();
					result.put(true, "下载文件成功");
				}
				else {
					result.put(false, "下载文件失败");
				}
			}
			catch (Exception ex) {
				result.put(false, "下载失败，异常:" + ex.getMessage());
			}
			finally {
				// Closing the buffered wrappers also closes the file and response streams beneath
				// them. IOExceptions from close are ignored, so the recorded result stands.
				try {
					if (null != out) {
						out.close();
					}
					if (null != in) {
						in.close();
					}
				}
				catch (IOException e) {

				}
			}
		}
		else {
			result.put(false, "下载失败，传入的参数不正确");
		}
		return result;
	}

}
