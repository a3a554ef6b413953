/*
 * A square dialog that plays a video over a preview image with a play icon and a progress ring.
 * playVideo shows the dialog, stores both paths and calls initVideo. With type 0, initVideo plays
 * a cached finished file or first downloads it through VideoDownLoadTask2. The task's progress and
 * result callbacks update the ring and re-enter initVideo. Cancelling stops playback and the
 * download.
 */
package com.elnera.alarm.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.VideoDownLoadTask2;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.StringUtil;

public class VideoPlayDialog extends Dialog implements View.OnClickListener,
		VideoDownLoadTask2.VideoDownloadCb {
	private VideoView videoView;
	private ImageView videoImg;
	private ImageView videoplayImg;
	private RoundProgress meituiProgress;
	private String videoPath;
	private String vdieoImgPath;
	private VideoDownLoadTask2 videoTask;
	private DialogInterface.OnCancelListener cancelListener;
	private int type;

	/**
	 * A Handler built this way runs handleMessage on the creating thread's looper, so the ring's
	 * text is set there whatever thread reports progress.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			meituiProgress.setText(msg.obj.toString());
		}
	};

	public VideoPlayDialog(Context context) {
		super(context);
		initDialog();
	}

	public VideoPlayDialog(Context context, int theme) {
		super(context, theme);
		initDialog();

	}

	private void initDialog() {
		setContentView(R.layout.video_play_layout);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Both sides take the screen width, giving a square window.
		lp.width = Constant.screenWidth;
		lp.height = Constant.screenWidth;
		dialogWindow.setAttributes(lp);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoImg = (ImageView) findViewById(R.id.videoImg);
		videoplayImg = (ImageView) findViewById(R.id.videoPlayIcon);
		videoplayImg.setOnClickListener(this);
		meituiProgress = (RoundProgress) findViewById(R.id.progressBar);
		
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (videoView.isPlaying()) {
					videoView.stopPlayback();
				}
				if (null != videoTask && !videoTask.isCancelled()) {
					videoTask.cancel();
					videoTask = null;

				}
				
			}
		});
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVdieoImgPath() {
		return vdieoImgPath;
	}

	public void setVdieoImgPath(String vdieoImgPath) {
		this.vdieoImgPath = vdieoImgPath;
	}

	/**
	 * Type 0, the default, loads the preview and plays the cached file if FileUtil finds it,
	 * otherwise downloads first; type 1 plays the path directly.
	 */
	private void initVideo(String videoPath) {
		switch (this.type) {

		case 0:
			BaseFragment.loadImage(vdieoImgPath, videoImg);
			if (StringUtil.isEmptyString(videoPath)) {
				// Writing the default path back to the field keeps the error handler and
				// downloadResult on the same path.
				videoPath = Constant.DEAFULT_VIDEO_PATH;
				this.videoPath = videoPath;
			}
			boolean isVideoExist = FileUtil.isVideoExist(videoPath);
			if (isVideoExist) {
				playVideo(FileUtil.getVideoFinishFile(videoPath)
						.getAbsolutePath());
			} else {
				startDownload(videoPath);
			}
			break;
		case 1:
			playVideo(videoPath);
			break;

		}
	}

	private void playVideo(String videoPath) {
		videoView.setVideoPath(videoPath);
		// Playback starts before preparation; the prepared callback hides the overlays and starts
		// again once ready.
		videoView.start();
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// An error deletes the cached file for the stored path, so the next attempt
				// downloads again, then the play icon returns.
				FileUtil.getVideoFinishFile(VideoPlayDialog.this.videoPath)
						.delete();
				endPlay();
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				showVideoView();
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				endPlay();

			}
		});
	}

	private void endPlay() {
		videoplayImg.setVisibility(View.VISIBLE);
		videoImg.setVisibility(View.VISIBLE);
		meituiProgress.setVisibility(View.GONE);
	}

	private void showVideoView() {
		meituiProgress.setVisibility(View.GONE);
		videoImg.setVisibility(View.GONE);
		videoplayImg.setVisibility(View.GONE);
	}

	private void startDownload(String videoPath) {
		showProgressView();
		videoTask = new VideoDownLoadTask2(this);
		videoTask.execute(videoPath);
	}

	private void showProgressView() {
		videoplayImg.setVisibility(View.GONE);
		meituiProgress.setVisibility(View.VISIBLE);
		videoImg.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.videoPlayIcon:
			initVideo(videoPath);
			break;

		default:
			break;
		}
	}

	@Override
	public void downloadResult(boolean result, String errStr, String videoPath) {
		if (result) {
			// Success re-runs initVideo with the stored path, which plays the cached file if
			// FileUtil now finds it.
			initVideo(this.videoPath);
		} else {
			endPlay();
		}

	}

	@Override
	public void downloadProgress(int progress) {
		handler.sendMessage(handler.obtainMessage(0, progress + "%"));

	}

	/**
	 * Both paths are stored before initVideo, which reads the preview path from the field; type
	 * keeps its last value, 0 unless the overload below set it.
	 */
	public void playVideo(String VideoUrl, String VideoImgUrl) {
		this.show();
		this.vdieoImgPath = VideoImgUrl;
		this.videoPath = VideoUrl;
		initVideo(VideoUrl);
	}

	public void playVideo(String VideoUrl, String VideoImgUrl, int type) {
		this.type = type;
		playVideo(VideoUrl, VideoImgUrl);
	}
}
