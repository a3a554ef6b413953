/*
 * Fetches a list of shared tags from GETALLSHOWVIDEO and shows them through AllShowAdapter in a
 * pull-to-refresh list. It switches between loading, error and list panels. A request starts on
 * create, on retry, on pull-down, and can be requested by setting AlarmApplication.refreshAllShow
 * before resume. alarmvideoList is shared with the adapter and is replaced as a whole after each
 * successful non-empty response.
 */
package com.elnera.alarm.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.TagAsyncTask;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.TagModel;
import com.elnera.alarm.ui.adapter.AllShowAdapter;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowBeautyPicFragment extends MainViewFragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

	private View view;

	/**
	 * A static, non-final flag that tags this fragment's only request type.
	 */
	private static int REQUEST_GET_ALARMVIDEO = 1;

	private AllShowAdapter adapter;


	private PullToRefreshListView listView;


	/**
	 * Shared with the adapter and refilled in place, so the adapter's reference stays valid across
	 * refreshes.
	 */
	private ArrayList<TagModel> alarmvideoList = new ArrayList<TagModel>();

	private SharedPreferences settings;

	@Override
	public void resumeMethod() {
	}

	@Override
	public void pauseMethod() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.alarm_vedio_layout, container, false);
		settings = AlarmApplication.getInstance().getSettings();
		initView();
		initData();
		return view;
	}

	private View loaderrorView;
	private View loadingView;
	private LinearLayout noDataUi;

	private void initView() {

		// 下拉刷新
		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		adapter = new AllShowAdapter(getActivity(), alarmvideoList);
		listView.getRefreshableView().setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setShowIndicator(false);
		listView.setOnRefreshListener(this);

		loaderrorView = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);
		noDataUi = ((LinearLayout) view.findViewById(R.id.nodata_layout_nobt));
		((TextView) noDataUi.findViewById(R.id.content))
				.setText("抱歉,还没视频哦~");

	}

	private void initData() {
		showLoadingView();
		getAlarmVideo();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			showLoadingView();
			getAlarmVideo();
			break;
		}
	}

	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
	}

	private void showloaderrorView() {
		loaderrorView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		noDataUi.setVisibility(View.GONE);
	}

	private void showNoDataView() {
		noDataUi.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loaderrorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Sets the mode to BOTH while the request is in flight; handleNetWorkData sets it back to
	 * PULL_FROM_START whether the request succeeds or fails.
	 */
	private void getAlarmVideo() {

		listView.setMode(PullToRefreshBase.Mode.BOTH);
		String url = Url.getUri(Url.GETALLSHOWVIDEO);
		url = String.format(url);
		addAsyncTack(REQUEST_GET_ALARMVIDEO, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * On success the list panel is shown; a null or empty result keeps the previous items. On
	 * failure the error panel appears only when nothing has been loaded yet, so items already on
	 * screen stay visible.
	 */
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			listView.onRefreshComplete();
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				showListView();
				String resultJson = JsonUtil.getString(result, "shareTags");
				List<TagModel> mList = JsonUtil.json2List(resultJson,
						TagModel.class);
				if (mList != null) {
					if (mList.size() > 0) {
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						alarmvideoList.clear();
						alarmvideoList.addAll(mList);
						adapter.refreshView(alarmvideoList);

					} 
				}
			} else {
				if (alarmvideoList == null || alarmvideoList.size() == 0) {
					showloaderrorView();
				}
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getAlarmVideo();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	/**
	 * refreshAllShow is cleared right after use, so each setting of the flag causes one refresh.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AlarmApplication.refreshAllShow) {
			listView.setRefreshing(true);
			AlarmApplication.refreshAllShow = false;
		}
	}

	/**
	 * Cancels the adapter's outstanding tasks, then clears and drops the list so a later pass
	 * finds it null and skips the loop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter.taskList != null) {
			for (TagAsyncTask task : adapter.taskList) {
				task.cancel(true);
			}
			adapter.taskList.clear();
			adapter.taskList = null;
		}
	}
}
