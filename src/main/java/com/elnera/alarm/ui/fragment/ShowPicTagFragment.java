/*
 * Shows a pull-to-refresh list of show items for one tag, either seeded from the list passed in
 * the launching intent or fetched page by page from the server, and lets the user publish a new
 * photo or video from the title bar's right button. Page requests go out through addAsyncTack and
 * come back in handleNetWorkData, which appends the results, advances pageIndex and switches
 * between the list, loading, error and no-data views. The first page is also written to a per-user
 * cache file, and its save time is kept in shared preferences. Picked images go through the crop
 * flow into ImgSelfIePulishUI. Picked videos are checked for mp4 and a 3–60 second length, six
 * frames are saved on a background thread, and the handler then opens VideoPublishUi with the
 * path, frames and length.
 */
package com.elnera.alarm.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.qd.recorder.Util;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper.RequestMethod;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.ImgSelfIePulishUI;
import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.ui.adapter.ShowPicTagAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase.Mode;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.SelfIePublishUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShowPicTagFragment extends MainViewFragment implements
		OnRefreshListener2<ListView> {
	private View view;
	private PullToRefreshListView listView;
	private ShowPicTagAdapter adapter;

	private int index;
	private SharedPreferences settings;
	private String title;

	private View loaderrorView, loadingView;
	/**
	 * Next page to request, starting at 1; it is incremented after each non-empty page and reset
	 * to 1 by pull-down.
	 */
	private int pageIndex = 1;

	/**
	 * Base name of the cache file, made per-user by getCacheKeyByLoginUserID; with "time" appended
	 * it is also the preferences key for the last save time.
	 */
	private static String CACHE_KEY = "show_pic_label_cacheKey";
	/**
	 * Handler message code for cached items; its value 0 must stay distinct from
	 * HANDLER_WHAT_GET_VIDEO_IMG.
	 */
	private static int GETCACHE_DATA = 0;
	/**
	 * Set when a later page comes back empty or the first page has five or fewer items; pull-up
	 * then only shows a toast.
	 */
	private boolean isBottom = false;
	private boolean isRequesting = false;
	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000; cached data older than this triggers a
	 * fresh request in the handler.
	 */
	private final long UPDATE_TIME = 1000 * 60 * 60;

	/**
	 * Request flags are passed to addAsyncTack and come back as requestFlag; only
	 * REQUEST_GET_ALARMVIDEO is handled here.
	 */
	private static final int REQUEST_GET_ALARMVIDEO = 1;
	private static final int REQUEST_FLAG_SAVE = 2;
	private static final int REQUEST_FLAG_DELETE_SAVE = 3;
	private static final int PRAISE_LIMIT_SHOW = 4;
	private static final int HANDLER_WHAT_GET_VIDEO_IMG = 5;

	private LinearLayout noDataUi;
	private String strVideoPath, tagCode;

	private ArrayList<LimitShowInfo> limitShowInfos = new ArrayList<LimitShowInfo>();

	private AlarmLabelVideoPagerHandler mHandler = new AlarmLabelVideoPagerHandler(
			this);

	private ProgressDialog progressDialog;
	/**
	 * Paths of the frames saved by getSixCapture; the list is filled on a worker thread and read
	 * by the handler after that thread posts its message.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();

	/**
	 * Length in whole seconds of the chosen video, passed on to VideoPublishUi.
	 */
	private int videoLength;

	@Override
	public void resumeMethod() {

	}

	@Override
	public void pauseMethod() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.show_pic_tag_layout, container, false);
		settings = AlarmApplication.getInstance().getSettings();
		initView();
		initData();
		return view;
	}

	private void initView() {
		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		adapter = new ShowPicTagAdapter(getActivity());

		listView.getRefreshableView().setAdapter(adapter);

		// Only pull-down is allowed until data exists; initData and getAlarmVideo switch to BOTH
		// so pull-up can fetch further pages.
		listView.setMode(Mode.PULL_FROM_START);

		listView.setShowIndicator(false);

		listView.setOnRefreshListener(this);

		loaderrorView = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);

		// The fragment is the click listener; onClick handles retryBtn.
		view.findViewById(R.id.retryBtn).setOnClickListener(this);

		noDataUi = (LinearLayout) view.findViewById(R.id.nodata_layout_nobt);
		TextView content = (TextView) noDataUi.findViewById(R.id.content);
		content.setText("抱歉,还没视频哦~");

	}

	private void initData() {
		initTitleBar(0, true, R.drawable.limit_show_new_btn_bg);

		title = getActivity().getIntent().getStringExtra("title");
		tagCode = getActivity().getIntent().getStringExtra("tagCode");
		index = getActivity().getIntent().getIntExtra("index", 0);

		setTitle(title);

		// Items handed over by the launching screen; when present they are shown at once and the
		// next request fetches page 2.
		limitShowInfos = getActivity().getIntent()
				.getParcelableArrayListExtra("tagList");
		if (limitShowInfos.size() > 0) {
			adapter.refreshListView(limitShowInfos);
			listView.setMode(Mode.BOTH);
			pageIndex++;
			// Scrolls to the passed index shifted by one position, so an index of 0 selects
			// position 1.
			listView.setSelection(index + 1);
		} else {
			showLoadingView();
			getAlarmVideo();
		}
	}

	/**
	 * Reads the per-user file written by saveCacheData and parses it as LimitShowInfo JSON;
	 * returns null when the file yields no data or its text is empty.
	 */
	private List<LimitShowInfo> getCacheData() {
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				+ File.separator
				+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY));
		if (data != null) {
			String jsonString = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(jsonString)) {
				return JsonUtil.json2List(jsonString,
						LimitShowInfo.class);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The file write runs on a new thread while the timestamp is committed at once, so the
	 * timestamp can be stored before the file is finished.
	 */
	private void saveCacheData(final String jsonString) {
		new Thread() {

			@Override
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath()
						+ File.separator
						+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY),
						StringUtil.getBytesUtf8(jsonString));
			}

		}.start();
		Editor edit = settings.edit();
		edit.putLong(CACHE_KEY + "time", System.currentTimeMillis());
		edit.commit();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			showLoadingView();
			getAlarmVideo();
			break;

		default:
			break;
		}
	}

	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
	}

	/**
	 * Unlike showLoadingView, this also hides the list so the error layout stands alone.
	 */
	private void showloaderrorView() {
		loaderrorView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);

		listView.setVisibility(View.GONE);
	}

	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);

	}

	private void showNoDataView() {
		noDataUi.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Formats pageIndex and tagCode into the GETSHOWBYTAG URL and queues a GET tagged
	 * REQUEST_GET_ALARMVIDEO; the reply arrives in handleNetWorkData.
	 */
	private void getAlarmVideo() {
		if (!isRequesting) {
			isRequesting = false;
			listView.setMode(Mode.BOTH);
			String url = Url.getUri(Url.GETSHOWBYTAG);
			url = String.format(url, pageIndex, tagCode);
			addAsyncTack(REQUEST_GET_ALARMVIDEO, url, RequestMethod.GET);
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			// Ends the refresh animation for every reply, successful or not.
			listView.onRefreshComplete();
			// Code 0 means success; any other code for a list request shows the error view only
			// when no items are on screen yet.
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				switch (requestFlag) {
				case 1:
					showListView();
					String resultJson = JsonUtil
							.getString(result, "videoTags");
					List<LimitShowInfo> mList = JsonUtil
							.json2List(resultJson, LimitShowInfo.class);
					// A null parse result leaves the shown items and pageIndex unchanged.
					if (mList != null) {
						if (mList.size() == 0) {
							// An empty later page marks the end of the list; an empty page 1 means
							// the tag has no items, and the no-data view replaces the list.
							if (pageIndex != 1) {
								Toast.makeText(getActivity(), "已经到底了~",
										Toast.LENGTH_SHORT).show();
								isBottom = true;
							} else {
								showNoDataView();
							}
							isRequesting = false;
							return;
						}
						// A first page of at most five items is taken as the whole set; for
						// example, 4 items set isBottom, so pull-up never asks for page 2.
						if (pageIndex == 1 && mList.size() <= 5) {
							isBottom = true;
						}
						// Page 1 replaces the shown items and is cached; later pages are appended,
						// e.g. 10 shown plus 10 from page 2 gives 20 and pageIndex becomes 3.
						if (pageIndex == 1) {
							limitShowInfos.clear();
							saveCacheData(JSON.toJSONString(mList));
						}
						limitShowInfos.addAll(mList);

						adapter.refreshListView(limitShowInfos);
						isRequesting = false;
						pageIndex++;
					}
					break;
				default:
					break;
				}

			} else if (requestFlag == REQUEST_GET_ALARMVIDEO) {
				isRequesting = false;
				if (limitShowInfos == null || limitShowInfos.size() == 0) {
					showloaderrorView();
				}
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Restarts from page 1 and clears the end flag; the old items stay visible until page 1
		// arrives and replaces them.
		pageIndex = 1;
		isBottom = false;
		getAlarmVideo();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (isBottom) {
			Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
		} else {
			getAlarmVideo();
		}
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		SelfIePublishUtil.showPublishChoose(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 0 is Activity.RESULT_CANCELED; in that case an "error" extra, if present, is
		// shown in a dialog.
		if (resultCode != 0) {
			switch (requestCode) {
			// A gallery pick stores its URI and then shares the camera path into the crop screen.
			case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
				if (data != null && data.getData() != null) {
					ImgUploadUtil.setCamaraUri(data.getData());
				}
				// falls through to cropping the picked image
			case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
				ImgUploadUtil.showCropImage(this, 1);
				break;
			// The cropped image path comes from the last stored camera URI, not from data.
			case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
				Intent intent = new Intent(getActivity(),
						ImgSelfIePulishUI.class);
				intent.putExtra("imgPath", ImgUploadUtil.getLastCamaraUri()
						.getPath());
				startActivity(intent);
				break;
			case SelfIePublishUtil.ACT_RES_LOCAL_VIDEO:
				if (data != null && data.getData() != null) {
					strVideoPath = FileUtil.getFilePath(getActivity(),
							data.getData());
					if (strVideoPath != null) {
						getSixCapture();
					}
				}
				break;
			default:
				break;
			}
		} else {
			if (data != null) {
				String errorString = data.getStringExtra("error");
				if (!StringUtil.isEmptyString(errorString)) {
					showInfoDialog(errorString);
				}
			}
		}
	}

	/**
	 * Returns true only when frame extraction was started; if the data source cannot be opened it
	 * returns false with no message.
	 */
	private boolean getSixCapture() {
		boolean result;
		final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(strVideoPath);
		} catch (Exception e) {
			return false;
		}

		// Only paths ending in ".mp4" are accepted.
		if (!strVideoPath.endsWith(".mp4")) {
			Toast.makeText(getActivity(), "请选择mp4视频文件哦~", Toast.LENGTH_SHORT)
					.show();
			result = false;
		} else {
			String time = mediaMetadataRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			final int videoSeconds;
			// Missing duration metadata counts as 3 seconds, so the video passes the length check;
			// otherwise milliseconds are truncated, e.g. "65400" gives 65 and is rejected.
			if (time == null) {
				videoSeconds = 3;
			} else {
				videoSeconds = Integer.valueOf(time) / 1000;
			}
			videoLength = videoSeconds;
			if (videoSeconds > 60 || videoSeconds < 3) {
				Toast.makeText(getActivity(), "视频要在3-60秒之间哦~",
						Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				progressDialog = ProgressDialog.show(getActivity(), null,
						getResources().getString(R.string.loading_hint));

				// frames of a previously chosen video must not be sent again
				imgs.clear();
				new Thread() {
					@Override
					public void run() {
						Bitmap bitmap = null;
						String imgPath;
						// Six frames at the nearest sync point, in microseconds: 0–5 s in 1 s
						// steps when the video lasts 6 s or more, else 0–2.5 s in 0.5 s steps.
						for (int i = 0; i < 6; i++) {
							bitmap = mediaMetadataRetriever
									.getFrameAtTime(
											(long) (i
													* 1000
													* 1000
													* (videoSeconds >= 6 ? 1 : 0.5)),
											MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
							imgPath = Util.createImagePath(getActivity());
							try {
								FileOutputStream fos = new FileOutputStream(
										imgPath);
								bitmap.compress(CompressFormat.JPEG, 80, fos);
								fos.close();
								// A path is added only after compress and close succeed; a failed
								// frame is skipped, so imgs can hold fewer than six paths.
								imgs.add(imgPath);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
						}
						// Posted after all six attempts; the handler then dismisses the dialog and
						// opens the publish screen.
						mHandler.sendEmptyMessage(HANDLER_WHAT_GET_VIDEO_IMG);
					}
				}.start();

				result = true;
			}
		}
		return result;
	}

	/**
	 * Holds the fragment through a WeakReference, so pending messages do not keep a destroyed
	 * fragment alive; messages that arrive after it is collected are ignored.
	 */
	static class AlarmLabelVideoPagerHandler extends Handler {
		private WeakReference<ShowPicTagFragment> reference;

		public AlarmLabelVideoPagerHandler(ShowPicTagFragment alarmLabelVideo) {
			reference = new WeakReference<ShowPicTagFragment>(alarmLabelVideo);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference.get() != null) {
				// Cached items are shown at once; a request follows when they are older than
				// UPDATE_TIME or when the cache is empty.
				if (msg.what == GETCACHE_DATA) {
					List<LimitShowInfo> infos = (List<LimitShowInfo>) msg.obj;
					if (null != infos && infos.size() > 0) {
						reference.get().limitShowInfos.clear();
						reference.get().limitShowInfos.addAll(infos);
						reference.get().showListView();
						reference.get().adapter
								.refreshListView(reference.get().limitShowInfos);
						long lastUpdateTime = reference.get().settings
								.getLong(CACHE_KEY + "time", 0);
						if (System.currentTimeMillis() - lastUpdateTime > reference
								.get().UPDATE_TIME) {
							reference.get().getAlarmVideo();
						}
					} else {
						reference.get().getAlarmVideo();
					}
				} else if (msg.what == HANDLER_WHAT_GET_VIDEO_IMG) {
					reference.get().progressDialog.dismiss();
					reference.get().progressDialog = null;

					Intent intent = new Intent(reference.get().getActivity(),
							VideoPublishUi.class);
					intent.putExtra("videoUrl", reference.get().strVideoPath);
					intent.putStringArrayListExtra("videoImgs",
							reference.get().imgs);
					intent.putExtra("type", 3);
					intent.putExtra("videoLength", reference.get().videoLength);

					reference.get().startActivity(intent);
				}
			}
		}
	}

}
