/*
 * Shows one kind of the user's videos, picked by the "type" argument, in a pull-to-refresh list
 * whose footer lists recommended users. When the view is built, a background thread reads a cache
 * file keyed by type and hands the parsed list to AlarmVideoPagerHandler, which shows any cached
 * rows and then starts a network load of the page in pageIndex. Each reply goes through
 * handleNetWorkData, which replaces or appends to alarmVideos, rebuilds the footer and rewrites
 * the cache on page 1, and switches the list between pull-down-only and both-direction modes.
 * alarmVideos is the same list object the adapter displays, so it is changed in place and followed
 * by notifyDataSetChanged.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.adapter.AlarmVideoSetAdapter;
import com.elnera.alarm.ui.view.VideoPlayDialog;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One list page of videos; which list it loads comes only from the "type" argument set by
 * newInstance.
 */
@SuppressLint("ValidFragment")
public class AlarmVideoPager extends BaseFragment implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener,AlarmVideoSetAdapter.PlayVideoInterface {
	public static final int TYPE_BUY = 1;// 收藏的视频
	public static final int TYPE_CUSTOM = 2;// 定制的视频
	public static final int TYPE_PUBLISH = 3;// 发布的视频
	/**
	 * Request code checked in onActivityResult; a RESULT_OK reply with it swaps the edited video
	 * into the list.
	 */
	public static final int GOTO_RENEW_UI = 4;
	/**
	 * Picks both the request URL and the cache file; stays 0 if no arguments were given.
	 */
	private int type;
	private PullToRefreshListView pullToRefreshListView;
	public AlarmVideoSetAdapter videoSetAdapter;
	/**
	 * One-based page number; page 1 replaces the list and rewrites the cache, while higher pages
	 * append.
	 */
	private int pageIndex = 1;
	private List<MyVideoInfo> alarmVideos = new ArrayList<MyVideoInfo>();
	private static int REQUEST_GET_ALARM_VIDEOS = 1;
	private View loaderrorView, loadingView;
	/**
	 * Message code for the cached list that is posted from the loader thread.
	 */
	private static int WHAT_GETCACHE_DATA = 0;
	/**
	 * Suffixed with type, so each type has its own cache, e.g. TYPE_CUSTOM gives
	 * "alarmvideopager_cacheKey2" before the login-user key is built from it.
	 */
	private static String CACHE_KEY = "alarmvideopager_cacheKey";
	/**
	 * Holds the fragment only weakly, so a message posted after the loader thread finishes does
	 * not keep a dropped fragment alive.
	 */
	private AlarmVideoPagerHandler mHandler = new AlarmVideoPagerHandler(this);
	private View footerView;
	private LinearLayout recommendUsersLayout;
	/**
	 * Filled both by the cache loader thread and by page-1 replies, then drawn into the footer by
	 * addUsersTolayout.
	 */
	private List<BaseUserInfo> baseUserInfos = new ArrayList<BaseUserInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(
				R.layout.alarm_video_set_listview_layout, container, false);
		// Views must exist before initData, because the cache message shows the list and rebuilds
		// the footer.
		initView(view, inflater);
		initData();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			type = bundle.getInt("type");
		}
	}

	public static AlarmVideoPager newInstance(int type) {
		AlarmVideoPager pager = new AlarmVideoPager();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		pager.setArguments(bundle);
		return pager;
	}

	@SuppressWarnings("unchecked")
	public void initView(View view, LayoutInflater inflater) {
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		// The adapter receives this fragment as its PlayVideoInterface and the live alarmVideos
		// list.
		videoSetAdapter = new AlarmVideoSetAdapter(this, alarmVideos);
		pullToRefreshListView.getRefreshableView()
				.setAdapter(videoSetAdapter);
		pullToRefreshListView.setShowIndicator(false);
		// Only pull-down works until the first request; getAlarmVideos then turns on pull-up for
		// later pages.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.getRefreshableView().setOnItemClickListener(this);
		loaderrorView = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);

		// The footer is only inflated here; it is attached the first time the recommended users
		// are drawn.
		initFooter(pullToRefreshListView.getRefreshableView(),
				inflater);
	}

	/**
	 * 添加FooterView
	 * 
	 * @param listView
	 */
	private void initFooter(ListView listView, LayoutInflater inflater) {
		footerView = inflater.inflate(R.layout.custom_videos_footer_layout,
				null);
		recommendUsersLayout = (LinearLayout) footerView
				.findViewById(R.id.recommendUsers);

	}

	private void addUsersTolayout(List<BaseUserInfo> baseUserInfos) {
		recommendUsersLayout.removeAllViews();
		// Once footerView is attached the count is no longer 1, so later rebuilds do not attach it
		// a second time.
		if (pullToRefreshListView.getRefreshableView().getFooterViewsCount() == 1) {
			pullToRefreshListView.getRefreshableView().addFooterView(footerView);
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (final BaseUserInfo baseUserInfo : baseUserInfos) {
			View view = inflater.inflate(R.layout.recommend_user_item_layout,
					null);
			ImageView photo = (ImageView) view.findViewById(R.id.photo);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView level = (TextView) view.findViewById(R.id.level);
			LinearLayout levelImgs = (LinearLayout) view
					.findViewById(R.id.levelImgs);
			name.setText(baseUserInfo.getUname());
			level.setText("LV:" + baseUserInfo.level);
			Utils.loadLevel(levelImgs, baseUserInfo.level, getActivity());
			/**
			 * 加载头像
			 */
			loadHeadImage(baseUserInfo.getUserID() + "/"
					+ baseUserInfo.getImg(), photo, baseUserInfo.getSex());
			photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), HomePageUi.class);
					intent.putExtra("userID", baseUserInfo.getUserID());
					startActivity(intent);
				}
			});
			view.findViewById(R.id.requestCustomBtn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									RequestCustomAlarmUi.class);
							intent.putExtra("userId", baseUserInfo.getUserID());
							intent.putExtra("userName", baseUserInfo
									.getUname());
							intent.putExtra("headImg", baseUserInfo.getImg());
							intent.putExtra("sex", baseUserInfo.getSex());
							startActivity(intent);
						}
					});
			recommendUsersLayout.addView(view);
		}

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Page 1 is set before the cache read so the load that follows fetches the first page; the
		// file read runs off the calling thread.
		pageIndex = 1;
		new Thread() {
			@Override
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(WHAT_GETCACHE_DATA,
						getCacheData()));
			}
		}.start();
	}

	/**
	 * 获取缓存数据
	 * 
	 * @return
	 */
	private List<MyVideoInfo> getCacheData() {
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				+ File.separator
				+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY + type));
		if (data != null) {
			String jsonString = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(jsonString)) {
				String jsonStr = JsonUtil.getString(jsonString, "videos");
				String jsonUserStr = JsonUtil.getString(jsonString, "user");
				// Cached users are appended without clearing first; both lists come from the same
				// saved reply.
				baseUserInfos.addAll(JsonUtil.json2List(jsonUserStr,
						BaseUserInfo.class));
				return JsonUtil.json2List(jsonStr, MyVideoInfo.class);
			}
		}
		// Null when no file exists or its text is empty; the handler then goes straight to the
		// network.
		return null;
	}

	/**
	 * 保存缓存数据
	 */
	private void saveCacheData(final String jsonString) {
		new Thread() {
			@Override
			public void run() {
				// The whole raw reply is written, so the file has the same "videos" and "user"
				// fields getCacheData reads back.
				FileUtil.createFileByData(FileUtil.getImageCachePath()
						+ File.separator
						+ StringUtil
								.getCacheKeyByLoginUserID(CACHE_KEY + type),
						StringUtil.getBytesUtf8(jsonString));
			}
		}.start();
	};

	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
	}

	private void showloaderrorView() {
		loaderrorView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		// Unlike the other two states, this one hides the list too, leaving only the error layout.
		pullToRefreshListView.setVisibility(View.GONE);
	}

	private void showListView() {
		pullToRefreshListView.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retryBtn) {
			// Retry reloads whatever page pageIndex currently holds.
			showLoadingView();
			getAlarmVideos();
		} else if (v.getId() == R.id.btn) {
			// Both TYPE_BUY and TYPE_CUSTOM go to the same screen index; other types do nothing.
			switch (type) {
			case TYPE_BUY:
				gotoMain(2);
				break;
			case TYPE_CUSTOM:
				gotoMain(2);
				break;
			}
		}
	}

	/**
	 * 获取视频列表
	 */
	private void getAlarmVideos() {
		String url;
		// Pull-up is re-enabled before each request; the reply narrows it back to pull-down when
		// there is nothing more to load.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		if (type == TYPE_BUY) {
			url = Url.getUri(Url.GETCOLLECTVIDEOLIST);
			// The favourites URL takes only the page, while the other URL takes page then type,
			// e.g. page 3 of TYPE_CUSTOM formats with (3, 2).
			url = String.format(url, pageIndex);
		} else {
			url = Url.getUri(Url.GET_MY_VIDEO_LIST);
			url = String.format(url, pageIndex, type);
		}
		// Queued as a GET under REQUEST_GET_ALARM_VIDEOS; handleNetWorkData below does not check
		// that flag.
		addAsyncTack(REQUEST_GET_ALARM_VIDEOS, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		pageIndex = 1;
		getAlarmVideos();
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// Pull-up asks for the page after the last one requested.
		pageIndex++;
		getAlarmVideos();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// A reply that arrives after the fragment has left its activity is dropped before any view
		// is touched.
		if (getActivity() == null) {
			return;
		}
		// Stops the refresh spinner whether the reply succeeded or not.
		pullToRefreshListView.onRefreshComplete();
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			showListView();
			String resultJson;
			resultJson = JsonUtil.getString(result, "videos");
			List<MyVideoInfo> mList = JsonUtil.json2List(resultJson,
					MyVideoInfo.class);
			// Only the first page carries the recommended users and is saved as the cache.
			if (pageIndex == 1) {
				baseUserInfos.clear();
				baseUserInfos.addAll(JsonUtil.json2List(JsonUtil.getString(
						result, "user"), BaseUserInfo.class));
				addUsersTolayout(baseUserInfos);
				saveCacheData(result);
			}
			// A null video list leaves the shown rows and the list mode as they were.
			if (mList != null) {
				if (pageIndex == 1) {
					// A fresh first page drops the old selection.
					videoSetAdapter.setSelectKey("");
				}
				if (mList.size() == 0) {
					// An empty later page means the end was reached, so pull-up is switched off
					// and a toast is shown.
					if (pageIndex != 1) {
						Toast.makeText(getActivity(),
								R.string.already_to_buttom, Toast.LENGTH_SHORT)
								.show();
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						alarmVideos.clear();
						videoSetAdapter.notifyDataSetChanged();
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					// A first page with fewer than 3 videos is taken as complete, e.g. 2 rows
					// leave only pull-down.
					if (pageIndex == 1 && mList.size() < 3) {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if (pageIndex == 1) {
						alarmVideos.clear();
					}
					alarmVideos.addAll(mList);
					videoSetAdapter.notifyDataSetChanged();
				}
			}
		} else {
			// The error screen replaces the list only when nothing is shown yet; otherwise the
			// existing rows stay.
			if (pageIndex == 1 && alarmVideos.size() == 0) {
				showloaderrorView();
			}
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && GOTO_RENEW_UI == requestCode) {
			MyVideoInfo videoInfo = (MyVideoInfo) data
					.getSerializableExtra("videoInfo");
			if (videoInfo != null) {
				int index = 0;
				int position = -1;
				// Finds the first video with the same key and replaces it at that index, keeping
				// the row order; no match changes nothing.
				for (MyVideoInfo info : alarmVideos) {
					if (info.key.equals(videoInfo.key)) {
						position = index;
						break;
					}
					index++;
				}
				if (position >= 0) {
					alarmVideos.remove(position);
					alarmVideos.add(position, videoInfo);
					videoSetAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void playVideo(String videoPath, String imgPath) {
		// A new dialog is made for each play request.
		VideoPlayDialog videoPalyDialog = new VideoPlayDialog(getActivity(),
				R.style.videoPlayDialog);
		videoPalyDialog.playVideo(videoPath, imgPath);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Reads through the ListView's adapter, so rows outside the video list, such as the
		// footer, can give null, which is ignored.
		MyVideoInfo info = (MyVideoInfo) adapter.getAdapter().getItem(position);
		if (info != null) {
			// Selection is kept as one key in the adapter, so choosing a row replaces any earlier
			// choice.
			videoSetAdapter.setSelectKey(info.key);
			videoSetAdapter.notifyDataSetChanged();
		}
	}

	static class AlarmVideoPagerHandler extends Handler {
		private WeakReference<AlarmVideoPager> reference;

		public AlarmVideoPagerHandler(AlarmVideoPager alarmV) {
			reference = new WeakReference<AlarmVideoPager>(alarmV);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (reference.get() != null) {
				// Both branches end in getAlarmVideos, so a network load always follows, whether or
				// not cached data was shown.
				if (WHAT_GETCACHE_DATA == msg.what) {
					// The object was built by getCacheData on the loader thread and is non-null
					// only when the cache parsed.
					List<MyVideoInfo> infos = (List<MyVideoInfo>) msg.obj;
					if (infos != null) {
						// Cached rows replace anything already in the list before the network
						// reply arrives.
						reference.get().alarmVideos.clear();
						reference.get().alarmVideos.addAll(infos);
						reference.get().showListView();
						reference.get().videoSetAdapter.notifyDataSetChanged();
						reference.get().addUsersTolayout(
								reference.get().baseUserInfos);
						reference.get().getAlarmVideos();
					} else {
						reference.get().getAlarmVideos();
					}
				}
			}
		}
	}
}
