/*
 * Shows the signed-in user's own selfie posts in a paged, pull-to-refresh list, and lets the user
 * delete a post or start publishing a new photo or video. On creation it reads a cached copy of
 * the list on a worker thread and hands it to MyHandler, which shows any cached rows and then
 * always requests page 1 from the server. Every request result comes back through
 * handleNetWorkData, which merges pages into videoInfos, toggles the footer and end-of-list state,
 * and rewrites the cache on page 1. The shared fields isRequesting, pageIndex and isBottom keep a
 * single list request in flight and decide which page to ask for next. Picking a video checks its
 * length and then grabs six frames on a worker thread before opening the publish screen.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.qd.recorder.Util;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.ImgSelfIePulishUI;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.ui.adapter.MySelfieVideoAdapter;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.ui.view.VideoPlayDialog;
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

public class MySelfieFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private View view;
	private LinearLayout noDataUi;// 无数据显示
	private MyListView listView;
	private MySelfieVideoAdapter adapter;
	private View collectFooterView; // 加载更多
	private View loadErrorLayout; // 加载失败
	private View loadingLayout; // 正在加载
	/**
	 * Backing list shared with the adapter; it is cleared only when page 1 arrives or cached data
	 * loads, and later pages are appended to it.
	 */
	private List<LimitShowInfo> videoInfos = new ArrayList<LimitShowInfo>();
	/**
	 * Set before a list request is queued and cleared when its result arrives, so scrolling,
	 * refresh and the cache load cannot start a second list request meanwhile.
	 */
	private boolean isRequesting; // 是否正在请求...
	private boolean isBottom; // 是否到达底部
	private int visibleCount = 0; // 当前可见的item数量
	private int visibleLast = 0; // 刷新时listview显示到的顺序
	/**
	 * Next page to request: it starts at 1, is reset to 1 by refresh and retry, and goes up by one
	 * after each successful list response.
	 */
	private int pageIndex = 1; // 请求的页数
	private static final int REQUEST_DELETE_VIDEO=1;
	private static final String CACHE_KEY="mySelfieKey";
	private static final int HANDLER_WHAT_GET_CACHE=0;
	private static final int REQUEST_GET_MY_SELFIE=0;
	private static final int HANDLER_WHAT_GET_VIDEO_IMG=1;

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.myselfie_ui, container, false);
		initView(view, inflater);
		initData();
		return view;
	}

	public void initView(View view, LayoutInflater inflater) {
		initTitleBar(R.string.my_selfie_title, true,
				R.drawable.limit_show_new_btn_bg);
		adapter = new MySelfieVideoAdapter(this, videoInfos);
		listView = (MyListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		PauseOnScrollListener listener = new PauseOnScrollListener(
				imageLoader, true, true, onScrollListener);
		listView.setOnScrollListener(listener);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(userRefreshListener);
		collectFooterView = inflater.inflate(R.layout.listview_footer_view,
				null);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);
		noDataUi = (LinearLayout) view.findViewById(R.id.nodata_layout_nobt);
		((TextView) noDataUi.findViewById(R.id.content))
				.setText(R.string.my_selfie_no_data_tips);
		loadingLayout = view.findViewById(R.id.loadingLayout);
	}

	//加载数据
	private void initData() {
		// File reading and JSON parsing run off the main thread; the result, possibly null, is
		// posted to myHandler so that list and view changes happen on the main thread.
		new Thread(){
			public void run() {
				myHandler.sendMessage(myHandler.obtainMessage(HANDLER_WHAT_GET_CACHE,getCacheData()));
			};
		}.start();
	}
	
	private void saveCacheData(final String jsonString){
		new Thread(){
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath()+File.separator+StringUtil.getCacheKeyByLoginUserID(CACHE_KEY), StringUtil.getBytesUtf8(jsonString));
			};
		}.start();
	}
	
	/**
	 * Returns null when the file is missing or holds an empty string, so callers must null-check
	 * it before using the list.
	 */
	private List<LimitShowInfo> getCacheData(){
		byte[] data=FileUtil.getFileDataByPath(FileUtil.getImageCachePath()+File.separator+getCacheKeyStr());
		if(data!=null){
			String resultStr=StringUtil.newStringUtf8(data);
			if(!StringUtil.isEmptyString(resultStr)){
				return JsonUtil.json2List(resultStr, LimitShowInfo.class);
			}
		}
		return null;
	}
	
	private String getCacheKeyStr(){
		return CACHE_KEY+"_"+getUser().getUserID();
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		SelfIePublishUtil.showPublishChoose(this);
	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
		// Position 0 is not a data row, so position 1 maps to videoInfos[0]; positions past the
		// data, such as the footer, are ignored.
		if (position - 1 < 0 || position - 1 >= videoInfos.size()) {
			return;
		}
		intent.putExtra("limitShowInfo", videoInfos.get(position - 1));
		intent.putExtra("type",Constant.DETAILS_TYPE_SELFIE);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Object item = ((Adapter) adapterView.getAdapter()).getItem(position);
		// Rows that are not LimitShowInfo, such as header or footer rows, return false so the long
		// press is not consumed.
		if (!(item instanceof LimitShowInfo)) {
			return false;
		}
		final String key = ((LimitShowInfo) item).getKey();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(new String[] { "删除" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteVideo(key);
					}
				});
		builder.create().show();
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			retryData();
			break;
		}
	}

	/**
	 * Used by the retry button after a failed first load; it shows the spinner and starts again
	 * from page 1.
	 */
	private void retryData() {
		showLoadingView();
		pageIndex = 1;
		isBottom = false;
		getMySelfie();
	}
	
	//刷新事件
	private MyListView.OnRefreshListener userRefreshListener = new MyListView.OnRefreshListener() {
		// This resets paging and requests page 1; the page 1 response then clears the list and
		// rewrites the cache.
		public void onRefresh() {
			if (isRequesting) {
				listView.onRefreshComplete();
				return;
			}
			pageIndex = 1;
			isBottom = false;
			getMySelfie();
		}
	};
	//滚动事件
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Counts the adapter the list actually uses, so any header or footer rows are
				// included in this total.
				int lastIndex = view.getAdapter().getCount();
				// Loads the next page only when scrolling stops with the last row showing, e.g.
				// rows 6 to 11 of 12 give visibleLast 12 equal to the count.
				if (!isBottom && visibleLast == lastIndex) {
					getMySelfie();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			// One past the last visible position; also used after a page loads to restore the
			// scroll position.
			visibleLast = firstVisibleItem + visibleItemCount;
		}
	};

	private void getMySelfie() {
		if (!isRequesting) {
			isRequesting = true;
			String url = Url.getUri("/mbm/screech/selfie/getIssusShareList/%d/%d/%d/%s");
			// The server expects four parts in the path: the page number, the user ID, the literal
			// 2 and the "SCREECH" string.
			url = String.format(url, pageIndex,getUser().getUserID(),2,"SCREECH");
			addAsyncTack(REQUEST_GET_MY_SELFIE, url, RestfulHelper.RequestMethod.GET);
		}
	}

	public void deleteVideo(final String key) {
		showInfoDialog("确定删除该晒美图?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						postDeleteVideoRequest(key);
					}
				}, true, true);
	}

	/**
	 * The key is passed as the request's flag string, so handleNetWorkData gets it back as flagStr
	 * and can find the deleted row.
	 */
	private void postDeleteVideoRequest(String key) {
		showWaitingDialog("删除中...", false);
		String url = Url.getUri("/mbm/screech/ selfie /delShare/%s/%s");
		url=String.format(url, key,"SCREECH");
		addAsyncTack(REQUEST_DELETE_VIDEO, url,
				key,RestfulHelper.RequestMethod.GET);
	}
	//显示加载失败的view
	private void showLoadErrorView() {
		loadErrorLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	//显示正在加载的view
	private void showLoadingView() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	//显示listview
	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
	}
	//显示没有数据的view
	private void showNoDataView() {
		noDataUi.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	
	/**
	 * Finds the first row whose key ends with the given key, removes it from the list and the
	 * cache, then saves the rest of the cache on a worker thread.
	 */
	private void handDeleteSuccess(String key) {
		LimitShowInfo deleteInfo=null;
		for (LimitShowInfo info : videoInfos) {
			if(info.getKey().endsWith(key)){
				deleteInfo=info;
				break;
			}
		}
		if(deleteInfo!=null){
			videoInfos.remove(deleteInfo);
			adapter.notifyDataSetChanged();
		}
		adapter.notifyDataSetChanged();	
		// The cache is re-read from disk, not copied from videoInfos, so pages loaded after page 1
		// are not added to it.
		List<LimitShowInfo> cacheList=getCacheData();
		if(cacheList==null){
			return;
		}
		for (int i = 0; i < cacheList.size(); i++) {	
			// Relies on LimitShowInfo.equals; when no row matched, deleteInfo is null and the
			// cache is written back without changes.
			if(cacheList.get(i).equals(deleteInfo)){
				cacheList.remove(i);
				break;
			}
		}
		saveCacheData(JSON.toJSONString(cacheList));
	}

	public void playVideo(String videoPath, String videoImgPath) {
		new VideoPlayDialog(getActivity(), R.style.videoPlayDialog).playVideo(videoPath, videoImgPath);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag, String flagStr) {
		// A result can arrive after the fragment has left its activity; without this check the
		// view and Toast calls below would run with no activity.
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() == null) {
			return;
		}
		dismissWaitingDialog();
		// A code of 0 means success; any other code goes to the failure branch below.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			if (requestFlag == REQUEST_GET_MY_SELFIE) {
				String reusltStr = JsonUtil.getString(result, "videos");
				List<LimitShowInfo> jsonList = JsonUtil.json2List(reusltStr,
						LimitShowInfo.class);
				if (jsonList != null) {
					showListView();
					// An empty page ends paging, and on page 1 it also shows the no-data view in
					// place of the list.
					if (jsonList.size() == 0) {
						if (pageIndex == 1) {
							showNoDataView();
						}
						isBottom = true;
					} else {
						// Only page 1 can end paging early: e.g. 5 rows on page 1 sets isBottom,
						// while 5 rows on page 3 does not, and the next scroll fetches page 4.
						if (pageIndex == 1 && jsonList.size() < 8) {
							isBottom = true;
						}
					}
					// The footer shows only while more pages may exist; the end-of-list toast
					// appears only once, when the footer is actually removed.
					if (isBottom) {
						if (listView.getFooterViewsCount() != 0) {
							listView.removeFooterView(collectFooterView);
							Toast.makeText(getActivity(), "已经到底了~",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(collectFooterView);
						}
					}
					// Page 1 replaces any cached or older rows and becomes the new cache; later
					// pages are only appended.
					if (pageIndex == 1) {
						videoInfos.clear();
						saveCacheData(JSON.toJSONString(jsonList));
					}
					videoInfos.addAll(jsonList);
					adapter.notifyDataSetChanged();
					if (pageIndex == 1) {
						listView.onRefreshComplete();
						listView.setSelection(0);
					} else {
						// Keeps the previous first visible row in place, e.g. visibleLast 12 minus
						// visibleCount 6 selects row 6.
						listView.setSelection(visibleLast - visibleCount);
					}
				}
				// These run even when the videos field fails to parse, so the next request asks
				// for the following page.
				isRequesting = false;
				pageIndex++;
			} else if (REQUEST_DELETE_VIDEO == requestFlag) {
				handDeleteSuccess(flagStr);
				Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (requestFlag == REQUEST_GET_MY_SELFIE) {
				// The error view replaces the list only when nothing is on screen; with rows
				// showing, a failed request just ends the refresh.
				if (pageIndex == 1 && videoInfos.size() == 0) {
					showLoadErrorView();
				}
				isRequesting = false;
				listView.onRefreshComplete();
			} else if (REQUEST_DELETE_VIDEO == requestFlag) {
				Toast.makeText(getActivity(), "删除失败~", Toast.LENGTH_SHORT).show();
			} 
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// With no break, this case falls through: a picked gallery photo is stored as the
			// camera URI and then goes to the same crop step as a camera photo.
			case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
				if (data != null && data.getData() != null) {
					ImgUploadUtil.setCamaraUri(data.getData());
				}
			case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
				ImgUploadUtil.showCropImage(this, 1);
				break;
			// The crop result is read from the last stored camera URI, not from the returned
			// intent.
			case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
				Intent intent = new Intent(getActivity(),
						ImgSelfIePulishUI.class);
				intent.putExtra("imgPath", ImgUploadUtil.getLastCamaraUri()
						.getPath());
				startActivity(intent);
				break;
			case SelfIePublishUtil.ACT_RES_LOCAL_VIDEO:
				if (data != null && data.getData() != null) {
					strVideoPath=FileUtil.getFilePath(getActivity(), data.getData());
					if(strVideoPath!=null){
						getSixCapture();
					}
				}
				break;
			}
		} else {
			// On cancel, a screen that reports an error through the "error" extra still gets it
			// shown in a dialog.
			if (data != null) {
				String errorString = data.getStringExtra("error");
				if (!StringUtil.isEmptyString(errorString)) {
					showInfoDialog(errorString);
				}
			}
		}
	}
	
	private String strVideoPath;
	private ProgressDialog progressDialog;
	private int videoLength;
	/**
	 * Paths of the frames saved by getSixCapture; cleared before each capture and sent to the
	 * video publish screen.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();
	
	private MyHandler myHandler=new MyHandler(this);
	
	
	/**
	 * Holds the fragment only through a weak reference, so a queued message cannot keep it alive,
	 * and messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler{
		private WeakReference<MySelfieFragment> weakReference;
		public MyHandler(MySelfieFragment fragment) {
			weakReference = new WeakReference<MySelfieFragment>(fragment);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			if(weakReference.get()!=null){
				if(msg.what==HANDLER_WHAT_GET_CACHE){
					List<LimitShowInfo> infos=(List<LimitShowInfo>) msg.obj;
					if(infos!=null&&infos.size()>0){
						weakReference.get().videoInfos.clear();
						weakReference.get().videoInfos.addAll(infos);
						weakReference.get().showListView();
						weakReference.get().adapter.notifyDataSetChanged();	
						// The server is asked for fresh data whether or not cached rows were
						// shown.
						weakReference.get().getMySelfie();
					}else{
						weakReference.get().getMySelfie();
					}
				}else if(msg.what==HANDLER_WHAT_GET_VIDEO_IMG){
					// Sent by the frame-capture thread when it finishes; closes the progress
					// dialog and passes the path, frames and length in seconds to the video
					// publish screen.
					weakReference.get().progressDialog.dismiss();
					weakReference.get().progressDialog=null;	
					Intent intent= new Intent(weakReference.get().getActivity(), VideoPublishUi.class);
					intent.putExtra("videoUrl", weakReference.get().strVideoPath);
					intent.putStringArrayListExtra("videoImgs", weakReference.get().imgs);
					intent.putExtra("type", 3);
					intent.putExtra("videoLength", weakReference.get().videoLength);
					weakReference.get().startActivity(intent);
				}
			}
		}
	}
	
	
	/**
	 * Returns false without a message when the file cannot be opened, and with a toast when it is
	 * not .mp4 or its length is outside 3 to 60 seconds; returns true once capture has started.
	 */
	private boolean getSixCapture(){
		final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(strVideoPath);
		} catch (Exception e) {
			return false;
		}
		if(!strVideoPath.endsWith(".mp4")){
			Toast.makeText(getActivity(), "请选择mp4视频文件哦~", Toast.LENGTH_SHORT).show();
			return false;
		}
		String videoLengthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (videoLengthStr == null) {
			videoLength = 3;
		} else {
			// Milliseconds become whole seconds by integer division, e.g. 2999 becomes 2 and is
			// rejected, while a missing duration counts as 3 and passes.
			videoLength = Integer.valueOf(videoLengthStr) / 1000;
		}
		if (videoLength > 60||videoLength < 3) {
			Toast.makeText(getActivity(), "视频要在3-60秒之间哦~", Toast.LENGTH_SHORT).show();
			return false;
		}
		progressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.loading_hint));
		final int captureSeconds=videoLength;
		imgs.clear();
		new Thread() {
			public void run() {
				// 截取6帧：视频不足6秒时每0.5秒一帧，否则每秒一帧
				for (int i = 0; i < 6; i++) {
					// Frames are taken at i seconds, or i×0.5 seconds for videos under 6 seconds,
					// in microseconds: for a 4-second video, i=3 gives 1,500,000, i.e. 1.5 s.
					Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime((long) (i*1000*1000*(captureSeconds>=6?1:0.5)), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					String imgPath = Util.createImagePath(getActivity());
					try {
						FileOutputStream out = new FileOutputStream(imgPath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
						// A path is added only when its frame was written without an exception, so
						// imgs can hold fewer than six entries.
						imgs.add(imgPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (bitmap != null&& !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				// Sent even if some frames failed, so the dialog is always closed and the publish
				// screen is always opened.
				myHandler.sendEmptyMessage(HANDLER_WHAT_GET_VIDEO_IMG);
			};
		}.start();
		return true;
	}
}
