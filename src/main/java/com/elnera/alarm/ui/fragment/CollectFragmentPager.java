/*
 * Shows a paged list of users related to a given user, first from a disk cache and then from the
 * server, and lets the viewer follow or unfollow each one. onCreateView reads the intent extras
 * and builds the views. initData2 then reads the cache on a worker thread and posts it to
 * CollectFragmentPagerHandler, which shows any cached rows and starts the first network request.
 * Every server reply comes back through handleNetWorkData, told apart by its request flag: list
 * pages fill userList, which the adapter displays, and follow changes flip one row's concernState.
 * collectPageIndex and operatePostion are set before a request and read when its reply arrives.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.R;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.RelationShipUser;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.adapter.CollectListAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户关系列表的显示页面
 */
public class CollectFragmentPager extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>,
		CollectListAdapter.CollectOnclickListener {

	/**
	 * Concatenated as userId + CACHE_KEY + type to name the cache file, so each user and list type
	 * gets its own file; for example userId 42 and type 1 give 42collectfragmentpager_cache_key1
	 * before StringUtil.getCacheKeyByLoginUserID is applied.
	 */
	private static final String CACHE_KEY = "collectfragmentpager_cache_key";
	
	/**
	 * Flags passed to addAsyncTack and handed back as requestFlag in handleNetWorkData, which is
	 * how each reply is matched to its request.
	 */
	private static final int GET_COLLECT_ME_USER_REQUEST = 0;
	private static final int DELETE_USER_REQUEST = 4;
	private static final int ADD_COLLECT_REQUEST = 5;
	
	private static final int WHAT_GET_CACHE_DATA = 0;
	
	/**
	 * List type from the intent, default 1. It goes into the list URL and the cache file name, and
	 * type 3 versus the others changes how an empty first page is shown.
	 */
	private int type;
	private int userId;
	
	/**
	 * 1-based page of the next list request. Pull-down resets it to 1 and pull-up increments it; a
	 * page 1 reply replaces userList while later pages append.
	 */
	private int collectPageIndex = 1;

	private PullToRefreshListView collectListView;
	private CollectListAdapter collectAdapter;	

	public static boolean isCollectChanged = false; // 关注的人列表是否改变

	private LayoutInflater inflater;

	private int titleResId;
	
	private String userName;
		
	private View noDataView;
	private View collectFooterView;

	/**
	 * Created with the fragment, so its messages run on the looper of the thread that built the
	 * fragment; the worker thread in initData2 posts the cache result here.
	 */
	private CollectFragmentPagerHandler mHandler = new CollectFragmentPagerHandler(this);

	/**
	 * Row whose follow state is being changed. It is set in onClick and read by the reply to
	 * update that row, so a second click before the reply overwrites it.
	 */
	private int operatePostion; //操作的位置

	private LinearLayout loadingLayout;
	
	/**
	 * Same instance is handed to the adapter, so it is only mutated in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<RelationShipUser> userList = new ArrayList<RelationShipUser>();

	static class CollectFragmentPagerHandler extends Handler {

        /**
         * Weak so a pending message does not keep a destroyed fragment alive; messages that arrive
         * after it is collected are dropped.
         */
        private WeakReference<CollectFragmentPager> reference;

        public CollectFragmentPagerHandler(CollectFragmentPager collectFragmentPager) {
            reference = new WeakReference<CollectFragmentPager>(collectFragmentPager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (reference.get() != null) {
                switch (msg.what) {
                case WHAT_GET_CACHE_DATA:
					// msg.obj is getcacheData's result, null when there is no cache file or it is
					// empty.
					List<RelationShipUser> userList = (List<RelationShipUser>)msg.obj;
					// Cached rows are shown at once, but both branches still request the first
					// server page to refresh them.
					if(userList!=null&&userList.size()>0){
						reference.get().userList.clear();
						reference.get().userList.addAll(userList);
						reference.get().showCollectView();
						reference.get().collectAdapter.notifyDataSetChanged();
						reference.get().getUsers();
					}else{
						reference.get().getUsers();
					}
					break;
                }
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.collect_ui_fragment, container, false);
		this.inflater = inflater;
		initView(view,inflater);
		initData2();
		return view;
	}
	
	private void initView(View view,LayoutInflater inflater) {
		// Defaults: type 1, userId 0, and the fans title string.
		type = getActivity().getIntent().getIntExtra("type", 1);
		userId = getActivity().getIntent().getIntExtra("userId", 0);
		titleResId = getActivity().getIntent().getIntExtra("titleResId", R.string.fans_title);
		userName = getActivity().getIntent().getStringExtra("userName");
		initTitleBar(titleResId,true,0);
		// The title resource takes one %s, filled with userName or with 我 (me) when no name was
		// passed.
		if(userName==null){
			titleView.setText(String.format(getResources().getString(titleResId), "我"));
		}else{
			titleView.setText(String.format(getResources().getString(titleResId), userName));
		}

		collectListView = (PullToRefreshListView) view
				.findViewById(R.id.collectListView);
		collectListView.setShowIndicator(false);

		// The adapter shares userList and is told whether type is 3; row follow clicks come back
		// through onClick(int, RelationShipUser).
		collectAdapter = new CollectListAdapter(this, userList, type == 3);
		collectListView.setAdapter(collectAdapter);
		collectListView.setOnItemClickListener(this);
		
		// Inflated eagerly so noFansView exists for the show methods to toggle.
		ViewStub viewStub = (ViewStub) view.findViewById(R.id.noDatalayoutViewStub);
		viewStub.inflate();
		noDataView = view.findViewById(R.id.noFansView);

		collectListView.setOnRefreshListener(this);
		
		collectFooterView = inflater.inflate(R.layout.listview_footer_view, null);
		loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);
	}

	/**
	 * 在后台读取缓存数据,然后交给Handler处理
	 */
	public void initData2() {

		// Only the file read runs on the worker thread; views and userList are touched only in the
		// Handler.
		new Thread() {
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(WHAT_GET_CACHE_DATA,getcacheData()));
			}
		}.start();

	}
	
	/**
	 * 获取缓存数据
	 */
	private List<RelationShipUser> getcacheData() {
		// Same path as saveCacheData builds, so the last saved first page is what is read back.
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				+ File.separator
				+ StringUtil.getCacheKeyByLoginUserID(userId+CACHE_KEY+ type));
		if (data != null) {
			String jsonStr = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(jsonStr)) {
				return JsonUtil.json2List(jsonStr, RelationShipUser.class);
			}
		}
		return null;
	}
	/**
	 * 显示有粉丝页面
	 */
	private void showCollectView() {
		collectListView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
	}

	/**
	 * 显示没有粉丝页面
	 */
	private void showNoCollectView() {
		loadingLayout.setVisibility(View.GONE);
		collectListView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
	}
	/**
	 * 没有粉丝
	 */
	private void showNoCollectMeView() {
		loadingLayout.setVisibility(View.GONE);
		collectListView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
	}

	/**
	 * Both branches end in the same state: loading view and list hidden, noDataView shown.
	 */
	private void showNoDataView() {
		if (type == 1) {
			showNoCollectMeView();
		} else {
			showNoCollectView();
		}
	}
	/**
	 * 请求当前类型的用户列表
	 */
	private void getUsers() {
		String url = Url.getUri(Url.GET_FANS_VISITOR_ATTENTION);
		// Placeholders are filled in the order userId, type, page index, for example 42, 1, 2 for
		// the second page.
		url = String.format(url, userId,type, collectPageIndex);
		addAsyncTack(GET_COLLECT_ME_USER_REQUEST, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * Shares DELETE_USER_REQUEST, so its reply also sets concernState 0 on the row at
	 * operatePostion.
	 */
	private void deleteCollectUser(String tcid) {
		String url = Url.getUri(Url.DELETE_USER_URI);
		url = String.format(url, tcid);
		addAsyncTack(DELETE_USER_REQUEST, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// With header rows the parent's adapter wraps the list adapter and returns null for a
		// header position, which the null check skips.
		RelationShipUser rsUser = (RelationShipUser) parent.getAdapter()
				.getItem(pos);
		if (rsUser != null) {
			Intent intent = new Intent(getActivity(), HomePageUi.class);
			intent.putExtra("userID", rsUser.getUserID());
			startActivity(intent);
		}
	}

	/**
	 * Hands the users to UserDao on a new thread so the save does not block the caller.
	 */
	private void cacheUsersInfo(final List<? extends BaseUserInfo> baseUserInfos) {

		new Thread() {
			public void run() {
				UserDao.getInstance().saveBaseUserList(baseUserInfos);
			}
		}.start();
	}
	 /**
     * 缓存网络返回的列表数据
     * 
     * @param jsonString 要缓存的列表JSON
     */
	private void saveCacheData(final String jsonString) {

		// Runs on a worker thread and stores the JSON as UTF-8 at the path getcacheData reads.
		new Thread() {
			public void run() {

				FileUtil.createFileByData(
						FileUtil.getImageCachePath()
								+ File.separator
								+ StringUtil.getCacheKeyByLoginUserID(userId
										+ CACHE_KEY + type),
						StringUtil.getBytesUtf8(jsonString));
			}
		}.start();
	}
	
	/**
	 * Header above the recommended users: ta_no_users is formatted with the fans title for type 1,
	 * else the follow title. Each call adds one more header.
	 */
	private void initRecommendUsersHead(){
		View headView = inflater.inflate(R.layout.recommend_users_head_layout, null);
		TextView titleName= (TextView)headView.findViewById(R.id.titleName);
		String tiTleStr = getResources().getString(R.string.ta_no_users);
		tiTleStr = String.format(tiTleStr,
				getResources().getString((type==1)?R.string.fanstitle:R.string.add_attention_title));
		titleName.setText(tiTleStr);
		collectListView.getRefreshableView().addHeaderView(headView);
	}
	
	@Override
	public void handleNetWorkData(String data, int requestFlag) {
		super.handleNetWorkData(data, requestFlag);
		// A reply can arrive after the fragment is detached; without an activity the toasts and
		// resources below would fail, so it is ignored.
		if (getActivity() == null) {
			return;
		}
		loadingLayout.setVisibility(View.GONE);
		collectListView.onRefreshComplete();
		dismissWaitingDialog();
		// Code 0 is success; any other code takes the error branch at the end.
		int code = JsonUtil.getCode(data);
		boolean showTa = false;//是否显示推荐用户
		if (code == 0) {
			if (requestFlag == GET_COLLECT_ME_USER_REQUEST) {
				String usersJson = JsonUtil.getString(data, "users");
				List<RelationShipUser> list = JsonUtil.json2List(usersJson, RelationShipUser.class);
				if (list != null) {
					if (list.size() == 0) {
						// Empty first page: type 3 shows the empty view, other types turn off
						// pulling and fill the list with the grooms field as recommendations,
						// setting showTa so the step below keeps them.
						if (collectPageIndex == 1) {// 第一页

							if (type == 3) {
								showNoDataView();
							} else {
								collectListView
										.setMode(PullToRefreshBase.Mode.DISABLED);
								
								showTa = true;
								//推荐用户处理
								String recommendUsers = JsonUtil.getString(data, "grooms");
								
								initRecommendUsersHead();
								List<RelationShipUser> recommendUsersList = JsonUtil.json2List(recommendUsers, RelationShipUser.class);
								userList.clear();
								if (recommendUsersList != null) {
									userList.addAll(recommendUsersList);
								}
								collectAdapter.notifyDataSetChanged();
							}

						} else {// 最后一页
							// An empty later page means the list has ended; pull-up is turned off
							// while pull-down stays.
							Toast.makeText(getActivity(),
									R.string.already_to_buttom,
									Toast.LENGTH_SHORT).show();

							collectListView.setMode(
									PullToRefreshBase.Mode.PULL_FROM_START);
						}
					} else {// 不为0返回的数据

						if (collectPageIndex == 1) { // 第一页
							// A first page under 8 rows is taken as the whole list: 5 rows gives
							// PULL_FROM_START, 8 or more gives BOTH.
							if (list != null && list.size() < 8) {
								collectListView.setMode(
										PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								collectListView.setMode(
										PullToRefreshBase.Mode.BOTH);
							}
						}
					}
					// Page 1 replaces the list and only it is cached. This is skipped when
					// recommendations are shown so they are not wiped; an empty type 3 page caches
					// an empty list.
					if (collectPageIndex == 1) {
						if(!showTa){
							userList.clear();
							saveCacheData(JSON.toJSONString(list));
						}
					}

					// Later pages append; an empty page adds nothing.
					userList.addAll(list);
					collectAdapter.notifyDataSetChanged();
				}
			} else if (DELETE_USER_REQUEST == requestFlag) {

					// Only the row at operatePostion changes; 0 marks it not followed.
					userList.get(operatePostion).concernState = 0;
					collectAdapter.notifyDataSetChanged();
				
			}else if (ADD_COLLECT_REQUEST == requestFlag) {

					userList.get(operatePostion).concernState = 1;
					collectAdapter.notifyDataSetChanged();

			} 
		} else{
			// A failed list load drops back to pull-down only, stopping paging until a refresh.
			if (requestFlag == GET_COLLECT_ME_USER_REQUEST){
			Toast.makeText(getActivity(),
					R.string.get_data_error_hint,
					Toast.LENGTH_SHORT).show();
				collectListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}else if(ADD_COLLECT_REQUEST == requestFlag){
				// Code 91 gets its own message for trying to follow oneself.
				if(code ==91){
					Toast.makeText(getActivity(),
							R.string.cant_collect_self_hint,
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(),
							R.string.opreate_error,
							Toast.LENGTH_SHORT).show();
				}
				
			}
		}
	}
 
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		
		collectPageIndex = 1;
		getUsers();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

		// Incremented before the request, so the reply is appended as the next page.
		collectPageIndex++;
		getUsers();
	}
	
	
	@Override
	public void onClick(int position, RelationShipUser rsUser) {
		
		showWaitingDialog(R.string.comminting_title, true);
		operatePostion = position;
		// concernState 0 means not followed, so the click follows; any other value unfollows. The
		// reply then sets it to 1 or 0.
		if(rsUser.concernState==0){
			postAddCollect(rsUser.getUserID());
		}else{
			postDeleCollect(rsUser.getUserID());
		}
	}
		/**
		 * 关注某人
		 * 
		 * @param userID
		 *            要关注的用户的 ID
		 */
		private void postAddCollect(int userID) {
			String url = Url.getUri(Url.ADD_FRIEND);
			url = String.format(url, userID);
			addAsyncTack(ADD_COLLECT_REQUEST, url, RestfulHelper.RequestMethod.GET);
		}

		/**
		 * 取消关注某人
		 * 
		 * @param userID 要取消关注的用户的 ID
		 */
		private void postDeleCollect(int userID) {
			String url = Url.getUri(Url.DEL_FRIEND);
			url = String.format(url, userID);
			addAsyncTack(DELETE_USER_REQUEST, url, RestfulHelper.RequestMethod.GET);
		}	
}
