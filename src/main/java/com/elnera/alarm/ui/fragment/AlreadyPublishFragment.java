/*
 * Shows the signed-in user's published videos as a paged list, loads more pages while scrolling,
 * and lets the user delete or record videos. On creation a background thread reads a cached JSON
 * list and posts it to MyHandler, which shows any cached items and then asks the server for page
 * 1. Every server reply comes back through handleNetWorkData, which pages the list, caches page 1,
 * and switches among four views: loading, error, no data and list. The isRequesting flag allows
 * only one list request at a time, and refreshPending remembers a pull-to-refresh made while a
 * request is running.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlreadyPulishVideoInfo;
import com.elnera.alarm.ui.adapter.AlreadyPublishVideoAdapter;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.ui.view.VideoPlayDialog;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlreadyPublishFragment extends BaseFragment implements OnItemClickListener, OnItemLongClickListener {
    public static final int REQUEST_CODE_RENEW_VIDEO = 0;
    private View        view;
    private MyListView  listView;
    /** 存放ListView 数据的集合 */
    private List<AlreadyPulishVideoInfo> videoInfos           = new ArrayList<AlreadyPulishVideoInfo>();
    private View                         collectFooterView;
    /**
     * Both values are written by onScroll. visibleLast is one past the last row on screen and is
     * compared with the adapter count to detect the bottom. visibleLast minus visibleCount is the
     * first visible row, used to keep the scroll position after a later page is added.
     */
    private int                          visibleCount         = 0;
    private int                          visibleLast          = 0;
    /**
     * Starts at 1 and goes up after each successful list reply. Refresh and retry set it back to
     * 1, so the next reply replaces the list instead of appending to it.
     */
    private int                          pageIndex            = 1;
    /** 当前是否已经加载到底部 */
    private boolean                      isBottom;
    /** 请求标识 */
    private static final int             REQUEST_GET_VIDEO    = 1;
    /**
     * Passed to addAsyncTack and returned as "what" in handleNetWorkData, which uses it to tell
     * delete replies from list replies.
     */
    private static final int             REQUEST_DELETE_VIDEO = 2;
    /** 是否正在请求网络数据 */
    private boolean                      isRequesting;
    /** 请求进行中时用户下拉刷新，待当前请求返回后再刷新 */
    private boolean                      refreshPending;
    private AlreadyPublishVideoAdapter   adapter;
    private View                         loadErrorLayout;
    /**
     * Built with no looper argument, so it binds to the looper of the thread that creates the
     * fragment, and handleMessage runs there.
     */
    private MyHandler                    myHandler            = new MyHandler(this);
    /** 加载视图 */
    private View                         loadingLayout;
    /** 本地缓存数据的key */
    private static final String          CACHE_KEY            = "alreadyPublish_cache_key";
    /** 当前正在删除的视频key */
    private String                       currentDeleteVideoKey;
    /** 从缓存获取数据回调 */
    private static final int             WHAT_GET_CACHEDATA   = 0;
    /** 无数据视图 */
    private LinearLayout                 noDataUi;

    // 下拉刷新监听器
    private MyListView.OnRefreshListener userRefreshListener  = new MyListView.OnRefreshListener() {

                                                                  @Override
                                                                  public void onRefresh() {
                                                                      // getAlreadyPublishVideo would ignore a call made
                                                                      // now, so the refresh is recorded instead.
                                                                      // handleNetWorkData then drops the running reply and
                                                                      // calls this method again.
                                                                      if (isRequesting) {
                                                                          refreshPending = true;
                                                                          return;
                                                                      }
                                                                      // Resetting the page makes the reply take the page-1
                                                                      // path: clear the list, write the cache and finish
                                                                      // the refresh animation.
                                                                      pageIndex = 1;
                                                                      isBottom = false;
                                                                      getAlreadyPublishVideo();
                                                                  }
                                                              };
    // 列表滚动监听器
    private AbsListView.OnScrollListener onScrollListener     = new AbsListView.OnScrollListener() {

                                                                      @Override
                                                                      public void onScrollStateChanged(AbsListView view, int scrollState) {
                                                                          //得到可见区域的最后一个项的位置索引
                                                                          if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                                                              // The count and visibleLast come from the same rows,
                                                                              // so equality means the last row is on screen. For
                                                                              // example, a count of 21 with rows 13 to 20 visible
                                                                              // gives 13 + 8 = 21, which triggers a load.
                                                                              int lastIndex = view.getAdapter().getCount();
                                                                              // Once isBottom is set by a short or empty reply,
                                                                              // scrolling no longer asks for pages until a refresh
                                                                              // or retry clears it.
                                                                              if (!isBottom) {
                                                                                  if (visibleLast == lastIndex) {
                                                                                      // 滚动到底部了
                                                                                      getAlreadyPublishVideo();

                                                                                  }
                                                                              }
                                                                          }
                                                                      }

                                                                      @Override
                                                                      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                                          // Called on every scroll frame, so the saved values
                                                                          // always match the latest screen position when the
                                                                          // idle state fires.
                                                                          visibleCount = visibleItemCount;
                                                                          visibleLast = firstVisibleItem + visibleItemCount;
                                                                      }
                                                                  };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.aready_purchase_ui, container, false);
        initView(view, inflater);
        // Called after initView because the handler that receives the cache result uses the views
        // and adapter set up there.
        initData();
        return view;
    }

    /** 初始化View */
    public void initView(View view, LayoutInflater inflater) {
        // 初始化头部
        initTitleBar(R.string.publish_vedio_title, true, R.drawable.limit_show_new_btn_bg);
        baseBtn.setTextColor(getResources().getColor(R.color.orange));
        // 初始化ListView
        adapter = new AlreadyPublishVideoAdapter(this, videoInfos);
        listView = (MyListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // The image loader's listener pauses image loading during scroll and fling and passes
        // every scroll event on to onScrollListener, so paging still works.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true,
                onScrollListener);
        listView.setOnScrollListener(listener);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setonRefreshListener(userRefreshListener);

        // Inflated once with no parent. handleNetWorkData adds or removes this same instance
        // depending on isBottom.
        collectFooterView = inflater.inflate(R.layout.listview_footer_view, null);
        loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
        // Both buttons route to this fragment's onClick, which tells them apart by view ID.
        view.findViewById(R.id.retryBtn).setOnClickListener(this);
        noDataUi = (LinearLayout) view.findViewById(R.id.no_areadypurchase_video);
        noDataUi.findViewById(R.id.btn).setOnClickListener(this);
        ((TextView) noDataUi.findViewById(R.id.content)).setText("发布第一个视频,让更多人了解我");
        ((TextView) noDataUi.findViewById(R.id.btn)).setText("发布视频");
        loadingLayout = view.findViewById(R.id.loadingLayout);
    }

    /** 初始化数据 */
    private void initData() {
        // The cache file is read off the calling thread. The result, which may be null, goes
        // through the handler so the views are only touched on the handler's thread.
        new Thread() {
            public void run() {
                myHandler.sendMessage(myHandler.obtainMessage(WHAT_GET_CACHEDATA, getCacheData()));
            }
        }.start();
    }

    /** 从缓存获取数据 */
    private List<AlreadyPulishVideoInfo> getCacheData() {
        // The file name comes from the login user ID, so each user has a separate cache file.
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator +
                StringUtil.getCacheKeyByLoginUserID(CACHE_KEY));
        if (data != null) {
            String jsonStr = StringUtil.newStringUtf8(data);
            if (!StringUtil.isEmptyString(jsonStr)) {
                return JsonUtil.json2List(jsonStr,
                        AlreadyPulishVideoInfo.class);
            }
        }
        // Returned when there is no file or its content is empty. The handler treats null and an
        // empty list the same way and simply requests from the network.
        return null;
    }

    // 跳转到录制视频UI
    private void gotoRecordVideoUi() {
        Intent intent = new Intent(getActivity(), FFmpegRecorderActivity.class);
        intent.putExtra("type", 1);
        // The request code is not checked in onActivityResult. Any RESULT_OK from the recorder
        // reloads the list from page 1.
        startActivityForResult(intent, REQUEST_GET_VIDEO);
    }

    @Override
    public void onRightButtonClick() {
        // 录制视频
        gotoRecordVideoUi();
    }

    /**
     * 播放本地视频
     * 
     * @param videoPath
     * @param imgPath
     */
    public void playVideo(String videoPath, String imgPath) {
        VideoPlayDialog dialog = new VideoPlayDialog(getActivity(), R.style.videoPlayDialog);
        dialog.playVideo(videoPath, imgPath);
    }

    /** 分页获取已发布的视频 */
    private void getAlreadyPublishVideo() {
        // Only one list request runs at a time. handleNetWorkData clears the flag on success and
        // on error. Delete requests do not use this guard.
        if (!isRequesting) {
            isRequesting = true;
            String uri = Url.getUri(Url.GET_HOMEPAGE_VIDEO_LST);
            // The placeholders are filled in this order: page index, user ID, then the constant 2.
            uri = String.format(uri, pageIndex, getUser().getUserID(), 2);
            addAsyncTack(REQUEST_GET_VIDEO, uri, RestfulHelper.RequestMethod.GET);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.retryBtn:
                // 重试
                retryData();
                break;
            case R.id.btn:
                // 录制视频
                gotoRecordVideoUi();
                break;

            default:
                break;
        }
    }

    /** 重新尝试数据 */
    private void retryData() {
        // Hides the list and shows the loading view until the reply arrives. Both the retry button
        // and a successful recording take this path.
        showLoadingView();
        pageIndex = 1;
        isBottom = false;
        getAlreadyPublishVideo();
    }

    /**
     * 删除视频
     * 
     * @param key
     */
    public void deleteVideo(final String key) {
        // This is the second step of deletion, after the long-press menu. The request is sent only
        // when this confirmation is accepted.
        showInfoDialog("确定删除该视频?", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                postDeleteVideoRequest(key);
            }
        }, true, true);
    }

    /**
     * 发送删除视频请求
     * 
     * @param key
     */
    private void postDeleteVideoRequest(String key) {
        // Kept because the reply handler gets only the result text and request ID. Only the most
        // recent key is held, and handDeleteSuccess uses it to find the row.
        currentDeleteVideoKey = key;
        // Closed in handleNetWorkData, which dismisses the waiting dialog for every reply.
        showWaitingDialog("删除中...", false);
        String uri = Url.getUri(Url.DELETE_VIDEO);
        uri = String.format(uri, key, 3);
        addAsyncTack(REQUEST_DELETE_VIDEO, uri, RestfulHelper.RequestMethod.GET);
    }

    /**
     * 显示数据加载错误视图
     */
    private void showLoadErrorView() {
        // Each of the four show methods makes exactly one of the list, loading, error and no-data
        // views visible and hides the other three.
        loadErrorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        noDataUi.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

    }

    /**
     * 显示数据加载中视图
     */
    private void showLoadingView() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadErrorLayout.setVisibility(View.GONE);
        noDataUi.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

    }

    /** 处理删除成功 */
    private void handDeleteSuccess() {
        AlreadyPulishVideoInfo deleteInfo = null;
        for (AlreadyPulishVideoInfo info : videoInfos) {
            // Matches with endsWith, not equality, and keeps looping, so the last matching item
            // wins. At most one item is removed.
            if (info.key.endsWith(currentDeleteVideoKey)) {
                deleteInfo = info;
            }
        }
        if (deleteInfo != null) {
            videoInfos.remove(deleteInfo);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示listView
     */
    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        noDataUi.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.GONE);

    }

    /** 显示无数据视图 */
    private void showNoDataView() {
        noDataUi.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Holds the fragment through a WeakReference, so a queued cache message does not keep a
     * destroyed fragment in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<AlreadyPublishFragment> weakReference;

        public MyHandler(AlreadyPublishFragment alreadyPublishFragment) {
            weakReference = new WeakReference<AlreadyPublishFragment>(alreadyPublishFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored once the fragment has been garbage-collected.
            if (weakReference.get() != null && msg.what == WHAT_GET_CACHEDATA) {
                List<AlreadyPulishVideoInfo> infos = (List<AlreadyPulishVideoInfo>) msg.obj;
                // Cached items appear at once, and page 1 is still requested, since pageIndex is
                // still 1. Its reply replaces them and rewrites the cache.
                if (infos != null && infos.size() > 0) {
                    weakReference.get().videoInfos.clear();
                    weakReference.get().videoInfos.addAll(infos);
                    //显示ListView
                    weakReference.get().showListView();
                    weakReference.get().adapter.notifyDataSetChanged();
                    weakReference.get().getAlreadyPublishVideo();
                } else {
                    // 请求数据
                    weakReference.get().getAlreadyPublishVideo();
                }
            }
        }
    }

    /** 缓存数据 */
    private void saveCacheData(final String jsonString) {
        // The write happens on a new thread so file I/O stays off the reply thread. Only page 1 is
        // ever written here.
        new Thread() {
            public void run() {
                FileUtil.createFileByData(FileUtil.getImageCachePath() + File.separator +
                        StringUtil.getCacheKeyByLoginUserID(CACHE_KEY),
                        StringUtil.getBytesUtf8(jsonString));
            }
        }.start();
    }

    @Override
    public void handleNetWorkData(String result, int what) {
        super.handleNetWorkData(result, what);
        // Replies that arrive while the fragment is detached are dropped without touching any
        // state.
        if (getActivity() != null) {
            TextView textView = new TextView(getActivity());
            textView.setTextSize(1);
            dismissWaitingDialog();
            // The reply to the request that was running during a pull-to-refresh is discarded,
            // whether or not it succeeded. Clearing isRequesting first lets onRefresh start a new
            // page-1 request.
            if (what == REQUEST_GET_VIDEO && refreshPending) {
                refreshPending = false;
                isRequesting = false;
                userRefreshListener.onRefresh();
                return;
            }
            // Code 0 means success. Any other code takes the error branch below.
            int resultCode = JsonUtil.getCode(result);
            if (resultCode == 0) {
                if (what == REQUEST_GET_VIDEO) {
                    String reusltStr = JsonUtil.getString(result, "videos");
                    List<?> object = JsonUtil.json2List(reusltStr, AlreadyPulishVideoInfo.class);
                    // If the videos field cannot be parsed into a list, the views are left alone,
                    // but the flag is still cleared and pageIndex still goes up.
                    if (object != null) {
                        showListView();
                        List<AlreadyPulishVideoInfo> list = (List<AlreadyPulishVideoInfo>) object;
                        // 当获取到的数量为0时，则判断已经加载到底部了
                        if (list.size() == 0) {
                            // An empty first page replaces the list just shown with the no-data
                            // view.
                            if (pageIndex == 1) {
                                showNoDataView();
                            }
                            isBottom = true;
                        } else if (pageIndex == 1 && list.size() < 8) {
                            // 首次请求返回列表数量小于8，则说明已经加载到底部了
                            isBottom = true;
                        }

                        // For example, a first page of 5 items sets isBottom because 5 is below 8,
                        // so the footer is removed. A later page of 8 items keeps the footer in
                        // place.
                        if (isBottom) {
                            if (listView.getFooterViewsCount() != 0) {
                                listView.removeFooterView(collectFooterView);
                                // The toast appears only when a footer is actually removed, so it
                                // shows once when the bottom is first reached.
                                Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (listView.getFooterViewsCount() == 0) {
                                listView.addFooterView(collectFooterView);
                            }
                        }
                        // Page 1 replaces the whole list, and only page 1 is cached, as a fastjson
                        // serialization of the parsed items.
                        if (pageIndex == 1) {
                            videoInfos.clear();
                            // 缓存数据
                            saveCacheData(JSON.toJSONString(list));

                        }
                        videoInfos.addAll(list);
                        adapter.notifyDataSetChanged();
                        if (pageIndex == 1) {
                            listView.onRefreshComplete();
                            listView.setSelection(0);
                        } else {
                            // Restores the first row that was visible before loading. For example,
                            // with rows 12 to 20 visible, visibleLast is 21 and visibleCount is 9,
                            // so selection goes to row 12.
                            listView.setSelection(visibleLast - visibleCount);
                        }
                    }
                    isRequesting = false;
                    pageIndex++;
                } else {
                    Toast.makeText(getActivity(), "删除成功~", Toast.LENGTH_SHORT).show();
                    handDeleteSuccess();
                }

            } else {
                if (what == REQUEST_GET_VIDEO) {
                    // The error view is shown only when there is nothing to display, so cached or
                    // loaded items stay visible. pageIndex is not incremented, so the next attempt
                    // asks for the same page again.
                    if (pageIndex == 1 && videoInfos.size() == 0) {
                        //显示加载错误视图
                        showLoadErrorView();
                    }
                    isRequesting = false;
                    listView.onRefreshComplete();
                } else {
                    Toast.makeText(getActivity(), "删除失败,请重试~", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AlreadyPulishVideoInfo alreadyPulishVideoInfo = (AlreadyPulishVideoInfo) parent
                .getAdapter().getItem(position);
        // Rows with no data item, such as a footer added without a data object, return null and
        // get no delete menu.
        if (alreadyPulishVideoInfo == null) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setItems(new String[] {
            "删除"
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteVideo(alreadyPulishVideoInfo.key);
            }
        }).create();
        dialog.show();
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result reloads from page 1 behind the loading view, so a newly recorded
        // video shows up.
        if (resultCode == Activity.RESULT_OK) {
            retryData();
        }
    }
}
