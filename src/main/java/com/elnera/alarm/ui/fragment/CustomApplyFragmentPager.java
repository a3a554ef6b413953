/*
 * Shows a pull-to-refresh, paged list of custom-video applications for one `type` passed in
 * through the fragment arguments. On view creation, the first page cached on disk for this type
 * and login user is read on a worker thread and handed to a weak-reference handler. The handler
 * shows the cached page if it has items, then always asks the server for the current page.
 * `handleNetWorkData` either replaces the list (page 1, which also rewrites the cache) or appends
 * to it (later pages), and it switches the pull modes to allow or stop loading more. Tapping an
 * item opens the handling screen for a result; an OK result removes the entry with the returned
 * `recordID`.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.ApplyCustomVideoInfo;
import com.elnera.alarm.ui.activity.HandleCustomVideoApplyUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.adapter.CustomMeVideoApplyAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class CustomApplyFragmentPager extends BaseFragment implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener {
	
	/**
	 * The cache key is combined with `type`, then passed through the per-login-user key helper, so
	 * each type and each user get their own file under the image cache path.
	 */
	private static String CACHE_KEY="customapplyfragmentpager_cacheKey";
	
	/**
	 * Passed as the request flag to `addAsyncTack`. `handleNetWorkData` does not branch on the
	 * flag, because this is the only request the fragment sends.
	 */
	private static int REQUEST_GET_MYCUSTOM_VIDEO=1;
	private static int HANDLE_VIDEO_APPLY_REQUESTCODE=2;
	private PullToRefreshListView pullToRefreshListView;
	private CustomMeVideoApplyAdapter adapter;
	
	private int type;
	private LinearLayout noDataUi;
	/**
	 * Page number sent to the server, starting at 1. Pull-down resets it to 1 and pull-up
	 * increments it before the request is sent.
	 */
	private int pageIndex=1;
	/**
	 * Shared in place with the adapter. It is only cleared and refilled, never replaced, so
	 * `notifyDataSetChanged` is enough for the adapter to see changes.
	 */
	private List<ApplyCustomVideoInfo> customVideoInfos=new ArrayList<ApplyCustomVideoInfo>();
	private View loaderrorView;
	private View loadingView;
	
	 /**
	  * A no-argument `Handler` binds to the looper of the thread that constructs the fragment, so
	  * `handleMessage` runs there and can touch the views.
	  */
	 private CustomApplyFragmentPagerHandler mHandler=new CustomApplyFragmentPagerHandler(this);
	/**
	 * Holds the fragment weakly so a pending cache message does not keep it alive. A message that
	 * arrives after the fragment is gone is dropped.
	 */
	static class CustomApplyFragmentPagerHandler extends Handler{
		private WeakReference<CustomApplyFragmentPager> reference;
		public CustomApplyFragmentPagerHandler(CustomApplyFragmentPager applyFragmentPager) {
			reference=new WeakReference<CustomApplyFragmentPager>(applyFragmentPager);
		}
		@Override
		public void handleMessage(Message msg) {
			if(reference.get()!=null){
				// Whether or not the cache had items, a server fetch follows. Cached items are
				// only shown first so the screen is not empty while the request runs.
				if(msg.what==WHAT_CACHE_KEY){
					List<ApplyCustomVideoInfo> infos=(List<ApplyCustomVideoInfo>) msg.obj;
					if(infos!=null&&infos.size()>0){
						reference.get().customVideoInfos.clear();
						reference.get().customVideoInfos.addAll(infos);
						reference.get().showListView();
						reference.get().adapter.notifyDataSetChanged();
						reference.get().getDillInfos();
					}else{
						reference.get().getDillInfos();
					}
				}
			}
		}
	}
	private static int WHAT_CACHE_KEY=0;

	/**
	 * `type` travels in the arguments bundle so that `onCreate` can restore it when the fragment
	 * is recreated.
	 */
	public static CustomApplyFragmentPager newInstance(int type){
		CustomApplyFragmentPager customApplyFragmentPager=new CustomApplyFragmentPager();
		Bundle bundle=new Bundle();
		bundle.putInt("type", type);
		customApplyFragmentPager.setArguments(bundle);
		return customApplyFragmentPager;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle=getArguments();
		if(bundle!=null){
			type=bundle.getInt("type");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view=inflater.inflate(R.layout.listview_pager_ui, container,false);
		initView(view,inflater);
		// `initData` must run after `initView`, because the handler message it triggers uses the
		// adapter and the list views.
		initData();
		return view;
	}
	
	public void initView(View view, LayoutInflater inflater){
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
		adapter=new CustomMeVideoApplyAdapter(this,customVideoInfos,type);
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setShowIndicator(false);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);
		
		loaderrorView=view.findViewById(R.id.loadErrorLayout);
		loadingView=view.findViewById(R.id.loadingLayout);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);
		
		initNoDataView(view);
		
	}
	
	private void initNoDataView(View view) {
		noDataUi = (LinearLayout) view.findViewById(R.id.no_areadypurchase_video);
		TextView btn = (TextView) noDataUi.findViewById(R.id.btn);
		btn.setText("去晒美图看看");
		TextView content = (TextView) noDataUi.findViewById(R.id.content);
		// `type` 1 gets one empty-list message and every other value gets the other.
		content.setText(type==1?"您还没有求定制哦~":"还没有人向您求定制哦~");
		
		btn.setOnClickListener(this);
	}
	/**
	 * The disk read and JSON parse happen off the main thread. The result, which may be null, goes
	 * through `mHandler` to the UI thread.
	 */
	private void initData(){
		new Thread(){
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(WHAT_CACHE_KEY, getCacheData()));
			};
		}.start();
	}
	
	/**
	 * Writes the raw page-1 JSON asynchronously to the same path that `getCacheData` reads from.
	 */
	private void saveCacheData(final String jsonString){
		new Thread(){
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath()+File.separator+
						StringUtil.getCacheKeyByLoginUserID((CACHE_KEY+type)),StringUtil.getBytesUtf8(jsonString));
			};
		}.start();
		
	}
	private void showLoadingView(){
		noDataUi.setVisibility(View.GONE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns null when no cache file exists; otherwise it returns the parsed list, which may be
	 * empty.
	 */
	private List<ApplyCustomVideoInfo> getCacheData(){
		byte[] data=FileUtil.getFileDataByPath(FileUtil.getImageCachePath()+File.separator+
				StringUtil.getCacheKeyByLoginUserID(CACHE_KEY+type));
		List<ApplyCustomVideoInfo> list=null;
		if(data!=null){
			String jsonString=StringUtil.newStringUtf8(data);
			list=JsonUtil.json2List(jsonString, ApplyCustomVideoInfo.class);
			
		}
		return list;
	}
	
	private void showloaderrorView(){
		loaderrorView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.GONE);
	}
	private void showListView(){
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
	}
	private void showNodataView(){
		noDataUi.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.GONE);
	}
	
	

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.retryBtn){
			showLoadingView();
			getDillInfos();
		}else if(v.getId()==R.id.btn){
			Intent intent=new Intent(getActivity(),MainUi2.class);
			intent.putExtra("index", 0);
			startActivity(intent);
		}
	}

	/**
	 * Turns on `BOTH` before each request so a pull-up can load the next page. Responses that
	 * reach the end, or fail, set the mode back to `PULL_FROM_START`.
	 */
	private void getDillInfos() {
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		String url=Url.getUri(Url.GET_CUSTOM_APPLY);
		url=String.format(url, pageIndex,type);
		addAsyncTack(REQUEST_GET_MYCUSTOM_VIDEO, url, RestfulHelper.RequestMethod.GET);
	}


	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex=1;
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
		
		if(getActivity()!=null){
			// Stops the refresh spinner first, on both the success and the error path.
			pullToRefreshListView.onRefreshComplete();
			int resultCode=JsonUtil.getCode(result);
			if(resultCode==0){
				showListView();
				String resultJson=JsonUtil.getString(result, "customEventList");;
				List<ApplyCustomVideoInfo> mList=JsonUtil.json2List(resultJson,ApplyCustomVideoInfo.class);
				if(mList!=null){
					// An empty page beyond page 1 means the end was reached: a toast is shown and
					// pull-up is disabled. An empty first page shows the no-data view instead.
					if(mList.size()==0){
						if(pageIndex!=1){
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							showNodataView();
						}
					}else{
						// A first page with fewer than 3 items is treated as the whole list. For
						// example, 2 items on page 1 disables pull-up immediately.
						if(pageIndex==1&&mList.size()<3){
							pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						// Page 1 replaces whatever was shown, including cached items, and is
						// re-cached. Later pages are appended.
						if(pageIndex==1){
							customVideoInfos.clear();
							saveCacheData(resultJson);
						}
						customVideoInfos.addAll(mList);
						adapter.notifyDataSetChanged();
					}
				}
			}else{
				// The error view is shown only when nothing is on screen. Otherwise the cached or
				// loaded items stay visible and only pull-up is disabled.
				if(pageIndex==1&&customVideoInfos.size()==0){
					showloaderrorView();
				}
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// `requestCode` is not checked. Any OK result removes the list entry whose `recordID`
		// matches the extra; without a break, the last match wins. If nothing matches,
		// `remove(null)` leaves the list unchanged.
		if(resultCode==Activity.RESULT_OK){
			// the details screen returns the record id as a long extra
			long recordID=data.getLongExtra("recordID", 0);
			ApplyCustomVideoInfo info=null;
			for (ApplyCustomVideoInfo customVideoInfo : customVideoInfos) {
				if(customVideoInfo.recordID==recordID){
					info=customVideoInfo;
				}
			}
			customVideoInfos.remove(info);
			adapter.notifyDataSetChanged();
		}else{
			return;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// These extras are the ones `CustomVideoApplyDetailsFragment` reads from its activity's
		// intent: `recordID`, `type` and `key`.
		ApplyCustomVideoInfo applyCustomVideoInfo=(ApplyCustomVideoInfo) parent.getAdapter().getItem(position);
		Intent intent=new Intent(getActivity(),HandleCustomVideoApplyUi.class);
		intent.putExtra("recordID", applyCustomVideoInfo.recordID);
		intent.putExtra("type", type);
		intent.putExtra("key", applyCustomVideoInfo.key);
		 startActivityForResult(intent,HANDLE_VIDEO_APPLY_REQUESTCODE);
	}
}
