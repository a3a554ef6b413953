/*
 * Downloads one video from a URL into a temporary file in the background, moves it to its finished
 * location, and reports progress and outcome to whichever of two callback types was given. runTask
 * checks that S3 info exists before starting the work. doInBackground drives a FileDownloader
 * whose listener turns byte counts into percentages and, when the download finishes, renames the
 * file and records a status. onPostExecute hands each recorded status, with the saved path, to the
 * callback.
 */
package com.elnera.alarm.http;

import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoDownLoadTask2 extends AsyncTask<String, Integer, Map<Boolean, String>>{

	/**
	 * Takes precedence over callback1: every report goes to callback when it is set, and to
	 * callback1 only when it is not.
	 */
	private VideoDownloadCb callback;
	private VideoDownloadCb1 callback1;
	private FileDownloader fileDownloader;
	private String videoPath;
	private boolean isCancel=false;
	/**
	 * Passed back with every callback1 report so the caller can tell tasks apart; it stays -1
	 * unless setIndex is called before the task runs.
	 */
	private int index = -1;

	public void setIndex(int index) {
		this.index = index;
	}
	public VideoDownLoadTask2() {
		super();
	}

	public VideoDownLoadTask2(VideoDownloadCb1 callback) {
		super();
		this.callback1 = callback;
	}
	public VideoDownLoadTask2(VideoDownloadCb callback) {
		super();
		this.callback = callback;
	}
	public void runTask(String... param) {
		// Without S3 info the failure is reported at once with a null path, and the background
		// work never starts.
		if(!Utils.isS3InfoExist()) {
			if(callback != null) {
				callback.downloadResult(false, "下载视频失败，因为获取S3信息失败", null);
			} else {
				if(callback1 != null) {
					callback1.downloadResult(false, "下载视频失败，因为获取S3信息失败", null, index);
				}
			}
		} else {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		}
	}
	@Override
	protected Map<Boolean, String> doInBackground(String... params) {
		// Keyed by the success flag, so it holds at most one success message and one failure
		// message.
		final Map<Boolean, String> result = new HashMap<Boolean, String>();
		final String downUrl = params[0];
		if(!StringUtil.isEmptyString(downUrl)) {
			final File videoTempFile = FileUtil.getVideoTempFile(downUrl);
			try {
				fileDownloader = new FileDownloader(downUrl, videoTempFile.getAbsolutePath());
				final int fileSize = fileDownloader.getFileSize();
				fileDownloader.download(new DownloadProgressListener() {
					@Override
					public void onDownloadSize(boolean isFinish, int size) {
						if(isFinish) {
							File videoFinishFile = FileUtil.getVideoFinishFile(downUrl);
							// If the rename fails, the path still points at the finished location,
							// but the recorded status is a failure.
							if(videoTempFile.renameTo(videoFinishFile)) {
								videoPath = videoFinishFile.getAbsolutePath();
								result.put(true, "下载成功");
							} else {
								videoPath = videoFinishFile.getAbsolutePath();
								result.put(false, "存储失败，请重试");
							}
						} else {
							// Sizes above the total are skipped so progress never exceeds 100; for
							// example, 512 of 2048 bytes gives 512*100/2048 = 25.
							if(size <= fileSize) {
								int progress = size*100/fileSize;
								if(callback != null) {
									callback.downloadProgress(progress);
								} else {
									if(callback1 != null) {
										callback1.downloadProgress(progress, index);
									}
								}
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.log("downloadApk downUrl:"+downUrl+"下载失败");
				result.put(false, "下载失败");
			}
		} else {
			result.put(false, "下载失败，传入的参数不正确");
		}
		return result;
	}
	@Override
	protected void onPostExecute(Map<Boolean, String> result) {
		super.onPostExecute(result);
		if(result != null) {
			// Each entry triggers its own downloadResult call, so a map holding both flags reports
			// twice.
			Iterator<Boolean> iterator = result.keySet().iterator();
			while (iterator.hasNext()) {
				boolean bRes = iterator.next();
				LogUtil.log(bRes ? LogUtil.LOG_ENUM.INFO : LogUtil.LOG_ENUM.ERROR, result.get(bRes));
				if(callback != null) {
					callback.downloadResult(bRes, result.get(bRes), videoPath);
				} else {
					if(callback1 != null) {
						callback1.downloadResult(bRes, result.get(bRes), videoPath, index);
					}
				}
			}
		} else {
			if(callback != null) {
				callback.downloadResult(false, "网络出错", videoPath);
			} else {
				if(callback1 != null) {
					callback1.downloadResult(false, "网络出错", videoPath, index);
				}
			}
		}
	}



	public interface VideoDownloadCb {
		public void downloadProgress(int progress);
		public void downloadResult(boolean bResult, String remsg, String mp4path);
	}
	public interface VideoDownloadCb1 {
		public void downloadProgress(int progress, int index);
		public void downloadResult(boolean bResult, String remsg, String mp4path, int index);
	}



	public boolean cancel() {
		try {
			if(fileDownloader != null) {
				// Stops the downloader's threads before the task itself is cancelled with
				// interruption allowed.
				fileDownloader.stopThreads();
			}
			isCancel = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.cancel(true);
	}
}
