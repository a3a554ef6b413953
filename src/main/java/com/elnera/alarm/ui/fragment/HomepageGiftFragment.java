/*
 * Shows the gifts a user has received as a paged grid inside a list header, with a strip of up to
 * four recent gift icons, under a scroll header shared with other tabs. onCreateView reads the
 * arguments, builds the views and the recent strip, then initData reads cached JSON on a
 * background thread and posts it to MyHandler. MyHandler shows the cached items and then calls
 * getGiftList, which queues the page request. handleNetWorkData appends each page, caches page 1,
 * advances pageIndex and sets the footer state, and a footer tap asks for the next page.
 * isRequesting keeps one list request outstanding at a time, and onActivityResult updates counts
 * locally after a gift is sent.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserGiftCount;
import com.elnera.alarm.ui.activity.UserGiftUi;
import com.elnera.alarm.ui.adapter.RefreshImpl;
import com.elnera.alarm.ui.adapter.UserGiftCountAdapter;
import com.elnera.alarm.ui.view.MyGridView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/***
 * 首页—礼物界面
 */
public class HomepageGiftFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener {
	/**
	 * Flag passed to addAsyncTack and checked in handleNetWorkData to route the gift-list
	 * response.
	 */
	private static final int REQUEST_GET_GIFT_LIST = 0;
	/**
	 * Prefix of the cache file name; getCacheKeyStr appends the user ID, so each viewed user gets
	 * a separate cache file.
	 */
	private static final String CACHEKEYWORD = "HomepageGiftFragment";
	private static final int HANDLER_WHAT_GET_CACHE = 1;
	private static final String ARG_POSITION = "position";
	private static final String ARG_HEAFER_HEIGHT = "headerHeight";
	private static final String ARG_USER = "user";
	private ListView listView;
	private View recentlyView;
	private LinearLayout recentlyContainer;
	private MyGridView gridView;
	private View v;
	private int mPosition;
	/**
	 * One-based page sent with each request; it advances only after a non-empty successful page.
	 */
	private int pageIndex = 1;
	private TextView footerText;
	private ProgressBar footerPorgress;
	private User user;
	private View footerLayout;
	/**
	 * Set by getGiftList and cleared when a response is handled, so footer taps during a request
	 * send nothing.
	 */
	private boolean isRequesting = false;
	/**
	 * Holds every loaded page; the cache path, the network path and the local update after sending
	 * a gift all write to it.
	 */
	private List<UserGiftCount> userGiftList = new ArrayList<UserGiftCount>();
	private RefreshImpl adapter;
	private TextView recentlyPre;
	private ImageView recentlyArrow;
	private int headerHeight;
	private View noDataView;
	/**
	 * Holds the fragment only weakly, so a pending cache message does not keep a destroyed
	 * fragment alive.
	 */
	private MyHandler myHandler = new MyHandler(this);

