/*
 * Shows the signed-in user's account page (name, head image, fan count, charm, consumption and
 * coin figures) and opens the related screens from its rows. initView builds the views and wires
 * the clickable rows to onClick. initData then copies getUser() into the user field and fills the
 * text; resumeMethod and the home-page entry later read that field. The same refill runs after the
 * settings screen reports modified info and after a GET_USER response reaches handleNetWorkData.
 * When a third-party head image URL is set, a worker thread downloads and caches the image, and
 * the handler then shows it, uploads the file and clears the URL.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.elnera.alarm.R;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.CustomVideosUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.MySelfieVideosUi;
import com.elnera.alarm.ui.activity.PublishingVideoUi;
import com.elnera.alarm.ui.activity.SafeUi;
import com.elnera.alarm.ui.activity.SettingUi;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.ui.activity.UserGiftUi;
import com.elnera.alarm.ui.activity.UsersUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImageUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Description: 账号页面 
 */
public class AccountFragment extends MainViewFragment implements View.OnClickListener {
    private SharedPreferences preferences;

    public static final int REQUEST_FLAG_LOGIN = 9;
    private static final int REQUEST_FLAG_GET_USER = 5;

    private static final int REQUEST_CODE_SETTING = 0;

    /**
     * Static so refreshRedPointVisible can be called without an instance; it holds the view from
     * the most recently run initView and stays null until one has run.
     */
    private static ImageView redPoint;

    /**
     * Filled by initData and by handleNetWorkData; resumeMethod and the home-page click read it,
     * so they need onCreateView to have run first.
     */
    private User user;

    private TextView nameView;
    private ImageView photoView;
    /**
     * Written on the download thread in getThirdImg and read by the handler when message 100
     * arrives.
     */
    private Bitmap thirdHeadImg;
    /**
     * Points to the fixed cache file "thirdImg.jpg" in the image cache directory; each download
     * overwrites it, and the handler then passes it to uploadPhoto.
     */
    private File thirdHeadImgFilePath;

    private TextView playCount;
    private TextView charmValue;
    private TextView tuhaoValue;
    private TextView cyCount;

    private View bandingBar;
    private View headLayout;

    
    // 页面切换布局
    private FrameLayout  contentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.account_ui_fragment, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        preferences = AlarmApplication.getInstance().getSettings();

        photoView = (ImageView) view.findViewById(R.id.photo);
        headLayout = view.findViewById(R.id.headLayout);
        playCount = (TextView) view.findViewById(R.id.playCount);
        charmValue = (TextView) view.findViewById(R.id.charmValue);
        tuhaoValue = (TextView) view.findViewById(R.id.tuhaoValue);
        headLayout.setOnClickListener(this);
        
        nameView = (TextView) view.findViewById(R.id.nameView);

        bandingBar = view.findViewById(R.id.bandingBar);
        bandingBar.setOnClickListener(this);
        
        
        view.findViewById(R.id.fansCountlayout).setOnClickListener(this);
        
