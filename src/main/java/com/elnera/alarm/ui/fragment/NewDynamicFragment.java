/*
 * Shows a paged list of NewDynamicInfo items fetched from the server, filled first from a per-user
 * JSON cache file. onCreateView sets up the list, then initCacheData reads the cache on a worker
 * thread and posts it to MyHandler, which shows any cached rows and starts the first request
 * through getNewReplyData. handleNetWorkData receives each response, replaces or extends
 * dynamicList, rewrites the cache after page 1 and advances pageIndex. Pull-to-refresh resets to
 * page 1, and scrolling to the last row asks for the next page; every request path goes through
 * getNewReplyData, whose isRequesting check allows only one request at a time.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.NewDynamicInfo;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.adapter.NewDynamicListAdapter;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewDynamicFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private View loadErrorLayout;
	private View nodataView;
	private View loadingView;
	private MyListView listView;
	private View footerView;
	private View retryBtn;

	private NewDynamicListAdapter adapter;

	/**
	 * Prefix of the cache file name. The full path is the image cache directory, a separator, this
	 * prefix and the user ID, so each user has a separate file; initCacheData, saveCacheData and
	 * the delete in handleNetWorkData build the same path.
	 */
	private final String cacheKeyWord = "newDynamicList";

	/**
	 * Next page to request, starting at 1; it is incremented only after a non-empty page has been
	 * applied, and pull-to-refresh resets it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Set when no more pages are expected: either an empty page arrived after the footer was
	 * shown, or the first page had fewer than 10 items. It blocks scroll-triggered loads until a
	 * refresh clears it.
	 */
	private boolean isBottom = false;
	/**
	 * One past the last visible row, and the visible row count, both updated on every scroll; they
	 * detect reaching the end and restore the position after a page is appended.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;
	/**
	 * True from the moment a request is queued until its response is handled; getNewReplyData does
	 * nothing while it is set.
	 */
	private boolean isRequesting = false;

	private List<NewDynamicInfo> dynamicList = new ArrayList<NewDynamicInfo>();

	/**
	 * Created in onCreateView on the UI thread, so results posted from the cache thread are
	 * handled on that thread.
	 */
	private Handler handler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		initTitleBar(0, true, 0);
		titleView.setText("最新动态");

		View view = inflater
				.inflate(R.layout.new_dynamic_fragment, container, false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (MyListView) view.findViewById(R.id.listView);
		adapter = new NewDynamicListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// PauseOnScrollListener pauses image loading while the list scrolls and forwards scroll
		// events to onScrollListener, which drives paging.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true, onScrollListener));
		listView.setonRefreshListener(refreshListener);
		// Inflated once, but added to the list only after a full page arrives; whether it is
		// present later tells an empty next page apart from an empty list.
		footerView = inflater.inflate(R.layout.listview_footer_view, null);

		loadingView.setVisibility(View.VISIBLE);
		nodataView = view.findViewById(R.id.noFansView);

		// The handler must exist before initCacheData starts, because the worker thread posts to
		// it.
		handler = new MyHandler(this);
		initCacheData();

		return view;
	}

	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Pull-to-refresh restarts at page 1. A refresh made while a request is in flight is
			// dropped here.
			if (isRequesting) {
				listView.onRefreshComplete();
				return;
			}
			pageIndex = 1;
			isBottom = false;
			getNewReplyData();
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The count comes from the adapter the list view reports. For example, if the
				// first visible row is 15 and 5 rows are visible, visibleLast is 20; when the
				// count is also 20, the next page is requested.
				int lastIndex = view.getAdapter().getCount();
				if (!isBottom && visibleLast == lastIndex) {
					getNewReplyData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			visibleLast = firstVisibleItem + visibleItemCount;
		}
	};

	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
	}

	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
	}

	private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
	}

	private void showNodataView() {
		nodataView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Reads the cached JSON off the UI thread and posts a message even when the file is missing or
	 * empty, so MyHandler goes on to issue the first network request either way.
	 */
	private void initCacheData() {
		new Thread() {
			public void run() {
				List<NewDynamicInfo> list = new ArrayList<NewDynamicInfo>();
				byte[] data = FileUtil.getFileDataByPath(FileUtil
						.getImageCachePath().getAbsolutePath()
						+ File.separator
						+ cacheKeyWord
						+ getUser().getUserID());
				if (data != null) {
					String resultJson = StringUtil.newStringUtf8(data);
					if (!StringUtil.isEmptyString(resultJson)) {
						list.addAll(JsonUtil.json2List(resultJson,
								NewDynamicInfo.class));
					}
				}
				Bundle bundle = new Bundle();
				// The cast to ArrayList lets the list be stored as a Serializable in the bundle.
				bundle.putSerializable("dynamicList", (ArrayList) list);
				Message message = handler.obtainMessage(1, bundle);
				handler.sendMessage(message);
			}
		}.start();

	}

	/**
	 * Request flag passed to addAsyncTack and matched again in handleNetWorkData.
	 */
	private static final int GET_NEW_DYNAMIC_LIST_DATA = 0;

	private void getNewReplyData() {
		if (!isRequesting) {
			String url = Url.getUri(Url.GET_NEW_DYNAMIC_LIST, 8002);
			// This URL template takes two arguments: a fixed 1 and the page number.
			url = String.format(url, 1, pageIndex);
			addAsyncTack(GET_NEW_DYNAMIC_LIST_DATA, url, RestfulHelper.RequestMethod.GET);
			isRequesting = true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NewDynamicInfo dynamicInfo = (NewDynamicInfo) parent.getAdapter()
				.getItem(position);
		if (dynamicInfo == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
		intent.putExtra("userID", dynamicInfo.user.getUserID());
		intent.putExtra("key", dynamicInfo.key);
		// Type 1 opens the alarm-video details and type 2 the selfie details in
		// LimitShowBrowserUi. Any other type replaces the intent with the user's HomePageUi, so
		// the key is not passed on.
		switch (dynamicInfo.type) {
		case 1:
			intent.putExtra("type", Constant.DETAILS_TYPE_ALARM_VIDEO);
			break;
		case 2:
			intent.putExtra("type", Constant.DETAILS_TYPE_SELFIE);
			break;
		default:
			intent = new Intent(getActivity(), HomePageUi.class);
			intent.putExtra("userID", dynamicInfo.user.getUserID());
			break;
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			showLoadingView();
			getNewReplyData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftButtonClick() {
		super.onLeftButtonClick();
		getActivity().finish();
	}

	/**
	 * Writes the JSON on a worker thread, to the same per-user path that initCacheData reads.
	 */
	private void saveCacheData(final String resultJson) {
		new Thread() {
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath()
						.getAbsolutePath()
						+ File.separator
						+ cacheKeyWord
						+ getUser().getUserID(), StringUtil
						.getBytesUtf8(resultJson));
			}
		}.start();
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			// Only code 0 counts as success. Any other code for this request ends the refresh, and
			// the error layout appears only if nothing is displayed yet.
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				switch (requestFlag) {
				case GET_NEW_DYNAMIC_LIST_DATA:
					setTitleLoading(false);
					showListView();
					String resultJson = JsonUtil.getString(result,
							"scrDynamics");
					List<NewDynamicInfo> mList = JsonUtil.json2List(resultJson,
							NewDynamicInfo.class);
					if (mList != null) {
						if (mList.size() == 0) {
							// A footer means earlier full pages were shown, so an empty page marks
							// the end. Without a footer, the first page itself was empty and the
							// no-data view is shown.
							if (listView.getFooterViewsCount() != 0) {
								listView.removeFooterView(footerView);
								Toast.makeText(getActivity(), "已经到底了~",
										Toast.LENGTH_SHORT).show();
								isBottom = true;
							} else {
								listView.onRefreshComplete();

								showNodataView();
							}
							isRequesting = false;
							// An empty first page deletes the cache file, so stale rows are not
							// shown on the next start.
							if (pageIndex == 1) {
								FileUtil.delFile(FileUtil.getImageCachePath()
										.getAbsolutePath()
										+ File.separator
										+ cacheKeyWord
										+ getUser().getUserID());
							}
							break;
						} else if (pageIndex == 1 && mList.size() < 10) {
							isBottom = true;
						} else if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footerView);
						}

						// Page 1 replaces both the list and the cache; later pages append.
						if (pageIndex == 1) {
							dynamicList.clear();
							saveCacheData(JSON.toJSONString(mList));
						}
						dynamicList.addAll(mList);
						adapter.refreshListView(dynamicList);
						if (pageIndex == 1) {
							listView.onRefreshComplete();
							listView.setSelection(0);
						} else {
							// Keeps the first row that was visible before the append. For example,
							// visibleLast 20 and visibleCount 5 select row 15.
							listView.setSelection(visibleLast - visibleCount);
						}
						isRequesting = false;
						pageIndex++;
					} else {
						isRequesting = false;
					}
					break;

				default:
					break;
				}
			} else if (requestFlag == GET_NEW_DYNAMIC_LIST_DATA) {
				if (listView.isTopRefreshing()) {
					listView.onRefreshComplete();
				}
				setTitleLoading(false);
				isRequesting = false;
				if (dynamicList == null || dynamicList.size() == 0) {
					showLoadErrorView();
				}
			}
		}
	}

	/**
	 * Holds the fragment weakly so a pending message does not keep it alive; if the fragment has
	 * been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {

		private WeakReference<NewDynamicFragment> reference;

		public MyHandler(NewDynamicFragment fragment) {
			reference = new WeakReference<NewDynamicFragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			NewDynamicFragment fragment = reference.get();
			if (fragment != null) {
				Bundle bundle = (Bundle) msg.obj;
				List<NewDynamicInfo> list = (List<NewDynamicInfo>) bundle
						.get("dynamicList");
				// Cached rows replace the full-screen loading view right away and the title is set
				// to loading, since a network request still follows. With no cache, the loading
				// view stays.
				if (list != null && list.size() > 0) {
					fragment.loadingView.setVisibility(View.GONE);
					fragment.listView.setVisibility(View.VISIBLE);
					fragment.dynamicList.addAll(list);
					fragment.adapter.refreshListView(fragment.dynamicList);
					fragment.listView.onRefreshComplete();
					fragment.listView.setSelection(0);
					fragment.setTitleLoading(true);
				} else {
					fragment.setTitleLoading(false);
				}
				fragment.getNewReplyData();
			}
		}
	}
}
