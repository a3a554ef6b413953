/*
 * Publishes one recorded video. In the background it uploads the video file and then its cover
 * image by HTTP PUT to the storage endpoint, skipping any part whose upload state is already 1,
 * then saves the bean. On success, onPostExecute posts a publish request through MbmAsyncTask;
 * handleNetWorkData then deletes the record or marks it failed. An upload failure marks it failed
 * at once. Failures set video_publish_state to 1, and sendUploadState notifies the manager's
 * handler and MainUi2's red point. The task leaves the manager's queue at the end of
 * onPostExecute.
 */
package com.elnera.alarm.controller;

import android.os.AsyncTask;
import android.os.Handler;

import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.MbmAsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.service.PublishingVideoService;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PublishVideoTask extends AsyncTask<VideoPublishBean, Integer, Boolean>
		implements MbmAsyncTask.MbmAsyncTaskCb {

	/**
	 * The whole task works from this bean rather than the execute() arguments;
	 * PublishVideoTastManager finds and removes tasks by its _id.
	 */
	public VideoPublishBean videoPublishBean;
	public PublishVideoTask(VideoPublishBean videoPublishBean) {
		super();
		this.videoPublishBean = videoPublishBean;
	}


	/**
	 * The two upload states act as resume markers: a retry uploads only the parts still at 0. The
	 * bean is saved whether or not the uploads succeed, so the markers persist.
	 */
	@Override
	protected Boolean doInBackground(VideoPublishBean... params) {
		boolean result1 = true;
		boolean result2 = true;
		if (videoPublishBean.video_upload_state == 0) {
			// A fresh server name is generated on every attempt, so a retried upload goes to a new
			// key.
			videoPublishBean.server_video_name = getServerFileName(1);
			result1 = uploadFile(videoPublishBean.video_path,
					videoPublishBean.server_video_name, FileUtil
							.getVideoFinishFile(
									videoPublishBean.server_video_name)
							.getPath());
			if(result1){
				videoPublishBean.video_upload_state = 1;//设置游标
			}
		}
		if (videoPublishBean.video_img_upload_state == 0) {
			videoPublishBean.server_video_img_name = getServerFileName(0);
			// The cache target is the image loader's disc-cache file for the server name, so after
			// a successful upload the cover is copied to where the loader looks it up.
			result2 = uploadFile(videoPublishBean.video_img_path,
					videoPublishBean.server_video_img_name,
					BaseFragment.imageLoader.getDiscCache().get(
							videoPublishBean.server_video_img_name).getPath());
			if(result2){
				videoPublishBean.video_img_upload_state = 1;
			}
		}
		PublishingVideoService.getInstance().updatePublishVideo(videoPublishBean);
		// Both results start as true, so a part skipped because it was already uploaded counts as
		// success.
		return result1 && result2 ? true : false;
	}

	/**
	 * 获取服务器上存储的文件名称
	 */
	private String getServerFileName(int type) {
		// Produces video/<userId>/<LIMIT_SHOW_BUCKET_NAME>_<number>, adding .jpg only when type is
		// not 1; for example, user 42 and type 0 give video/42/<bucket>_123456.jpg. Math.abs
		// leaves Integer.MIN_VALUE negative, so the number can rarely carry a minus sign.
		String fileName;
		String userId = String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID());
		fileName = "video" + "/" + userId + "/"
				+ AlarmApplication.LIMIT_SHOW_BUCKET_NAME
				+ "_"
				+ Math.abs(UUID.randomUUID().hashCode())
				+ (type == 1 ? "" : ".jpg");

		return fileName;
	}

	/**
	 * 上传文件
	 * 
	 * @return 是否上传成功
	 */
	private boolean uploadFile(String uploadPath, String serverDest,
			String cacheFileName) {
		boolean result = true;
		try {
			HttpClient client = new DefaultHttpClient();
			String bucketName = AlarmApplication.getInstance().getS3ChatBucket();
			String resource = "/" + bucketName + "/" + serverDest;
			// x-user is the first path segment of serverDest, which for names from
			// getServerFileName is always "video".
			String url = Url.OSS_END_POINT + resource + "?x-user="
					+ serverDest.split("/")[0];
			HttpPut httpPut = new HttpPut(url);

			HttpParams params = client.getParams();
			// 连接超时
			HttpConnectionParams.setConnectionTimeout(params,
					60000);

			String date = Utils.getGMTDate(new Date());

			// The same date string goes into the signature and the Date header, and the content
			// type matches the Content-Type header set below, so these values have to change
			// together.
			String authorization = Utils.generateAuthorization(AlarmApplication
					.getInstance().getS3Account(), AlarmApplication.getInstance()
					.getS3Pwd(), "PUT", "", "application/octet-stream", date,
					"", resource);
			httpPut.setHeader("Authorization", authorization);
			httpPut.setHeader("Date", date);
			// Host is everything after the scheme separator of the endpoint.
			httpPut.setHeader("Host", Url.OSS_END_POINT.split("://")[1]);
			httpPut.setHeader("Content-Type", "application/octet-stream");

			byte[] data = FileUtil.getFileDataByPath(uploadPath);
			// A missing or empty file counts as a failed upload and no request is sent.
			if (data != null && data.length > 0) {
				HttpEntity entity = new ByteArrayEntity(data);

				httpPut.setEntity(entity);

				HttpResponse response = client.execute(httpPut);
				if (response.getStatusLine().getStatusCode() == 200) {
					if (!StringUtil.isEmptyString(cacheFileName)
							&& new File(uploadPath) != null) {
						if (cacheFileName != null) {
							// A failed copy is only logged; the upload still counts as successful.
							boolean copyResult = FileUtil.copyFile(uploadPath,
									cacheFileName);
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "上传文件后重命名文件结果：" + copyResult);
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		if(result){//上传视频成功
			// Publish types 1 and 3 send a normal post, and any other type answers a custom
			// request; the server reply arrives in handleNetWorkData.
			new MbmAsyncTask(0, RestfulHelper.RequestMethod.POST, this)
			.execute(videoPublishBean.video_publish_type == 1 || videoPublishBean.video_publish_type == 3?normalPulishVideo():acceptCustomVideo());
		}else{//上传视频失败
			videoPublishBean.video_publish_state = 1;
			PublishingVideoService.getInstance().updatePublishVideo(videoPublishBean);
			sendUploadState(1);
			
		}
		// Runs on both branches, right after the publish request is started or the failure is
		// recorded.
		PublishVideoTastManager.getInstance().removeTaskByVideoPublishBean(videoPublishBean);
	}


	private String normalPulishVideo() {
		// Only the file name after the last '/' of each server path is sent. Content is encoded
		// with the one-argument URLEncoder.encode, which uses the platform default charset.
		// formatType is fixed at 1.
		StringBuffer url = new StringBuffer(
				Url.getUri(Url.UPLOAD_LIMIT_SHOW_URL, 8002));

		url.append("&img=").append(getName(videoPublishBean.server_video_img_name))
				.append("&content=")
				.append(URLEncoder.encode(videoPublishBean.publish_content))
				.append("&video=").append(getName(videoPublishBean.server_video_name))
				.append("&length=").append(videoPublishBean.video_length)
				.append("&formatType=").append(1).append("&showType=")
				.append(videoPublishBean.showType).append("&videoTag=")
				.append(videoPublishBean.tag_code);

		return url.toString();
	}


	private String getName(String serverFilePath) {
		// Without a '/', lastIndexOf returns -1 and the whole path is returned; for example,
		// video/42/b_7.jpg gives b_7.jpg.
		int index = serverFilePath.lastIndexOf("/");
		return serverFilePath.substring(index + 1);
	}


	private String acceptCustomVideo() {
		// status is fixed at 2, and msg is "3q" followed directly by the encoded content.
		return new StringBuilder(Url
				.getUri(Url.HANDLE_REUQEST_CUSTOM_APPLY)).append("&recordID=")
				.append(videoPublishBean.recordID).append("&status=").append(2)
				.append("&msg=3q")
				.append(URLEncoder.encode(videoPublishBean.publish_content)).append("&img=")
				.append(getName(videoPublishBean.server_video_img_name)).append("&video=")
				.append(getName(videoPublishBean.server_video_name)).append("&length=")
				.append(videoPublishBean.video_length).toString();
	}


	/**
	 * 发送视频上传状态确认服务已经得到相应的操作
	 */
	private void sendUploadState(int what){
		// In this class, what is 1 after a failure and 2 after a completed publish, and the bean
		// is sent as the message object.
		android.os.Handler handler = PublishVideoTastManager.getInstance().getHandler();
		if(handler !=null ){//跟Ui线程通信
			handler.sendMessage(handler.obtainMessage(what, videoPublishBean));
		}
		
		List<VideoPublishBean> videoPublishBeanList = PublishingVideoService
				.getInstance().getAllVideoPublishBeans();
		// The account red point is shown while any stored publish is in failed state 1 and hidden
		// otherwise; an empty list hides it.
		boolean videoFlag = true;
		for (VideoPublishBean videoPublishBean2 : videoPublishBeanList) {
			if (videoPublishBean2.video_publish_state == 1) {
				videoFlag = false;
				break;
			}
		}
		if (!videoFlag) {
			MainUi2.getHandler().sendEmptyMessage(Constant.MainWhat.REFRESH_ACCOUNT_RED_POINT_VISIBLE);

		} else {
			MainUi2.getHandler().sendEmptyMessage(Constant.MainWhat.REFRESH_ACCOUNT_RED_POINT_INVISIBLE);

		}
		
		
	}

	/**
	 * Tasks count as equal when their beans share an _id, which is what lets queue removal match a
	 * task by its bean.
	 */
	@Override
	public boolean equals(Object o) {
		boolean reult = true;
		// The same instance falls through with the result still true.
		if(this == o){
			
		}else if(o instanceof PublishVideoTask ){
			if(this.videoPublishBean._id != ((PublishVideoTask) o).videoPublishBean._id){
				reult = false;
			}
		}else{
			reult = false;
		}
		return reult;
	}

	@Override
	public void preRequest() {
	}

	@Override
	public void handleNetWorkData(String networkResult, int flag, String rid) {
		
		// Code 0 in the JSON reply means the server accepted the publish, so the local record is
		// deleted; any other code marks it failed and keeps the record.
		int code = JsonUtil.getCode(networkResult);
		if (code == 0) {
			PublishingVideoService.getInstance().deletePublishVideoByID(videoPublishBean._id);
			sendUploadState(2);
		} else {
			videoPublishBean.video_publish_state = 1;
			PublishingVideoService.getInstance().updatePublishVideo(videoPublishBean);
			sendUploadState(1);
		}
	}


}
