/*
 * Shows a user's selfie posts as a paged grid inside a list header and starts the photo and video
 * publishing flows. When the view is created, a background thread reads the cached first page and
 * posts it to MyHandler, which shows it and then starts the network request. handleNetWorkData
 * appends each page, advances pageIndex and rewrites the cache on page 1, while isRequesting keeps
 * one request in flight at a time. For a chosen mp4 video, the length is checked and six frames
 * are saved to files on a worker thread; MyHandler then opens VideoPublishUi with their paths.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qd.recorder.Util;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.ImgSelfIePulishUI;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.ui.adapter.SelfieAdapter;
import com.elnera.alarm.ui.view.MyGridView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.SelfIePublishUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class HomepageSelfieFragment extends ScrollTabHolderFragment
		implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	private static final String ARG_POSITION = "position";
	private static final String ARG_HEAFER_HEIGHT="headerHeight";
	private static final String ARG_USER = "user";
	private static final String CACHEKEYWORD = "HomepageSelfieFragment";
	/**
	 * Request flag passed to addAsyncTack and matched in handleNetWorkData. It shares the value 0
	 * with HANDLER_WHAT_GET_VIDEO_IMG without conflict, because one is compared against
	 * requestFlag and the other against Message.what.
	 */
	private static final int REQUEST_GET_SELFIE_LIST = 0;
	private  static final int HANDLER_WHAT_GET_VIDEO_IMG=0;
	private static final  int HANDLER_WHAT_GET_CACHE=1;
	
	
	private int mPosition;
	private View v;
	private int headerHeight;
	private ListView listView;
	private SelfieAdapter adapter;
	private MyGridView gridView;
	private View footerLayout;
	private View recommendLayout;
	private TextView footerText;
	private ProgressBar footerPorgress;
	private View noDataView;
	private TextView publishBtn;
	private User user;
	private String strVideoPath;
	private ProgressDialog progressDialog;
	/**
	 * Next page to request, starting at 1. It advances only after a non-empty page arrives, so a
	 * failed page is requested again on the next load-more click.
	 */
	private int pageIndex = 1;
	private boolean isRequesting=false;
	/**
	 * Paths of the JPEG frames written by getSixCapture's worker thread. The list is cleared at
	 * the start of each extraction and passed to VideoPublishUi.
	 */
	private ArrayList<String> imgs=new ArrayList<String>();
	private int videoLength;
	
	private MyHandler myHandler = new MyHandler(this);
	/**
	 * Shared by reference with SelfieAdapter, so it is changed in place and each change is
	 * followed by notifyDataSetChanged.
	 */
	private LinkedList<LimitShowInfo> selfieList = new LinkedList<LimitShowInfo>();
	
	static class MyHandler extends Handler{
		
        /**
         * Holds the fragment weakly so messages queued by the worker threads do not keep it alive;
         * messages that arrive after it is collected are dropped.
         */
        private WeakReference<HomepageSelfieFragment> weakReference;  
        
        public MyHandler(HomepageSelfieFragment activity){  
            weakReference = new WeakReference<HomepageSelfieFragment>(activity);  
        }  
        @Override
        public void handleMessage(Message msg) {
        	HomepageSelfieFragment fragment = weakReference.get();
            if (fragment != null) {  
                // Sent by getSixCapture's thread after all six frames are attempted. The dialog is
                // dismissed and cleared before the publish screen opens with the frame paths, the
                // video path, its length in seconds and type 3.
                if (msg.what == HANDLER_WHAT_GET_VIDEO_IMG) {
    				fragment.progressDialog.dismiss();
    				fragment.progressDialog=null;
    				Intent intent=new Intent(fragment.getActivity(),VideoPublishUi.class);
    				intent.putExtra("videoUrl", fragment.strVideoPath);
    				intent.putStringArrayListExtra("videoImgs", fragment.imgs);
    				intent.putExtra("type", 3);
    				intent.putExtra("videoLength", fragment.videoLength);
    				weakReference.get().startActivity(intent);
    			}else if(msg.what == HANDLER_WHAT_GET_CACHE){
    				@SuppressWarnings("unchecked")
					List<LimitShowInfo> list=(List<LimitShowInfo>)msg.obj;
    				if(list!=null && list.size()>0){
    					fragment.selfieList.addAll(list);
    					fragment.adapter.notifyDataSetChanged();
    				}
    				// The network load runs whether or not a cache was found, so cached posts fill
    				// the grid only until page 1 arrives and replaces them.
    				fragment.getSelfieList();
    				
    			}
            }  
        }  
        
    }
	
	
	/**
	 * Packs the position, user and header height into the arguments, which onCreateView reads
	 * back.
	 */
	public static HomepageSelfieFragment newInstance(int position,User user,int  headerH) {
		HomepageSelfieFragment f = new HomepageSelfieFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_HEAFER_HEIGHT,headerH);
		b.putSerializable(ARG_USER, user);
		f.setArguments(b);
		return f;
	}
	
	
	
	@SuppressLint("InflateParams")
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selfie_ui, null);
		mPosition = getArguments().getInt(ARG_POSITION);
		headerHeight=getArguments().getInt(ARG_HEAFER_HEIGHT);
		user = (User)getArguments().getSerializable(ARG_USER);
		searchViews(view,inflater);
		initData();
		return view;
	}
	
	
	private void searchViews(View view,LayoutInflater inflater) {
		listView=(ListView)view.findViewById(R.id.listView);
		v=new View(getActivity());
		// Converts 60dp to pixels for a footer spacer view; at density 2.0 this is 120 px.
		int height=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		 v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height));
		
		// Header 0 is a placeholder of headerHeight pixels. The selfie header added later becomes
		// header 1, which adjustScroll targets.
		View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, listView,false);
		 AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
	        placeHolderView.setLayoutParams(params);
		listView.addHeaderView(placeHolderView);
		listView.addFooterView(v);
		// Nothing is ever added to the list's own adapter. All posts are shown through the grid
		// inside the header, so the list acts as a scroll container that reports to
		// mScrollTabHolder.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.activity_list_item,
				android.R.id.text1, new ArrayList<String>()));
		
		View listHeaderView=inflater.inflate(R.layout.selfie_header, listView,false);
		gridView=(MyGridView)listHeaderView.findViewById(R.id.gridView);
		footerLayout=listHeaderView.findViewById(R.id.footerLayout);
		
		recommendLayout=listHeaderView.findViewById(R.id.recommendLayout);
		
		footerLayout.setOnClickListener(this);
		footerPorgress=(ProgressBar)listHeaderView.findViewById(R.id.footerPorgress);
		footerText=(TextView)listHeaderView.findViewById(R.id.footerText);
		// The footer starts in the unclickable loading state because initData begins a load right
		// away.
		showLoading();
		
		adapter=new SelfieAdapter(getActivity(), selfieList);
		gridView.setAdapter(adapter);
		
		listView.addHeaderView(listHeaderView);
		
		gridView.setOnItemClickListener(this);;
		listView.setOnScrollListener(this);
		
		noDataView=view.findViewById(R.id.noDataView);
		publishBtn=(TextView)view.findViewById(R.id.publishBtn);
		publishBtn.setOnClickListener(this);
		
		
	}
	
	/**
	 * Writes to the image cache directory under a per-user file name on a separate thread that is
	 * not awaited. Only the videos array of page 1 is stored.
	 */
	private void saveCacheData(final String resultJson){
		new Thread(){
			@Override
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath()+File.separator+getCacheKeyStr(), StringUtil.getBytesUtf8(resultJson));
			}
		}.start();
		
	}
	
	@SuppressWarnings("unchecked")
	private List<LimitShowInfo> getCacheData(){
		// Runs on initData's worker thread. Returns null when the file can't be read or holds an
		// empty string; otherwise returns the parsed list.
		byte[] data=FileUtil.getFileDataByPath(FileUtil.getImageCachePath()+File.separator+getCacheKeyStr());
		if(data!=null){
			String resultStr=StringUtil.newStringUtf8(data);
			if(!StringUtil.isEmptyString(resultStr)){
				return JsonUtil.json2List(resultStr, LimitShowInfo.class);
			}
		}
		return null;
	}
	
	/**
	 * Per-user key; for example, user 42 gives HomepageSelfieFragment_42, so each profile has its
	 * own cache file.
	 */
	private String getCacheKeyStr(){
		return CACHEKEYWORD+"_"+user.getUserID();
	}
	
	
	
	
	private void showLoadMore(){
		footerLayout.setClickable(true);
		footerPorgress.setVisibility(View.GONE);
		footerText.setText(R.string.homepage_load_more);
	}
	
	private void showLoading(){
		footerLayout.setClickable(false);
		footerPorgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.system_loading);
	}
	
	private void showLoadError(){
		footerLayout.setClickable(true);
		footerPorgress.setVisibility(View.GONE);
		footerText.setText(R.string.homepage_load_error);
	}
	
	
	/**
	 * The empty-state view with its publish button appears only when the profile's ID matches
	 * getUser()'s.
	 */
	private void showNodataView(){
		if(isLoginUser()){
			noDataView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hidFooterView(){
		
		footerLayout.setVisibility(View.GONE);
	}
	
	
	private boolean isLoginUser(){
		return user.getUserID()==getUser().getUserID();
	}
	
	private void getSelfieList(){
		// Blocks overlapping requests. The flag is cleared in handleNetWorkData on every outcome.
		if(!isRequesting){
			isRequesting=true;
			// Path segments are filled in order with the page, the profile user ID, the constant 1
			// and SCREECH; page 2 for user 42 gives .../getIssusShareList/2/42/1/SCREECH.
			String url = Url.getUri("/mbm/" + "screech/selfie/getIssusShareList/%d/%d/%d/%s");
			url = String.format(url, pageIndex, user.getUserID(), 1,"SCREECH");
			addAsyncTack(REQUEST_GET_SELFIE_LIST, url, RestfulHelper.RequestMethod.GET);
		}
		
	}
	
	
	
	
	
	/**
	 * Reads the cache off the main thread and hands the result to MyHandler, which then triggers
	 * the network load.
	 */
	private void initData(){
		new Thread(){
			@Override
			public void run() {
				myHandler.sendMessage(myHandler.obtainMessage(HANDLER_WHAT_GET_CACHE, getCacheData()));
				
			}
		}.start();
	}
	
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		
		case R.id.publishBtn:
			SelfIePublishUtil.showPublishChoose(this);
			break;
		// Load-more or retry: shows the spinner, which also makes the footer unclickable, then
		// requests pageIndex.
		case R.id.footerLayout:
			showLoading();
			getSelfieList();
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result may carry an error message from the child screen, which is shown in a
		// dialog. Nothing else is processed.
		if(resultCode == Activity.RESULT_CANCELED){
			if (data != null ) {
				String errorString=data.getStringExtra("error");
				if(!StringUtil.isEmptyString(errorString)){
					super.showInfoDialog(errorString);
				}
			}
			return;
		}
		switch (requestCode) {
		// A gallery pick stores the chosen URI as the camera URI, so the shared crop step below
		// works on it.
		case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
			if (data != null && data.getData() != null) {
				ImgUploadUtil.setCamaraUri(data.getData());
			}
			// 继续执行裁剪
		case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
			ImgUploadUtil.showCropImage(this,1);
			break;
			
		case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
			// The publish screen receives the path of the last stored camera URI as the image to
			// post.
			Intent intent=new Intent(getActivity(),ImgSelfIePulishUI.class);
			intent.putExtra("imgPath", ImgUploadUtil.getLastCamaraUri().getPath());
			startActivity(intent);
			break;
			
		case SelfIePublishUtil.ACT_RES_LOCAL_VIDEO:
			if (data != null && data.getData() != null) {
				// The picked video is resolved to a file path; if that returns null, nothing
				// happens.
				strVideoPath=FileUtil.getFilePath(getActivity(), data.getData());
				if(strVideoPath!=null){
					getSixCapture();
				}
			}
			break;
			
		default:
			break;
		}
		
		
       
        
	}

	
	/**
	 * Validates the video and starts frame extraction, returning true only when the worker thread
	 * was started. The retriever is opened before the extension check, so an unreadable file
	 * returns false silently, while a readable non-mp4 path shows a toast.
	 */
	private boolean getSixCapture() {
		
		final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(strVideoPath);
		} catch (Exception e) {
			return false;
		}
		
		if(!strVideoPath.endsWith(".mp4")){
			Toast.makeText(getActivity(), "请选择mp4视频文件哦~", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		String time=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//视频时长
		
		// Duration metadata is in milliseconds and is truncated to whole seconds, so 45600 becomes
		// 45. Missing metadata counts as 3 seconds and passes the range check.
		final int videoLength=time==null?3:Integer.valueOf(time)/1000;
		
		this.videoLength=videoLength;
		// The accepted range is 3 to 60 whole seconds inclusive; a 2.9 s clip truncates to 2 and
		// is rejected.
		if(videoLength>60||videoLength<3){
			Toast.makeText(getActivity(), "视频要在3-60秒之间哦~", Toast.LENGTH_SHORT).show();
			return false;
		}

		
		// MyHandler dismisses this dialog when the extraction thread finishes.
		progressDialog=ProgressDialog.show(getActivity(), null, getResources().getString(R.string.loading_hint));
		
		
		new Thread(){
			@Override
			public void run() 
			{
				imgs.clear();
				final double  frameRate=videoLength>=6?1.0:0.5;//1表示1秒一张图,0.5表示0.5秒一张
				// Frame times are frameRate*i seconds for i from 0 to 5. A 10 s video gives 0, 1,
				// ..., 5 s, and a 4 s video gives 0, 0.5, ..., 2.5 s, so all six fall inside the
				// clip.
				for (int i = 0; i < 6; i++) {
					Bitmap bitmap=null;
					// Times are in microseconds. OPTION_CLOSEST_SYNC returns the nearest sync
					// frame, so neighbouring samples can show the same image.
					bitmap=mediaMetadataRetriever.getFrameAtTime((long)(frameRate*(i*1000*1000)),MediaMetadataRetriever.OPTION_CLOSEST_SYNC );
					@SuppressWarnings("deprecation")
					String imgPath=Util.createImagePath(getActivity());
					try {
						FileOutputStream  out=new FileOutputStream(imgPath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
						// A path is added only after a successful write, so imgs can hold fewer
						// than six entries.
						imgs.add(imgPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(bitmap!=null && !bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
				// Sent after the loop, however many frames were saved.
				myHandler.sendEmptyMessage(HANDLER_WHAT_GET_VIDEO_IMG);
			}
		}.start();
		return true;
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
		// The grid item at the clicked position is opened in the browser screen by its key and
		// owner ID, and a statistics event is logged.
		LimitShowInfo info =(LimitShowInfo)((Adapter) parent.getAdapter()).getItem(position);
		if(info!=null){
			Intent intent=new Intent(getActivity(),LimitShowBrowserUi.class);
			Bundle bundle=new Bundle();
			bundle.putString("key", info.getKey());
			bundle.putInt("userID", info.getUser().getUserID());
			intent.putExtras(bundle);
			startActivity(intent);
			StatService.onEvent(getActivity(), "AlarmList_VideoDetailUI", "视频详情");
			
		}
		
	}
	
	
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwards scroll events with this tab's position so the holder can tell which tab
		// scrolled.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// When asked to scroll to 0 while the list is already past the placeholder, the list stays
		// put. Otherwise header 1 is placed scrollHeight pixels from the top.
		if (scrollHeight == 0 && listView.getFirstVisiblePosition() >= 1) {
			return;
		}
		listView.setSelectionFromTop(1, scrollHeight);
		
	}

	@SuppressLint("DefaultLocale")
	@SuppressWarnings("unchecked")
	@Override
	public void handleNetWorkData(String result, final int requestFlag,String flagStr) {
		super.handleNetWorkData(result, requestFlag, flagStr);
		int resultCode = JsonUtil.getCode(result);
		// Code 0 means success. Any other code frees the request lock for this request and shows
		// retry or load-more, depending on whether posts are already shown.
		if(resultCode == 0){
			if (requestFlag == REQUEST_GET_SELFIE_LIST) {
				String reusltStr = JsonUtil.getString(result,"videos");
				String reusltStr2 = JsonUtil.getString(result,"grooms");
				List<LimitShowInfo> list = JsonUtil.json2List(reusltStr, LimitShowInfo.class);
				List<LimitShowInfo> list2 = JsonUtil.json2List(reusltStr2, LimitShowInfo.class);
				// Recommended items (grooms) are appended after the user's own videos and reveal
				// the recommendation section. They count toward the page size checked below.
				if(list2!=null && list2.size()>0){
					recommendLayout.setVisibility(View.VISIBLE);
					if (list == null) {
						list = new ArrayList<LimitShowInfo>();
					}
					list.addAll(list2);
				}
				if (list != null) {
					// An empty page ends paging: the footer is hidden and pageIndex is not
					// advanced. The toast appears only beyond page 1.
					if (list.size() == 0) {
						if(pageIndex!=1){
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
						}
						 hidFooterView();
						 showNodataView();
						 isRequesting = false;
						
					} else {

						// A first page of five or fewer items is taken as the whole set, so
						// load-more is hidden: 5 items hides it, 6 shows it.
						if (pageIndex == 1 && list.size() <= 5) {
							hidFooterView();
						}else{
							showLoadMore();
						}

						// Page 1 replaces whatever the cache loaded and becomes the new cache.
						if (pageIndex == 1) {
							selfieList.clear();
							saveCacheData(reusltStr);
						} 

						selfieList.addAll(list);
						adapter.notifyDataSetChanged();
						
						isRequesting = false;
						pageIndex = pageIndex + 1;
						
					}
				} else {
					// A null list, meaning no parsed videos and no grooms, turns the footer into a
					// retry button.
					isRequesting = false;
					showLoadError();
				}
				
			}
		}else {
			if (requestFlag == REQUEST_GET_SELFIE_LIST) {
				isRequesting = false;
			}
			if (selfieList==null || selfieList.size()==0) {
				showLoadError();
			}else {
				showLoadMore();
			}
		}
	}
	
	
	
	
	
}