	/**
	 * onCreateView reads position, header height and user back from this bundle, so a fragment
	 * built without it has no arguments to read.
	 */
	public static HomepageGiftFragment newInstance(int position, User user, int headerH) {
		HomepageGiftFragment f = new HomepageGiftFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_HEAFER_HEIGHT, headerH);
		b.putSerializable(ARG_USER, user);
		f.setArguments(b);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selfie_ui, null);

		// Must run before initView, which uses user and headerHeight.
		mPosition = getArguments().getInt(ARG_POSITION);
		headerHeight = getArguments().getInt(ARG_HEAFER_HEIGHT);
		user = (User) getArguments().getSerializable(ARG_USER);

		// initView creates the views that initRecentlyLayout fills, and initData runs last because
		// its message touches the adapter.
		initView(view, inflater);
		initRecentlyLayout();
		initData();
		return view;
	}

	private void initView(View view, LayoutInflater inflater) {
		// 初始化view
		String titleStr = String.format(getActivity().getString(R.string.alarm_list_title),
				isLoginUser() ? getActivity().getString(R.string.me_Title) : user.getUname());
		initTitleBar(0, true, 0);

		titleView.setVisibility(View.VISIBLE);
		titleView.setText(titleStr);
		listView = (ListView) view.findViewById(R.id.listView);
		v = new View(getActivity());
		v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics())));
		// Placeholder the height of the shared header, so the list content starts below it.
		View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, listView, false);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		placeHolderView.setLayoutParams(params);
		listView.addHeaderView(placeHolderView);
		listView.addFooterView(v);
		// The list has no real rows: the gift grid sits in a header view, and this empty adapter
		// only lets the headers and footer show.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.activity_list_item,
				android.R.id.text1, new ArrayList<String>()));
		View listHeaderView = inflater.inflate(R.layout.gift_header, listView, false);
		recentlyView = listHeaderView.findViewById(R.id.recentlyView);
		recentlyView.setOnClickListener(this);
		recentlyContainer = (LinearLayout) listHeaderView.findViewById(R.id.recentlyContainer);
		recentlyPre = (TextView) listHeaderView.findViewById(R.id.recentlyPre);
		recentlyArrow = (ImageView) listHeaderView.findViewById(R.id.recentlyArrow);
		gridView = (MyGridView) listHeaderView.findViewById(R.id.gridView);
		footerLayout = listHeaderView.findViewById(R.id.footerLayout);
		noDataView = listHeaderView.findViewById(R.id.nodata_layout_nobt);
		footerLayout.setOnClickListener(this);
		footerPorgress = (ProgressBar) listHeaderView.findViewById(R.id.footerPorgress);
		footerText = (TextView) listHeaderView.findViewById(R.id.footerText);
		// The footer starts in the loading state while cache and network are pending.
		showLoading();
		adapter = new UserGiftCountAdapter(getActivity(), user.getUserID());
		gridView.setAdapter((BaseAdapter) adapter);
		// Added after the placeholder, so it is list position 1, the item adjustScroll pins.
		listView.addHeaderView(listHeaderView);
		listView.setOnScrollListener(this);
	}

	private void initRecentlyLayout() {
		// 初始化最近收到礼物布局
		List<Integer> giftIDS = user.getGifts();
		if ((giftIDS != null) && (giftIDS.size() > 0)) {
			recentlyView.setVisibility(View.VISIBLE);
			recentlyContainer.removeAllViews();

			// UNSPECIFIED specs measure the label and arrow at their natural widths before layout.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			recentlyPre.measure(w, h);
			recentlyArrow.measure(w, h);
			int preW = recentlyPre.getMeasuredWidth();
			int arrowW = recentlyArrow.getMeasuredWidth();

			int imgPadding = Utils.dip2px(15);
			int imgTopPadding = Utils.dip2px(5);
			// Four icons and three gaps share the width left after the label, arrow and 40dp of
			// margins. Example: screen 1080, label 200, arrow 40, margins 120 px, gaps 3×45 gives
			// (1080−200−40−120−135)/4 = 146 px per icon.
			int imgWidth = (Constant.screenWidth - preW - arrowW
					- Utils.dip2px(10 + 10 + 10 + 10) - imgPadding * 3) / 4;
			int size;
			// At most four icons are shown.
			if (giftIDS.size() < 4) {
				size = giftIDS.size();
			} else {
				size = 4;
			}
			for (int i = 0; i < size; i++) {
				ImageView headIcon = new ImageView(getActivity());
				headIcon.setScaleType(ImageView.ScaleType.FIT_XY);
				headIcon.setImageResource(R.drawable.gift_loading);
				int giftID = giftIDS.get(i);
				GiftInfo giftInfo = LoginRegResponseUtil.getInstance().getGiftInfo(giftID);
				loadImage(LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo), headIcon);// 加载礼物图片

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth, imgWidth);
				// Only the first icon has no left margin, which matches the three gaps counted in
				// imgWidth.
				if (i == 0) {

					lp.setMargins(0, imgTopPadding, 0, imgTopPadding);
				} else {
					lp.setMargins(imgPadding, imgTopPadding, 0, imgTopPadding);
				}
				lp.gravity = Gravity.CENTER_VERTICAL;
				headIcon.setLayoutParams(lp);
				recentlyContainer.addView(headIcon);
			}
		}
	}

	/**
	 * Footer state after a page that may have more: tappable to load the next page.
	 */
	private void showLoadMore() {
		footerLayout.setClickable(true);
		footerPorgress.setVisibility(View.GONE);
		footerText.setText(R.string.homepage_load_more);
	}

	private void showLoading() {
		footerLayout.setClickable(false);
		footerPorgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.system_loading);
		noDataView.setVisibility(View.GONE);
	}

	/**
	 * Used only when the first page comes back empty.
	 */
	private void showNoDataView() {
		footerLayout.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
		((TextView) noDataView.findViewById(R.id.content)).setText(R.string.nogift_hint);
	}

	/**
	 * Tappable, so the user can retry the failed request.
	 */
	private void showLoadError() {
		footerLayout.setClickable(true);
		footerPorgress.setVisibility(View.GONE);
		footerText.setText(R.string.homepage_load_error);
	}

	private void hidFooterView() {
		footerLayout.setVisibility(View.GONE);
	}

	private boolean isLoginUser() {
		// 判断是不是当前登录用户
		return user.getUserID() == getUser().getUserID();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Passes the tab position along so the shared header can follow this tab's scrolling.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// When asked for zero offset and the list is already past the placeholder, the position is
		// kept. Otherwise the gift header is pinned scrollHeight pixels from the top.
		if (scrollHeight == 0 && listView.getFirstVisiblePosition() >= 1) {
			return;
		}

		listView.setSelectionFromTop(1, scrollHeight);
	}

	/**
	 * Reads the disk cache off the calling thread; the message is sent even when the result is
	 * null, so the network load still starts.
	 */
	private void initData() {
		new Thread() {
			public void run() {
				myHandler.sendMessage(myHandler.obtainMessage(HANDLER_WHAT_GET_CACHE, getCacheData()));
			};
		}.start();
	}

	/**
	 * Writes the raw gifts JSON of page 1 to a file named by getCacheKeyStr under the image cache
	 * directory.
	 */
	private void saveCacheData(final String resultJson) {
		new Thread() {
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
						+ getCacheKeyStr(), StringUtil.getBytesUtf8(resultJson));
			};
		}.start();
	}

	/**
	 * Returns null when the file is missing or empty; otherwise the parsed list.
	 */
	private List<UserGiftCount> getCacheData() {
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator + getCacheKeyStr());
		if (data != null) {
			String resultStr = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultStr)) {
				return JsonUtil.json2List(resultStr, UserGiftCount.class);
			}
		}
		return null;
	}

	private String getCacheKeyStr() {
		return CACHEKEYWORD + "_" + user.getUserID();
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag, String flagStr) {
		super.handleNetWorkData(result, requestFlag, flagStr);

		// Code 0 marks success; any other code takes the error branch below.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {

			if (requestFlag == REQUEST_GET_GIFT_LIST) {

				String reusltStr = JsonUtil.getString(result, "gifts");
				List<UserGiftCount> list = JsonUtil.json2List(reusltStr, UserGiftCount.class);
				if (list != null) {
					if (list.size() == 0) { // 没数据
						// An empty later page means the end of the data (toast); an empty first
						// page shows the empty view.
						if (pageIndex != 1) {
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
						} else {
							showNoDataView();
						}
						hidFooterView();
						isRequesting = false;
					} else {
						// A first page of at most 9 items, or any page whose size is not a
						// multiple of 3, counts as the last one. Example: page 1 with 12 items
						// shows "load more", and page 2 with 7 hides the footer.
						if (pageIndex == 1 && list.size() <= 9) {
							hidFooterView();
						} else if (list.size() % 3 != 0) {
							hidFooterView();
						} else {
							showLoadMore(); // 有更多的数据可以加载
						}

						// Clearing on page 1 drops the cached items shown earlier, so they are
						// replaced, not duplicated; only page 1 is cached.
						if (pageIndex == 1) {
							userGiftList.clear();
							saveCacheData(reusltStr); // 保存缓存
						}

						userGiftList.addAll(list);
						adapter.refreshListView(userGiftList);
						isRequesting = false;
						// Advanced only after a successful non-empty page, so a footer tap fetches
						// the next page.
						pageIndex++;
					}
				}
			}

		} else {
			if (requestFlag == REQUEST_GET_GIFT_LIST) {
				isRequesting = false;
			}
			// With nothing shown yet the error text appears; otherwise the footer falls back to
			// "load more" so the user can retry.
			if (null == userGiftList || userGiftList.size() == 0) {
				// 第一次加载
				showLoadError();
			} else {
				showLoadMore();
			}

		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.recentlyView:
			// 查看最近收到的礼物
			Intent intent = new Intent(getActivity(), UserGiftUi.class);
			intent.putExtra("userID", user.getUserID());
			intent.putExtra("uname", user.getUname());
			startActivity(intent);
			break;
		case R.id.footerLayout:

			// Requests the current pageIndex; getGiftList ignores the tap if a request is already
			// running.
			showLoading();
			getGiftList();

			break;
		default:
			break;
		}

	}

	private void getGiftList() {
		if (!isRequesting) {
			isRequesting = true;

			String url = Url.getUri(Url.GET_GIFT_COUNT_LIST, 8002);
			// The template is filled with the user ID and the page index.
			url = String.format(url, user.getUserID(), pageIndex);
			addAsyncTack(REQUEST_GET_GIFT_LIST, url, RestfulHelper.RequestMethod.GET);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when isSendGift is true; handBugGiftSucess reads the first ID in sendGiftList.
		if (data != null) {
			boolean isSendGift = data.getBooleanExtra("isSendGift", false);
			if (isSendGift) {
				ArrayList<Integer> integers = data.getIntegerArrayListExtra("sendGiftList");
				handBugGiftSucess(integers);

			}
		}
	}

	/**
	 * Updates the screen without a refetch, using only the first gift ID: it joins the recent
	 * strip if that holds fewer than four, and its count goes up by one or a new entry with count
	 * 1 is added.
	 */
	private void handBugGiftSucess(ArrayList<Integer> integers) {
		// 送完礼物更新界面
		noDataView.setVisibility(View.GONE);
		if (user.getGifts() == null) {
			user.setGifts(new ArrayList<Integer>());
		}
		// When four recent gifts are already shown, the strip is left unchanged.
		if (user.getGifts().size() < 4) {
			user.getGifts().add(integers.get(0));
			initRecentlyLayout();
		}
		int count = userGiftList.size();
		boolean exist = false;
		for (int i = 0; i < count; i++) {
			if (userGiftList.get(i).giftID == integers.get(0)) {
				userGiftList.get(i).count++;
				exist = true;
				break;
			}
		}

		if (!exist) {
			userGiftList.add(new UserGiftCount(integers.get(0), 1, 100));
		}
		adapter.refreshListView(userGiftList);
	}

	static class MyHandler extends Handler {
		private WeakReference<HomepageGiftFragment> weakReference;

		public MyHandler(HomepageGiftFragment fragment) {
			weakReference = new WeakReference<HomepageGiftFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already be collected; the message is then dropped.
			HomepageGiftFragment fragment = weakReference.get();
			if (fragment != null) {
				if (msg.what == HANDLER_WHAT_GET_CACHE) {
					// msg.obj is the list returned by getCacheData, or null.
					List<UserGiftCount> limitShowInfos = (List<UserGiftCount>) msg.obj;
					if ((limitShowInfos != null) && limitShowInfos.size() > 0) {

						fragment.userGiftList.addAll(limitShowInfos);
						fragment.adapter.refreshListView(fragment.userGiftList);
					}
					// The network fetch always follows the cache delivery; page 1 from the server
					// then replaces the cached items.
					fragment.getGiftList();
				}
			}
		}
	}
}
