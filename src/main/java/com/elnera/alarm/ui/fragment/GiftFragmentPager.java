/*
 * Shows a paged list of the gifts a user has received, with a title naming the owner and a
 * one-time guide overlay. The user id and name come from the hosting activity's intent. For the
 * signed-in user's own id, initData reads a cached first page on a worker thread and posts it to
 * GiftFragmentPagerHandler, which shows it and then starts the network request; other users are
 * fetched directly. handleNetWorkData merges each response into userGiftList, sets the pull modes,
 * chooses among loading, error, empty and list views, and rewrites the cache after each fresh
 * first page.
 */
package com.elnera.alarm.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.UserGift;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.ui.adapter.RefreshImpl;
import com.elnera.alarm.ui.adapter.UserGiftAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GiftFragmentPager extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>{
	
	private static final int WHAT_GET_CACHE_DATA=0; 
	
	private PullToRefreshListView listView;
	private View loadErrorLayout,loadingView,nodataView;
	private View retryBtn;
	private RefreshImpl adapter;
	
	private int userId;
	private String uname;
	/**
	 * 1-based page to request; pull-down resets it, pull-up advances it, and handleNetWorkData
	 * compares it with 1 to tell a fresh load from a further page.
	 */
	private int pageIndex = 1;
	private final int GET_USER_GIFT_DATA = 0;
	/**
	 * List shown by the adapter; page one replaces its contents, later pages append, and
	 * setInitList can swap the whole object.
	 */
	private List<UserGift> userGiftList = new ArrayList<UserGift>();
	private SharedPreferences settings;
	private String limitShowKey = "giftfragmentpager_cachekey";
	
	/**
	 * Created with the fragment, so its messages run on the looper of the thread that built it.
	 */
	private GiftFragmentPagerHandler  mHandler = new GiftFragmentPagerHandler(this);
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the activity intent rather than fragment arguments; a missing "userID" extra
		// gives 0 and a missing "uname" gives null.
		this.userId = getActivity().getIntent().getIntExtra("userID", 0);
		this.uname = getActivity().getIntent().getStringExtra("uname");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.user_gift_fragment, container,false);
		initTitleBar(0, true, 0);
		titleView.setVisibility(View.VISIBLE);
		String title;
		// The own profile gets a fixed title; otherwise the user name is prefixed, and a null
		// uname would appear as "null".
		if(this.userId==getUser().getUserID()){
			title = "我收到的礼物";
		}else{
			title = this.uname+"收到的礼物";
		}
		titleView.setText(title);
		
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		nodataView = view.findViewById(R.id.noFansView);
		
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setOnRefreshListener(this);
		
		adapter = new UserGiftAdapter(getActivity(),this.userId,this.uname);
		listView.setAdapter((BaseAdapter) adapter);
		
		// Settings must be loaded before showMyGiftGuide, which reads them right below, and before
		// any response reaches saveCacheData.
		settings = AlarmApplication.getInstance().getSettings();
				
		pageIndex = 1;
		initData();
		showMyGiftGuide();
		return view;
	}
	
	public void showMyGiftGuide(){
		// The flag defaults to true, so the guide appears until the user has tapped it once; the
		// tap stores false.
		boolean isShowGuide = settings.getBoolean("first_open_mygift", true);
		if(isShowGuide){			
			final BaseActivity baseActivity = (BaseActivity)getActivity();
			// The stub is looked up in the hosting activity, not in this fragment's view, so the
			// activity layout must contain it.
			ViewStub viewStub = (ViewStub)baseActivity.findViewById(R.id.myGiftGuide);
			viewStub.inflate();
			View guideView = baseActivity.findViewById(R.id.mygift_guideLayout);
			guideView.setVisibility(View.VISIBLE);
			guideView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					settings.edit().putBoolean("first_open_mygift", false).commit();					
				}
			});
		}
	}
	
	/**
	 * Only a non-empty list replaces userGiftList; the reference is taken as is, so later pages
	 * and cached items are added to the caller's list object.
	 */
	public void setInitList(List<UserGift> list){
		if(list!=null&&list.size()>0){
			userGiftList = list;
		}
	}
	
	private void initData(){
		// A cache exists only for the own profile, because handleNetWorkData saves one only for
		// the logged-in user's id.
		if(this.userId==getUser().getUserID()){
			new Thread(){
				public void run(){
					// The file read and JSON parse run off the UI thread; the handler receives the
					// result even when it is null and then requests page one.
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
		nodataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
	private void showNoDataView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.GONE);
		nodataView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	private void getUserGiftData(){
		String url = Url.getUri(Url.GET_GIFT_LIST,8002);
		url = String.format(url,this.userId,this.pageIndex);
		addAsyncTack(GET_USER_GIFT_DATA, url,RestfulHelper.RequestMethod.GET);
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		// Stops the refresh indicator whatever the outcome.
		listView.onRefreshComplete();
		if(resultCode==0){
			showListView();
			switch(requestFlag){
			case GET_USER_GIFT_DATA:
				String resultJson = JsonUtil.getString(result, "gifts");
				List<UserGift> mList = JsonUtil.json2List(resultJson, UserGift.class);
				if(mList!=null){
					if(mList.size()==0){
						// An empty later page marks the end: a toast is shown and pull-up is
						// switched off so no more pages are requested.
						if(pageIndex!=1){
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							showNoDataView();
						}
						break;
					}else{
						// Ten items or fewer on page one mean no further page is expected, so only
						// pull-down is allowed; with 11 or more, BOTH lets pull-up fetch page 2.
						if(pageIndex==1&&mList.size()<=10){
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else if(pageIndex==1){
							listView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}
					
					// Page one replaces any entries shown from the cache or from earlier pages.
					if(pageIndex==1){
						userGiftList.clear();
					}
					
					userGiftList.addAll(mList);
					adapter.refreshListView(userGiftList);
					
					// Only a first page of the own profile is cached, so the file never holds more
					// than page one.
					if(pageIndex==1&&this.userId==AlarmApplication.getInstance().getLoginUser().getUserID()){
						saveCacheData(JSON.toJSONString(userGiftList));
					}
				}
				break;
			}
		}else{
			// On failure the error view appears only when the list is empty; items already shown
			// remain. Pull-up is disabled in both cases.
			if(userGiftList==null||userGiftList.size()==0){
				showLoadErrorView();				
			}
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	

	/**
	 * Writes the JSON to a file in the image cache directory on a new thread and commits the save
	 * time on the calling thread, so the time can be stored before the file is written.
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
		// For user 7 this gives "7-giftfragmentpager_cachekey", the cache file name and, with
		// "time" appended, the settings key.
		return this.userId+"-"+limitShowKey;
	}
	
	/**
	 * Returns null if the file cannot be read or decodes to an empty string.
	 */
	private List<UserGift> getCacheListData(){
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath()+File.separator+getCacheKeyStr());
		if(data!=null){
			String resultJson = StringUtil.newStringUtf8(data);
			if(!StringUtil.isEmptyString(resultJson)){
				return JsonUtil.json2List(resultJson, UserGift.class);
			}
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Retry shows the loading view and re-requests the current pageIndex.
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
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex = 1;
		getUserGiftData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Incremented before the request so handleNetWorkData sees the page being fetched.
		pageIndex++;
		getUserGiftData();
	}
	
	/**
	 * Keeps only a weak reference, so a queued cache message does not hold the fragment; once it
	 * is collected, the message is ignored.
	 */
	static class GiftFragmentPagerHandler extends Handler{
		private WeakReference<GiftFragmentPager> reference;
		public GiftFragmentPagerHandler(GiftFragmentPager giftFragmentPager){
			reference = new WeakReference<GiftFragmentPager>(giftFragmentPager);
		}
		
		@Override
		public void handleMessage(Message msg) {
			GiftFragmentPager fragmentPager = reference.get();
			if(fragmentPager!=null){
				switch(msg.what){
				case WHAT_GET_CACHE_DATA:
					List<UserGift> list = (List<UserGift>)msg.obj;
					// An empty or missing cache changes no view; in either case page one is
					// requested next.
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
