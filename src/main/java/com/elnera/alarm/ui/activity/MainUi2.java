/*
 * Runs the main screen: a four-page ViewPager holding ShowBeautyPicMainFragment, RankingFragment,
 * MsgUserFragment and AccountFragment in that order, kept in step with a bottom RadioGroup and a
 * title area that swaps between two tab bars and the normal title layout. onCreate restores saved
 * fragments, builds the views through init, then starts update checks, guide overlays, a
 * default-video download and a pending photo upload. A static main-looper handler lets other
 * screens refresh the unread badge and account red point through static views set in initView.
 * Picking a local video goes through onActivityResult to getSixCapture, whose worker thread saves
 * six frames and then signals PictureHandler to open the publish screen.
 */
package com.elnera.alarm.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qd.recorder.FFmpegRecorderActivity;
import com.qd.recorder.Util;
import com.elnera.alarm.R;
import com.elnera.alarm.broadcast.ScreenActionReceiver;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.MbmAsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.UpdateAppHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.http.VideoDownLoadTask2;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.ui.fragment.AccountFragment;
import com.elnera.alarm.ui.fragment.MainViewFragment;
import com.elnera.alarm.ui.fragment.MsgUserFragment;
import com.elnera.alarm.ui.fragment.RankingFragment;
import com.elnera.alarm.ui.fragment.ShowBeautyPicMainFragment;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.SelfIePublishUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainUi2 extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener{
	protected static final String ACTION_LOGIN = "com.baidu.pushdemo.action.LOGIN";
    public final static String ACTION_RESPONSE = "bccsclient.action.RESPONSE";
    public final static String ACTION_SHOW_MESSAGE = "bccsclient.action.SHOW_MESSAGE";
    public final static String ACTION_MESSAGE = "com.baiud.pushdemo.action.MESSAGE";
    public final static String EXTRA_MESSAGE = "message";
    public final static String BAIDU_PUSH_API_KEY = "YOUR_BAIDU_PUSH_API_KEY";
    
    public static final String RESPONSE_CONTENT = "content";
    public static final String RESPONSE_ERRCODE = "errcode";
    public static final String RESPONSE_METHOD = "method";
    
    protected static final String EXTRA_ACCESS_TOKEN = "access_token";
    
    private RadioGroup radioGroup;
    private ViewPager viewPager;
    private AccountFragment accountFragment;
    private MsgUserFragment msgUserFragment;
    /**
     * Page order is fixed by the add order in initView; page index i pairs with radioButtomIds[i],
     * and onSaveInstanceState reads entries counted from the end of this list.
     */
    private List<MainViewFragment> fragments = new ArrayList<MainViewFragment>();
    private ShowBeautyPicMainFragment alarmListFragment;
    private SharedPreferences preferences;
    private LinearLayout rankingContainer;
    private RelativeLayout head_layout;
    private PagerSlidingTabStrip rankingtab;
    private PagerSlidingTabStrip myalarmtab;
    private View rankingTopBar,myalarmTopBar;
    private ImageView publish_alarm,main_publish_bt;
    private View guideView;
    private static final String ALARM="ALARM";
    private static final String RANKING="RANKING";
    private static final String NORMAL="NORMAL";
    /**
     * Indexed by pager position in onPageSelected, so it must hold one id per page, in the same
     * order as fragments.
     */
    private int[] radioButtomIds = {
    		R.id.alarmLobby,
			R.id.charmRanking,
			R.id.msg,
			R.id.account
    };
	
	/**
	 * Static so s_mainHandler can reach it; it points at the view from the latest initView call.
	 */
	private static TextView msgTabCountView;
	public static View redPointView;
	
	/**
     * 上次按返回键的时间，用于判断是否退出应用
     */
    private long lastPressTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses fragments the FragmentManager kept across recreation, so initView adds these
		// instances instead of new ones; the keys are the class names that onSaveInstanceState
		// writes.
		if(savedInstanceState!=null){
			accountFragment = (AccountFragment)getSupportFragmentManager().getFragment(savedInstanceState, AccountFragment.class.getName());
			msgUserFragment = (MsgUserFragment)getSupportFragmentManager().getFragment(savedInstanceState, MsgUserFragment.class.getName());
			alarmListFragment = (ShowBeautyPicMainFragment)getSupportFragmentManager().getFragment(savedInstanceState, ShowBeautyPicMainFragment.class.getName());
		    rankingFragment = (RankingFragment)getSupportFragmentManager().getFragment(savedInstanceState, RankingFragment.class.getName());
		}
		// Must run before showGuideView, because initView assigns preferences, which the guide
		// methods read.
		init();
		//检查版本更新
		UpdateAppHelper.getInstance(this).checkUpdate(true);
		//加入使用向导
		showGuideView();
		//显示视频向导
		showGuideViewByIndex(0);
		//默认视频不存在时下载
		if(!FileUtil.isVideoExist(Constant.DEAFULT_VIDEO_PATH)){
			// Starts only when the default video file is absent.
			new VideoDownLoadTask2().execute(Constant.DEAFULT_VIDEO_PATH);
		}
		
		// Uploads the last camera file when the application flags a pending image upload;
		// uploadPhoto needs a logged-in user.
		if (AlarmApplication.getInstance().isNeedUploadImg()) {
			String imgFileName = ImgUploadUtil.getLastCamaraFilePath();
			uploadPhoto(imgFileName);
		}
		FileUtil.copyFile("sdcard/DCIM/1.jpg", "sdcard/DCIM/Camera/2.jpg");
	}
	
	private void showGuideView(){
		// Both flags default to true, so on a first run the overlay is inflated;
		// showGuideViewByIndex later sets them false.
		boolean isVideoShow = preferences.getBoolean("videoshow_is_show_guide", true);
		boolean isAccountShow = preferences.getBoolean("account_is_show_guide", true);
		if(isVideoShow || isAccountShow){
			initGuide();
		}
	}
	
	private void initGuide(){
		ViewStub viewStub = (ViewStub)findViewById(R.id.guideViewStub);
		// A ViewStub can be inflated only once; showGuideView is called only from onCreate.
		viewStub.inflate();
		guideView = findViewById(R.id.guideLayout);
		guideView.setOnClickListener(this);
	}
	
	/**
	 * Index 0 shows the video guide and index 2 the account guide with its own image; each is
	 * shown at most once because its flag is committed as false. Other indexes, or a null
	 * guideView, do nothing.
	 */
	private void showGuideViewByIndex( int index){
		if(guideView != null){
			switch(index){
			case 0:
				boolean isVideoShow = preferences.getBoolean("videoshow_is_show_guide", true);
				if(isVideoShow){
					guideView.setVisibility(View.VISIBLE);
					preferences.edit().putBoolean("videoshow_is_show_guide", false).commit();
				}
				break;
			case 2:
				boolean isAccountShow = preferences.getBoolean("account_is_show_guide", true);
				if(isAccountShow){
					ImageView imgView = (ImageView)guideView.findViewById(R.id.img);
					imgView.setImageResource(R.drawable.alarm_account_guide_img);
					guideView.setVisibility(View.VISIBLE);
					preferences.edit().putBoolean("account_is_show_guide", false).commit();
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	private void alarmAlert(){
		// Opens AlarmAlertActivity with the ClockInfo passed as the "alarm" extra; with no such
		// extra nothing starts.
		ClockInfo clockInfo = (ClockInfo) getIntent().getSerializableExtra("alarm");
		if (clockInfo != null) {
			Intent i = new Intent(this, AlarmAlertActivity.class);
			i.putExtra("alarm", clockInfo);
			startActivity(i);
		}
	}
	
	
	private void init(){
		initView();
		showTopBar(ALARM);

				// Registered here and unregistered in onDestroy, so the two stay paired over the
				// activity's life.
				ScreenActionReceiver.registerScreenActionReceiver(this);
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With no "index" extra the pager goes to page 1; the value must be 0 to 3, since
		// fragments.get is called with it and the chosen page's fragment also receives the intent.
		int index = intent.getIntExtra("index", 1);
		viewPager.setCurrentItem(index);
		fragments.get(index).onNewIntent(intent);
	}
    
	
	@Override
	protected void onResume() {
		initBaseHandler();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenActionReceiver.unRegisterScreenActionReceiver(this);
		// Destroying the main screen also stops the application service.
		AlarmApplication.getInstance().stopAppService();
	}
	
	private void initView(){
		// Assigned first because the guide methods and the rest of setup read these settings.
		preferences = AlarmApplication.getInstance().getSettings();
		initTitleBar(R.string.limitShowTitle, false, 0);
		baseback.setOnClickListener(this);
		baseBtn.setOnClickListener(this);
		View layout = getLayoutInflater().inflate(R.layout.main_ui_2, null);
		msgTabCountView = (TextView) layout.findViewById(R.id.msg_count);
		redPointView = layout.findViewById(R.id.redPointView);
		viewPager = (ViewPager) layout.findViewById(R.id.viewPager);
		radioGroup = (RadioGroup) layout.findViewById(R.id.buttomMenu);
		radioGroup.setOnCheckedChangeListener(this);
		viewPager.setOnPageChangeListener(this);
		// A restored instance is preferred over a new one, so pages keep their state after
		// recreation.
		fragments.add(alarmListFragment == null ? new ShowBeautyPicMainFragment() : alarmListFragment);
		fragments.add(rankingFragment == null ? new RankingFragment() : rankingFragment);
		fragments.add(msgUserFragment == null ? new MsgUserFragment() : msgUserFragment);
		fragments.add(accountFragment == null ? new AccountFragment() : accountFragment);
		viewPager.setAdapter(new MainUIAdapter(getSupportFragmentManager()));
		// A limit of 4 exceeds the three neighbours any page can have, so every page stays created
		// while the activity lives.
		viewPager.setOffscreenPageLimit(4);
		addView(layout);
		viewPager.setCurrentItem(0);//默认为第一个
		currentIndex = 1;
		if (!FileUtil.isHasSdcard()) {
			Toast.makeText(MainUi2.this, "内存卡已被拔出，图片与语音暂时无法使用", Toast.LENGTH_SHORT).show();
		}
		head_layout=getTitleLayout();
		rankingContainer=getTitleBarContainer();
		// Both tab bars are inflated once here and only moved in and out of rankingContainer by
		// showTopBar; init calls showTopBar(ALARM) after this method, when they exist.
		rankingTopBar=this.getLayoutInflater().inflate(R.layout.ranking_topbar_layout, null);
		myalarmTopBar=this.getLayoutInflater().inflate(R.layout.alarm_topbar_layout, null);
		rankingtab=(PagerSlidingTabStrip) rankingTopBar.findViewById(R.id.tabs);
		myalarmtab=(PagerSlidingTabStrip) myalarmTopBar.findViewById(R.id.tabs);
		publish_alarm=(ImageView) myalarmTopBar.findViewById(R.id.publish_alarm);
		publish_alarm.setOnClickListener(this);
		
		// Looked up on the activity after addView(layout), so the button can sit inside the added
		// layout.
		main_publish_bt=(ImageView) findViewById(R.id.main_publish);
		main_publish_bt.setOnClickListener(this);
		// Created on the main thread, so its messages are handled there even when sent from the
		// frame-capture thread.
		pictureHandler = new PictureHandler();
	}
	/**
	 * Static so other screens can post to it through getHandler(). Cases 1, 3 and 4 use the static
	 * views without a null check, so initView must already have run. Bound to the main looper: the
	 * chat socket's thread may be the first to load this class.
	 */
	private static Handler s_mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.MainWhat.REFRESH_BUTTOM_MSG:
				// 显示未读消息
				if (msgTabCountView != null) {
					// 未读聊天消息数
					int num = MessageInfoService.getInstance().countUnReadMsg();
					// With no current activity the badge is left as it is.
					Activity currentActivity = AlarmApplication.getInstance().getCurrentActivity();
					if(currentActivity != null){
						String actClass = currentActivity.getClass().toString();
						// Counters live in a preferences file named by the user ID, or "0" when no
						// user is logged in.
						SharedPreferences sys = AlarmApplication.getInstance().getSharedPreferences(AlarmApplication.getInstance().getLoginUser() == null?"0":AlarmApplication.getInstance().getLoginUser().getUserID()+"", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sys.edit();
						// When the foreground screen is NewDynamicUi its reply counter is zeroed,
						// and for CustomApplyUi its counter is, before the sum below is taken.
						if(actClass.equals(NewDynamicUi.class.toString())){
							editor.putInt("preferences.reply.num",0);
							editor.commit();
						}else if(actClass.equals(CustomApplyUi.class.toString())){
							editor.putInt("preferences.dynamic.num",0);
							editor.commit();
						}
						int reply = sys.getInt("preferences.reply.num", 0);
						int customapply = sys.getInt("preferences.dynamic.num", 0);
						int dynamicreply = sys.getInt("preferences.newreply.num", 0);
						// Sums chat and stored counters; for example 2 unread chats, 1 reply, 0
						// applies and 3 new replies give 6, shown through
						// StringUtil.getShowNumStr, while a total of 0 hides the badge.
						int count = num+reply+customapply+dynamicreply;
						if (count > 0) {
							msgTabCountView.setVisibility(View.VISIBLE);
							msgTabCountView.setText(StringUtil.getShowNumStr(count));
						} else {
							msgTabCountView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case Constant.MainWhat.REFRESH_ACCOUNT_RED_POINT_VISIBLE:
				// Also tells AccountFragment through its static method, so the tab dot and the
				// account page agree.
				redPointView.setVisibility(View.VISIBLE);
				AccountFragment.refreshRedPointVisible(true);
				break;

			case Constant.MainWhat.LOGINOUT_REFRESH_BUTTOM_MSG:
				msgTabCountView.setVisibility(View.GONE);
				break;
			case Constant.MainWhat.REFRESH_ACCOUNT_RED_POINT_INVISIBLE:
				redPointView.setVisibility(View.INVISIBLE);
				AccountFragment.refreshRedPointVisible(false);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Lets other screens post the MainWhat messages handled above.
	 */
	public static Handler getHandler() {
		return s_mainHandler;
	}
	
	/**
	 * 是否已设置个人身体数据
	@return true已设置   false 未设置
	 */
	public static boolean isSetSelfUserInfo() {
		User user = AlarmApplication.getInstance().getLoginUser();
		// Requires a logged-in user, because getLoginUser() is dereferenced directly. Both limits are
		// inclusive: age 16 with height 150 counts as set, while age 15 or height 149 does not.
		if ( user.getAge() >= 16 && user.getHeight() >= 150) {
			return true;
		}
		return false;
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Reads the list from its end, so size-1 is AccountFragment and size-4 is
		// ShowBeautyPicMainFragment; only added fragments can be put, and the keys match the
		// lookups in onCreate.
		if(fragments.get(fragments.size()-1).isAdded()){
			fragmentManager.putFragment(outState, AccountFragment.class.getName(), fragments.get(fragments.size()-1));
		}
		if(fragments.get(fragments.size()-2).isAdded()){
			fragmentManager.putFragment(outState, MsgUserFragment.class.getName(), fragments.get(fragments.size()-2));
		}
		if(fragments.get(fragments.size()-3).isAdded()){
			fragmentManager.putFragment(outState, RankingFragment.class.getName(), fragments.get(fragments.size()-3));
		}
		if(fragments.get(fragments.size()-4).isAdded()){
			fragmentManager.putFragment(outState, ShowBeautyPicMainFragment.class.getName(), fragments.get(fragments.size()-4));
		}
	}

	@Override
	public void onBackPressed() {
		boolean isHandler = false;
		// Only the account page gets a chance to consume the back press first.
		if(viewPager.getCurrentItem() == 3){
			isHandler = fragments.get(3).onBackPressed();
		}
		if(!isHandler){
			// lastPressTime starts at 0, so the first press always shows the hint; a second press
			// within 2000 ms exits. Example: presses at 0 and 1500 ms exit, while a press at 2500
			// ms shows the hint again and restarts the window.
			if((System.currentTimeMillis() - lastPressTime) >= 2000){     
	            Toast.makeText(this, "再按一次退出晒美", Toast.LENGTH_SHORT).show();  
	            lastPressTime = System.currentTimeMillis();
	        }else{  
	        	AlarmApplication.getInstance().exit();
				isActive = false;
	        } 
		}
	}
	
	/**
	 * Checks only the matching button; the RadioGroup unchecks the others and calls
	 * onCheckedChanged, which points the pager at the page already shown.
	 */
	private void changeSelected(int radionId){
		for(int id : radioButtomIds){
			RadioButton rd = (RadioButton) radioGroup.findViewById(id);
			if(radionId == id) {
				rd.setChecked(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each bottom button selects its page and top bar; messages and account both use the
		// normal title.
		switch (checkedId) {
		case R.id.msg:
			viewPager.setCurrentItem(2);
			showTopBar(NORMAL);
			break;
		case R.id.alarmLobby:
			viewPager.setCurrentItem(0);
			showTopBar(ALARM);
			break;
		case R.id.charmRanking:
			viewPager.setCurrentItem(1);
			showTopBar(RANKING);
			break;
		case R.id.account:
			viewPager.setCurrentItem(3);
			showTopBar(NORMAL);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Runs after both swipes and tab taps, keeping title, radio button, currentIndex and top
		// bar in step with the page.
		changeTitle(position);
		changeSelected(radioButtomIds[position]);
		currentIndex =  position;
		if(position == 2){
			MsgUserFragment msgUserFragment = (MsgUserFragment)fragments.get(position);
			msgUserFragment.updateTopView();
		}else if(position == fragments.size()-1){//account
			AccountFragment accountFragment =(AccountFragment)fragments.get(position);
			accountFragment.getUserInfo();
		}
		if(position==1){
			showTopBar(RANKING);
		}else if(position==0){
			showTopBar(ALARM);
		}else{
			showTopBar(NORMAL);
		}
	}
	
	private void changeTitle(int selectedPositon){
		switch(selectedPositon){
		case 0:
			// Only pages 0 and 3 clear the title button texts; page 3 also gets the settings
			// drawable.
			initTitleBar(R.string.limitShowTitle, false, 0);
			baseback.setText("");
			baseBtn.setText("");
			break;
		case 1:
			initTitleBar(R.string.charm_lst_title, false, 0);
			break;
		case 2:
			initTitleBar(R.string.msglist_desc, false, 0);
			break;
		case 3:
			initTitleBar(R.string.me_Title, false, R.drawable.account_setting_btn_selector);
			baseback.setText("");
			baseBtn.setText("");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Any handled click hides the guide overlay, including a click on the overlay itself.
		if(guideView != null){
			guideView.setVisibility(View.GONE);
		}
		// The title buttons act on whichever page is showing, so each fragment defines its own
		// left and right actions.
		MainViewFragment mainViewFragment = fragments.get(viewPager.getCurrentItem());
		Intent intent = null;
		switch(v.getId()){
		case R.id.publish_alarm:
			//视频录制
			intent = new Intent();
			intent.setClass(MainUi2.this, FFmpegRecorderActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.baseback:
			mainViewFragment.onLeftButtonClick();
			break;
		case R.id.baseEnter:
			mainViewFragment.onRightButtonClick();
			break;
		case R.id.main_publish:
			StatService.onEvent(this, "alarmListFragment_record_video", "视频录制");
			SelfIePublishUtil.showPublishChoose(this);
			break;
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result only shows the optional "error" extra and stops there.
		if (resultCode == RESULT_CANCELED) {
			if (data != null) {
				String error = data.getStringExtra("error");
				if (!StringUtil.isEmptyString(error)) {
					showInfoDialog(error);
				}
			}
			return;
		}
		// Photo flow: a gallery pick stores its URI then opens the crop, a camera shot opens the
		// crop, and the crop result opens ImgSelfIePulishUI with the path of the last stored URI.
		if (requestCode == ImgUploadUtil.ACT_RES_LOCAL_PHOTOS) {
			if (data != null && data.getData() != null) {
				ImgUploadUtil.setCamaraUri(data.getData());
			}
			ImgUploadUtil.showCropImage(MainUi2.this, 1);
		}
		if (requestCode == ImgUploadUtil.ACT_RES_CROP_PHOTOS) {
			Intent intent = new Intent(MainUi2.this,
					ImgSelfIePulishUI.class);
			intent.putExtra("imgPath", ImgUploadUtil.getLastCamaraUri()
					.getPath());
			startActivity(intent);
		}
		if (requestCode == ImgUploadUtil.ACT_RES_CAMERA_PHOTOS) {
			ImgUploadUtil.showCropImage(MainUi2.this, 1);
		}
		
		if (requestCode == SelfIePublishUtil.ACT_RES_LOCAL_VIDEO){
			if (data != null && data.getData() != null) {
				// A path that cannot be resolved to a file ends the flow silently.
				strVideoPath = FileUtil.getFilePath(MainUi2.this, data.getData());
				if (strVideoPath != null) {
					getSixCapture();
				}
			}
		}
	}
	
	private void showInfoDialog(String message) {
		showAlertDialog(null, message, null, null, true);
	}
	
	private String strVideoPath;
	private ProgressDialog progressDialog;
	private int videoLength;
	private PictureHandler pictureHandler;


	/**
	 * Returns false when the source cannot be opened, the path does not end in ".mp4", or the
	 * duration is outside 3 to 60 seconds; true means frame capture has started. A missing
	 * duration counts as 3 seconds. Example: "45000" ms gives 45 and is accepted, "2500" gives 2
	 * and "61000" gives 61, both rejected.
	 */
	private boolean getSixCapture() {
		boolean result = true;
		final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(strVideoPath);
		} catch (Exception e) {
			return false;
		}
		
		if (!strVideoPath.endsWith(".mp4")){
			Toast.makeText(MainUi2.this,"请选择mp4视频文件哦~",Toast.LENGTH_SHORT).show();
			result = false;
		}else{
			String time = (mediaMetadataRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			final int second;
			if ( time == null ) {
				second = 3;
			}else{
				second = Integer.valueOf(time) /1000;
			}
			videoLength = second;
			if (second <= 60 && second >= 3) {
				progressDialog = ProgressDialog.show(MainUi2.this, null, 
						getResources().getString(R.string.loading_hint));
				final int videoSeconds = second;
				// Captures six frames: at whole seconds 0 to 5 when the video lasts at least 6
				// seconds, otherwise at 0, 0.5 up to 2.5 seconds. Times are in microseconds, and
				// OPTION_CLOSEST_SYNC takes the nearest sync frame.
				new Thread() {
					public void run() {
						// The list is reused between videos, so earlier paths are dropped before
						// new frames are added.
						imgs.clear();
						for (int i=0; i<6; i++) {
							Bitmap bitmap = mediaMetadataRetriever
									.getFrameAtTime(
											(long) ((videoSeconds >= 6 ? 1.0 : 0.5) * (i * 1000 * 1000)),
											MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	
							String pathImg = Util.createImagePath(MainUi2.this);
							try {
								FileOutputStream fos = new FileOutputStream(pathImg);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
								// A path is added only after its JPEG is written, so a failed
								// frame leaves fewer than six entries.
								imgs.add(pathImg);
							} catch (Exception e) {
								e.printStackTrace();
							}
	
							if (bitmap != null && !bitmap.isRecycled())
								bitmap.recycle();
						}
						// Posting to pictureHandler moves the dialog dismissal and the activity
						// start back to the main thread.
						pictureHandler.sendEmptyMessage(Constant.MainWhat.PICTURE_HANDLER_OVER);
	
					}
				}.start();
			}else{
				Toast.makeText(MainUi2.this,"视频要在3-60秒之间哦~",Toast.LENGTH_SHORT).show();
				result = false;
			}
		}
		return result;
	}
	
	private ArrayList<String> imgs = new ArrayList<String>();
	private RankingFragment rankingFragment;
	
	/**
	 * Completes the video flow: it closes the progress dialog and opens VideoPublishUi with the
	 * video path, frame paths, type 3 and length in seconds.
	 */
	private class PictureHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case Constant.MainWhat.PICTURE_HANDLER_OVER:
				progressDialog.dismiss();
				progressDialog = null;
				Intent intent = new Intent(MainUi2.this,VideoPublishUi.class);
				intent.putExtra("videoUrl", strVideoPath);
				intent.putStringArrayListExtra("videoImgs", imgs);
				intent.putExtra("type",3);
				intent.putExtra("videoLength", videoLength);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Serves pages straight from fragments; POSITION_UNCHANGED tells the pager the page set never
	 * changes after setup.
	 */
	private class MainUIAdapter extends FragmentStatePagerAdapter{

		public MainUIAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_UNCHANGED;
		}
		
		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
	
	/**
	 * The page last recorded by onPageSelected; initView sets 1 before any page is selected.
	 */
	public static int currentIndex;
	
	public PagerSlidingTabStrip getRankingtab() {
		return rankingtab;
	}

	public PagerSlidingTabStrip getMyalarmtab() {
		return myalarmtab;
	}
	
	/**
	 * Hidden uses GONE, so the button takes no space in the tab bar.
	 */
	public void setPublish_alarmVisibility(boolean show){
		if(show){
			publish_alarm.setVisibility(View.VISIBLE);
		}else{
			publish_alarm.setVisibility(View.GONE);
		}
	}
	
	/**
	 * NORMAL shows the regular title and hides the container; RANKING and ALARM hide the title and
	 * put the matching prebuilt bar in the container. removeAllViews first keeps only one bar
	 * there and detaches the other. Any other string changes nothing.
	 */
	private void showTopBar(String index) {
		if(index.equals(NORMAL)){
			rankingContainer.setVisibility(View.GONE);
			head_layout.setVisibility(View.VISIBLE);	
		}else if(index.equals(RANKING)){
			head_layout.setVisibility(View.GONE);
			rankingContainer.removeAllViews();
			rankingContainer.addView(rankingTopBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			rankingContainer.setVisibility(View.VISIBLE);
		}else if(index.equals(ALARM)){
			head_layout.setVisibility(View.GONE);
			rankingContainer.removeAllViews();
			rankingContainer.addView(myalarmTopBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			rankingContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Uploads the file under a key of user ID, "/", bucket name, "_", a number from a random UUID
	 * and ".jpg". On success the text after the first "/" of the returned name is sent as the img
	 * parameter of a change-user-info POST; for example "42/b_7.jpg" sends "b_7.jpg". A failed
	 * upload, or a name without "/", shows a toast.
	 */
	private void uploadPhoto(String filePath) {
		FileUploadTask task = new FileUploadTask(new FileUploadTask.FileUploadCb() {

			@Override
			public void execFileUploadCb(boolean result, String errStr,
					String outUrlFileName) {
				if (result) {
					int pos = outUrlFileName.indexOf("/");
					if (-1 != pos) {
						String shortName = outUrlFileName.substring(pos + 1);
						StringBuffer strBuf = new StringBuffer(Url.getUri(Url.CHANGE_USERINFO));
						if (shortName != null)
							strBuf.append("&img=" + shortName);
						new MbmAsyncTask(0, RestfulHelper.RequestMethod.POST, null)
								.execute(strBuf.toString());
					} else {
						Toast.makeText(MainUi2.this, "头像上传失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(MainUi2.this, "头像上传失败", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void publishProgress(long ht, long to) {
			}
		});
		StringBuilder key = new StringBuilder();
		// Dereferences the login user directly, so a user must be logged in.
		key.append(AlarmApplication.getInstance().getLoginUser().getUserID())
				.append("/").append(AlarmApplication.getInstance().getS3BucketName())
				.append("_");
		UUID randomUUID = UUID.randomUUID();
		key.append(Math.abs(randomUUID.hashCode())).append(".jpg");
		task.runTask(filePath, key.toString());
	}
}
