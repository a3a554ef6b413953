/*
 * Shows a paged, pull-to-refresh list of video entries from the server, with a rotating one-line
 * message banner above it and entry points for publishing a photo or video. On creation the saved
 * first page is read from a per-user cache file on a worker thread and handed to
 * DynamicMessageHandler, which shows it and asks for page one when the cache is missing or over an
 * hour old. getSelfie queues a page request, and handleNetWorkData appends the page, advances
 * pageIndex and clears isRequesting. pageIndex, isBottom and isRequesting are shared by the
 * scroll, refresh, load-more and retry paths. The worker threads post results to
 * dynamicMessageHandler rather than touching views.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.assist.FlowViewPauseOnScrollListener;
import com.qd.recorder.Util;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.DynamicMessageInfo;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.ImgSelfIePulishUI;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.ui.adapter.LimitShowAdapter;
import com.elnera.alarm.ui.flowview.PLA_AbsListView;
import com.elnera.alarm.ui.flowview.PLA_AdapterView;
import com.elnera.alarm.ui.flowview.XListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.SelfIePublishUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlarmListFragment extends MainViewFragment implements ViewSwitcher.ViewFactory,
		PLA_AdapterView.OnItemClickListener {

	public static final int DEFALUT_LIST_USER_ID = 0;

	/**
	 * Upper bound on the banner message list once new batches are prepended in
	 * DynamicMessageHandler.
	 */
	private static final int maxCount = 20;
	
	private static final int GET_CACHE = 3;
	
	private static final int UPDATE_MESSAGE_TEXT = 2;
	
	private View loadErrorLayout;

	private View loadingView;

	private View retryBtn;

	private XListView listView;

	private LimitShowAdapter adapter;

	/**
	 * Next page to request; reset to 1 by pull-to-refresh and incremented only after a non-empty
	 * page arrives.
	 */
	private int pageIndex = 1;

	/**
	 * Set once the server signals no further pages; it stops both scroll-triggered and load-more
	 * requests until a refresh clears it.
	 */
	private boolean isBottom = false;

	/**
	 * Guards getSelfie so only one page request is in flight; every branch of handleNetWorkData
	 * for this request clears it again.
	 */
	private boolean isRequesting = false;
	
	/**
	 * Index one past the last visible row, updated on every scroll; compared with the adapter
	 * count to detect reaching the end.
	 */
	private int visibleLast = 0;
	
	private int visibleCount = 0;
	
	private final int GET_LIMIT_SHOW_DATA = 10;

	/**
	 * Backing list for the adapter; item clicks index into it, so it must match what the adapter
	 * shows.
	 */
	private LinkedList<LimitShowInfo> limitShowList =  new LinkedList<LimitShowInfo>();
	
	private View dynamicMessageLayout;
	
	private TextSwitcher dynamicMessageText;
	
	private boolean isPlay;
	
	private View noLimitShowView;
	
	private final String cacheKeyWord = "selfie";
	
	private SharedPreferences settings;
	
	/**
	 * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); an older cache timestamp triggers a
	 * fresh page-one request.
	 */
	private final long UPDATE_TIME = 60 * 60 * 1000;
	
	private final int ITEM_CLICK_RESULT = 0;

	private int userId = DEFALUT_LIST_USER_ID;
	
	private DynamicMessageInfo currentShowMessage;

	private LinkedList<DynamicMessageInfo> messages;

	private int currentPlayIndex;

	/**
	 * Volatile because ShowDynamicMessageThread reads it from its own thread to know when to stop.
	 */
	private volatile boolean isDestroyed = false;
	
	private Animation showAnim;
	
	/**
	 * Public and static so other classes can post to the current fragment's handler; each
	 * onCreateView replaces it.
	 */
	public static Handler dynamicMessageHandler;
	
	/**
	 * Frame image paths filled by the capture thread and passed to the video publish screen once
	 * it finishes.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();
	
	private ProgressDialog progressDialog;

	private String strVideoPath;
	
	private int videoLength;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater
				.inflate(R.layout.limit_show_fragment, container, false);
		// initView must run before initData because it creates dynamicMessageHandler, which the
		// cache thread posts to.
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		settings = AlarmApplication.getInstance().getSettings();
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(xListViewListener);
		listView.setOnScrollListener(new FlowViewPauseOnScrollListener(imageLoader, true, true, onScrollListener));
		adapter = new LimitShowAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		dynamicMessageLayout = view.findViewById(R.id.dynamicMessageLayout);
		dynamicMessageLayout.getBackground().setAlpha(200);
		dynamicMessageText = (TextSwitcher) view.findViewById(R.id.dynamicMessageText);
		dynamicMessageText.setFactory(this);
		dynamicMessageText.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up));
		dynamicMessageText.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down));
		dynamicMessageLayout.setOnClickListener(this);
		dynamicMessageHandler = new DynamicMessageHandler();
		showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_anim);
	}
	
	private void initData(){ 
		// Reads the cache off the main thread; a null list (no file or empty JSON) still reaches
		// the handler and leads to a network request.
		new Thread(){
			public void run() {
				List<LimitShowInfo> list = getCacheListData();
				Message msg = dynamicMessageHandler.obtainMessage(GET_CACHE, list);
				dynamicMessageHandler.sendMessage(msg);
			};
		}.start();
	}
	
	private List<LimitShowInfo> getCacheListData() {
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				.getAbsolutePath()
				+ File.separator + getCacheKeyStr());
		if(data != null){
			String resultJson = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultJson)) {
				return JsonUtil.json2List(resultJson, LimitShowInfo.class);
			}
		}
		return null;
	}
	
	/**
	 * Per-user cache name: a user ID of 42 gives the file "42selfie" and the preference key
	 * "42selfietime".
	 */
	private String getCacheKeyStr(){
		return getUser().getUserID() + cacheKeyWord;
	}

	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position,
			long id) {
		StatService
			.onEvent(getActivity(), "alarmListFragment_VideoDetails", "视频秀详情");
		// The list position is one ahead of limitShowList, so position 0 opens nothing and
		// position 1 opens the first entry.
		int index = position - 1;
		if (index >= 0 && index < limitShowList.size()) {
			LimitShowInfo info = limitShowList.get(index);
			if(info != null){
				// isActivity 0 opens the entry browser for a result; any other value opens
				// activityUrl in a web view after filling its format placeholders with the login
				// email and password.
				if(info.isActivity == 0){
					Intent intent = new Intent(getActivity(),
							LimitShowBrowserUi.class);
					intent.putExtra("limitShowInfo", info);
					intent.putExtra("type", Constant.DETAILS_TYPE_SELFIE);
					startActivityForResult(intent, ITEM_CLICK_RESULT);
				}else{
					String url = info.activityUrl;
					WebViewUi.startThisActivity(getActivity(), "活动", String.format(url,AlarmApplication.getInstance().getLoginEmail(), AlarmApplication.getInstance().getLoginPwd())); 
				}
			}
		}
	}

	@Override
	public void resumeMethod() {

	}

	@Override
	public void onPause() {
		super.onPause();
		// After onPause isPlay is true, so the banner thread keeps posting; only pauseMethod
		// clears it.
		if (!isPlay) {
			isPlay = true;
		}
	}

	@Override
	public void pauseMethod() {

		if (isPlay) {
			isPlay = false;
		}
	}
	
	private PLA_AbsListView.OnScrollListener onScrollListener = new PLA_AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			// Loads the next page only when scrolling stops with the last visible row equal to the
			// adapter count and no end has been reached.
			if(scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				int lastIndex = view.getAdapter().getCount();
				if (!isBottom) {
					if (visibleLast == lastIndex) {
						getSelfie();
					}
				}
			}
		}

		@Override
		public void onScroll(PLA_AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			// For example, first visible 10 and 6 visible rows gives 16; handleNetWorkData later
			// uses visibleLast - visibleCount to restore the first visible row.
			visibleLast = firstVisibleItem + visibleItemCount;
		}
	};
	
	private void getSelfie() {
		if (!isRequesting) {
			// The URL is a format string whose placeholder is filled with the current pageIndex.
			String url = Url.getUri(Url.GETSELFIE, 8002);
			final String urlString = String.format(url, pageIndex);
			addAsyncTack(GET_LIMIT_SHOW_DATA, urlString,
					RestfulHelper.RequestMethod.GET);
			// Set after queuing, so repeated triggers before a response are ignored.
			isRequesting = true;
		}
	}

	@Override
	public void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			showLoadingView();
			getSelfie();
			break;
		case R.id.dynamicMessageLayout:
			// Opens the entry behind the banner message currently on screen; messages without a
			// key do nothing.
			if(currentShowMessage != null && !StringUtil.isEmptyString(currentShowMessage.key)){
				Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
				
				Bundle bundle = new Bundle();
				bundle.putString("key", currentShowMessage.key);
				bundle.putInt("type", currentShowMessage.showType);
				bundle.putInt("userID", currentShowMessage.userId);
				
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		// The button inside the inflated empty-list view, wired up in showNoLimitShowView.
		case R.id.btn:
			SelfIePublishUtil.showPublishChoose(this);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel advances the photo or video flow; a cancel may still carry
		// an "error" extra to show.
		if(resultCode != Activity.RESULT_CANCELED){
			switch (requestCode) {
			// A gallery pick stores the chosen URI first so the crop step and the later publish
			// screen use it; a camera shot crops the URI already stored.
			case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
				if (data != null) {
					if (data.getData() != null) {
						ImgUploadUtil.setCamaraUri(data.getData());
					}
				}
				ImgUploadUtil.showCropImage(this, 1);
				break;
			case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
				ImgUploadUtil.showCropImage(this, 1);
				break;
			case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
				// Cropped image is ready: open the selfie publish screen
				Intent intent = new Intent(getActivity(), ImgSelfIePulishUI.class);
				intent.putExtra("imgPath", ImgUploadUtil.getLastCamaraUri().getPath());
				startActivity(intent);
				
				break;
			case SelfIePublishUtil.ACT_RES_LOCAL_VIDEO:
				if (data != null) {
					if (data.getData() != null) {
						// Converts the content URI to a file path; a null path means nothing
						// further happens.
						strVideoPath = FileUtil.getFilePath(getActivity(),data.getData()); 
						if (strVideoPath != null) {
							getSixCapture();
						}
					}
				}
				break;
			}
		}else{
			if (data != null) {
				String errorString = data.getStringExtra("error");
				if (!StringUtil.isEmptyString(errorString)) {
					showInfoDialog(errorString);
				}
			}
		}
	}
	
	// Checks the selected video and extracts six preview frames from it in the background
	private boolean getSixCapture() {
		final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		boolean isOk = true;
		try {
			// A source that cannot be opened ends the flow without any message or dialog.
			mediaMetadataRetriever.setDataSource(strVideoPath);
		} catch (Exception e) {
			return false;
		}
		if (!strVideoPath.endsWith(".mp4")) {
			Toast.makeText(getActivity(), "请选择mp4视频文件哦~", Toast.LENGTH_SHORT)
					.show();
			isOk = false;
		} else {
			String time = mediaMetadataRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

			// Duration metadata is in milliseconds, so "12500" gives 12 seconds; a missing value
			// is treated as 3 seconds, which passes the range check.
			int rtime = time == null ? 3 : (Integer.valueOf(time) / 1000);
			videoLength = rtime;

			if (rtime > 60 || rtime < 3) {
				Toast.makeText(getActivity(), "视频要在3-60秒之间哦~", Toast.LENGTH_SHORT)
						.show();
				isOk = false;
			} else {
				progressDialog = ProgressDialog.show(getActivity(), null,
						getResources().getString(R.string.loading_hint));
				// Caps the spacing choice: clips of 6 seconds or more sample once per second,
				// shorter ones every half second.
				final int videoSeconds = rtime > 6 ? 6 : rtime;
				new Thread() {
					@Override
					public void run() {
						imgs.clear();
						// getFrameAtTime takes microseconds: a 4-second clip samples 0, 0.5, 1,
						// 1.5, 2 and 2.5 s, a 30-second clip 0 to 5 s; each frame is saved as JPEG
						// quality 80.
						for (int i = 0; i < 6; i++) {
							Bitmap bitmap = mediaMetadataRetriever
									.getFrameAtTime(
											(long) (i * 1000
													* 1000
													* (videoSeconds >= 6 ? 1 : 0.5)),
											MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

							String imgPath = Util
									.createImagePath(getActivity());
							FileOutputStream fileOutputStream;
							try {
								fileOutputStream = new FileOutputStream(imgPath);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
										fileOutputStream);
								fileOutputStream.close();
								imgs.add(imgPath);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
						}
						// Message 7 makes the handler dismiss the dialog and open the video
						// publish screen with the path, frames and length.
						dynamicMessageHandler.sendEmptyMessage(7);
					}
				}.start();
			}
		}
		return isOk;
	}
	
	@Override
	public void onLeftButtonClick() {
	}

	@Override
	public void onRightButtonClick() {

	}
	
	private XListView.IXListViewListener xListViewListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			// A refresh during an in-flight request is dropped and the header reset, so pageIndex
			// is not rewound mid-request.
			if (isRequesting) {
				listView.stopRefresh();
				return;
			}
			// Refresh restarts at page one and reopens paging.
			pageIndex = 1;
			isBottom = false;
			getSelfie();
		}

		@Override
		public void onLoadMore() {
			if (!isBottom) {
				getSelfie();
			}
		}
	};
	
	public static Handler getHandler(){
		return dynamicMessageHandler;
	}
	
	@Override
	public View makeView() {
		// Builds each of the TextSwitcher's two text views: white, 16, centred, single line, cut
		// with an ellipsis at the end.
		TextView t = new TextView(AlarmListFragment.this.getActivity());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		t.setLayoutParams(lp);
		t.setTextColor(Color.WHITE);
		t.setTextSize(16);
		t.setGravity(Gravity.CENTER);
		t.setSingleLine();
		t.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		return t;
	}
	
	private class DynamicMessageHandler extends Handler{
		
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Shows the message the rotation thread picked and remembers it so a banner tap opens
			// the matching entry.
			case UPDATE_MESSAGE_TEXT:
				currentShowMessage = (DynamicMessageInfo) msg.obj;
				String msgString = currentShowMessage.msg;
				if(msgString != null){
					dynamicMessageText.setText(msgString);
				}
				break;
			case 7:
				// Finishes the video flow started in getSixCapture once all six frames have been
				// tried.
				progressDialog.dismiss();
				progressDialog = null;
				Intent intent = new Intent(
						getActivity(),
						VideoPublishUi.class);
				intent.putExtra("videoUrl", strVideoPath);
				intent.putStringArrayListExtra("videoImgs", imgs);
				intent.putExtra("type", 3);
				intent.putExtra("videoLength", videoLength);
				startActivity(intent);
				break;
			// Cached items are shown at once; a network request follows only when the saved
			// timestamp is over an hour old, or when the cache was empty.
			case GET_CACHE:
				@SuppressWarnings("unchecked")
				List<LimitShowInfo> list = (List<LimitShowInfo>) msg.obj;
				if(list != null && list.size() > 0){
					limitShowList.clear();
					limitShowList.addAll(list);
					showListView();
					adapter.refreshListView(limitShowList);
					// A missing timestamp reads as 0, so the age always exceeds an hour and a
					// refresh starts.
					long lastUpdateTime = settings.getLong(getCacheKeyStr() + "time", 0);
					if(System.currentTimeMillis() - lastUpdateTime > UPDATE_TIME){
						listView.setTopRefreshing();
						getSelfie();
					}
				}else{
					getSelfie();
				}
				break;
			// Message 1 carries a LinkedList of DynamicMessageInfo: the first batch is adopted as
			// the list, shown with an animation and starts the rotation thread; later batches are
			// merged.
			case 1:
				@SuppressWarnings("unchecked")
				LinkedList<DynamicMessageInfo> msgs = (LinkedList<DynamicMessageInfo>) msg.obj;
				if(messages == null){
					messages = msgs;
					dynamicMessageLayout.setVisibility(View.VISIBLE);
					dynamicMessageLayout.startAnimation(showAnim);
					isPlay = true;
					new ShowDynamicMessageThread().start();
				}else{
					// Prepend new messages, dropping the oldest ones beyond maxCount
					int size = msgs.size();
					int allSize = messages.size();
					// Example: with 18 stored and 5 new, two are prepended to reach 20, then each
					// of the other three drops the last item before prepending, keeping 20;
					// addFirst puts the last new message at the front.
					if(size <= maxCount - allSize){
						for(DynamicMessageInfo msgInfo : msgs){
							messages.addFirst(msgInfo);
						}
					}else{
						int addCount = maxCount-allSize;
						for(int i = 0; i < addCount; i++){
							messages.addFirst(msgs.get(i));
						}
						
						for(int i = addCount; i < size; i++){
							messages.removeLast();
							messages.addFirst(msgs.get(i));
						}
					}
					// Restarts rotation from the front so the newest messages show next.
					currentPlayIndex = 0;
				}
				break;
			}
		}
	}
	
	private void saveCacheData(final String resultJson){
		// The file is written on a worker thread while the timestamp is committed at once on the
		// calling thread.
		new Thread(){
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath()
						.getAbsolutePath()
						+ File.separator + getCacheKeyStr(), StringUtil.getBytesUtf8(resultJson));
			};
		}.start();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(getCacheKeyStr() + "time", System.currentTimeMillis());
		editor.commit();
	}
	
	private void showLoadErrorView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		if(noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) noLimitShowView.setVisibility(View.GONE);
	}
	
	/**
	 * Inflates the stub only once; later calls make the inflated view visible again.
	 */
	private void showNoLimitShowView(){
		if (getView() != null) {
			try {
				listView.setVisibility(View.GONE);
				if(noLimitShowView == null){
					noLimitShowView = ((ViewStub) getView().findViewById(
							R.id.noLimitShowViewStub)).inflate();
					((TextView) getView().findViewById(
							R.id.content)).setText(R.string.publish_video_hint);
					TextView btn = (TextView) getView().findViewById(R.id.btn);
					btn.setText(R.string.video_publish_title);
					btn.setOnClickListener(this);
				}else{
					noLimitShowView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showListView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		if(noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) noLimitShowView.setVisibility(View.GONE);
	}
	
	private void showLoadingView(){
		loadingView.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		if(noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) noLimitShowView.setVisibility(View.GONE);
	}
	
	private class ShowDynamicMessageThread extends Thread{
		
		public void run() {
			
			// Runs until the fragment is destroyed or the list empties, posting one message every
			// 3 seconds while isPlay is set.
			while(!isDestroyed && messages.size() > 0){
				// Wraps to the start when the index passes the end, including after a merge
				// changes the list size.
				if(currentPlayIndex >= messages.size()) currentPlayIndex = 0;
				if(isPlay){
					DynamicMessageInfo msg = messages.get(currentPlayIndex);
					Message message = dynamicMessageHandler.obtainMessage(UPDATE_MESSAGE_TEXT, msg);
					dynamicMessageHandler.sendMessage(message);
					currentPlayIndex++;
				}
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		// A code of 0 marks success; any other code stops the refresh header, clears isRequesting
		// and shows the error view only when nothing is listed.
		if (resultCode == 0) {
			switch (requestFlag) {
			case GET_LIMIT_SHOW_DATA:
				showListView();
				String resultJson = JsonUtil.getString(result, "videos");
				List<LimitShowInfo> mList = JsonUtil.json2List(resultJson, LimitShowInfo.class);
				if (mList != null) {
					// An empty page one shows the no-content view; an empty later page means the
					// end was reached.
					if (mList.size() == 0) {
						listView.setPullLoadEnable(false);
						if (pageIndex != 1) {
							Toast.makeText(getActivity(), "已经到底了~",
									Toast.LENGTH_SHORT).show();
							isBottom = true;
						} else {
							listView.stopRefresh();
							showNoLimitShowView();
						}
						isRequesting = false;
					} else {
						if (pageIndex == 1) {
							// A first page of five or fewer items is treated as the only page, so
							// load-more is turned off.
							if(mList.size() <= 5){
								listView.setPullLoadEnable(false);
								isBottom = true;
							}else{
								listView.setPullLoadEnable(true);
							}
							// Page one replaces the list and is the only page written to the
							// cache.
							limitShowList.clear();
							saveCacheData(JSON.toJSONString(mList));
						}else{
							listView.setPullLoadEnable(true);
						}
						limitShowList.addAll(mList);
						adapter.refreshListView(limitShowList);
						if (pageIndex == 1) {
							listView.stopRefresh();
							listView.setSelection(0);
						}else{
							// After a later page the list returns to the row that was first
							// visible, e.g. 16 - 6 = 10.
							listView.setSelection(visibleLast - visibleCount);
							listView.stopLoadMore();
						}
						isRequesting = false;
						// The page number advances only after a non-empty page, so a failed or
						// empty request retries the same page.
						pageIndex++;
					}
				} else {
					isRequesting = false;
				}
				break;
			}
		} else {
			if(requestFlag == GET_LIMIT_SHOW_DATA){
				listView.stopRefresh();
				listView.setTopStateNormal();
				isRequesting = false;
			}
			if (limitShowList == null || limitShowList.size() == 0)
				showLoadErrorView();
		}
	}
}
