/*
 * Shows a paged list of the user's alarm videos, chosen by the type argument, with a footer of
 * recommended videos below it. When the view is created, a background thread reads a cache file
 * kept for each type and user, and posts the parsed videos to mHandler. The handler fills the list
 * from that cache if there is one, and in either case then requests page one from the server.
 * handleNetWorkData replaces or extends alarmVideos depending on pageIndex. On page one it also
 * rebuilds the footer and rewrites the cache, and on every reply it turns pull-up paging on or
 * off. Pull-down resets to page one and pull-up moves to the next page; both go through
 * getAlarmVideos.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.model.VideoInfo;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.adapter.AlarmVideoSetAdapter;
import com.elnera.alarm.ui.view.VideoPlayDialog;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FavoriteAlarmVideoPager extends BaseFragment implements View.OnClickListener, 
        PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,AlarmVideoSetAdapter.PlayVideoInterface {
    private View loadingView;
    private View loaderrorView;
    /**
     * Read in onCreate from the "type" argument. It picks the request URL and is appended to the
     * cache key, so each type has its own cache file.
     */
    private int type;
    private static int REQUEST_GET_ALARM_VIDEOS = 1;
    public static final int GOTO_RENEW_UI = 4;
    public static final int TYPE_BUY = 1;
    public static final int TYPE_CUSTOM = 2;// 自定义
    public static final int TYPE_PUBLISH = 3;
    /**
     * One-based page number sent with each request. initData and pull-down reset it to 1, and
     * pull-up raises it before the request. In handleNetWorkData it decides whether a reply
     * replaces the list or extends it.
     */
    private int pageIndex = 1;
    private PullToRefreshListView pullToRefreshListView;
    private View footerView;
    private LinearLayout recommendUsersLayout,recommendUsersLayout2; 
    public AlarmVideoSetAdapter videoSetAdapter;
    /**
     * Backing list handed to the adapter in initView. It is only changed in place, never
     * reassigned, so every change must be followed by notifyDataSetChanged.
     */
    private List<MyVideoInfo> alarmVideos=new ArrayList<MyVideoInfo>();
    private static String CACHE_KEY="alarmvideopager_cacheKey";
    private AlarmVideoPagerHandler mHandler = new AlarmVideoPagerHandler(this);
    private static int WHAT_GETCACHE_DATA=0;
    /**
     * Recommended videos from the "grooms" field, shown in the footer. getCacheData fills it on
     * the background thread, and each page-one reply replaces it.
     */
    private List<MyVideoInfo> videoInfos=new ArrayList<MyVideoInfo>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.alarm_video_set_listview_layout, container, false);
        // initView must run before initData, because the cache message handled later uses
        // pullToRefreshListView and videoSetAdapter.
        initView(view, inflater);
        initData();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments type stays 0. That matches none of the TYPE_ constants, so
            // getAlarmVideos takes the non-collect URL.
            type = args.getInt("type");
        }
    }

    public static FavoriteAlarmVideoPager newInstance(int type) {
    	FavoriteAlarmVideoPager fragment = new FavoriteAlarmVideoPager();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 初始化view
     */
    public void initView(View view, LayoutInflater inflater) {
        pullToRefreshListView=(PullToRefreshListView) view.findViewById(R.id.list);
        videoSetAdapter=new AlarmVideoSetAdapter(this, alarmVideos);
        pullToRefreshListView.getRefreshableView().setAdapter(videoSetAdapter);
        pullToRefreshListView.setShowIndicator(false);
        // Only pull-down is allowed until a request is made; getAlarmVideos turns on both
        // directions.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.getRefreshableView().setOnItemClickListener(this);
        loaderrorView = view.findViewById(R.id.loadErrorLayout);
        loadingView = view.findViewById(R.id.loadingLayout);
        view.findViewById(R.id.retryBtn).setOnClickListener(this);
        // The footer is only inflated here. addVideoTolayout attaches it to the list later, once
        // there are recommendations.
        initFooter(pullToRefreshListView.getRefreshableView(),inflater);
    }
    private void initFooter(ListView list,LayoutInflater inflater){
        footerView=inflater.inflate(R.layout.favorite_videos_footer_layout, null);
        recommendUsersLayout=(LinearLayout) footerView.findViewById(R.id.recommendUsers);
        recommendUsersLayout2=(LinearLayout) footerView.findViewById(R.id.recommendUsers2);
        footerView.findViewById(R.id.findMore).setOnClickListener(this);
    }

    private void addVideoTolayout(List<MyVideoInfo> videoinfos){
        final int count=videoinfos.size();
        if(count!=0){
            // The footer is added only when the list reports exactly one footer view. After the
            // first add the count is 2, so later calls reuse the footer already attached.
            if(pullToRefreshListView.getRefreshableView().getFooterViewsCount()==1){
                pullToRefreshListView.getRefreshableView().addFooterView(footerView);
            }
            // Four square tiles share the screen width less five 12dp gaps. For example, with a
            // 1080px screen and dip2px(12) returning 36, widthTotal is 900 and each tile is 225px.
            int widthTotal=Constant.screenWidth-Utils.dip2px(12)*5;
            int width=widthTotal/4;
            // Both rows are emptied first, so each call rebuilds the tiles from scratch rather
            // than appending.
            recommendUsersLayout.removeAllViews();
            recommendUsersLayout2.removeAllViews();
            ViewGroup.LayoutParams layoutParams = null;
            ViewGroup.LayoutParams layoutParams2 = null;
            final LayoutInflater inflater=LayoutInflater.from(getActivity());
            int i=0;
            int secondTagIndex=3;
            for(final VideoInfo videoinfo:videoinfos){
                final View view=inflater.inflate(R.layout.recommend_video_item_layout, null);
               final ImageView photo=(ImageView) view.findViewById(R.id.photo);
               final TextView tagName=(TextView) view.findViewById(R.id.tagName);
                // The layout params come from the first inflated item, and the same objects are
                // then set on every later photo and label.
                if(layoutParams==null){
                    layoutParams = photo.getLayoutParams();
                    layoutParams.width=width;
                    layoutParams.height=width;
                    layoutParams2=tagName.getLayoutParams();
                    layoutParams2.width=width;
                }
                photo.setLayoutParams(layoutParams);
                tagName.setLayoutParams(layoutParams2);
                tagName.setText(videoinfo.tagName);
                loadImage(videoinfo.img, photo);
                // Tapping a tile opens the detail screen for that video, passing its key, its
                // owner's user ID and the alarm-video details type.
                view.findViewById(R.id.photoLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),LimitShowBrowserUi.class);
                        intent.putExtra("key", videoinfo.key);
                        intent.putExtra("userID", videoinfo.user.getUserID());
                        intent.putExtra("type", Constant.DETAILS_TYPE_ALARM_VIDEO);
                        startActivity(intent);
                        
                    }
                });      
                // Items 0 to 3 go into the first row and items from index 4 onward into the
                // second; nothing limits the second row's length.
                if(i>secondTagIndex){
                    recommendUsersLayout2.addView(view);
                }else{
                    recommendUsersLayout.addView(view);
                }
                i++;
            }
        }     
    }
    private void initData() {
        pageIndex = 1;
        // The cache file is read off the main thread. The result, which may be null, is posted to
        // mHandler, and the handler then starts the network request.
        new Thread(){
            public void run() {
                mHandler.sendMessage(mHandler.obtainMessage(WHAT_GETCACHE_DATA,getCacheData()));
            }
        }.start();

    }


    private List<MyVideoInfo> getCacheData(){
        // The file name combines CACHE_KEY, the type and the logged-in user, matching the path
        // saveCacheData writes to.
        final byte[] datas = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY+type));
        if (datas != null) {
         final String jsonString = StringUtil.newStringUtf8(datas);
         if (!StringUtil.isEmptyString(jsonString)) {
             String jsonStr = JsonUtil.getString(jsonString, "videos");
             String jsonUserStr= JsonUtil.getString(jsonString, "grooms");
             // Runs on the background thread from initData and appends the cached recommendations
             // to videoInfos without clearing the list first.
             videoInfos.addAll(JsonUtil.json2List(jsonUserStr, MyVideoInfo.class));
             return JsonUtil.json2List(jsonStr, MyVideoInfo.class);
            }
        }
        // Null, returned for a missing file or an empty string, tells the handler to skip the
        // cache and only fetch.
        return null;
    }
    private void saveCacheData(final String jsonString){
        new Thread(){
            public void run() {
                // The whole raw reply is stored, so getCacheData can later read both its "videos"
                // and "grooms" fields.
                FileUtil.createFileByData(FileUtil.getImageCachePath() + File.separator+ StringUtil.getCacheKeyByLoginUserID(CACHE_KEY+type), StringUtil.getBytesUtf8(jsonString)); 
            };
        }.start();

    }
    
    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        loaderrorView.setVisibility(View.GONE);
    }

    private void showloaderrorView() {
        loaderrorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        pullToRefreshListView.setVisibility(View.GONE);
    }

    private void showListView() {
        pullToRefreshListView.setVisibility(View.VISIBLE);
        loaderrorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.retryBtn) {
            showLoadingView();
            getAlarmVideos();
        } else if (v.getId() == R.id.btn) {
            // Only the buy and custom types react to this button; the publish type and any other
            // value do nothing.
            switch (type) {
            case TYPE_BUY:
            case TYPE_CUSTOM:
                gotoMain(2);
                break;
            default:
                break;
            }
        }else if(v.getId()==R.id.findMore){
            gotoMain(2); 
        }
    }

    /**
     * 获取视频列表
     */
    private void getAlarmVideos() {
        // Both pull directions are enabled before every request. handleNetWorkData narrows back to
        // pull-down when the reply shows there is no further page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        String uri=null;
        // The collect-list URL is formatted with the page number only, the my-video URL with the
        // page and then the type.
        if(type==TYPE_BUY){
            uri = Url.getUri(Url.GETCOLLECTVIDEOLIST);
            uri = String.format(uri, pageIndex);
        }else{
            uri = Url.getUri(Url.GET_MY_VIDEO_LIST);
            uri = String.format(uri, pageIndex, type);
        }
       
        addAsyncTack(REQUEST_GET_ALARM_VIDEOS, uri, RestfulHelper.RequestMethod.GET);

    }

    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.pageIndex = 1;
        getAlarmVideos();
    }

    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The page is advanced before the request and stays advanced whether or not the request
        // succeeds.
        this.pageIndex++;
        getAlarmVideos();
    }
    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        if (getActivity() != null) {
            // The refresh animation is stopped before the result is inspected, so it ends on
            // success and failure alike.
            pullToRefreshListView.onRefreshComplete();
            int resultCode = JsonUtil.getCode(result);
            if (resultCode == 0) {
                showListView();
                String resultJson = JsonUtil.getString(result, "videos");
                List<MyVideoInfo> mList = JsonUtil.json2List(resultJson, MyVideoInfo.class);
                //缓存数据和热门作者取背景图
                if(pageIndex==1){
                    // On page one the footer list is replaced rather than merged and the footer
                    // rows are rebuilt. The raw reply also overwrites the cache file, even when
                    // "videos" is missing.
                    videoInfos.clear();
                    videoInfos.addAll(JsonUtil.json2List(JsonUtil.getString(result, "grooms"), MyVideoInfo.class));
                    addVideoTolayout(videoInfos);
                    saveCacheData(result);
                }
                if (mList != null) {
                    if (pageIndex == 1) {
                        videoSetAdapter.setSelectKey("");
                    }
                    // An empty later page means there is nothing more, so pull-up is turned off.
                    // An empty first page empties the list.
                    if (mList.size() == 0 ) {
                        if (pageIndex != 1) {
                            Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            alarmVideos.clear();
                            videoSetAdapter.notifyDataSetChanged();
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        // A first page with fewer than 3 items is taken as the whole list, so
                        // pull-up is switched off. For example, a first page of 2 items leaves
                        // only pull-down.
                        if(pageIndex == 1&&mList.size()<3){
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // A first page replaces what is shown, including items loaded from cache;
                        // later pages append.
                        if (pageIndex == 1) {
                            alarmVideos.clear();
                        }
                        alarmVideos.addAll(mList);
                        videoSetAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A failed request shows the error view only when nothing is on screen. A failed
                // later page, or a failed refresh over cached items, keeps the current list.
                if (pageIndex == 1 && alarmVideos.size() == 0) {
                    showloaderrorView();
                }
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies only to a successful return from a screen started with request code
        // GOTO_RENEW_UI, which carries the edited video under "videoInfo".
        if(resultCode==Activity.RESULT_OK&&GOTO_RENEW_UI ==requestCode){
            MyVideoInfo videoInfo=(MyVideoInfo) data.getSerializableExtra("videoInfo");
            if(videoInfo!=null){
                int index=0;
                int position=-1;
                // Finds the first item whose key equals the returned one. If none matches,
                // position stays -1 and nothing changes.
                for(MyVideoInfo mVideoInfo:alarmVideos){
                    if(mVideoInfo.key.equals(videoInfo.key)){
                        position=index;
                        break;
                    }
                    index++;
                }
                if(position>=0){
                    // Removing and then adding at the same index swaps in the returned object
                    // while keeping its place in the list.
                    alarmVideos.remove(position);
                    alarmVideos.add(position,videoInfo);
                    videoSetAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
      }
    @Override
    public void playVideo(String videoPath, String imgPath) {
        // Called back by the adapter; each call builds a new dialog that plays the given video
        // with its preview image.
        new VideoPlayDialog(getActivity(), R.style.videoPlayDialog).playVideo(videoPath, imgPath);
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MyVideoInfo videoInfo=(MyVideoInfo) parent.getAdapter().getItem(position);
        if(videoInfo!=null){
            // Storing the tapped item's key and redrawing lets the adapter mark it as selected; a
            // page-one reply clears the key again.
            videoSetAdapter.setSelectKey(videoInfo.key);
            videoSetAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Holds the fragment through a WeakReference, so a pending cache message does not keep it
     * reachable; a message arriving after it is gone is ignored.
     */
    static class AlarmVideoPagerHandler extends Handler {
        private WeakReference<FavoriteAlarmVideoPager> reference;

        public AlarmVideoPagerHandler(FavoriteAlarmVideoPager alarmVideoPager) {
            reference = new WeakReference<FavoriteAlarmVideoPager>(alarmVideoPager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (reference.get() != null) {      
                if (msg.what == WHAT_GETCACHE_DATA) {
                    // Cached items are shown at once, and the footer is built from the
                    // recommendations getCacheData added. Both branches then fetch the first page,
                    // so the cache only fills the screen until the reply arrives.
                    List<MyVideoInfo> infos= (List<MyVideoInfo>) msg.obj;
                    if(infos!=null){
                        reference.get().alarmVideos.clear();
                        reference.get().alarmVideos.addAll(infos);
                        reference.get().showListView();
                        reference.get().videoSetAdapter.notifyDataSetChanged();
                        reference.get().addVideoTolayout(reference.get().videoInfos);
                        reference.get().getAlarmVideos();
                    }else{
                        reference.get().getAlarmVideos();
                    }
                }
            }
        }

    }
}
