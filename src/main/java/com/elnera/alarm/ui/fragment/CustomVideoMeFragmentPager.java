/*
 * Lists the current user's custom videos with pull-to-refresh paging and a footer of recommended
 * users. On creation a background thread reads the cached page-1 response, and MyHandler shows it
 * on the main thread before always requesting page 1 from the server. handleNetWorkData then sorts
 * the responses: page 1 replaces the list and users and is re-cached, later pages are appended,
 * and delete results remove the item from both the list and the cache. pageIndex,
 * customVideoInfos, baseUserInfos and deleteVideoInfo form the state these paths share. Items
 * deleted on the details screen come back through onActivityResult by their key.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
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

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.CustomVideoInfo;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.adapter.MyCustomVideoAdapter;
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

public class CustomVideoMeFragmentPager extends BaseFragment implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener, MyCustomVideoAdapter.DeleteListener {
	private View view;
	private PullToRefreshListView pullToRefreshListView;
	private MyCustomVideoAdapter adapter;
	private LinearLayout noDataUi;
	/**
	 * WHAT_GETCACHE_DATA is the Message.what used for the cache result; REQUEST_GET_MYCUSTOM_VIDEO
	 * is the request flag for list pages.
	 */
	private static int REQUEST_GET_MYCUSTOM_VIDEO = 1, WHAT_GETCACHE_DATA = 0;
	/**
	 * Page numbers start at 1; pulling down resets to 1 and pulling up increments before
	 * requesting.
	 */
	private int pageIndex = 1;
	/**
	 * The adapter is built over this exact list instance, so it is only ever changed in place with
	 * clear, addAll and remove, never reassigned.
	 */
	private List<CustomVideoInfo> customVideoInfos = new ArrayList<CustomVideoInfo>();

	private View loaderrorView, loadingView;

	/**
	 * Posts the cache read back onto the main thread; it holds the fragment only weakly.
	 */
	private MyHandler myHandler = new MyHandler(this);

	/**
	 * Holds the item whose delete is in flight, so the success branch knows what to remove; only
	 * one pending delete is tracked.
	 */
	private CustomVideoInfo deleteVideoInfo;
	private static final String CACHE_KEY = "customvideoMeFragmentPager_cachekey";

	private static final int DELETE_VIDEO = 2;
	private List<BaseUserInfo> baseUserInfos = new ArrayList<BaseUserInfo>();
	private View footerView;

	private LinearLayout recommendUsersLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.listview_pager_ui, container, false);
		initView(view, inflater);
		initData();
		return view;
	}

	private void initData() {
		// The file read happens off the main thread, and the views are only touched once the
		// handler receives the message.
		new Thread() {
			public void run() {
				myHandler.sendMessage(myHandler.obtainMessage(WHAT_GETCACHE_DATA, getCacheData()));
			};
		}.start();
	}
	private void saveCacheData(final String jsonString){
		new Thread() {
			public void run() {
				// The file path must match the one getCacheData reads, built from the same image
				// cache directory and key.
				FileUtil.createFileByData(FileUtil.getImageCachePath() + File.separator
						+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY),
						StringUtil.getBytesUtf8(jsonString));
			};
		}.start();
	}
	/**
	 * Returns null when the cache file is missing or empty. The "user" array, when present, is
	 * appended to baseUserInfos without clearing it, and the list is parsed from the "videos"
	 * array, or from the whole stored JSON when that array is absent (the bare list a delete
	 * writes).
	 */
	private List<CustomVideoInfo> getCacheData() {
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator
				+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY));
		if (data != null) {
			String jsonStr = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(jsonStr)) {
				String jsonUserStr = JsonUtil.getString(jsonStr, "user");
				if (!StringUtil.isEmptyString(jsonUserStr)) {
					baseUserInfos
							.addAll(JsonUtil
									.json2List(jsonUserStr, BaseUserInfo.class));
				}
				String jsonVideoStr = JsonUtil.getString(jsonStr, "videos");
				return JsonUtil.json2List(
						StringUtil.isEmptyString(jsonVideoStr) ? jsonStr : jsonVideoStr, CustomVideoInfo.class);
			}
		}
		return null;
	}

	public void initView(View view, LayoutInflater inflater) {
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		// The fragment is passed both as the adapter's owner and as its DeleteListener, so the
		// adapter's delete callbacks arrive in delete().
		adapter = new MyCustomVideoAdapter(this, customVideoInfos, this);
		pullToRefreshListView.setAdapter(adapter);
		// Pull-up is off until the first request; getDillInfos switches to BOTH, and the
		// end-of-list and error paths switch it back.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setShowIndicator(false);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);
		loaderrorView = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);
		initNoDataView(view);
		initFooter(inflater);
	}

	private void initFooter(LayoutInflater inflater) {
		footerView = inflater.inflate(R.layout.custom_videos_footer_layout, null);
		recommendUsersLayout = (LinearLayout) footerView.findViewById(R.id.recommendUsers);
	}
	private void addUsersTolayout(List<BaseUserInfo> baseUserInfos){
		// The user rows are rebuilt from scratch on every call, so passing the same list twice
		// does not duplicate them.
		recommendUsersLayout.removeAllViews();
		// The footer is added only while exactly one footer is present; once added the count
		// rises, so later calls skip this step.
		if(pullToRefreshListView.getRefreshableView().getFooterViewsCount()==1){
			pullToRefreshListView.getRefreshableView().addFooterView(footerView);	
		}
	LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Each recommended user gets its own row, and both click listeners capture that user.
		for (final BaseUserInfo baseUserInfo:baseUserInfos) {
			View view = inflater.inflate(R.layout.recommend_user_item_layout, null);
			ImageView photo = (ImageView) view.findViewById(R.id.photo);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView level = (TextView) view.findViewById(R.id.level);
			LinearLayout levelImgs = (LinearLayout) view.findViewById(R.id.levelImgs);
			name.setText(baseUserInfo.getUname());
			level.setText("LV:"+baseUserInfo.level);
			Utils.loadLevel(levelImgs,baseUserInfo.level,getActivity());
			// The head image path is the user ID and image name joined by a slash.
			loadHeadImage(baseUserInfo.getUserID()+"/"+baseUserInfo.getImg(), photo, baseUserInfo.getSex());
			photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),HomePageUi.class);
					intent.putExtra("userID", baseUserInfo.getUserID());
					startActivity(intent);
					
				}
			});
			view.findViewById(R.id.requestCustomBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),RequestCustomAlarmUi.class);
					intent.putExtra("userId", baseUserInfo.getUserID());
					intent.putExtra("userName", baseUserInfo.getUname());
					intent.putExtra("headImg", baseUserInfo.getImg());
					intent.putExtra("sex", baseUserInfo.getSex());
					startActivity(intent);
				}
			});
			recommendUsersLayout.addView(view);
		}
	}
	private void initNoDataView(View view) {
		noDataUi = (LinearLayout) view
				.findViewById(R.id.no_areadypurchase_video);
		TextView btn = (TextView) noDataUi.findViewById(R.id.btn);
		btn.setText("去大厅看看");
		((TextView) noDataUi.findViewById(R.id.content)).setText("还未向心爱的Ta定制视频哦~");
		btn.setOnClickListener(this);

	}

	@Override
	public void delete(final CustomVideoInfo customVideoInfo) {
		showInfoDialog("确定删除吗？删除后就再也看不到哦~", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteVideoPost(customVideoInfo);
				// The success branch of handleNetWorkData removes this item from the list and the
				// cache.
				deleteVideoInfo = customVideoInfo;
			}

		}, true, true);
	}

	private void deleteVideoPost(CustomVideoInfo customVideoInfo) {
		String url = Url.getUri(Url.DELETE_VIDEO);
		// The key fills the first placeholder, and the second receives the constant 2.
		url = String.format(url, customVideoInfo.key, DELETE_VIDEO);
		showWaitingDialog("删除中...", true);
		addAsyncTack(DELETE_VIDEO, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * The list is left visible here, so cached items stay on screen while a retry runs.
	 */
	private void showLoadingView() {
		noDataUi.setVisibility(View.GONE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	private void showloaderrorView() {
		loaderrorView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.GONE);
	}

	private void showListView() {
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
	}

	private void showNodataView() {
		noDataUi.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retryBtn) {
			showLoadingView();
			// A retry reuses the current pageIndex, so a failed later page is requested again
			// rather than page 1.
			getDillInfos();
		} else if (v.getId() == R.id.btn) {
			Intent intent = new Intent(getActivity(), MainUi2.class);
			intent.putExtra("index", 0);
			startActivity(intent);
		}
	}

	private void getDillInfos() {
		// BOTH turns pull-up paging back on before each request.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		String url = Url.getUri(Url.GET_CUSTOM_VIDEOS);
		// The first placeholder is the page number; the second is always 1.
		url = String.format(url, pageIndex, 1);
		addAsyncTack(REQUEST_GET_MYCUSTOM_VIDEO, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex = 1;
		getDillInfos();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex++;
		getDillInfos();
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			// The refresh indicator is stopped for every response, deletes included.
			pullToRefreshListView.onRefreshComplete();
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				if (requestFlag == DELETE_VIDEO) {
					dismissWaitingDialog();
					Toast.makeText(getActivity(), "删除成功~", Toast.LENGTH_SHORT)
							.show();
					// Both removals rely on CustomVideoInfo.equals; in the cache only the first
					// match is dropped.
					customVideoInfos.remove(deleteVideoInfo);
					adapter.notifyDataSetChanged();
					List<CustomVideoInfo> cacheList = getCacheData();
					if (cacheList != null) {
						for (int i=0;i<cacheList.size();i++) {
							if(cacheList.get(i).equals(deleteVideoInfo)){
								cacheList.remove(i);
								break;
							}
						}
						// The cache is rewritten as a bare array without the "user" field, which
						// getCacheData handles by parsing the whole string.
						saveCacheData(JSON.toJSONString(cacheList));
					}
					return;
				}

				// Any successful response that is not a delete is handled as a list page.
				showListView();
				String resultJson = JsonUtil.getString(result, "videos");
				List<CustomVideoInfo> mList = JsonUtil
						.json2List(resultJson, CustomVideoInfo.class);
				// Only page 1 refreshes the recommended users, rebuilds the footer and caches the
				// raw response; later pages are never cached.
				if(pageIndex==1){
					baseUserInfos.clear();
					baseUserInfos
					.addAll(JsonUtil
							.json2List(JsonUtil.getString(result,"user"), BaseUserInfo.class));
					addUsersTolayout(baseUserInfos);
					saveCacheData(result);
				}
				if (mList != null) {
					// An empty later page means the end of the list, so pull-up is disabled. An
					// empty first page shows the no-data view only when there are no recommended
					// users to show either.
					if (mList.size() == 0) {
						if (pageIndex != 1) {
							Toast.makeText(getActivity(), "已经到底了~",
									Toast.LENGTH_SHORT).show();
							pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							if(baseUserInfos.size()==0){
								showNodataView();
							}
							
						}
					} else {
						// A first page with fewer than 3 items, for example 2, is taken as the
						// whole list, so pull-up is disabled.
						if (pageIndex == 1 && mList.size() < 3) {
							pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						// Clearing only on page 1 swaps the cached items for fresh ones, while
						// later pages append to them.
						if (pageIndex == 1)
							customVideoInfos.clear();
						customVideoInfos.addAll(mList);
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				if (requestFlag == DELETE_VIDEO) {
					dismissWaitingDialog();
					Toast.makeText(getActivity(), "删除失败~", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The error view is shown only when nothing is on screen; otherwise the
					// existing items stay, and only pull-up is turned off.
					if (pageIndex == 1 && customVideoInfos.size() == 0)
						showloaderrorView();
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The key comes from the details screen. The loop keeps the last match, and with no
			// match info stays null and the list is unchanged.
			String key = data.getStringExtra("key");
			if (key != null) {
				CustomVideoInfo info = null;
				for (CustomVideoInfo customVideoInfo : customVideoInfos) {
					if (customVideoInfo.key.equals(key))
						info = customVideoInfo;
				}
				customVideoInfos.remove(info);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CustomVideoInfo customVideoInfo = ((CustomVideoInfo) parent.getAdapter().getItem(position));
		if (customVideoInfo != null) {
			// Tapping the item that is already open clears the selection; tapping another opens
			// it, so at most one item's operation view shows at a time.
			if(adapter.getShowOperateIndexs().equals(customVideoInfo.key))
				adapter.setShowOperateIndexs("");
			else adapter.setShowOperateIndexs(customVideoInfo.key);
			adapter.notifyDataSetChanged();
		}

	}

	public void playVideo(String video, String img) {
		new VideoPlayDialog(getActivity(), R.style.videoPlayDialog).playVideo(
				video, img);
	}

	/**
	 * Because the reference is weak, a message delivered after the fragment has been collected
	 * does nothing.
	 */
	static class MyHandler extends Handler{
		WeakReference<CustomVideoMeFragmentPager> reference;
		public MyHandler(CustomVideoMeFragmentPager customVideoMeFragmentPager) {
			this.reference = new WeakReference<CustomVideoMeFragmentPager>(customVideoMeFragmentPager);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(reference.get()!=null){
				if(msg.what == WHAT_GETCACHE_DATA){
					List<CustomVideoInfo> infos = (List<CustomVideoInfo>)msg.obj;
					// With cached items, the list and the users read from the cache are shown at
					// once. Both branches then request page 1 from the server.
					if(infos!=null&&infos.size()>0){
						//有缓存数据
						reference.get().customVideoInfos.clear();
						reference.get().customVideoInfos.addAll(infos);
						reference.get().showListView();
						reference.get().adapter.notifyDataSetChanged();
						reference.get().addUsersTolayout(reference.get().baseUserInfos);
						reference.get().getDillInfos();
					}
					else{
						//没有缓存数据
						reference.get().getDillInfos();
					}
				}
			
			}
		}
	}
}
