/*
 * Shows the alarm ringing screen. On view creation it wakes the screen, disables the keyguard,
 * sets media volume to 40% of its maximum, reads the ClockInfo from the activity intent, and plays
 * the alarm's video from a local file or downloads it first. The handler shows download progress
 * and raises the volume every 500 ms until the maximum is reached. Type 1 alarms are switched off
 * and type 0 alarms are moved to their next repeat time before the screen shows. Close and snooze
 * restore the user's volume and finish the activity, and onDestroy releases the wake lock,
 * re-enables the keyguard and stops the volume ramp.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.http.VideoDownLoadTask2;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.WelcomeUi;
import com.elnera.alarm.ui.view.RoundProgress;
import com.elnera.alarm.util.AlarmUtils;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.util.Calendar;

public class AlarmAlertFragment extends BaseFragment implements
		View.OnClickListener, VideoDownLoadTask2.VideoDownloadCb {
	private FrameLayout imageLayout;
	private RoundProgress progressBar;
	private ImageView videoplayImg;
	private ImageView photo;
	private TextView showTime;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager powerManager;
	private TextView closeBtn, delayBtn;
	/**
	 * Message code for download progress; msg.obj carries text such as "42%".
	 */
	private final int VIDEO_DOWN_PROGRESS = 1;
	private TelephonyManager manager;
	private ClockInfo alarm;
	private MediaPlayer myMediaPlayer;
	private Calendar calendar;
	Handler handler;
	private VideoDownLoadTask2 videoTask;
	/**
	 * currentVolume is the level read before the alert ramps up and is restored on close, snooze
	 * and destroy; defaultVolume is the level that rises during the ramp.
	 */
	private int maxVolume, currentVolume, defaultVolume;
	private int addVolume;
	private int delayTime;
	/**
	 * Message code for the volume ramp; each handled message adds addVolume and posts the next
	 * one.
	 */
	private final int SET_VIDEO_VOLUME = 2;
	private ImageView contentImage;
	private String videoUrl;
	private String imgUrl;
	private VideoView videoView;

	@SuppressLint("HandlerLeak")
	public AlarmAlertFragment() {
		// The handler is bound to the looper of the thread that builds the fragment, and it drops
		// messages once the fragment has no activity.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				if (getActivity() != null) {
					switch (msg.what) {
					case VIDEO_DOWN_PROGRESS:
						progressBar.setText("" + msg.obj);
						break;
					case SET_VIDEO_VOLUME:
						// Example with a maximum of 15: the level starts at 6 and addVolume is 1,
						// so it rises by 1 every 500 ms until it would pass 15, then clamps at 15
						// and stops reposting. If addVolume is 0, it keeps reposting at the same
						// level until onDestroy removes the messages.
						defaultVolume += addVolume;
						if (defaultVolume > maxVolume) {
							defaultVolume = maxVolume;
							setVolume(defaultVolume);
						} else {
							setVolume(defaultVolume);
							handler.sendEmptyMessageDelayed(SET_VIDEO_VOLUME,
									500);
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.alarm_alert, container, false);
		// Any failure here, such as a missing "alarm" extra, is caught, and the view is returned
		// partly set up; initView must run before initVideo and loadContentImage because both use
		// its views.
		try {
			getPower();
			initVolume();
			this.alarm = (ClockInfo) this.getActivity().getIntent()
					.getSerializableExtra("alarm");
			videoUrl = alarm.videoUrl;
			imgUrl = alarm.imgUrl;
			// Seconds are cut to whole minutes, for example 90 s becomes 1, and anything under 60
			// s becomes the 5-minute default.
			delayTime = alarm.delayInSecs / 60;
			delayTime = delayTime == 0 ? 5 : delayTime;
			initView(view);
			initVideo();
			loadContentImage();
			this.manager = ((TelephonyManager) this.getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE));
			// Type 2 rows are the snooze entries written by the snooze button and are left
			// unchanged here.
			if (2 != alarm.type) {
				ContentValues contentValues = new ContentValues();
				if (1 == alarm.type) {
					contentValues.put("isOn", 0);
				} else if (alarm.type == 0) {
					this.calendar = AlarmUtils.getLatestRepeatTime(
							alarm.calendar, alarm.repeat);
					// Calendar field numbers are 1 YEAR, 2 MONTH (zero-based, hence +1), 5
					// DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE and 13 SECOND.
					contentValues.put("year",
							this.calendar.get(1));
					contentValues.put("month",
							this.calendar.get(2) + 1);
					contentValues.put("day",
							this.calendar.get(5));
					contentValues.put("hour",
							this.calendar.get(11));
					contentValues.put("minute",
							this.calendar.get(12));
					contentValues.put("second",
							this.calendar.get(13));
				}
				ClockService.getInstance().updateClockInfo(contentValues,
						alarm.id);
				// Tells any listening screen that the stored alarm changed.
				this.getActivity().sendBroadcast(
						new Intent("UPDATE_ALARM_UI"));
			}
			Calendar cal = Calendar.getInstance();
			// Zero-padded 24-hour time, for example 7:05 shows as "07:05".
			showTime.setText(new StringBuilder().append(
					String.format("%1$02d", cal.get(Calendar.HOUR_OF_DAY)))
					.append(":").append(
							String.format("%1$02d",
									cal.get(Calendar.MINUTE)))
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes getPower; this assumes onCreateView got far enough to create both locks.
		wakeLock.release();
		keyguardLock.reenableKeyguard();
		handler.removeMessages(SET_VIDEO_VOLUME);
		setVolume(currentVolume);
		stopVoice();
		AlarmUtils.setLatestAlarm();
	}

	String result = "监听电话状态：/n";
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.videoPlayImage:
			initVideo();
			break;
		case R.id.closeBtn:
			setVolume(currentVolume);
			if (AlarmApplication.getInstance().isAlarmAlertActicity()) {
				this.getActivity().startActivity(
						new Intent(getActivity(), WelcomeUi.class));
			}
			// Reports the close as a GET request; the user ID comes from the logged-in user if
			// there is one, otherwise from the alarm, and alarm.videoInfo.user must be set.
			StringBuffer url = new StringBuffer(Url.getUri(Url.TAST_AWARD));
			url.append("&type=").append(1)
					.append("&ownerID=").append(alarm.videoInfo.user.getUserID())
					.append("&userID=")
					.append(getUser() == null ? alarm.userID : getUser().getUserID())
					.append("&key=").append(alarm.videoInfo.key)
					.append("&version=").append(Utils.getVersionStr());
			addAsyncTack(0, url.toString(),
					RestfulHelper.RequestMethod.GET);
			getActivity().finish();
			break;
		case R.id.delayBtn:
			// Snooze sets the alarm time to now plus delayTime minutes. An existing snooze row is
			// updated in place; otherwise a new type 2 row is inserted, so the original alarm row
			// is kept.
			Calendar cal = AlarmUtils.getTimeAfterInSecs(delayTime * 60);
			alarm.calendar = cal;// 设置闹钟的时间
			if (2 == alarm.type) {
				ClockService
						.getInstance()
						.updateClockInfo(
								ClockService.getInstance().getContentValuesFromAlarm(alarm),
								alarm.id);
			} else {
				alarm.type = 2;// 设置闹钟的类型
				ClockService.getInstance().insertAlarm(
						ClockService.getInstance().getContentValuesFromAlarm(alarm));
			}
			setVolume(currentVolume);
			if (AlarmApplication.getInstance().isAlarmAlertActicity()) {
				this.getActivity().startActivity(
						new Intent(getActivity(), MainUi2.class));
			}
			getActivity().finish();
			break;
		case R.id.imageLayout:
			// Tapping the video area toggles play and pause only when no download progress is
			// showing.
			if (progressBar.getVisibility() == View.GONE) {
				if (videoView.isPlaying()) {
					videoView.pause();
				} else {
					videoView.start();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {

	}

	private View alarmExpireLayout;

	private void initView(View view) {
		alarmExpireLayout = view.findViewById(R.id.alarmExpireLayout);
		videoplayImg = (ImageView) view.findViewById(R.id.videoPlayImage);
		photo = (ImageView) view.findViewById(R.id.photo);
		closeBtn = (TextView) view.findViewById(R.id.closeBtn);
		delayBtn = (TextView) view.findViewById(R.id.delayBtn);
		// delayTime must already be computed, because the snooze label shows it in minutes.
		delayBtn.setText(String.format(getActivity().getString(R.string.alarm_nap_btn), delayTime));
		showTime = (TextView) view.findViewById(R.id.currentTime);
		closeBtn.setOnClickListener(this);
		delayBtn.setOnClickListener(this);
		imageLayout = (FrameLayout) view.findViewById(R.id.imageLayout);
		progressBar = (RoundProgress) view.findViewById(R.id.progressBar);
		videoView = (VideoView) view.findViewById(R.id.videoView);
		contentImage = (ImageView) view.findViewById(R.id.contentImage);

		videoView.setOnClickListener(this);
		imageLayout.setOnClickListener(this);
		videoplayImg.setOnClickListener(this);
		setVideoSize();

	}

	private void setVideoSize() {
		ViewGroup.LayoutParams lp = imageLayout.getLayoutParams();
		// Makes the video area as tall as the screen is wide.
		lp.height = Constant.screenWidth;
		imageLayout.setLayoutParams(lp);
	}

	@SuppressWarnings("deprecation")
	private void getPower() {
		this.powerManager = ((PowerManager) this.getActivity()
				.getSystemService(Context.POWER_SERVICE));
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock is held
		// until onDestroy.
		this.wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"WoWoAlarm");
		this.wakeLock.acquire();
		this.keyguardLock = ((KeyguardManager) this.getActivity()
				.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("alarm");
		keyguardLock.disableKeyguard();
	}

	private void showAlarmExpireLayout() {
		alarmExpireLayout.setVisibility(View.VISIBLE);
		contentImage.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(alarm.videoInfo.user.getImg())) {
			loadHeadImage(
					new StringBuilder().append(alarm.videoInfo.user.getUserID())
							.append(File.separator)
							.append(alarm.videoInfo.user.getImg()).toString(),
					photo, alarm.videoInfo.user.getSex());
		}
	}

	private void startDownload() {
		showProgressView();
		videoTask = new VideoDownLoadTask2(this);
		videoTask.execute(videoUrl);
	}

	private void showProgressView() {
		progressBar.setVisibility(View.VISIBLE);
		contentImage.setVisibility(View.VISIBLE);
		alarmExpireLayout.setVisibility(View.GONE);
		videoplayImg.setVisibility(View.GONE);
	}

	private void showVideoView() {
		alarmExpireLayout.setVisibility(View.GONE);
		contentImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		videoplayImg.setVisibility(View.GONE);
	}

	private void initVideo() {
		// An alarm with userID 100 and no video URL falls back to the bundled default video path.
		if (alarm.userID == 100 && TextUtils.isEmpty(videoUrl)) {
			videoUrl = Constant.DEAFULT_VIDEO_PATH;
		}
		if (!StringUtil.isEmptyString(videoUrl)) {
			// A finished local copy is played directly; otherwise the download runs and its
			// outcome arrives in downloadResult.
			boolean isVideoExist = FileUtil.isVideoExist(videoUrl);
			if (isVideoExist) {
				playVideo(FileUtil.getVideoFinishFile(videoUrl)
						.getAbsolutePath());
			} else {
				startDownload();
			}
		}
	}

	private void startVoice() {
		try {
			if (myMediaPlayer != null) {
				handler.sendEmptyMessageDelayed(SET_VIDEO_VOLUME, 500);
				myMediaPlayer.stop();
				myMediaPlayer.prepare();
				myMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopVoice() {
		if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
			myMediaPlayer.stop();
			myMediaPlayer.release();
		}
	}

	private boolean isExpire() {
		// An expiredTime of 0 means the video never expires; otherwise it counts as expired when
		// flagged or once the current time in milliseconds reaches expiredTime.
		if (alarm.videoInfo.expiredTime == 0) {// 当前视屏未过期
			return false;
		} else if (alarm.videoInfo.isExpire
				|| System.currentTimeMillis() >= alarm.videoInfo.expiredTime) {// 当前视屏过期
			return true;
		}
		return false;
	}

	/**
	 * 加载闹钟广告图片
	 */
	private void loadContentImage() {
		if (!isExpire()) {
			// When the video is not expired, the image at imgUrl is loaded; an expired video gets
			// a fixed background instead.
			imageLoader.displayImage(imgUrl, contentImage, getDisplayImageOptions(), null);
		} else {
			contentImage.setBackgroundResource(R.drawable.alarm_expire_bg);
		}
	}

	private void playVideo(String videoPath) {
		// Each playback resets the volume to the starting level and starts a new 500 ms ramp.
		setVolume(defaultVolume);
		handler.sendEmptyMessageDelayed(SET_VIDEO_VOLUME, 500);
		showVideoView();
		videoView.setVideoPath(videoPath);
		videoView.start();
		// On a playback error the cached file is deleted so the next attempt downloads again, and
		// endPlay shows the play button for a retry.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int arg1, int arg2) {
				if (!StringUtil.isEmptyString(videoUrl)) {
					FileUtil.getVideoFinishFile(videoUrl).delete();
				}
				endPlay();
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
		// Restarting on completion loops the video until the screen is closed.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.start();
			}
		});
	}

	@Override
	public void downloadResult(boolean result, String errStr, String videoPath) {
		if (result) {
			showVideoView();
			playVideo(videoPath);
		} else {
			// A failed download leaves the content image and play button visible so the user can
			// tap to retry.
			endPlay();
		}
	}

	private void endPlay() {
		contentImage.setVisibility(View.VISIBLE);
		videoplayImg.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void downloadProgress(int progress) {
		// The progress text goes through the handler, so the progress view is updated on the
		// handler's thread.
		Message msg = new Message();
		msg.what = VIDEO_DOWN_PROGRESS;
		msg.obj = new StringBuilder().append(progress).append("%").toString();
		handler.sendMessage(msg);
	}

	private AudioManager audioManager;

	private void initVolume() {
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		// The raise step also plays a feedback sound. currentVolume is read after this step, so
		// the level restored later includes the extra step.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
		maxVolume = getMaxVolume();
		currentVolume = getCurrentVolume();
		// Integer math, for example a maximum of 7 gives 7*40/100 = 2 and (7-2)/5 = 1 per step.
		defaultVolume = maxVolume * 40 / 100;
		addVolume = (maxVolume - defaultVolume) / 5;
		setVolume(defaultVolume);
	}

	// 最大音量
	private int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	// 当前音量
	private int getCurrentVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// 设置音量的方法
	private void setVolume(int volume) {
		// A flags value of 0 changes the volume without showing UI or playing a sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

}
