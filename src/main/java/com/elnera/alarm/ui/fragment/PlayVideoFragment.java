package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.VideoDownLoadTask2;
import com.elnera.alarm.ui.view.RoundProgress;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

/**
 * 视频播放共用
 */
public class PlayVideoFragment extends BaseFragment implements
		VideoDownLoadTask2.VideoDownloadCb {
	private VideoView videoView;
	private ImageView videoImg;
	private View playVideoBottomLayout;// 操作栏
	private View publicVideoBtn;// 发布
	private View cancelVideoBtn;// 取消
	private RoundProgress progressBar;
	private VideoDownLoadTask2 videoTask;
	private String TAG = "LimitShowPlayVideoFragment";
	private long msgID;
	private int index, fileUserId;
	private String imgName;

	public final static String LOCAL_PREFIX_STR = "file://";
	private String videoUrl;
	private boolean isLoop = false;
	/**
	 * Set from the "isShowBottom" extra; initData shows or hides the publish/cancel bar with it.
	 */
	private boolean isShowBottom = false;
	private SharedPreferences settings;
	/**
	 * Becomes true in onPrepared; onError uses it to tell a video that never started, which gets a
	 * re-download prompt, from one that failed mid-play, which just finishes the activity.
	 */
	private boolean isPlay = false;

	/**
	 * The extras must be read before initData runs, since it depends on videoUrl, isLoop and
	 * isShowBottom; an empty videoUrl finishes the activity at once, but the inflated view is
	 * still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settings = getActivity().getSharedPreferences(
				getUser().getUserID() + "", Context.MODE_PRIVATE);
		msgID = getActivity().getIntent().getLongExtra("msgID",-1);
		index = getActivity().getIntent().getIntExtra("index",-1);
		imgName = getActivity().getIntent().getStringExtra("imgName");
		fileUserId = getActivity().getIntent().getIntExtra("fileUserId",-1);
		View rootView = inflater.inflate(R.layout.limit_show_play_video_fragment,
				container, false);
		initTitleBar(R.string.limitShowPlayVideoTitle, true, 0);
		videoView = (VideoView) rootView.findViewById(R.id.videoView);
		videoImg = (ImageView) rootView.findViewById(R.id.videoImg);
		videoImg.setVisibility(View.GONE);
		progressBar = (RoundProgress) rootView
				.findViewById(R.id.progressBar);
		playVideoBottomLayout = rootView
				.findViewById(R.id.playVideoBottomLayout);
		cancelVideoBtn = rootView.findViewById(R.id.cancelVideoBtn);
		publicVideoBtn = rootView.findViewById(R.id.publicVideoBtn);
		cancelVideoBtn.setOnClickListener(this);
		publicVideoBtn.setOnClickListener(this);

		Intent intent = getActivity().getIntent();
		videoUrl = intent.getStringExtra("videoUrl");
		isLoop = intent.getBooleanExtra("isLoop", false);
		isShowBottom = intent.getBooleanExtra("isShowBottom", false);

		// The cover is loaded before the source is chosen so it can already sit behind the
		// progress indicator during a download.
		loadImg();

		if (StringUtil.isEmptyString(videoUrl)) {
			getActivity().finish();
		} else {
			initData();
		}
		return rootView;
	}

	private void initData() {
		if (videoUrl.startsWith(LOCAL_PREFIX_STR)) {
			String videoPath = videoUrl.substring(LOCAL_PREFIX_STR.length());
			showView(videoPath);
		} else {

			boolean isVideoExist = FileUtil.isVideoExist(videoUrl);
			if (isVideoExist) {
				showView(FileUtil.getVideoFinishFile(videoUrl).getAbsolutePath());
			} else {
				startDownload();
			}
		}

		playVideoBottomLayout.setVisibility(isShowBottom ? View.VISIBLE
				: View.GONE);

	}

	/**
	 * Sizes the cover to a screenWidth by screenWidth square and loads it only when an "imgName"
	 * extra was given.
	 */
	private void loadImg() {
		if (!StringUtil.isEmptyString(imgName)) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoImg
					.getLayoutParams();
			params.width = Constant.screenWidth;
			params.height = Constant.screenWidth;
			videoImg.setLayoutParams(params);
			imageLoader.displayImage(imgName, videoImg, getDisplayImageOptions(), null);
		}
	}

	/**
	 * Shows the progress state, then starts the task with this fragment as its callback; onDestroy
	 * cancels it through videoTask.
	 */
	private void startDownload() {
		showProgressView();
		videoTask = new VideoDownLoadTask2(this);
		videoTask.execute(videoUrl);
	}

	/**
	 * Sets the view's height to its measured width after layout, giving a square player; each call
	 * registers another listener, and each listener resizes only on its first layout pass, guarded
	 * by isFirst.
	 */
	private void setSquareView(final View view) {
		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean isFirst = true;

					@Override
					public void onGlobalLayout() {
						if (isFirst) {
							isFirst = false;
							ViewGroup.LayoutParams lp = view.getLayoutParams();
							lp.height = view.getWidth();
							view.setLayoutParams(lp);
						}
					}
				});
	}

	/**
	 * Playback is started immediately and again in onPrepared; the listeners are attached after
	 * start and read this fragment's fields when they fire.
	 */
	private void playVideo(String videoPath) {
		videoView.setVideoPath(videoPath);
		videoView.start();
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int arg1, int arg2) {
				LogUtil.i(TAG, "ERROR HERE arg1=" + arg1 + " arg2=" + arg2);
				videoView.stopPlayback();
				// The cached copy for videoUrl is deleted so a later re-download fetches a fresh
				// file instead of replaying the broken one.
				FileUtil.delFile(FileUtil.getVideoFinishFile(videoUrl).getAbsolutePath());
				if (!isPlay) {
					isPlay = false;
					// Listeners are cleared and the view hidden before the dialog, so the failed
					// player raises no further callbacks while the user decides.
					videoView.setOnErrorListener(null);
					videoView.setOnPreparedListener(null);
					videoView.setOnClickListener(null);
					videoView.setVisibility(View.GONE);

					showInfoDialog("", "该视频无法播放,是否重新下载?",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Retrying goes through startDownload, which switches back to
									// the progress view.
									startDownload();
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (getActivity() != null) {
										getActivity().setResult(Activity.RESULT_CANCELED);
										getActivity().finish();
									}
								}
							}, null, null, false);
				}else if(getActivity() != null){
					getActivity().finish();
				}
				// Returning true marks the error as handled by this listener.
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Hides the cover once playback can begin and records that it began.
				videoView.start();
				isPlay = true;
				videoImg.setVisibility(View.GONE);
				Log.d(TAG, "vide prepared here");
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// With isLoop the same video restarts on completion; otherwise the activity closes
				// when the video ends.
				if (isLoop) {
					Log.d(TAG, "vide play again");
					videoView.start();
				} else if(getActivity() != null){
					getActivity().finish();
				}
			}
		});
	}

	/**
	 * Download state: player hidden, cover and round progress shown.
	 */
	private void showProgressView() {
		videoView.setVisibility(View.GONE);
		videoImg.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void showVideoView() {
		setSquareView(videoView);
		progressBar.setVisibility(View.GONE);
		// The cover stays over the player until onPrepared hides it, but only when a cover was
		// requested.
		if (!StringUtil.isEmptyString(imgName)) {
			videoImg.setVisibility(View.VISIBLE);
		}

		videoView.setVisibility(View.VISIBLE);
	}

	private void showTipsView() {
		progressBar.setVisibility(View.GONE);
	}

	private void showView(String videoPath) {
		showVideoView();
		playVideo(videoPath);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Cancel stops and releases the player before returning RESULT_CANCELED.
		case R.id.cancelVideoBtn:
			videoView.stopPlayback();
			videoView.suspend();
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
		// Publish returns RESULT_OK with an empty intent, so the caller gets nothing beyond the
		// result code.
		case R.id.publicVideoBtn:
			Intent intent = new Intent();
			getActivity().setResult(Activity.RESULT_OK,intent);
			getActivity().setResult(Activity.RESULT_OK,intent);
			getActivity().finish();
			break;
		}
	}

	/**
	 * On success the cached file for videoUrl is played; on failure the task's error text is shown
	 * and the activity finishes once the dialog is confirmed.
	 */
	@Override
	public void downloadResult(boolean result, String errStr, String videoPath) {
		showVideoView();
		if (result) {
			showView(FileUtil.getVideoFinishFile(videoUrl).getAbsolutePath());
		} else {
			showInfoDialog(errStr, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getActivity().finish();
				}
			}, false, false);
		}

	}

	/**
	 * Progress is posted as text such as "42%" through handler, whose message 0 writes it into
	 * progressBar on the thread of the handler's looper.
	 */
	@Override
	public void downloadProgress(int progress) {
		Message msg = new Message();
		msg.what = 0;
		msg.obj = progress + "%";
		handler.sendMessage(msg);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressBar.setText(msg.obj + "");
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (videoTask != null) {
			videoTask.cancel();
		}
	}

	/**
	 * Finishes the host activity with RESULT_CANCELED, the same result the cancel button gives.
	 */
	public void onKeyDown() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

}
