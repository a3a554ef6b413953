/*
 * Shows one user ranking as a pull-to-refresh list, with the first three users drawn in a header
 * above the rest. When the view is created, a background thread loads the cached list for the
 * current type from a file and then posts a message to the handler. The handler shows the cached
 * data and asks the server when the cache holds three or fewer users or was saved more than two
 * hours ago. Server replies reach handleNetWorkData, which writes the users JSON back to the file
 * with a timestamp in the shared settings, then refreshes the header and the adapter.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.RankUser;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.adapter.RankingUserAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CharmRankingFragment extends MainViewFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>{
	
	private PullToRefreshListView listView;
	private RankingUserAdapter rankingUserAdapter;
	private View view;
	private View loadErrorLayout,loadingLayout;
	
	/**
	 * Background colors for the top-three header; the top3Bg argument picks one by index, so it
	 * must lie between 0 and 3 or initTop3View throws.
	 */
	private int[] tabColors = new int[]{-834703,-1660118,-8420913,-16732035};
	private String rankName;
	/**
	 * Selects which ranking is requested (it is formatted into the URL) and suffixes the cache
	 * file name and timestamp key; type 2 hides the score values.
	 */
	public int currentType;
	private static final int GET_CACHE = 0;
	/**
	 * Prefix shared by the cache file name and the timestamp key, e.g. type 1 gives file
	 * "RankUser1" and key "RankUsertime1".
	 */
	private final String cacheKeyWord = "RankUser";
	private ImageView top1Icon;
	//前三名背景颜色在tabColors中的下标
	private int top3Color = 0;
	private SharedPreferences settings;
	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms, so a cache older than two hours triggers a server
	 * request.
	 */
	private final long UPDATE_TIME = 1000 * 60*60*2;
	
	/**
	 * Written by the cache thread in getCacheList and by handleNetWorkData; both replace the list
	 * object, so the adapter only sees new data through refreshView.
	 */
	private List<RankUser> listRankUsers = new ArrayList<RankUser>();
	private CharmRankingFragmentHandler mHandler = new CharmRankingFragmentHandler(this);
	/**
	 * Holds the fragment weakly so a queued message does not keep it alive; once it is collected
	 * the message is ignored.
	 */
	static class CharmRankingFragmentHandler extends Handler{
		private WeakReference<CharmRankingFragment> reference;
		public CharmRankingFragmentHandler(CharmRankingFragment fragment){
			reference = new WeakReference<CharmRankingFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			if(reference.get() != null){
				CharmRankingFragment fragment = reference.get();
				switch (msg.what) {
				case GET_CACHE:
					// Needs more than three users, so a cached list of exactly three is handled
					// like no cache: it is fetched online and the header is not filled from it.
					if(fragment.listRankUsers != null && fragment.listRankUsers.size() > 3){
						fragment.setTop3View(fragment.listRankUsers);
						fragment.rankingUserAdapter.refreshView(fragment.listRankUsers);
						fragment.showListView();
						// Same key that saveCacheData writes; when it is absent the default 0
						// makes the age exceed UPDATE_TIME, so the server is asked.
						long updateTime = fragment.settings.getLong(fragment.cacheKeyWord + "time" + fragment.currentType, 0);
						if((System.currentTimeMillis() - updateTime)>fragment.UPDATE_TIME){
							fragment.getOnlineData();
						}
					}else{
						fragment.getOnlineData();
					}
					break;

				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Arguments must be set here before the fragment is attached, because onCreate reads them;
	 * without them rankName stays null and type and color default to 0.
	 */
	public static CharmRankingFragment newInstance(String rankName,int currentType,int bg){
		CharmRankingFragment fragment = new CharmRankingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("rankName", rankName);
		bundle.putInt("currentType", currentType);
		bundle.putInt("top3Bg", bg);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null){
			rankName = bundle.getString("rankName");
			currentType = bundle.getInt("currentType");
			top3Color = bundle.getInt("top3Bg");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// initView has to run before initData, since the handler uses the adapter, the settings
		// and the list view that initView assigns.
		view = inflater.inflate(R.layout.ranking_listview_layout_all, container,false);
		initView(view, inflater);
		initData();
		return view;
	}
	
	public void initView(View view,LayoutInflater inflater){
		listView = (PullToRefreshListView) view.findViewById(R.id.rankingListView);
		listView.setShowIndicator(false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingLayout = view.findViewById(R.id.loadingLayout);
		// The header is added before setAdapter, which older ListView versions require; it also
		// assigns top1Icon, which is measured below.
		initTop3View(listView, inflater);
		rankingUserAdapter = new RankingUserAdapter(getActivity(), listRankUsers);
		rankingUserAdapter.setValueStr(rankName);
		if(currentType == 2){
			rankingUserAdapter.setShowValueView(false);
		}
		listView.setAdapter(rankingUserAdapter);
		View retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView.setOnRefreshListener(this);
		settings = AlarmApplication.getInstance().getSettings();
		
		// Measuring with UNSPECIFIED specs gives the icon's natural height before layout; the
		// first-place avatar frame is then pushed down by half of it, e.g. a 40 px icon gives a 20
		// px top margin.
		int layoutHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		top1Icon.measure(layoutHeight, layoutHeight);
		FrameLayout rankNum1HeadImageViewlayout = (FrameLayout) view.findViewById(R.id.rankNum1HeadImageViewlayout);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rankNum1HeadImageViewlayout.getLayoutParams();
		lp.setMargins(0, top1Icon.getMeasuredHeight()/2, 0, 0);
		rankNum1HeadImageViewlayout.setLayoutParams(lp);
	}
	
	//添加listView 顶部排行榜前3信息View
	private void initTop3View(PullToRefreshListView mPullToRefreshScrollView,LayoutInflater inflater){
		View top3View = inflater.inflate(R.layout.ranking_listview_top3_item, null);
		LinearLayout top3Layout = (LinearLayout) top3View.findViewById(R.id.top3_layout);
		top3Layout.setBackgroundColor(tabColors[top3Color]);
		top1Icon = (ImageView) top3View.findViewById(R.id.top1Icon);
		ImageView rankNum1HeadImageView = (ImageView) top3View
				.findViewById(R.id.rankNum1HeadImageView);
		ImageView rankNum2HeadImageView = (ImageView) top3View
				.findViewById(R.id.rankNum2HeadImageView);
		ImageView rankNum3HeadImageView = (ImageView) top3View
				.findViewById(R.id.rankNum3HeadImageView);
		mPullToRefreshScrollView.getRefreshableView()
				.addHeaderView(top3View);
		rankNum1HeadImageView.setOnClickListener(this);
		rankNum2HeadImageView.setOnClickListener(this);
		rankNum3HeadImageView.setOnClickListener(this);
	}
	
	/**
	 * Needs at least three users and otherwise leaves the header as it was. Views are looked up
	 * through listView because the header lives inside it. Avatar paths join user ID and image
	 * name, e.g. "42/a.jpg". The value text is rankName followed by the rank, e.g. "Charm" and 120
	 * give "Charm120"; for type 2 the value views are made visible but their text is not set.
	 */
	private void setTop3View(List<RankUser> rankUsers){
		if(rankUsers == null || rankUsers.size() < 3){
			return;
		}
		ImageView rankNum1HeadImageView = (ImageView) listView.findViewById(R.id.rankNum1HeadImageView);
		ImageView rankNum2HeadImageView = (ImageView) listView.findViewById(R.id.rankNum2HeadImageView);
		ImageView rankNum3HeadImageView = (ImageView) listView.findViewById(R.id.rankNum3HeadImageView);
		
		TextView rankNum1NameTextView = (TextView) listView.findViewById(R.id.rankNum1NameTextView);
		TextView rankNum2NameTextView = (TextView) listView.findViewById(R.id.rankNum2NameTextView);
		TextView rankNum3NameTextView = (TextView) listView.findViewById(R.id.rankNum3NameTextView);
		
		TextView rankNum1ValueTextView = (TextView) listView.findViewById(R.id.rankNum1ValueTextView);
		TextView rankNum2ValueTextView = (TextView) listView.findViewById(R.id.rankNum2ValueTextView);
		TextView rankNum3ValueTextView = (TextView) listView.findViewById(R.id.rankNum3ValueTextView);
		
		RankUser rankUser1 = rankUsers.get(0);
		RankUser rankUser2 = rankUsers.get(1);
		RankUser rankUser3 = rankUsers.get(2);
		
		loadHeadImage(rankUser1.getUserID()+File.separator+rankUser1.getImg(), rankNum1HeadImageView,rankUser1.getSex());
		loadHeadImage(rankUser2.getUserID()+File.separator+rankUser2.getImg(), rankNum2HeadImageView,rankUser2.getSex());
		loadHeadImage(rankUser3.getUserID()+File.separator+rankUser3.getImg(), rankNum3HeadImageView,rankUser3.getSex());
		
		rankNum1NameTextView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), rankUser1.getUname()));
		rankNum2NameTextView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), rankUser2.getUname()));
		rankNum3NameTextView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), rankUser3.getUname()));
		
		rankNum1ValueTextView.setVisibility(View.VISIBLE);
		rankNum2ValueTextView.setVisibility(View.VISIBLE);
		rankNum3ValueTextView.setVisibility(View.VISIBLE);
		
		if(currentType != 2){
			rankNum1ValueTextView.setText(rankName+rankUser1.rank);
			rankNum2ValueTextView.setText(rankName+rankUser2.rank);
			rankNum3ValueTextView.setText(rankName+rankUser3.rank);
		}
	}

	@Override
	public void pauseMethod() {
		
	}

	@Override
	public void resumeMethod() {
	}

	/**
	 * The file read runs off the calling thread; getCacheList fills listRankUsers as a side
	 * effect, so the message is sent only after it returns and its return value is not needed.
	 */
	private void initData(){
		new Thread(){
			public void run(){
				getCacheList();
				mHandler.sendEmptyMessage(GET_CACHE);
			};
		}.start();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * The request flag is the current type; the reply is delivered to handleNetWorkData.
	 */
	private void getOnlineData(){
		String url = Url.getUri(Url.GET_RANK_URL);
		url = String.format(url, currentType);
		addAsyncTack(currentType, url, RestfulHelper.RequestMethod.GET);
	}
	
	private void showLoadErrorView(){
		loadErrorLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	
	private void showListView(){
		listView.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void showLoadingView(){
		loadingLayout.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the in-memory list when it is non-empty, without reading the file. It returns null
	 * when the file is missing or decodes to an empty string, and then listRankUsers is left
	 * unchanged.
	 */
	private List<RankUser> getCacheList(){
		if(listRankUsers != null && listRankUsers.size() > 0){
			return listRankUsers;
		}
		byte[] cacheFileBytes = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + cacheKeyWord + currentType);
		if(cacheFileBytes != null){
			String resultJson = StringUtil.newStringUtf8(cacheFileBytes);
			if(!StringUtil.isEmptyString(resultJson)){
				listRankUsers = parseData(resultJson);
				return listRankUsers;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * The type is passed in rather than read from the field, so the file name and timestamp key
	 * match the request that produced the data; commit blocks, which is acceptable on this worker
	 * thread.
	 */
	private void saveCacheData(final String resultJson, final int type){
		new Thread(){
			public void run(){
				FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + cacheKeyWord + type,StringUtil.getBytesUtf8(resultJson));
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(cacheKeyWord+"time"+type, System.currentTimeMillis());
				editor.commit();
			};
		}.start();
		
	}
	
	private List<RankUser> parseData(String resultJson){
		return JsonUtil.json2List(resultJson, RankUser.class);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retryBtn:
			showLoadingView();
			getOnlineData();
			break;
		case R.id.rankNum2HeadImageView:
			if(listRankUsers != null && listRankUsers.size()>=2){
				RankUser rankUser = listRankUsers.get(1);
				Intent intent = new Intent(getActivity(),HomePageUi.class);
				intent.putExtra("userID", rankUser.getUserID());
				getActivity().startActivity(intent);
			}
			break;
		case R.id.rankNum1HeadImageView:
			if(listRankUsers != null && listRankUsers.size()>=1){
				RankUser rankUser = listRankUsers.get(0);
				Intent intent = new Intent(getActivity(),HomePageUi.class);
				intent.putExtra("userID", rankUser.getUserID());
				getActivity().startActivity(intent);
			}
			break;
		case R.id.rankNum3HeadImageView:
			if(listRankUsers != null && listRankUsers.size()>=3){
				RankUser rankUser = listRankUsers.get(2);
				Intent intent = new Intent(getActivity(),HomePageUi.class);
				intent.putExtra("userID", rankUser.getUserID());
				getActivity().startActivity(intent);
			}
			break;
		default:
			break;
		}
		
		super.onClick(v);
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		listView.onRefreshComplete();
		int code = JsonUtil.getCode(result);
		showListView();
		listView.onRefreshComplete();
		if(code == 0){//请求成功获取网络数据
			String usersJson = JsonUtil.getString(result, "users");
			saveCacheData(usersJson, currentType);
			listRankUsers = parseData(usersJson);
			setTop3View(listRankUsers);
			rankingUserAdapter.refreshView(listRankUsers);
		}else{
			if(listRankUsers == null || listRankUsers.size() == 0){//如果有缓存用缓存，否则显示错误页面
				showLoadErrorView();
			}
		}
	}
	
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getOnlineData();
	}
	
	/**
	 * Pull-up loading is not used, so nothing is fetched.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}
	
}
