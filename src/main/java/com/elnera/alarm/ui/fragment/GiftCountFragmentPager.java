/*
 * Shows a paged grid of gift counts for one user, loaded from the server through pull-to-refresh.
 * For the signed-in user's own id, initData reads a cached first page on a worker thread and posts
 * it to GiftFragmentPagerHandler, which shows it and then starts the network request; other users
 * go straight to the network. handleNetWorkData merges each response into userGiftList, picks the
 * pull modes, switches among loading, error, empty and list views, and rewrites the cache after
 * each fresh first page.
 */
package com.elnera.alarm.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.UserGiftCount;
import com.elnera.alarm.ui.adapter.RefreshImpl;
import com.elnera.alarm.ui.adapter.UserGiftCountAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshGridView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GiftCountFragmentPager extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<GridView>{
	
	private static final int WHAT_GET_CACHE_DATA=0; 

	private PullToRefreshGridView listView;
	private View loadErrorLayout,loadingView,nodataView;
	private View retryBtn;
	private RefreshImpl adapter;
	
	private int userId;
	/**
	 * 1-based page to request; pull-down resets it and pull-up advances it, and handleNetWorkData
	 * reads it to tell a first page from a later one.
	 */
	private int pageIndex = 1;
	private final int GET_USER_GIFT_DATA = 0;
	/**
	 * Backing list given to the adapter; page one replaces its contents, later pages append.
	 */
	private List<UserGiftCount> userGiftList = new ArrayList<UserGiftCount>();
	private SharedPreferences settings;
	private String limitShowKey = "giftcountfragmentpager_cachekey";
	
	/**
	 * A no-argument Handler delivers on the looper of the thread that built the fragment.
	 */
	private GiftFragmentPagerHandler mHandler = new GiftFragmentPagerHandler(this);
	
	/**
	 * Stores the user id in the arguments bundle that onCreate reads back; without arguments
	 * userId stays 0.
	 */
	public static GiftCountFragmentPager newInstance(int userID){
		GiftCountFragmentPager fragmentPager = new GiftCountFragmentPager();
		Bundle bundle = new Bundle();
		bundle.putInt("userID", userID);
		fragmentPager.setArguments(bundle);
		return fragmentPager;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle!=null){
			this.userId = bundle.getInt("userID");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.user_gift_count_fragment, container,false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		nodataView = view.findViewById(R.id.noFansView);
		
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		
		listView = (PullToRefreshGridView) view.findViewById(R.id.gridView);
		listView.setShowIndicator(false);
		listView.setOnRefreshListener(this);
		
		adapter = new UserGiftCountAdapter(getActivity(), this.userId);
		listView.setAdapter((BaseAdapter) adapter);
		
		settings = AlarmApplication.getInstance().getSettings();
		
		// Reset so a recreated view starts again from the first page.
		pageIndex = 1;
		initData();
		return view;
	}
	
	private void initData(){
		// Only the own profile has a cache, since handleNetWorkData saves one only for the
		// logged-in user's id.
		if(this.userId==getUser().getUserID()){
			new Thread(){
				public void run(){
					// File reading and JSON parsing stay off the UI thread; the result, possibly
					// null, goes to the handler, which then always requests page one.
					mHandler.sendMessage(mHandler.obtainMessage(WHAT_GET_CACHE_DATA,getCacheListData()));
				}
			}.start();
		}else{
			getUserGiftData();
		}
	}
	private void showLoadErrorView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
	}
	
	private void showLoadingView(){
		loadingView.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
	}
	
	private void showListView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);
	}
	
	private void showNoDataView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		nodataView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	
	private void getUserGiftData(){
		String url = Url.getUri(Url.GET_GIFT_COUNT_LIST,8002);
		url = String.format(url,this.userId,this.pageIndex);
		addAsyncTack(GET_USER_GIFT_DATA, url,RestfulHelper.RequestMethod.GET);
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		listView.onRefreshComplete();
		if(resultCode==0){
			showListView();
			switch(requestFlag){
			case GET_USER_GIFT_DATA:
				String resultJson = JsonUtil.getString(result, "gifts");
				List<UserGiftCount> mList = JsonUtil.json2List(resultJson, UserGiftCount.class);
				if(mList!=null){
					if(mList.size()==0){
						// An empty later page means the end was reached: a toast is shown and
						// pull-up is turned off.
						if(pageIndex!=1){
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							showNoDataView();
						}
						break;
					}else{
						// Ten items or fewer on page one allow pull-down only; for example 10
						// items give PULL_FROM_START, while 11 give BOTH so pull-up can load page
						// 2.
						if(pageIndex==1&&mList.size()<=10){
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else if(pageIndex==1){
							listView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}
					
					// Page one replaces whatever was shown, including entries that came from the
					// cache.
					if(pageIndex==1){
						userGiftList.clear();
					}
					
					userGiftList.addAll(mList);
					adapter.refreshListView(userGiftList);
					
					// The cache therefore holds only the first page, as JSON.
					if(pageIndex==1&&this.userId==AlarmApplication.getInstance().getLoginUser().getUserID()){
						saveCacheData(JSON.toJSONString(userGiftList));
					}
				}
				break;
			}
		}else{
			// On failure the error view appears only when nothing is listed yet, so cached or
			// earlier items stay visible; pull-up is disabled either way.
			if(userGiftList==null||userGiftList.size()==0){
				showLoadErrorView();				
			}
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	

	/**
	 * The file is written on a new thread while the timestamp is committed on the calling thread,
	 * so the timestamp can be stored before the file exists.
	 */
	private void saveCacheData(final String resultJson){
		new Thread(){
			public void run(){
				FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath()+File.separator+getCacheKeyStr(), StringUtil.getBytesUtf8(resultJson));
			}
		}.start();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(getCacheKeyStr()+"time", System.currentTimeMillis());
		editor.commit();
	}
	
	private String getCacheKeyStr(){
		// For user 42 this gives "42-giftcountfragmentpager_cachekey", used as the cache file name
		// and, plus "time", as the settings key.
		return this.userId+"-"+limitShowKey;
	}
	
	/**
	 * Returns null when the file cannot be read or decodes to an empty string.
	 */
	private List<UserGiftCount> getCacheListData(){
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath()+File.separator+getCacheKeyStr());
		if(data!=null){
			String resultJson = StringUtil.newStringUtf8(data);
			if(!StringUtil.isEmptyString(resultJson)){
				return JsonUtil.json2List(resultJson, UserGiftCount.class);
			}
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.retryBtn){
			showLoadingView();
			getUserGiftData();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		pageIndex = 1;
		getUserGiftData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Incremented before the request so the response handler sees the page being loaded.
		pageIndex++;
		getUserGiftData();
	}
	
	/**
	 * Holds the fragment only weakly, so a pending cache message does not keep it reachable;
	 * messages arriving after it is collected are dropped.
	 */
	static class GiftFragmentPagerHandler extends Handler{
		private WeakReference<GiftCountFragmentPager> reference;
		public GiftFragmentPagerHandler(GiftCountFragmentPager giftFragmentPager){
			reference = new WeakReference<GiftCountFragmentPager>(giftFragmentPager);
		}
		
		@Override
		public void handleMessage(Message msg) {
			GiftCountFragmentPager fragmentPager = reference.get();
			if(fragmentPager!=null){
				switch(msg.what){
				case WHAT_GET_CACHE_DATA:
					List<UserGiftCount> list = (List<UserGiftCount>)msg.obj;
					// A null or empty cache leaves the views as they are; either way the first
					// network page is requested next.
					if(list!=null&&list.size()>0){
						fragmentPager.userGiftList.addAll(list);
						fragmentPager.showListView();
						fragmentPager.adapter.refreshListView(fragmentPager.userGiftList);
					}
					fragmentPager.getUserGiftData();
					break;
				}
				
			}
		}
	}
}
