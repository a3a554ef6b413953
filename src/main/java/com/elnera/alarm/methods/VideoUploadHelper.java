/*
 * Uploads a video and then its image for one detection ID, using the type field, shared across
 * calls, to decide which file goes next. Each call cancels any running upload, builds a unique
 * object name under the logged-in user, picks the local file for that type and starts a
 * FileUploadTask. The task's callback reports each result to the listener and, after a video
 * succeeds, starts the image upload.
 */
package com.elnera.alarm.methods;

import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.LogUtil;

import java.io.File;
import java.util.UUID;

public class VideoUploadHelper {
	public static int TYPE_VIDEO = 0;
	public static int TYPE_IMG = 1;
	private FileUploadTask uploadTask;
	/**
	 * Shared between calls and chained uploads; a failure leaves it unchanged, so the next call
	 * repeats the same kind of upload.
	 */
	private int type = TYPE_VIDEO;
	public interface OnUploadStateListener {
		public void uploadResult(boolean bResult, String mp4Name, int type);
	}
	/**
	 * On success the video upload switches type to TYPE_IMG and calls this method again to upload
	 * the image. type is set back to TYPE_VIDEO once the image upload succeeds.
	 */
	public void uploadFile(final String videoPath, final String imgPath, final String detId, final OnUploadStateListener listener) {
		// Only one upload runs at a time, because a new call cancels the earlier task.
		if(uploadTask != null) {
			uploadTask.cancel(true);
		}
		uploadTask = new FileUploadTask(new FileUploadTask.FileUploadCb() {

			@Override
			public void publishProgress(long progress, long max) {

			}

			@Override
			public void execFileUploadCb(boolean bResult, String errStr,
										 String objectName) {
				if(bResult) {
					// The reported name drops everything up to the first slash, so "u1/d7_42.mp4"
					// gives "d7_42.mp4"; a name with no slash counts as a failure.
					int index = objectName.indexOf("/");
					if(-1 != index) {
						final String imgFileName = objectName.substring(index+1);
						if(listener != null) {
							listener.uploadResult(true, imgFileName, type);
						}
						LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件上传到S3成功");
						// after the video is uploaded, upload the image as well
						if(type == TYPE_VIDEO) {
							type = TYPE_IMG;
							uploadFile(videoPath, imgPath, detId, listener);
						} else {
							type = TYPE_VIDEO;
						}
					} else {
						LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");
						if(listener != null) {
							listener.uploadResult(false, objectName, type);
						}
					}
				} else {
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");
					if(listener != null) {
						listener.uploadResult(false, objectName, type);
					}
				}
			}
		});
		final String postfix = (type == TYPE_VIDEO) ? ".mp4" : ".jpg";
		final String uploadFilePath = (type == TYPE_VIDEO) ? videoPath : imgPath;
		// The name is userID/detId_N plus the postfix, where N is the absolute hash of a random
		// UUID.
		final String mp4name = AlarmApplication.getInstance().getLoginUser().getUserID()+"/"+detId+"_"+Math.abs(UUID.randomUUID().hashCode())+postfix;
		final File mFile = (type == TYPE_VIDEO) ? FileUtil.getVideoFinishFile(mp4name) : BaseFragment.imageLoader.getDiscCache().get(mp4name);
		uploadTask.runTask(uploadFilePath, mp4name, detId, mFile.getAbsolutePath());
	}
}
