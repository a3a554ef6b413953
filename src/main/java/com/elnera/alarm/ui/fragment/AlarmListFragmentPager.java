/*
 * Shows a paged, pull-to-refresh list of video items of one type, filled first from a cached file
 * and then from the server. initData reads the cached first page on a worker thread and posts it
 * to the handler. The handler shows the cached list and refreshes it when it is over an hour old,
 * or fetches straight away when there is no cache. getVideos requests page pageIndex.
 * handleNetWorkData appends the results, advances the page, caches page one, and switches between
 * the list, empty, error and loading views. isRequesting blocks overlapping requests and isBottom
 * stops paging; item clicks open a detail screen whose result can remove or move the item.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.assist.FlowViewPauseOnScrollListener;
import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.ui.adapter.LimitShowAdapter;
import com.elnera.alarm.ui.flowview.PLA_AbsListView;
import com.elnera.alarm.ui.flowview.PLA_AdapterView;
import com.elnera.alarm.ui.flowview.XListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class AlarmListFragmentPager extends BaseFragment implements
		PLA_AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {

	public static final int DEFALUT_LIST_USER_ID = 0;
	/**
	 * Static, so every instance of this fragment shares it; -1 means no clicked item is waiting
	 * for a detail-screen result.
	 */
	private static int selectPosition = -1;
	private static final int GET_CACHE = 1;

	private View loadErrorLayout;
	private XListView listView;
	private LimitShowAdapter adapter;

	/**
	 * The next page to request, starting at 1; it grows only after a non-empty page and goes back
	 * to 1 on pull-to-refresh.
	 */
	private int pageIndex = 1;
	private int currentType;
	/**
	 * Set once the server has run out of items, either by an empty later page or by a first page
	 * of at most 5 items; while true, load-more and scroll-end fetches do nothing.
	 */
	private boolean isBottom = false;
	/**
	 * Set by getVideos and cleared in handleNetWorkData, so only one list request is in flight at
	 * a time.
	 */
	private boolean isRequesting = false;

	private SharedPreferences settings;
	private View loadingView;
	private View retryBtn;
	private final int GET_LIMIT_SHOW_DATA = 10;
	/**
	 * Kept up to date by onScroll: visibleLast is one past the last visible row, used to detect
	 * the end of the list and to restore position after appending.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;

	private LinkedList<LimitShowInfo> limitShowList = new LinkedList<LimitShowInfo>();

	private final String cacheKeyWord = "LimitShowList";
	/**
	 * One hour in milliseconds; a cached list older than this triggers a background refresh.
	 */
	private final long UPDATE_TIME = 3600000;
	private View noLimitShowView;
	private final int ITEM_CLICK_RESULT = 0;
	private int userId = DEFALUT_LIST_USER_ID;
	private String userName = "";
	/**
	 * Receives the cached list from initData's worker thread, so the views are touched on the
	 * handler's thread rather than the worker's.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == GET_CACHE) {
				List<LimitShowInfo> list = (List<LimitShowInfo>) msg.obj;
				// The cache is used only for the default list user id (0); any other userId always
				// goes to the server.
				if (list != null && list.size() > 0 && userId == 0) {
					limitShowList.clear();
					limitShowList.addAll(list);
					loadingView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter.refreshListView(limitShowList);
					// 检查是否需要去更新数据
					long lastUpdateTime = settings.getLong(getCacheKeyStr(currentType) + "time", 0);
					long interval = System.currentTimeMillis() - lastUpdateTime;
					// Example: a cache saved two hours ago gives 7,200,000 > 3,600,000, so the
					// list shows the pull-to-refresh header and refetches page 1.
					if (interval > UPDATE_TIME) {
						listView.setTopRefreshing();
						getVideos();
					}
				} else {
					// No usable cache: the loading view stays visible until the first response
					// arrives.
					getVideos();
				}
			}
		};
	};

	public static AlarmListFragmentPager newInstance(int type) {
		AlarmListFragmentPager alarmListFragmentPager = new AlarmListFragmentPager();
		Bundle bundle = new Bundle();
		// The type travels in the arguments so onCreate can read it back, including when the
		// system re-creates the fragment.
		bundle.putInt("type", type);
		alarmListFragmentPager.setArguments(bundle);
		return alarmListFragmentPager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			currentType = getArguments().getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// settings must be set before initData runs, because the handler reads the cache timestamp
		// from it.
		settings = AlarmApplication.getInstance().getSettings();
		View view = inflater.inflate(R.layout.limit_show_fragmentpager,
				container, false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(xListViewListener);
		// The wrapper receives the list's scroll events and passes them on to onScrollListener.
		listView.setOnScrollListener(new FlowViewPauseOnScrollListener(
				imageLoader, true, true, onScrollListener));
		adapter = new LimitShowAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Called last, because the handler's callback uses listView, adapter, loadingView and
		// settings.
		initData();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/***
	 * 初始化数据
	 */
	private void initData() {

		// The cache file is read off the handler's thread; the result, possibly null, is always
		// posted back as GET_CACHE.
		new Thread() {
			public void run() {
				List<LimitShowInfo> listCacheData = getCacheListData();
				Message msg = handler.obtainMessage(GET_CACHE, listCacheData);
				handler.sendMessage(msg);

			};
		}.start();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/***
	 * 显示加载出错View
	 */
	private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		if (noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) {
			noLimitShowView.setVisibility(View.GONE);
		}
	}
	/**
	 * 显示没有视频秀的View
	 */
	private void showNoLimitShowView(){
		if(getView() != null){
			try{
				listView.setVisibility(View.GONE);
				if (noLimitShowView == null) {
					noLimitShowView = ((ViewStub) getView().findViewById(R.id.noLimitShowViewStub)).inflate();
					((TextView)getView().findViewById(R.id.content)).setText(R.string.publish_video_hint);
					TextView btn = (TextView)getView().findViewById(R.id.btn);
					btn.setText(R.string.video_publish_title);
					btn.setOnClickListener(this);
				} else {
					noLimitShowView.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/***
	 * 显示ListView
	 */
	private void showListView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		if (noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) {
			noLimitShowView.setVisibility(View.GONE);
		}
	}

	/***
	 * 按类型获取视频列表
	 */
	private void getVideos() {
		if (!isRequesting) {
			String url = Url.getUri(Url.GET_ALARM_VIDEO_SHOW_BY_TYPE_URL,
					8002);
			// The URL template takes the page number first and the type second.
			String urlString = String.format(url, pageIndex,currentType);
			addAsyncTack(GET_LIMIT_SHOW_DATA, urlString,
					RestfulHelper.RequestMethod.GET);
			// Set after queuing, so further calls are ignored until handleNetWorkData clears the
			// flag.
			isRequesting = true;
		}
	}

	/***
	 * 获取本地缓存
	 * 
	 * @return
	 */
	private List<LimitShowInfo> getCacheListData() {
		// The file lives in the image cache directory under the per-type key; a missing file or an
		// empty string yields null.
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				.getAbsolutePath() + File.separator + getCacheKeyStr(currentType));
		if (data != null) {
			String resultJson = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultJson)) {
				return JsonUtil.json2List(resultJson,
						LimitShowInfo.class);
			}
		}
		return null;
	}

	/***
	 * 保存到本地缓存文件中
	 * 
	 * @param resultJson
	 */
	private void saveCacheData(final String resultJson) {

		new Thread() {
			public void run() {
				// The file is written on a worker thread, while the timestamp below is committed
				// at once on the calling thread.
				FileUtil.createFileByData(
						FileUtil.getImageCachePath().getAbsolutePath()
								+ File.separator + getCacheKeyStr(currentType), StringUtil
								.getBytesUtf8(resultJson));
			};
		}.start();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(getCacheKeyStr(currentType) + "time", System.currentTimeMillis());
		editor.commit();
	}

	/***
	 * 获取本地缓存的长的key
	 * 
	 * @return
	 */
	private String getCacheKeyStr(int currentType) {
		// E.g. type 2 gives "LimitShowList_2"; the same string names both the cache file and the
		// timestamp key prefix.
		return cacheKeyWord + "_" + currentType;
	}

	/**
	 * Item item点击事件
	 * 
	 */
	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position,
			long id) {
		StatService.onEvent(getActivity(), "alarmListFragment_VideoDetails", "视频秀详情");
		position = position - 1; // listView 加了一个headView所以position有1的误差
		if (position >= 0 && position < limitShowList.size()) {
			LimitShowInfo limitShowInfo = limitShowList.get(position);
			if (limitShowInfo != null) {
				// Remembered so onActivityResult knows which entry the detail screen acted on.
				selectPosition = position;
				Intent intent = new Intent(getActivity(),
						LimitShowBrowserUi.class);
				intent.putExtra("limitShowInfo", limitShowInfo);
				startActivityForResult(intent, ITEM_CLICK_RESULT);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			// Retry returns to the loading state before refetching the current page.
			loadingView.setVisibility(View.VISIBLE);
			loadErrorLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			getVideos();
			break;
		case R.id.btn:
			startActivity(new Intent(getActivity(), FFmpegRecorderActivity.class));
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onLeftButtonClick() {
		// Default left-button handling applies only when userName is non-empty; otherwise it opens
		// a web view at a share URL.
		if(!StringUtil.isEmptyString(userName)){
			super.onLeftButtonClick();
		}else{
			WebViewUi.startThisActivity(getActivity(), "", Url.getShareUri("/app/config/server/22", 80));
		}
	}
	
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// A code of 0 means success; any other code goes to the failure branch below.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			switch (requestFlag) {
			case GET_LIMIT_SHOW_DATA:
				showListView();
				String resultJson = JsonUtil.getString(result, "videos");
				List<LimitShowInfo> mList = JsonUtil.json2List(resultJson,
						LimitShowInfo.class);
				if (mList != null) {
					if (mList.size() != 0) {
						// Example: a first page of 3 items turns off load-more at once; a first
						// page of 10 leaves it on.
						if (pageIndex == 1 && mList.size() <= 5) {
							listView.setPullLoadEnable(false);
							isBottom = true;
						} else {
							listView.setPullLoadEnable(true);
						}
						// Page 1 replaces the list instead of appending, and only page 1 is
						// written to the cache.
						if (pageIndex == 1) {
							limitShowList.clear();
							// 第一页数据存到本地缓存
							saveCacheData(JSON.toJSONString(mList));
						}
						limitShowList.addAll(mList);
						adapter.refreshListView(limitShowList);
						if (pageIndex == 1) {
							// 第一次加载才需要跳到顶部
							listView.stopRefresh();
							listView.setSelection(0);
						} else {
							// visibleLast - visibleCount equals the first visible row, e.g. 26 - 6
							// = 20, so the user stays where they were after new rows are appended.
							listView.setSelection(visibleLast - visibleCount);
							listView.stopLoadMore();
						}
						isRequesting = false;
						pageIndex++;
					} else {
						// On an empty page, a later page means the end was reached, while an empty
						// first page shows the no-items view; pageIndex does not advance.
						listView.setPullLoadEnable(false);
						if (pageIndex != 1) {
							Toast.makeText(getActivity(), "已经到底了~", 0).show();
							isBottom = true;
						} else{
							listView.stopRefresh();
							showNoLimitShowView();
						}
						isRequesting = false;
					}
				}
				break;
			default:
				break;
			}
		} else {
			// On failure the refresh header is reset and the guard is cleared, so a retry or
			// refresh can request again.
			if (requestFlag == GET_LIMIT_SHOW_DATA) {
				listView.stopRefresh();
				listView.setTopStateNormal();
				isRequesting = false;
			}
			// The error view replaces the list only when nothing is shown yet, so a failed later
			// page keeps the existing items visible.
			if (limitShowList == null || limitShowList.size() == 0)
				showLoadErrorView();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == android.app.Activity.RESULT_OK) {
			switch (requestCode) {
			case ITEM_CLICK_RESULT:
				// 处理返回值
				if (data != null && selectPosition != -1 && selectPosition < limitShowList.size()) {
					boolean isDelete = data.getBooleanExtra("isDelete", false);
					boolean isToTopSuccess = data.getBooleanExtra("isToTopSuccess", false);
					if (isDelete) {
						limitShowList.remove(selectPosition);
					}else if(isToTopSuccess){
						// A successful pin moves the item to the front only when userName is empty
						// and userId differs from the current user's id.
						if(StringUtil.isEmptyString(userName) && userId != getUser().getUserID()){
							LimitShowInfo limitShowInfo = limitShowList.get(selectPosition);
							limitShowList.remove(selectPosition);
							limitShowList.addFirst(limitShowInfo);
						}
					}
					adapter.notifyDataSetChanged();
					// Cleared so a later result without a new click cannot act on a stale index.
					selectPosition = -1;
				}
				break;
			default:
				break;
			}
		}
	}

	// ScrollListenter
	private PLA_AbsListView.OnScrollListener onScrollListener = new PLA_AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			// 0: 滚动停止
			if (scrollState == 0) {
				// When scrolling stops with the last adapter row visible and more pages may exist,
				// the next page is fetched.
				int lastIndex = view.getAdapter().getCount();
				if (!isBottom && visibleLast == lastIndex) {
					getVideos();
				}
			}
		}

		@Override
		public void onScroll(PLA_AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			visibleLast = firstVisibleItem + visibleCount;
		}
	};

	/**
	 * 加载更多与刷新
	 */
	public XListView.IXListViewListener xListViewListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			// While a request is running the page is left alone and the refresh is ended.
			if (isRequesting) {
				listView.stopRefresh();
				return;
			}
			// Refresh restarts paging from page 1 and allows load-more again.
			pageIndex = 1;
			isBottom = false;
			getVideos();
		}

		@Override
		public void onLoadMore() {
			if (!isBottom) {
				getVideos();
			}
		}
	};

	@Override
	public View makeView() {
		TextView tv = new TextView(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(layoutParams);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		return tv;
	}
}
