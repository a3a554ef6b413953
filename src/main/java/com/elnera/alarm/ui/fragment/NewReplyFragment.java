/*
 * Shows a paged list of LimitShowReplyInfo replies, filled first from a JSON cache file keyed by
 * the fragment's type argument and the user ID. getInstance stores the type in the arguments,
 * onCreate reads it into currentType, and onCreateView sets up the list and starts initCacheData.
 * Its worker thread posts the cached rows to MyHandler, which shows them and issues the first
 * request. handleNetWorkData applies each page, refreshes the cache from page 1 and advances
 * pageIndex, while isRequesting lets only one request run at a time. Tapping a row opens a dialog
 * to reply to it or view its details.
 */
package com.elnera.alarm.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.LimitShowReplyInfo;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.ReplyLimitShowUi;
import com.elnera.alarm.ui.adapter.NewReplyListAdapter;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewReplyFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Used in onItemClick as item indexes of the choice dialog: index 0 replies, index 1 opens the
	 * details.
	 */
	public static final int REPLY = 0;
	public static final int COMMENT = 1;

	/**
	 * Set through getInstance; within this class it is used only as part of the cache file name.
	 */
	private int currentType;

	private View loadErrorLayout;
	private View noDataView;
	private View loadingView;
	private MyListView listView;
	private View footerView;
	private View retryBtn;

	private NewReplyListAdapter adapter;

	/**
	 * The cache file name is the image cache directory, a separator, then this prefix, currentType
	 * and the user ID joined as text. For type 0 and user 57 that gives newReplyList057.
	 */
	private final String cacheKeyWord = "newReplyList";

	/**
	 * Next page to request; it starts at 1, advances only after a non-empty page is applied, and
	 * pull-to-refresh resets it.
	 */
	private int pageIndex = 1;
	/**
	 * Blocks scroll-triggered loads once the end is reached; only a refresh clears it.
	 */
	private boolean isBottom = false;
	/**
	 * Updated on every scroll as one past the last visible row and the number of visible rows.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;
	/**
	 * Guards getNewReplyData so at most one request is queued; it is cleared when this request's
	 * response is handled.
	 */
	private boolean isRequesting = false;

	private List<LimitShowReplyInfo> replyList = new ArrayList<LimitShowReplyInfo>();

	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without arguments, currentType stays 0.
			currentType = bundle.getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		initTitleBar(0, true, 0);
		titleView.setText("最新评论");

		View view = inflater
				.inflate(R.layout.new_reply_fragment, container, false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		noDataView = view.findViewById(R.id.noFansView);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (MyListView) view.findViewById(R.id.listView);
		adapter = new NewReplyListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true, onScrollListener));
		listView.setonRefreshListener(refreshListener);
		// Added only after a full page arrives, so its presence later separates an empty next page
		// from an empty list.
		footerView = inflater.inflate(R.layout.listview_footer_view, null);

		loadingView.setVisibility(View.VISIBLE);

		// Must be created before initCacheData, whose thread posts to it; creating it here binds
		// it to the UI thread.
		handler = new MyHandler(this);
		initCacheData();

		return view;
	}

	/**
	 * Passes the type through the arguments bundle, so it is kept when the fragment is re-created;
	 * onCreate reads it back.
	 */
	public static NewReplyFragment getInstance(int type) {
		NewReplyFragment newReplyFragment = new NewReplyFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		newReplyFragment.setArguments(bundle);
		return newReplyFragment;
	}

	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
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
				// If the first visible row is 15 and 5 rows are visible, visibleLast is 20; an
				// adapter count of 20 then loads the next page unless isBottom is set.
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

	/**
	 * Reads the cache off the UI thread. A null parse result is skipped, and a message is posted
	 * even when nothing was read, so the first request still starts.
	 */
	private void initCacheData() {
		new Thread() {
			public void run() {
				List<LimitShowReplyInfo> list = new ArrayList<LimitShowReplyInfo>();
				byte[] data = FileUtil.getFileDataByPath(FileUtil
						.getImageCachePath().getAbsolutePath()
						+ File.separator
						+ cacheKeyWord + currentType +getUser().getUserID());
				if (data != null) {
					String resultJson = StringUtil.newStringUtf8(data);
					if (!StringUtil.isEmptyString(resultJson)) {
						List<LimitShowReplyInfo> infos = JsonUtil.json2List(
								resultJson, LimitShowReplyInfo.class);
						if (infos != null) {
							list.addAll(infos);
						}
					}
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("replyList", (ArrayList) list);
				Message message = handler.obtainMessage(1, bundle);
				handler.sendMessage(message);
			}
		}.start();

	}

	private static final int GET_NEW_REPLY_LIST_DATA = 0;

	private void getNewReplyData() {
		if (!isRequesting) {
			String url = Url.getUri(Url.GET_NEW_REPLY_LIST, 8002);
			// This template takes only the page number.
			url = String.format(url, pageIndex);
			addAsyncTack(GET_NEW_REPLY_LIST_DATA, url, RestfulHelper.RequestMethod.GET);
			isRequesting = true;
		}
	}

	private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
	}

	private void showNoDataView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
	}

	private void showListView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are one ahead of replyList indexes, so position 1 shows replyList.get(0);
		// a position past the end is ignored.
		if (position - 1 >= replyList.size()) {
			return;
		}
		final LimitShowReplyInfo info = replyList.get(position - 1);
		new AlertDialog.Builder(getActivity())
				.setTitle("选择")
				.setItems(new String[] { "回复", "查看详情" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the index of the tapped dialog item, compared against
								// REPLY and COMMENT.
								switch (which) {
								case REPLY:
									Intent intent = new Intent(getActivity(),
											ReplyLimitShowUi.class);
									Bundle bundle = new Bundle();
									bundle.putString("key", info.getKey());
									// The reply screen takes the user from info.getUser(), while
									// the details screen below uses info.userID and info.showType.
									bundle.putInt("userID", info.getUser()
											.getUserID());
									intent.putExtras(bundle);
									startActivity(intent);
									break;
								case COMMENT:
									intent = new Intent(getActivity(),
											LimitShowBrowserUi.class);
									bundle = new Bundle();
									bundle.putInt("userID", info.userID);
									bundle.putString("key", info.getKey());
									bundle.putInt("type", info.showType);
									intent.putExtras(bundle);
									startActivity(intent);
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	private void saveCacheData(final String resultJson) {
		new Thread() {
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath()
						.getAbsolutePath()
						+ File.separator
						+ cacheKeyWord + currentType +getUser().getUserID(),
						StringUtil.getBytesUtf8(resultJson));
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			// Retry brings back the full-screen loading view before requesting the current page.
			loadingView.setVisibility(View.VISIBLE);
			loadErrorLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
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

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			int resultCode = JsonUtil.getCode(result);
			// Only code 0 counts as success; everything else goes to the error branch.
			if (resultCode == 0) {
				switch (requestFlag) {
				case GET_NEW_REPLY_LIST_DATA:
					setTitleLoading(false);
					showListView();
					String resultJson = JsonUtil.getString(result, "replys");
					List<LimitShowReplyInfo> mList = JsonUtil.json2List(
							resultJson, LimitShowReplyInfo.class);
					if (mList != null) {
						if (mList.size() == 0) {
							// A footer means earlier pages were shown, so an empty page marks the
							// end; otherwise the first page was empty and the no-data view is
							// shown.
							if (listView.getFooterViewsCount() != 0) {
								listView.removeFooterView(footerView);
								Toast.makeText(getActivity(), "已经到底了~",
										Toast.LENGTH_SHORT).show();
								isBottom = true;
							} else {
								listView.onRefreshComplete();
								showNoDataView();
							}
							isRequesting = false;
							if (pageIndex == 1) {
								// same path as the cache written by saveCacheData
								FileUtil.delFile(FileUtil.getImageCachePath()
										.getAbsolutePath()
										+ File.separator
										+ cacheKeyWord + currentType
										+ getUser().getUserID());
							}
							break;
						} else if (pageIndex == 1 && mList.size() < 10) {
							isBottom = true;
						} else if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footerView);
						}

						// Page 1 replaces replyList and rewrites the cache; later pages append.
						if (pageIndex == 1) {
							replyList.clear();
							saveCacheData(JSON.toJSONString(mList));
						}
						replyList.addAll(mList);
						adapter.refreshListView(replyList);
						if (pageIndex == 1) {
							listView.onRefreshComplete();
							listView.setSelection(0);
						} else {
							// Keeps the first previously visible row in place: visibleLast 20 and
							// visibleCount 5 select row 15.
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
			} else {
				// Only this request's flag clears the refresh indicator and isRequesting. The
				// error layout appears whenever no replies are displayed, whatever the flag.
				if (requestFlag == GET_NEW_REPLY_LIST_DATA) {
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					isRequesting = false;
				}
				if (replyList == null || replyList.size() == 0) {
					showLoadErrorView();
				}
			}
		}
	}

	/**
	 * Holds the fragment weakly, so a queued message does not keep it alive; if it is gone, the
	 * message is dropped.
	 */
	static class MyHandler extends Handler {

		private WeakReference<NewReplyFragment> reference;

		public MyHandler(NewReplyFragment fragment) {
			reference = new WeakReference<NewReplyFragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			NewReplyFragment fragment = reference.get();
			if (fragment != null) {
				Bundle bundle = (Bundle) msg.obj;
				List<LimitShowReplyInfo> list = (List<LimitShowReplyInfo>) bundle
						.get("replyList");
				// Cached replies are shown at once and the title is set to loading, because the
				// network request below still runs; with an empty cache, the title loading state
				// is turned off.
				if (list != null && list.size() > 0) {
					fragment.replyList.addAll(list);
					fragment.adapter.refreshListView(fragment.replyList);
					fragment.loadingView.setVisibility(View.GONE);
					fragment.listView.setVisibility(View.VISIBLE);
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
