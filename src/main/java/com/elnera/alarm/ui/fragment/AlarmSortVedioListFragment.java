/*
 * Shows one page-by-page list of video entries for a tag code and list type, first from a local
 * cache and then from the network. On view creation a background thread reads the cached JSON file
 * and posts the list to the handler, which shows it and asks the server for page one if there is
 * no cache or it is more than an hour old. Pull-to-refresh, load-more and scrolling to the last
 * item all go through getVideos, which lets only one request run at a time. handleNetWorkData
 * appends each page to the shared list, saves page one back to the cache and moves pageIndex
 * forward.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.assist.FlowViewPauseOnScrollListener;
import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.ui.adapter.AlarmSortVideoAdapter;
import com.elnera.alarm.ui.flowview.PLA_AbsListView;
import com.elnera.alarm.ui.flowview.PLA_AdapterView;
import com.elnera.alarm.ui.flowview.XListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 分类详情中的单个视频列表
 */
public class AlarmSortVedioListFragment extends BaseFragment implements
        PLA_AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {

    /**
     * Marks the default list user; userId is never reassigned in this class, so it always equals
     * this value.
     */
    public static final int DEFALUT_LIST_USER_ID = 0;


    private String tagCode;
    private int type;
    private SharedPreferences settings;
    private View loadErrorLayout;
    private View loadingView;
    private View retryBtn;
    private AlarmSortVideoAdapter adapter;
    private XListView listView;
    private View noLimitShowView;


    /**
     * 1-based page number for the next request; reset to 1 on refresh and increased only after a
     * non-empty page arrives.
     */
    private int pageIndex = 1;
    /**
     * Set once the server has no more pages, which stops load-more and the scroll trigger from
     * sending requests.
     */
    private boolean isBottom = false;
    /**
     * Lets only one list request run at a time; getVideos sets it and handleNetWorkData clears it.
     */
    private boolean isRequesting = false;

    /**
     * Adapter position just past the last visible item, updated on every scroll event and compared
     * with the item count to detect reaching the end.
     */
    private int visibleLast = 0;
    private int visibleCount = 0;

    private final int GET_ALARM_VIDEO_DATA = 10;

    /**
     * Holds every page loaded so far; the adapter is refreshed from it after each change, and
     * onItemClick indexes into it.
     */
    private LinkedList<LimitShowInfo> alarm_sort_video_list = new LinkedList<LimitShowInfo>();


    private final String cacheKeyWord = "alarm_sort_video_list";

    /**
     * Cache freshness limit of one hour; a cache older than this is still shown but a refresh is
     * started.
     */
    private final long UPDATE_TIME = DateUtils.HOUR_IN_MILLIS;

    private final int ITEM_CLICK_RESULT = 0;
    private int userId = DEFALUT_LIST_USER_ID;


    private static final int GET_CACHE = 1;
    /**
     * Static, so the last opened position is shared by every instance of this fragment.
     */
    private static int selectPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            tagCode = getArguments().getString("tagCode");
            type = getArguments().getInt("type");
        }
    }

    /**
     * Stores the arguments in a Bundle so onCreate can read them back, including after the system
     * re-creates the fragment.
     */
    public static AlarmSortVedioListFragment newInstance(String tagCode, int type) {
        AlarmSortVedioListFragment newsListFragment = new AlarmSortVedioListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tagCode", tagCode);
        bundle.putInt("type", type);
        newsListFragment.setArguments(bundle);
        return newsListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        settings = AlarmApplication.getInstance().getSettings();
        View view = inflater.inflate(R.layout.alarm_sort_video_layout, container, false);
        loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
        loadingView = view.findViewById(R.id.loadingLayout);
        retryBtn = view.findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener(this);
        listView = (XListView) view.findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(xListViewListener);
        // The wrapper lets the image loader pause during scrolling and still passes events on to
        // onScrollListener, which drives the end-of-list loading.
        listView.setOnScrollListener(new FlowViewPauseOnScrollListener(imageLoader, true, true, onScrollListener));
        adapter = new AlarmSortVideoAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        initTitleBar(0, true, 0);
        initData();
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Created when the fragment is constructed, so it runs on that thread's Looper; the background
     * cache read in initData hands its result here to update views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_CACHE) {
                @SuppressWarnings("unchecked")
                List<LimitShowInfo> list = (List<LimitShowInfo>) msg.obj;
                // Because userId never changes, this holds whenever the cache file gave a
                // non-empty list; a null or empty cache falls through to a network load.
                if (list != null && list.size() > 0 && userId == DEFALUT_LIST_USER_ID) {//获取到本地缓存
                    alarm_sort_video_list.clear();
                    alarm_sort_video_list.addAll(list);
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    adapter.refreshListView(alarm_sort_video_list);

                    // The timestamp key is the cache key plus "time", as saveCacheData writes it;
                    // a missing value reads as 0, so the cache counts as stale.
                    long lastUpdateTime = settings.getLong(getCacheKeyStr(tagCode) + "time", 0);
                    if ((System.currentTimeMillis() - lastUpdateTime) > UPDATE_TIME) {
                        listView.setTopRefreshing();
                        getVideos();
                    }
                } else {
                    getVideos(); // 从网络获取数据
                }
            }
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The file read runs off the UI thread; the list may be null when there is no file or it is
     * empty.
     */
    private void initData() {
        new Thread() {
            @Override
            public void run() {
                List<LimitShowInfo> list = getCacheListData();
                Message msg = handler.obtainMessage(GET_CACHE, list);
                handler.sendMessage(msg);
            }
        }.start();
    }

    private void showLoadErrorView() {
        loadingView.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        if (noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) {
            noLimitShowView.setVisibility(View.GONE);
        }
    }

    /**
     * The stub is inflated only the first time; later calls just show the view again, and the
     * button click goes to onClick.
     */
    private void showNoLimitShowView() {
        if (getView() != null) {
            try {
                listView.setVisibility(View.GONE);
                if (noLimitShowView == null) {
                    // A ViewStub can only be inflated once; after that noLimitShowView holds the
                    // inflated view.
                    noLimitShowView = ((ViewStub) getView().findViewById(R.id.noLimitShowViewStub)).inflate();
                    ((TextView) getView().findViewById(R.id.content)).setText(R.string.publish_video_hint);
                    TextView btn = (TextView) getView().findViewById(R.id.btn);
                    btn.setText(R.string.video_publish_title);
                    btn.setOnClickListener(this);
                } else {
                    noLimitShowView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showListView() {
        loadingView.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) {
            noLimitShowView.setVisibility(View.GONE);
        }
    }

    /**
     * Calls while a request is in flight are dropped, so overlapping scroll and load-more triggers
     * send at most one request.
     */
    private void getVideos() {
        if (!isRequesting) {
            String url = Url.getUri(Url.GETALARMTOPVIDEO, 8002);
            // The URL template is filled in order with page number, tag code and list type, for
            // example page 2, the given tag, type 1.
            url = String.format(url, pageIndex, tagCode, type);
            addAsyncTack(GET_ALARM_VIDEO_DATA, url, RestfulHelper.RequestMethod.GET);
            isRequesting = true;
        }
    }

    @SuppressWarnings("unchecked")
    private List<LimitShowInfo> getCacheListData() {

        // The cache file name is the per-user, per-tag, per-type key, so each tab and user has its
        // own file.
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + getCacheKeyStr(tagCode));
        if (data != null) {
            String resultJson = StringUtil.newStringUtf8(data);
            if (!StringUtil.isEmptyString(resultJson)) {
                return JsonUtil.json2List(resultJson, LimitShowInfo.class);
            }
        }
        return null;
    }

    private void saveCacheData(final String resultJson) {
        new Thread() {
            @Override
            public void run() {
                // The write runs on its own thread, while the timestamp below is committed at once
                // on the calling thread.
                FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + getCacheKeyStr(tagCode),
                        StringUtil.getBytesUtf8(resultJson));
            }
        }.start();
        // commit writes synchronously, so the new time is stored before the method returns.
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(getCacheKeyStr(tagCode) + "time", System.currentTimeMillis());
        editor.commit();
    }

    private String getCacheKeyStr(String tagCode) {
        // For example, tag "abc", type 2 and user 17 give "alarm_sort_video_list_17_abc_2"; the
        // login user must be non-null here.
        return cacheKeyWord + "_" + AlarmApplication.getInstance().getLoginUser().getUserID() + "_" + tagCode + "_" + type;
    }


    public XListView.IXListViewListener xListViewListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // While a request is running the pull indicator is simply closed, so pageIndex is not
            // reset in the middle of that request.
            if (isRequesting) {
                listView.stopRefresh();
                return;
            }
            // Starting again from page 1 makes handleNetWorkData clear the list and rewrite the
            // cache when the reply comes.
            pageIndex = 1;
            isBottom = false;
            getVideos();
        }

        @Override
        public void onLoadMore() {
            if (!isBottom) {
                getVideos();
            }
        }
    };

    // 滚动事件
    private PLA_AbsListView.OnScrollListener onScrollListener = new PLA_AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
            // 0 is the idle scroll state; loading is checked only after scrolling stops.
            if (scrollState == 0) {// 停止滚动
                int itemsLastIndex = view.getAdapter().getCount();
                // For example, items 7 to 9 visible give visibleLast 10; with an adapter count of
                // 10, the next page is requested.
                if (!isBottom && visibleLast == itemsLastIndex) {
                    getVideos();
                }
            }
        }

        @Override
        public void onScroll(PLA_AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            // The first position after the visible range, which handleNetWorkData also uses to
            // restore the scroll position after appending.
            visibleLast = firstVisibleItem + visibleItemCount;
        }
    };


    @Override
    public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
        StatService.onEvent(getActivity(), "alarmListFragment_VideoDetails", "视频秀详情");
        // Position 1 maps to list index 0; position 0 gives -1, which the bounds check rejects.
        position = position - 1;// 减去一个头部
        if (position >= 0 && position < alarm_sort_video_list.size()) {
            LimitShowInfo info = (LimitShowInfo) alarm_sort_video_list.get(position);
            if (info != null) {
                // A value of 0 opens the level-up web page instead of the video browser.
                int limitType = info.getNoRights();
                if (limitType == 0) {//会员等级不够提示升级
                    Intent intent = new Intent(getActivity(), WebViewUi.class);
                    intent.putExtra("url", Url.getShareUri("/info/levelup.html", 80));
                    startActivity(intent);
                } else {
                    // Records the opened list index before the browser activity starts.
                    selectPosition = position;
                    Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
                    intent.putExtra("limitShowInfo", info);
                    intent.putExtra("type", Constant.DETAILS_TYPE_ALARM_VIDEO);
                    // Started for a result with request code ITEM_CLICK_RESULT.
                    startActivityForResult(intent, ITEM_CLICK_RESULT);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Shows the loading view again and repeats the current page request after an error.
            case R.id.retryBtn:
                loadingView.setVisibility(View.VISIBLE);
                loadErrorLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                getVideos();
                break;
            case R.id.btn:
                Intent intent = new Intent(getActivity(), FFmpegRecorderActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // Any non-zero code is treated as failure; for this request the refresh state is reset and
        // isRequesting cleared so the user can retry.
        int resultCode = JsonUtil.getCode(result);
        if (resultCode != 0) {
            if (requestFlag == GET_ALARM_VIDEO_DATA) {
                listView.stopRefresh();
                listView.setTopStateNormal();
                isRequesting = false;
            }
            // The error page appears only when nothing is loaded, so a failed later page keeps the
            // items already shown.
            if (alarm_sort_video_list == null || alarm_sort_video_list.size() == 0) {
                showLoadErrorView();
            }
        } else {
            switch (requestFlag) {
                case GET_ALARM_VIDEO_DATA:
                    showListView();
                    String resultJson = JsonUtil.getString(result,
                            "videos");
                    List<LimitShowInfo> mList = JsonUtil.json2List(resultJson, LimitShowInfo.class);
                    if (mList != null) {
                        // An empty page turns off load-more; past page 1 it means the end of the
                        // list, while on page 1 the empty-tag hint view is shown.
                        if (mList.size() == 0) {
                            listView.setPullLoadEnable(false);
                            // Returns early, so pageIndex stays the same and nothing is cached.
                            if (pageIndex != 1) {
                                Toast.makeText(getActivity(), "已经到底了~",
                                        Toast.LENGTH_SHORT).show();
                                isBottom = true;
                            } else {//显示空白页要求发视频
                                listView.stopRefresh();
                                showNoLimitShowView();
                            }
                            isRequesting = false;
                            break;
                        } else if (pageIndex == 1 && mList.size() <= 5) {
                            listView.setPullLoadEnable(false);
                            isBottom = true;
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                        // Only page 1 replaces the list and is written to the cache, so the cache
                        // holds just the first page.
                        if (pageIndex == 1) {
                            alarm_sort_video_list.clear();
                            saveCacheData(JSON.toJSONString(mList));
                        }
                        alarm_sort_video_list.addAll(mList);
                        adapter.refreshListView(alarm_sort_video_list);

                        if (pageIndex == 1) {
                            listView.stopRefresh();
                            listView.setSelection(0);
                        } else {
                            // visibleLast minus visibleCount is the first visible item from the
                            // last scroll, so the view stays where it was, for example 10 minus 3
                            // gives 7.
                            listView.setSelection(visibleLast - visibleCount);
                            listView.stopLoadMore();
                        }
                        isRequesting = false;
                        // Moves to the next page only after a non-empty page has been applied.
                        pageIndex++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 返回一个用于文字显示的单行TextView
     */
    @Override
    public View makeView() {
        // Builds a single-line TextView with white 16sp text, centered, and cut off with an
        // ellipsis at the end.
        TextView tv = new TextView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(layoutParams);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();// 显示一行
        tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));// 后面显示省略号
        return tv;
    }
}