        // The content block is inflated without a parent and attached to contentLayout below; its
        // clickable children route to this fragment's onClick.
        View contentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.account_ui_female_layout, null);

        cyCount = (TextView) contentView.findViewById(R.id.cyCount);
        contentView.findViewById(R.id.mycyTitle).setOnClickListener(this);
        contentView.findViewById(R.id.charmStore).setOnClickListener(this);
        contentView.findViewById(R.id.getVideoCount).setOnClickListener(this);
        contentView.findViewById(R.id.selfVideoCount).setOnClickListener(this);
        contentView.findViewById(R.id.publisingCount).setOnClickListener(this);
        contentView.findViewById(R.id.myfansCount).setOnClickListener(this);
        contentView.findViewById(R.id.myGiftTitleLayout).setOnClickListener(this);
        contentView.findViewById(R.id.myConcernCount).setOnClickListener(this);
        contentLayout =(FrameLayout) view.findViewById(R.id.contentLayout);
        // Clearing first leaves the inflated block as contentLayout's only child each time the
        // view is created.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
        
        redPoint = (ImageView) contentView.findViewById(R.id.redPointView);
    }
    
    /**
     * Does nothing until initView has set redPoint. INVISIBLE, unlike GONE, keeps the dot's space
     * in the layout, so hiding it does not shift its neighbours.
     */
    public static void refreshRedPointVisible(boolean isVisible){
        if(redPoint != null){
            if(isVisible){
                redPoint.setVisibility(View.VISIBLE);
            }else{
                redPoint.setVisibility(View.INVISIBLE);
            }
        }else
            return;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void resumeMethod() {
        // The bar stays shown while the config flag is 0 and is removed otherwise; user is set by
        // initData in onCreateView, so this must run after the view exists.
        if (user.getConfig().getIsChangePwd() == 0) {
            bandingBar.setVisibility(View.VISIBLE);
        } else {
            bandingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void pauseMethod() {
        
    }

    /**
     * Replaces user with getUser() on every call, so a user assigned just before (as in
     * handleNetWorkData) is displayed only through what getUser() then returns.
     */
    public void initData() {
        user = getUser();
        initContentText();
    }

    /**
     * Fills the format string's placeholder with the user ID and queues a GET request under
     * REQUEST_FLAG_GET_USER; the response comes back through handleNetWorkData with that flag.
     */
    public void getUserInfo() {
        // userID
        String url = Url.getUri(Url.GET_USER_INFO);
        url = String.format(url, getUser().getUserID());
        addAsyncTack(REQUEST_FLAG_GET_USER, url, RestfulHelper.RequestMethod.GET);
    }

    private void initContentText() {
        nameView.setText(user.getUname());
        // A pending third-party URL takes priority: that image is downloaded instead of the normal
        // head image until the handler clears the URL.
        if (!StringUtil.isEmptyString(AlarmApplication.getInstance().getThirdPlatHeadImgUrl())) {
            getThirdImg();
        } else {
            // Builds the path as user ID, separator, image name; for user ID 42 and image "a.jpg"
            // on Android this gives "42/a.jpg".
            loadHeadImage(user.getUserID() + File.separator + user.getImg(), photoView, 1);
        }
        // The playCount view shows the fans count; the next three show glamour, consumed currency
        // and VIP currency.
        playCount.setText(String.valueOf(user.getFansCount()));
        charmValue.setText(String.valueOf(user.getGift().getGlamour()));
        tuhaoValue.setText(String.valueOf(user.getGift().getConsumeCurrency()));
        cyCount.setText(
                String.valueOf(user.getVip().getCurrency()));
    }

    @Override
    public void onRightButtonClick() {
        // 跳转到设置界面
        StatService.onEvent(getActivity(), "accountFragment_settingUI", "设置");
        // The request code lets onActivityResult recognise the settings result.
        startActivityForResult(new Intent(getActivity(), SettingUi.class), REQUEST_CODE_SETTING);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every click, before the switch picks a target screen by
        // view ID.
        super.onClick(v);
        Intent intent = null;
        switch (v.getId()) {
            case R.id.mycyTitle:
                // 跳转到我的金币界面
                StatService.onEvent(getActivity(), "accountFragment_ticketUI", "我的金币");
                intent = new Intent(getActivity(), TicketUi.class);
                intent.putExtra("isShowExchange", true);
                startActivity(intent);
                break;
            
            case R.id.myGiftTitleLayout:
                // 跳转到我的礼物界面
                StatService.onEvent(getActivity(), "accountFragment_myGift", "我的礼物");
                intent = new Intent(getActivity(), UserGiftUi.class);
                Bundle bundle = new Bundle();
                bundle.putInt("userID", getUser().getUserID());
                bundle.putString("uname", getUser().getUname());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
                
            case R.id.charmStore:
                // 跳转到魅力商城
                StatService.onEvent(getActivity(), "accountFragment_charmStore", "魅力商城");
                // The format string is filled with the login email and then the login password, in
                // that order, to build the page address.
                String shareUrl = Url.getShareUri(Url.MEILIT_STORE, 80);//魅力商城 物理地址
                WebViewUi.startThisActivity(getActivity(), "魅力商城", 
                        String.format(shareUrl, AlarmApplication.getInstance().getLoginEmail(),
                                AlarmApplication.getInstance().getLoginPwd()));
                break;
                
            case R.id.selfVideoCount:
                // 跳转到我的视频
                StatService.onEvent(getActivity(), "accountFragment_buyVideos", "购买的视频");
                startActivity(new Intent(getActivity(), MySelfieVideosUi.class));
                break;
            case R.id.getVideoCount:
                // 跳转到求定做的视频
                StatService.onEvent(getActivity(), "accountFragment_customVideos", "求定制的视频");
                intent = new Intent(getActivity(), CustomVideosUi.class);
                startActivity(intent);
                break;
            case R.id.myConcernCount:
                // 我的关注
                intent = new Intent(getActivity(), UsersUi.class);
                intent.putExtra("type", 2);
                intent.putExtra("userId", getUser().getUserID());
                intent.putExtra("titleResId", R.string.attention_title);
                startActivity(intent); 
                break;
            // The fans row in the content block and the fans layout in the header both lead to the
            // same list.
            case R.id.myfansCount:
            case R.id.fansCountlayout:
                StatService.onEvent(getActivity(), "accountFragment_myFans", "我的粉丝");
                intent = new Intent(getActivity(), UsersUi.class);
                intent.putExtra("type", 1);
                intent.putExtra("userId", getUser().getUserID());
                intent.putExtra("titleResId", R.string.fans_title);
                startActivity(intent);
                break;
                
            case R.id.publisingCount:
                //隐藏红点
                redPoint.setVisibility(View.INVISIBLE);
                MainUi2.redPointView.setVisibility(View.INVISIBLE);
                //发布中的视频
                startActivity(new Intent(getActivity(), PublishingVideoUi.class));
                break;
                
            case R.id.bandingBar:
                //跳转到安全设置界面
                intent = new Intent(getActivity(), SafeUi.class);
                startActivity(intent);
                break;
                
            case R.id.headLayout:
                //跳转到用户详情界面
                intent = new Intent(getActivity(), HomePageUi.class);
                // Uses the user field, unlike the other cases, which call getUser().
                intent.putExtra("userID", this.user.getUserID());
                startActivity(intent);
                StatService.onEvent(getActivity(), "accountFragment_homepageUI", "前往用户详情界面");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 is Activity.RESULT_CANCELED, so a cancelled settings screen changes
        // nothing.
        if (resultCode == 0)
            return;
        switch (requestCode) {
            case REQUEST_CODE_SETTING: // 设置界面返回
                if (data != null) {
                    // The two extras are checked independently; a result with both set refreshes
                    // the page and then finishes the host activity.
                    if (data.getBooleanExtra("modifyInfo", false)) {
                        initData();
                    }
                    if (data.getBooleanExtra("isLogout", false)) {
                        // 退出登录
                        getActivity().finish();
                    }
                }
                break;
        }
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // Responses that are empty, that arrive after the fragment is detached, or whose JSON code
        // is not 0 are all dropped.
        if (StringUtil.isEmptyString(result) || getActivity() == null)
            return;
        int resultCode = JsonUtil.getCode(result);
        if (resultCode != 0)
            return;
        switch (requestFlag) {
            case REQUEST_FLAG_GET_USER:
                // The user object sits under the "user" key; if it cannot be parsed into User, the
                // page keeps its current data.
                String dataString = JsonUtil.getString(result, "user");
                Object resultObject = JsonUtil.json2bean(dataString, User.class);
                if (resultObject != null) {
                    user = (User) resultObject;
                    // 更新缓存
                    AlarmApplication.getInstance().setUser(user,null);
                    initData();
                }
                break;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so handleMessage runs there
     * and can touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by getThirdImg only after the image has been decoded and written to
                // thirdHeadImgFilePath.
                case 100:
                    // 获取第三方头像
                    if (thirdHeadImg != null) {
                        photoView.setImageBitmap(thirdHeadImg);
                    }
                    // 上传头像
                    uploadPhoto(thirdHeadImgFilePath.getAbsolutePath());
                    // Clearing the URL makes later initContentText calls use loadHeadImage instead
                    // of downloading again.
                    AlarmApplication.getInstance().setThirdPlatHeadImgUrl(null);
                    break;
            }
        }
    };

    /**
     * 获取第三方头像
     */
    private void getThirdImg() {
        // Network I/O runs off the main thread. On a bad URL or an IOException the stack trace is
        // printed, no message is sent and the URL stays set, so the next initContentText tries
        // again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL imgUrl = null;
                try {
                    imgUrl = new URL(AlarmApplication.getInstance().getThirdPlatHeadImgUrl());
                    try {
                        //根据图片路径创建URL链接对象 
                        HttpURLConnection urlConn = (HttpURLConnection) imgUrl
                                .openConnection();
                        //为连接创建HttpURLConnection对象 
                        urlConn.connect();
                        //打开远程连接，连接web上面的文件  
                        String filepath = FileUtil.getImageCachePath().getAbsolutePath();
                        thirdHeadImgFilePath = new File(filepath, "thirdImg.jpg");
                        InputStream is = urlConn.getInputStream();
                        //结果数据获取到输人流中 
                        if (is != null) {
                            // decodeStream returns null for data it cannot decode; the handler
                            // checks for that before showing the image.
                            thirdHeadImg = BitmapFactory.decodeStream(is);
                            //结果数据转换成图片数据 
                            ImageUtil.saveBitmapToCache(thirdHeadImg, thirdHeadImgFilePath.toString(), 80, false);
                            handler.sendEmptyMessage(100);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uploads the file under the remote name made of user ID, "/", and the stored third-party
     * image name. Progress is ignored, and the stored name is cleared once the upload reports,
     * whatever its result.
     */
    private void uploadPhoto(String filePath) {
        FileUploadTask task = new FileUploadTask(new FileUploadTask.FileUploadCb() {
            @Override
            public void publishProgress(long progress, long total) {
            }

            @Override
            public void execFileUploadCb(boolean result, String error, String path) {
                AlarmApplication.getInstance().setThirdPlatHeadImgAliName(null);
            }
        });
        task.runTask(filePath, AlarmApplication.getInstance().getLoginUser().getUserID()  + "/" + AlarmApplication.getInstance()
                .getThirdPlatHeadImgAliName());
    }
}
