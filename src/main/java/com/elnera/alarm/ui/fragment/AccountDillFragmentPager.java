/*
 * Shows one page of the bill list, filtered by the "type" argument. When the view is created, a
 * worker thread reads a cached JSON response for this user and type. The handler then replays that
 * cache through handleNetWorkData before requesting page 1 from the network. Each successful
 * response refreshes the header totals on page 1, replaces the list on page 1 or appends on later
 * pages, and caches first-page responses. Pull-down resets to page 1 and pull-up asks for the next
 * page; the pull mode is narrowed once no more data is expected.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper.RequestMethod;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.ScrIncomeLog;
import com.elnera.alarm.ui.adapter.DillInfoAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase.Mode;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class AccountDillFragmentPager extends BaseFragment implements OnClickListener,OnRefreshListener2<ListView>{
	
	private DillInfoAdapter dillInfoAdapter;
	/**
	 * Flag for live network requests; replayed cache data is handed to handleNetWorkData with 0
	 * instead.
	 */
	private static int REQUEST_GET_DILLINOFS = 1;
	private TextView oneValue,twoValue,threeValue;
	private String type;
	private View loaderrorView,loadingView;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * One-based page number. Page 1 replaces the list and refreshes both the header and the cache;
	 * higher pages only append.
	 */
	private int pageIndex = 1;
	private List<ScrIncomeLog> incomeLogs = new ArrayList<ScrIncomeLog>();
	/**
	 * Suffixed with type, so each tab reads and writes its own cache file.
	 */
	private static String CACHE_KEY = "accountdillfragmentpager_cache_key";
	private static int WHAT_GETCACHE_DATA = 0;
	/**
	 * Keeps only a weak reference to the fragment, so a pending cache message does not hold it in
	 * memory.
	 */
	private AccountDillFragmentPagerHandler mHandler = new AccountDillFragmentPagerHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			// type stays null when there are no arguments, and initHeadView would then throw, so
			// instances should come from newInstance.
			type = bundle.getString("type");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dill_info_pager_ui, container, false);
		initView(view,inflater);
		initData();
		return view;
	}

	public static AccountDillFragmentPager newInstance(String type)
	{
		AccountDillFragmentPager accountDillFragmentPager = new AccountDillFragmentPager();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		accountDillFragmentPager.setArguments(bundle);
		return accountDillFragmentPager;
	}
	
	private void initData()
	{
		new Thread(){
			@Override
			public void run() {
				// Reads the file off the main thread and posts the result, which may be null,
				// through the handler created along with this fragment.
				mHandler.sendMessage(mHandler.obtainMessage(WHAT_GETCACHE_DATA, getCacheData()));
			};
		}.start();
	}
	
	/**
	 * 获取缓存的资讯
	 * @return
	 */
	private String getCacheData()
	{
		// Path is the image cache directory plus a key derived from the logged-in user ID and
		// CACHE_KEY+type; a missing file gives null.
		byte[] b = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()+File.separator+StringUtil.getCacheKeyByLoginUserID(CACHE_KEY+type)) ;
		return b != null ? StringUtil.newStringUtf8(b) : null; 
	}
	
	/**
	 * 缓存数据
	 * @param jsonString
	 */
	private void saveCacheData(final String jsonString)
	{
		new Thread() {
			public void run() {
				// Writes the raw response as UTF-8 to the same path that getCacheData reads.
				FileUtil.createFileByData(FileUtil.getImageCachePath()+File.separator+StringUtil.getCacheKeyByLoginUserID(CACHE_KEY+type),
						StringUtil.getBytesUtf8(jsonString));
			};
		}.start();
	}
	
	public void initView(View view,LayoutInflater inflater)
	{
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
		dillInfoAdapter = new DillInfoAdapter(this,incomeLogs);
		listView = pullToRefreshListView.getRefreshableView();
		// The header is added before setAdapter, because a ListView expects header views before it
		// is given an adapter.
		initHeadView(inflater);
		pullToRefreshListView.setAdapter(dillInfoAdapter);
		// Starts with pull-down only; getDillInfos opens pull-up once a request is made.
		pullToRefreshListView.setMode(Mode.PULL_FROM_START);
		pullToRefreshListView.setShowIndicator(false);
		pullToRefreshListView.setOnRefreshListener(this);
		
		loaderrorView = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);
	}
	
	private void showLoadingView(){
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}
	
	private void showloaderrorView(){
		loaderrorView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.GONE);
	}
	
	private void showListView()
	{
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.retryBtn)
		{
			showLoadingView();
			getDillInfos();
		}
	}
	
	private void initHeadView(LayoutInflater inflater)
	{
		View v = null;
		// Only "Y" pages get the three-value header, so twoValue and threeValue stay null for
		// other types, and handleHeadData touches them only for "Y".
		if(type.contentEquals("Y"))
		{
			v = inflater.inflate(R.layout.dill_fragment_pager_head_layout, null);
			twoValue = (TextView)v.findViewById(R.id.twoValue);
			threeValue = (TextView)v.findViewById(R.id.threeValue);
		}
		else
			v = inflater.inflate(R.layout.disburse_fragment_pager_head_layout, null);
		oneValue = (TextView)v.findViewById(R.id.oneValue);
		listView.addHeaderView(v);
	}
	
	private void getDillInfos()
	{
		// Enables pull-up for every request; handleNetWorkData drops back to PULL_FROM_START when
		// a page ends the data or a request fails.
		pullToRefreshListView.setMode(Mode.BOTH);
		String url = Url.getUri(Url.GET_DILLINFOS);
		// Fills the URL template with type then page, for example "Y" and 2 for the second income
		// page.
		url = String.format(url, type ,pageIndex);
		addAsyncTack(REQUEST_GET_DILLINOFS, url, RequestMethod.GET);
	}
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		pageIndex  =1;
		getDillInfos();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex ++; 
		getDillInfos();
	}
	
	private void handleHeadData(String jsonString)
	{
		int oneValue = JsonUtil.getInt(jsonString, "incomeOrPay");
		int twoValue = JsonUtil.getInt(jsonString, "glamour");
		int threeValue = JsonUtil.getInt(jsonString, "consumeCurrency");
		if(type.equals("Y"))
		{
			this.twoValue.setText(String.valueOf(twoValue));
			this.threeValue.setText(String.valueOf(threeValue));
		}
		this.oneValue.setText(String.valueOf(oneValue));
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Skips results that arrive after the fragment has been detached from its activity.
		if(getActivity() != null)
		{
			pullToRefreshListView.onRefreshComplete();
			int resultCode = JsonUtil.getCode(result);
			if(resultCode == 0)
			{
				showListView();
				String resultJson = JsonUtil.getString(result, "incomes");
				List<ScrIncomeLog> mList = JsonUtil.json2List(resultJson,ScrIncomeLog.class);
				if(mList != null)
				{
					// Header totals are taken only from the first-page response.
					if(pageIndex == 1)
						handleHeadData(result);
					if(mList.size() == 0)
					{
						/*没有更多数据*/
						if(pageIndex != 1)
						{
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							pullToRefreshListView.setMode(Mode.PULL_FROM_START);
						}
					}
					else
					{
						// For example, a first page of 2 items shows everything at once, so
						// pull-up is turned off.
						if(pageIndex == 1&& mList.size() < 3)
							pullToRefreshListView.setMode(Mode.PULL_FROM_START);
						if(pageIndex == 1)
						{
							// Clears before appending so a refresh replaces the old rows, and
							// caches the whole response for the next start.
							incomeLogs.clear();
							saveCacheData(result);
						}
						incomeLogs.addAll(mList);
						dillInfoAdapter.notifyDataSetChanged();
					}
				}
			}
			else{
				// Shows the error view only when there is nothing to display; otherwise existing
				// rows stay and only pull-up is disabled.
				if(pageIndex == 1 && incomeLogs.size() == 0)
					showloaderrorView();
				pullToRefreshListView.setMode(Mode.PULL_FROM_START);
			}
		}
	}
	static class AccountDillFragmentPagerHandler extends Handler
	{
		private WeakReference<AccountDillFragmentPager> reference;
		
		public AccountDillFragmentPagerHandler(AccountDillFragmentPager accountDillFragmentPager)
		{
			this.reference = new WeakReference<AccountDillFragmentPager>(accountDillFragmentPager);
		}
		public void handleMessage(Message msg) {
			// Drops the message if the fragment has already been collected.
			if(reference.get() != null)
			{
				if(msg.what == WHAT_GETCACHE_DATA)
				{
					String jsonString = (String)msg.obj;
					if(!StringUtil.isEmptyString(jsonString)){
						// pageIndex is still 1 here, so the cached data fills the header and list
						// and is rewritten to the cache before the live page-1 request goes out.
						reference.get().handleNetWorkData(jsonString, 0);
						reference.get().getDillInfos();
					}
					else
						reference.get().getDillInfos();
				}
			}
		};
	}
}
