/*
 * Shows the list of custom-video requests addressed to the current user, with a per-user file
 * cache and paged network loading. On view creation a background thread reads the cached first
 * page and posts it to the handler, which displays it if non-empty and then always starts a
 * network request for the current page. Network results arrive in handleNetWorkData, which appends
 * or replaces entries in customVideoInfos, writes page 1 back to the cache and switches the pull
 * mode to allow or stop loading more. The four show* methods toggle which of the list, loading,
 * error and no-data views is visible.
 */
package com.elnera.alarm.ui.fragment;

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

import com.alibaba.fastjson.JSON;
import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.CustomVideoInfo;
import com.elnera.alarm.ui.activity.CustomVideoDetailsUi;
import com.elnera.alarm.ui.adapter.CustomMeVideoAdapter;
import com.elnera.alarm.ui.view.VideoPlayDialog;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomVideoSeekMeFragmentPager extends BaseFragment implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

    /**
     * Message code for the cached list posted from the loader thread; the handler ignores any
     * other code.
     */
    private static int WHAT_GETCACHE_DATA = 0;
    private static int REQUEST_GET_MYCUSTOM_VIDEO = 1;

    /**
     * 1-based page number sent in the request URL; reset to 1 by pull-down and incremented by
     * pull-up.
     */
    private int pageIndex = 1;

    private View view;
    private LinearLayout noDataUi;
    private View loaderrorView;
    private View loadingView;
    private PullToRefreshListView pullToRefreshListView;

    /**
     * Built when the fragment is constructed, so its messages are handled on the constructing
     * thread's looper, normally the main thread where views may be touched.
     */
    private CustomVideoSeekMeFragmentPagerHander mHandler = new CustomVideoSeekMeFragmentPagerHander(this);
    /**
     * Backing list shared with the adapter; every change must be followed by notifyDataSetChanged.
     */
    private List<CustomVideoInfo> customVideoInfos = new ArrayList<CustomVideoInfo>();
    private CustomMeVideoAdapter adapter;
    private static String CACHE_KEY = "customvideoseekmefragmentpager_cache_key";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.listview_pager_ui, container, false);
        initView(view, inflater);
        initData();
        return view;
    }

    public void initView(View view, LayoutInflater inflater) {
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // The adapter is built with this fragment and the shared list instance, so later edits to
        // customVideoInfos show up without replacing the adapter.
        adapter = new CustomMeVideoAdapter(this, customVideoInfos);
        pullToRefreshListView.setAdapter(adapter);
        // Only pull-down is allowed until a request is made; getDillInfos turns on pull-up.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setShowIndicator(false);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setOnItemClickListener(this);

        loaderrorView = view.findViewById(R.id.loadErrorLayout);
        loadingView = view.findViewById(R.id.loadingLayout);
        view.findViewById(R.id.retryBtn).setOnClickListener(this);
        initNoDataView(view);
    }

    public void playVideo(String video, String img) {
        new VideoPlayDialog(getActivity(), R.style.videoPlayDialog).playVideo(video, img);
    }

    /**
     * Writes on a separate thread so file I/O stays off the main thread; the file name is derived
     * from CACHE_KEY and the logged-in user's ID, so each user gets their own cache.
     */
    private void saveCacheData(final String jsonString) {
        new Thread() {
            @Override
            public void run() {
                FileUtil.createFileByData(FileUtil.getImageCachePath() + File.separator
                        + StringUtil.getCacheKeyByLoginUserID(CACHE_KEY),
                        StringUtil.getBytesUtf8(jsonString));
            }
        }.start();
    }

    // Loads the cached list off the main thread and hands it to the handler
    private void initData() {
        new Thread() {
            @Override
            public void run() {
                mHandler.sendMessage(mHandler.obtainMessage(WHAT_GETCACHE_DATA, getCacheData()));
            }
        }.start();
    }

    /**
     * Runs on the loader thread; returns null when the file is missing or its text is empty, and
     * otherwise whatever JsonUtil parses.
     */
    private List<CustomVideoInfo> getCacheData() {
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator
                + StringUtil.getCacheKeyByLoginUserID(CACHE_KEY));
        if (data != null) {
            String jsonStr = StringUtil.newStringUtf8(data);
            if (!StringUtil.isEmptyString(jsonStr)) {
                return JsonUtil.json2List(jsonStr,
                        CustomVideoInfo.class);
            }
        }
        return null;
    }

    private void initNoDataView(View view) {
        noDataUi = (LinearLayout) view.findViewById(R.id.no_areadypurchase_video);
        TextView btn = ((TextView) noDataUi.findViewById(R.id.btn));
        // The button is hidden but keeps its click listener, which onClick routes to the recorder
        // screen.
        btn.setVisibility(View.INVISIBLE);
        btn.setText("发布视频");
        ((TextView) noDataUi.findViewById(R.id.content)).setText("暂时还木有人向我求定制视频啦~");
        btn.setOnClickListener(this);
    }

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
        // Retry shows the loading view first so the error view is replaced while the request for
        // the current page runs.
        if (v.getId() == R.id.retryBtn) {
            showLoadingView();
            getDillInfos();
        } else if (v.getId() == R.id.btn) {
            Intent intent = new Intent(getActivity(), FFmpegRecorderActivity.class);
            intent.putExtra("maxRecordTime", 9000);
            intent.putExtra("type", 2);
            startActivity(intent);
        }
    }

    private void getDillInfos() {
        // Each request re-enables pull-up; handleNetWorkData narrows it back to pull-down when
        // there is nothing more to load.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        String url = Url
                .getUri(Url.GET_CUSTOM_VIDEOS);
        // The URL template takes the page index followed by the constant 2.
        url = String.format(url, pageIndex, 2);
        addAsyncTack(REQUEST_GET_MYCUSTOM_VIDEO, url, RestfulHelper.RequestMethod.GET);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex = 1;
        getDillInfos();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // pageIndex is not rolled back when a page comes back empty or fails, so a later pull-up
        // asks for the next page again.
        pageIndex++;
        getDillInfos();
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // A null activity means the fragment is detached, so the view updates are skipped.
        if (getActivity() != null) {
            pullToRefreshListView.onRefreshComplete();
            int resultCode = JsonUtil.getCode(result);
            if (resultCode == 0) {
                showListView();
                String resultJson = JsonUtil.getString(result, "videos");
                List<CustomVideoInfo> mList = JsonUtil.json2List(resultJson,
                        CustomVideoInfo.class);
                if (mList != null) {

                    // Empty page: past page 1 it means the end was reached, so pull-up is
                    // disabled; on page 1 there are no requests at all.
                    if (mList.size() == 0) {
                        if (pageIndex != 1) {
                            Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            showNodataView();
                        }
                    } else {
                        // A first page of fewer than 3 items is taken as complete; for example 2
                        // items sets pull-down only, so no page 2 is requested.
                        if (pageIndex == 1 && mList.size() < 3) {
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // Page 1 replaces the list, including any entries shown from the cache,
                        // and becomes the new cached copy; later pages are only appended.
                        if (pageIndex == 1) {
                            customVideoInfos.clear();
                            saveCacheData(JSON.toJSONString(mList));
                        }
                        customVideoInfos.addAll(mList);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // On failure the error view replaces the screen only when nothing is shown yet;
                // otherwise cached or earlier pages stay visible.
                if (pageIndex == 1 && customVideoInfos.size() == 0) {
                    showloaderrorView();
                }
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    /**
     * Holds the fragment weakly so a pending message does not keep a destroyed fragment reachable;
     * a cleared reference drops the message.
     */
    static class CustomVideoSeekMeFragmentPagerHander extends Handler {
        private WeakReference<CustomVideoSeekMeFragmentPager> reference;

        public CustomVideoSeekMeFragmentPagerHander(CustomVideoSeekMeFragmentPager customVideoSeekMeFragmentPager) {
            this.reference = new WeakReference<CustomVideoSeekMeFragmentPager>(customVideoSeekMeFragmentPager);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (reference.get() == null) {
                return;
            }
            if (msg.what == WHAT_GETCACHE_DATA) {
                List<CustomVideoInfo> infos = (List<CustomVideoInfo>) msg.obj;
                // A non-empty cache is shown at once and then refreshed from the network; an empty
                // or missing cache goes straight to the network request.
                if (infos != null && infos.size() > 0) {
                    reference.get().customVideoInfos.clear();
                    reference.get().customVideoInfos.addAll(infos);
                    reference.get().showListView();
                    reference.get().adapter.notifyDataSetChanged();
                    reference.get().getDillInfos();
                } else {
                    reference.get().getDillInfos();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The details screen returns the key of an entry to drop; the loop keeps the last match,
        // and when none matches remove is called with null.
        if (resultCode == Activity.RESULT_OK) {
            String key = data.getStringExtra("key");
            if (key != null) {
                CustomVideoInfo info = null;
                for (CustomVideoInfo customVideoInfo : customVideoInfos) {
                    if (customVideoInfo.key.equals(key)) {
                        info = customVideoInfo;
                    }
                }
                customVideoInfos.remove(info);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item through the parent's adapter so the position is resolved against the
        // adapter the list view actually holds.
        CustomVideoInfo customVideoInfo = (CustomVideoInfo) parent.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), CustomVideoDetailsUi.class);
        intent.putExtra("recordID", customVideoInfo.recordID);
        intent.putExtra("key", customVideoInfo.key);
        intent.putExtra("type", 4);
        // Request code 1 brings the result back to onActivityResult, which removes the entry whose
        // key is returned.
        startActivityForResult(intent, 1);
    }

}
