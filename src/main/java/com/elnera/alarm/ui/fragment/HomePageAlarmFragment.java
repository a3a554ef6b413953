/*
 * Shows a paged list of one user's alarm videos inside a scroll-synchronized tab, filling it first
 * from a per-user cache file and then from the network. onCreateView reads the arguments and
 * builds the list with a placeholder header and a bottom spacer. A background thread then reads
 * the cache and posts it to MyHandler, which appends it and starts the first page request.
 * handleNetWorkData takes every response: page one replaces cached rows, later pages are appended,
 * and pageIndex advances. Scrolling to the end at rest asks for the next page until an empty page
 * sets isBottom.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.adapter.HomepageAdapter;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomePageAlarmFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener,
		HomepageAdapter.HomePageItemClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request flags passed to addAsyncTack and handed back as requestFlag so handleNetWorkData can
	 * tell the two responses apart.
	 */
	private static final int REQUEST_GET_VIDEO_LST = 1;
	private static final int REQUEST_PRAISE_LIMIT_SHOW = 2;
	private static final String CACHEKEYWORD = "HomePageAlarmFragment";

	/**
	 * Fixed 60dp spacer that stays the last footer; getVideoLst inserts the loading footer above
	 * it.
	 */
	private View v;
	/**
	 * Tab index forwarded to mScrollTabHolder.onScroll.
	 */
	private int mPosition;
	private int headerHeight;
	private ListView listView;
	private View footerView;
	private HomepageAdapter adapter;
	/**
	 * Set when a list request starts and cleared in handleNetWorkData; blocks duplicate list
	 * requests meanwhile.
	 */
	private boolean isRequest = false;
	/**
	 * Set once a page comes back empty; stops scroll-triggered loading for good.
	 */
	private boolean isBottom = false;
	/**
	 * 1-based number of the next page to request; page 1 is treated as a refresh of the list.
	 */
	private int pageIndex = 1;
	private TextView footerTextView;
	/**
	 * Same instance the adapter displays, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<LimitShowInfo> videoLst = new ArrayList<LimitShowInfo>();
	private View footeritem, footerPorgress;
	private User user;
	private TextView publishBtn;
	private View noDataView, recommendLayout;
	private TextView content;
	private MyHandler myHandler = new MyHandler(this);
	private static final String ARG_POSITION = "position";
	private static final String ARG_HEAFER_HEIGHT = "headerHeight";
	private static final String ARG_USER = "user";

	/**
	 * Arguments are kept by the framework when the fragment is re-created; onCreateView reads all
	 * three back.
	 */
	public static HomePageAlarmFragment newInstance(int position, User user,int headerH) {
		HomePageAlarmFragment f = new HomePageAlarmFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_HEAFER_HEIGHT, headerH);
		b.putSerializable(ARG_USER, user);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPosition = getArguments().getInt(ARG_POSITION);
		headerHeight=getArguments().getInt(ARG_HEAFER_HEIGHT);
		user = (User) getArguments().getSerializable(ARG_USER);

		View rootView = inflater.inflate(R.layout.homepage_alarm_ui, null);
		initView(rootView);
		initData();
		return rootView;
	}

	private void initView(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.listView);
		footerView = View.inflate(getActivity(), R.layout.listview_footer_view, null);
		footeritem = footerView.findViewById(R.id.footerLayout);
		footeritem.setOnClickListener(this);
		footerTextView = (TextView) footerView.findViewById(R.id.footerText);
		footerPorgress = footerView.findViewById(R.id.footerPorgress);

		// bottom spacer view of the list
		v = new View(getActivity());
		// 60dp converted to pixels with the display density, e.g. 120 px at density 2.0.
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics())));

		// Blank row of headerHeight pixels at position 0, so adjustScroll can align position 1
		// under the shared header.
		View headerView = View.inflate(getActivity(), R.layout.view_header_placeholder, null);
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
		headerView.setLayoutParams(headerParams);

		// recommed level
		recommendLayout = View.inflate(getActivity(), R.layout.system_recommend_layout, null);
		// no data view
		noDataView = View.inflate(getActivity(), R.layout.homepage_nodata_ui, null);
		// Visible but unattached until showNodataView adds it as a list header.
		noDataView.setVisibility(View.VISIBLE);
		publishBtn = (TextView) noDataView.findViewById(R.id.publishBtn);
		publishBtn.setText("发布闹钟");
		publishBtn.setOnClickListener(this);
		content = (TextView) noDataView.findViewById(R.id.content);
		content.setText(R.string.my_alarm_no_data_tips);

		listView.addHeaderView(headerView);// 一定要加在setAdapter前面否则,tablayout无法定位
		listView.addFooterView(v);
		adapter = new HomepageAdapter(getActivity(), videoLst);
		adapter.setHomePageItemClickListener(this);
		adapter.setListView(listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * True when getUser() is non-null and has the same ID as the user this page shows; gates the
	 * empty-state header and disables praising.
	 */
	private boolean IsSelf(){
		return getUser()!=null && getUser().getUserID()==user.getUserID();
	}

	private void getVideoLst(int userID) {
		if (!isRequest) {
			isRequest = true;
			// A count of one means only the spacer is attached, so it is removed and re-added
			// after the loading footer to keep the spacer last.
			if (listView.getFooterViewsCount() == 1) {
				listView.removeFooterView(v);
				listView.addFooterView(footerView);
				listView.addFooterView(v);
			}
			String urlString = Url.getUri(Url.GET_HOMEPAGE_VIDEO_LST);
			// Fills the URL template with pageIndex, the user ID and 1, in that order.
			String url = String.format(urlString, pageIndex,userID,1);
			addAsyncTack(REQUEST_GET_VIDEO_LST, url, RestfulHelper.RequestMethod.GET);
		}
	}

	/**
	 * Marks the first row with the same key as praised at once, without waiting for the response.
	 */
	private void praiseLimitShow(LimitShowInfo info) {
		String url = Url.getUri(Url.PRAISE_LIMIT_SHOW, 8002);
		String urlString = String.format(url, info.getKey(),user.getUserID());
		addAsyncTack(REQUEST_PRAISE_LIMIT_SHOW, urlString, RestfulHelper.RequestMethod.GET);
		
		for (LimitShowInfo homePageVideoInfo : videoLst) {
			if (info.getKey().equals(homePageVideoInfo.getKey())) {
				homePageVideoInfo.setIsPraise(1);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Error state makes the footer clickable so a tap reaches onClick and retries.
	 */
	private void showloadVideoError() {
		footeritem.setClickable(true);
		footerPorgress.setVisibility(View.GONE);
		footerTextView.setText(R.string.get_error_title);
	}

	private void showloadingVieo() {
		footeritem.setClickable(false);
		footerPorgress.setVisibility(View.VISIBLE);
		footerTextView.setText(R.string.system_loading);
	}

	/**
	 * On other users' pages an empty first page simply leaves the list blank.
	 */
	private void showNodataView() {
		if (!IsSelf()) {
			return;
		}
		listView.addHeaderView(noDataView);
	}

	private void gotoRecordVideoUi() {
		Intent intent = new Intent(getActivity(), FFmpegRecorderActivity.class);
		intent.putExtra("type", 1);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.publishBtn:
			gotoRecordVideoUi();
			break;
		// Retry after an error asks again for the same pageIndex, which only advances after a
		// successful response.
		case R.id.footerLayout:
			showloadingVieo();
			getVideoLst(user.getUserID());
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header and footer rows were added without data, so getItem returns null for them and the
		// tap is ignored.
		LimitShowInfo homePageVideoInfo = (LimitShowInfo) parent.getAdapter().getItem(position);
		if (homePageVideoInfo != null) {
			Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
			intent.putExtra("userID", homePageVideoInfo.getUser().getUserID());
			intent.putExtra("key", homePageVideoInfo.getKey());
			intent.putExtra("type", Constant.DETAILS_TYPE_ALARM_VIDEO);
			startActivity(intent);
			// 百度统计
			StatService.onEvent(getActivity(), "homePageUI_VideoDetailUI", "视频详情");
			
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page when scrolling stops with the last row visible; getCount includes
		// headers and footers.
		if (scrollState == SCROLL_STATE_IDLE && !isBottom
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			if (!isRequest) {
				getVideoLst(user.getUserID());
			}
		}
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// With scrollHeight 0 and the list already past the placeholder, the current position is
		// kept; otherwise position 1 is placed scrollHeight pixels from the top.
		if (scrollHeight == 0 && listView.getFirstVisiblePosition() >= 1) {
			return;
		}
		listView.setSelectionFromTop(1, scrollHeight);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Only code 0 counts as success; any other code takes the error branch.
		int resultCode = JsonUtil.getCode(result);
		// Cleared for both flags, so a praise response also reopens list requests.
		isRequest = false;
		if (resultCode == 0) {
			switch (requestFlag) {
			case REQUEST_GET_VIDEO_LST:
				if (listView.getFooterViewsCount() != 0) {
					listView.removeFooterView(footerView);
				}
				String videoStr = JsonUtil.getString(result, "videos");
				String videoStr2 = JsonUtil.getString(result, "grooms");
				List<LimitShowInfo> lst = JsonUtil.json2List(videoStr, LimitShowInfo.class);
				List<LimitShowInfo> lst2 = JsonUtil.json2List(videoStr2, LimitShowInfo.class);
				// 追加推荐位内容
				if (pageIndex == 1 && null != lst2 && lst2.size() > 0) {
					// Recommended items come only with page 1: their header is added once and
					// their rows follow the page's own videos.
					recommendLayout.setVisibility(View.VISIBLE);
					listView.addHeaderView(recommendLayout);
					if (lst == null) {
						lst = new ArrayList<LimitShowInfo>();
					}
					lst.addAll(lst2);
				}
				// Empty after merging recommendations means no more pages; on page 1 the
				// empty-state header is also shown.
				if (lst == null || lst.size() == 0) {
					isBottom = true;
					if (pageIndex == 1) {
						showNodataView();
					}
				} else {
					if (pageIndex == 1) {
						videoLst.clear();
						// Page 1 drops the cached rows and caches only the "videos" JSON, so a
						// cache restore has no recommended rows.
						saveCacheData(videoStr);
					}
					videoLst.addAll(lst);
					adapter.notifyDataSetChanged();
				}
				// Advances even after an empty page; isBottom then stops further scroll loads.
				pageIndex++;
				break;
			case REQUEST_PRAISE_LIMIT_SHOW:
				break;
			default:
				break;
			}
		} else {
			switch (requestFlag) {
			case REQUEST_GET_VIDEO_LST:
				showloadVideoError();
				break;
			case REQUEST_PRAISE_LIMIT_SHOW:
				// The row was already marked praised locally and stays so; code 44 only adds a
				// toast.
				if (resultCode == 44) {
					Toast.makeText(getActivity(), R.string.already_praise_title, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void handlerOnClick(LimitShowInfo info, int type) {
        // Buttons act only on other users' pages; without login gotoIndex is called, and only type
        // 0 (praise) is handled.
        if(!IsSelf()){
		   if (!isLogin()) {
				gotoIndex();
		   } else {
			switch (type) {
			case 0:
				praiseLimitShow(info);
				break;
			}
		 }
	  }
	}

    /**
     * Reads the cache off the main thread and hands the list to myHandler, so views are updated on
     * the handler's thread.
     */
    private void initData() {
		new Thread() {
			public void run() {
				myHandler.sendMessage(myHandler.obtainMessage(HANDLER_WHAT_GET_CACHE, getCacheData()));
			};
		}.start();
	}

	/**
	 * Writes the JSON as UTF-8 bytes on a new thread to the image cache directory under
	 * getCacheKeyStr().
	 */
	private void saveCacheData(final String resultJson) {
		new Thread() {
			public void run() {
				FileUtil.createFileByData(
						FileUtil.getImageCachePath().getAbsolutePath() + File.separator + getCacheKeyStr(),
						StringUtil.getBytesUtf8(resultJson));
			};
		}.start();
	}

	@SuppressWarnings("unchecked")
	private List<LimitShowInfo> getCacheData() {
		// Returns null when the file is missing or its text is empty; otherwise the parsed list.
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator + getCacheKeyStr());
		if (data != null) {
			String resultStr = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultStr)) {
				return JsonUtil.json2List(resultStr, LimitShowInfo.class);
			}
		}
		return null;
	}

	/**
	 * One cache file per shown user, e.g. user 42 gives "HomePageAlarmFragment_42".
	 */
	private String getCacheKeyStr() {
		return CACHEKEYWORD + "_" + user.getUserID();
	}

	private static final int HANDLER_WHAT_GET_CACHE = 0x01;

	// holds the fragment weakly so a pending cache message does not leak it
	static class MyHandler extends Handler {
		private WeakReference<HomePageAlarmFragment> weakReference;

		public MyHandler(HomePageAlarmFragment fragment) {
			weakReference = new WeakReference<HomePageAlarmFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already be collected, in which case the message is dropped.
			HomePageAlarmFragment fragment = weakReference.get();
			if (fragment != null && msg.what == HANDLER_WHAT_GET_CACHE) {
				@SuppressWarnings("unchecked")
				List<LimitShowInfo> list = (List<LimitShowInfo>) msg.obj;
				if (list != null && list.size() > 0) {
					fragment.videoLst.addAll(list);
					fragment.adapter.notifyDataSetChanged();
				}
				// The first page request always starts here after the cache load, even when the
				// cache was empty.
				fragment.getVideoLst(fragment.user.getUserID());
			}
		}
	}
}
