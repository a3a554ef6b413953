/*
 * Runs a one-to-one chat screen with the user whose id arrives as the "keyID" intent extra. Stored
 * messages are read from MessageInfoService in pages of 20 into listMsg, which
 * ChatMessageListAdapter renders. Live messages, offline batches and upload progress all arrive as
 * messages on chatHandler, which onResume registers with MessageManager and
 * NetWorkBroadcastReceiver and onDestroy clears. Every outgoing text, face, voice, image or video
 * message passes through sendTotalMessage: it is saved locally and shown first, then either sent
 * at once or, for file types, uploaded through FileUploadTask and sent from the upload callback.
 * The input bar switches between keyboard, face panel, plus menu and hold-to-record modes using
 * string tags on rightBtn and switch_keyboard_btn, and blacklist and report requests go out
 * through addAsyncTack and return in handleNetWorkData.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.alarm.broadcast.ScreenActionReceiver;
import com.elnera.alarm.broadcast.ScreenActionReceiver.OnScreenListener;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.methods.VideoUploadHelper;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.ChatMsg;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.service.UserService;
import com.elnera.alarm.socket.MessageManager;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.adapter.ChatMessageListAdapter;
import com.elnera.alarm.ui.adapter.FaceAdapter;
import com.elnera.alarm.ui.view.FaceScrollLayout;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.ui.view.MyMediaPlayer;
import com.elnera.alarm.ui.view.MyRelativeLayout;
import com.elnera.alarm.ui.view.PageControlView;
import com.elnera.alarm.util.AudioRecorder;
import com.elnera.alarm.util.DataLoading;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImageUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.RecordAnim;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Long presses on list rows open the copy or delete menu, and keyboard size changes reported by
 * MyRelativeLayout scroll the list to the newest message. Button clicks are routed through the
 * onClick override, which first calls the BaseFragment version.
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,MyRelativeLayout.OnKeyBoardChangeListener{
    // 送礼请求码
    private final static int RESULT_SEND_GIFT = 3;
    public static final int RESULT_BUY_VIP = 5;
    public final static int RESULT_GO_TO_GANG_VIEW = 6;
    public final static int RESULT_GO_BREAK_ICE = 7;
    /**
     * The RESULT_ codes and REQUEST_CODE_SEND_VIDEO are request codes for startActivityForResult
     * and are matched only in onActivityResult. The REQUEST_ codes below tag network calls and are
     * matched only in handleNetWorkData, so equal numbers across the two groups are read by
     * different dispatchers.
     */
    private final static int RESULT_PHOTO = 0;
    private final static int RESULT_CAMETA = 1;
    private final static int RESULT_RECORDER = 2;
    private final static int RESULT_VIDEO = 4;

    //私密视频发送成功,回调的requestCode
    private static final int REQUEST_SEND_PRIVATE_VIDEO = 0;
    private static final int REQUEST_PAY_PRIVATE_VIDEO = 1;
    //加入黑名单
    private static final int REQUEST_GET_FORBID = 3;
    private static final int REQUEST_GET_REPORT = 4;
    private static final int REQUEST_GET_RECOVER = 5;

    /**
     * Looked up by keyID in initData. It supplies the title text and the extras for the gift and
     * custom-request screens, so those clicks rely on initData having run first.
     */
    private BaseUserInfo user;
    private MessageInfoService messageInfoService;

    /**
     * The recording dialog created in showVoiceDialog. It is dismissed either when the button is
     * released (stopRecordEvent) or when the recorder reports a timeout (handler case 13),
     * whichever runs first.
     */
    private Dialog voiceBuilder;

    private View requestCustom;

    private View newMsgView;

    /**
     * Id of the chat partner. initView reads it from the activity intent and onNewIntent replaces
     * it. A value of 0 or less makes initView finish the activity without wiring any listeners.
     */
    private int keyID;

    /**
     * The same list instance is handed to the adapter's constructor, so every change here must be
     * followed by notifyDataSetChanged. onDestroy sets it to null, which is why the refresh
     * helpers check it first.
     */
    private List<ChatMessageInfo> listMsg = new ArrayList<>();

    /**
     * Output file for the camera capture. It is set before ACTION_IMAGE_CAPTURE is launched and
     * read back in the RESULT_CAMETA branch. The RESULT_PHOTO branch declares its own local
     * variable with the same name and does not touch this field.
     */
    private String picFilePath = "";

    private View picBtn;
    private View switch_keyboard_btn;
    private View chat_plus_btn;
    private EditText message;
    private MyListView chatMessageListView;
    private ChatMessageListAdapter chatMessageListAdapter;

    private View rightBtn;
    private View chatToRecordBtn;
    private View chat_menu_layout;
    private View chat_photo_btn;
    private View sendGiftBtn;
    private View sendVideoBtn;
    private View mainView;
    private LinearLayout msgButtomLayout;
    private RadioGroup bottomFaceTabGroup;

    protected LinearLayout myFacelayout;// 显示表情
    private FaceScrollLayout mScrollLayout = null;// 表情滚动layout
    private PageControlView pageControl = null;// 表情滚动条布局
    private DataLoading dataLoad = null;// 表情的滚动条图标布局
    /**
     * Both are rebuilt by initFace for the selected face set. FaceListener maps a grid cell back
     * to resIDs through the 1-based "name" value stored in each cell map.
     */
    private Map<String, Integer> face;
    private ArrayList<Integer> resIDs = null;
    /**
     * The active voice recorder, replaced on every press of the record button. stopRecordEvent and
     * handler case 13 read its file path and length.
     */
    private AudioRecorder mr;

    /**
     * Tags are compared with == and != (by reference), so any code that sets a tag must use these
     * exact constants and not an equal string built elsewhere.
     */
    private final String TAG_KEYBOARD = "keyboard";
    private final String TAG_FACE = "face";
    private final String TAG_SEND = "send";
    private final String TAG_RECORD = "record";
    private final String TAG_CANCEL_RECORD = "cancel_record";

    /**
     * Number of messages currently in listMsg. It also serves as the offset of the next older page
     * that GetDataTask reads, so every path that adds messages resets it to listMsg.size().
     */
    private Integer start = 0;// 显示时的开始条数
    /**
     * Page size for the first load and for the gift refresh in onActivityResult.
     */
    private Integer result = 20;// 一共显示的条数
    // 语音的状态
    private Integer voiceState = 0;
    private Integer voiceOutTime = 0;

    /**
     * Filled by the uploadPrivateVideo callback with the uploaded object names. handleNetWorkData
     * reads them when building the private-video message.
     */
    private String uploadImgName = "";
    private String uploadVideoName = "";
    private String privateVideoUrl = "";

    //录制小视频返回的requestCode
    private static final int REQUEST_CODE_SEND_VIDEO = 0x000B;

    /**
     * Lazily parsed copy of the stored blacklist. Use getBlackList before the field;
     * handleNetWorkData uses the field directly and relies on initData having filled it already.
     */
    private JSONArray blackList;

    /**
     * initView reads keyID before the check below, so initData runs only when a valid partner id
     * was supplied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.singlechat, container, false);
        initView(view);
        if (keyID > 0) {
            initData();
        }
        return view;
    }

    /**
     * Finds the views, reads keyID and, when it is valid, attaches the adapter, the list listeners
     * and every input-bar listener. The title widgets baseback and baseBtn and initTitleBar come
     * from BaseFragment.
     */
    private void initView(View view) {
        initTitleBar(0, true, 0);
        baseback.setText("");
        baseback.setBackgroundResource(R.drawable.btn_left_selector);
        baseBtn.setVisibility(View.VISIBLE);

        picBtn = view.findViewById(R.id.chat_pic_btn);
        chat_photo_btn = view.findViewById(R.id.chat_photo_btn);
        switch_keyboard_btn = view.findViewById(R.id.switch_keyboard_btn);
        message = (EditText) view.findViewById(R.id.message);
        chatToRecordBtn = view.findViewById(R.id.chat_torecord_btn);
        rightBtn = view.findViewById(R.id.rightBtn);
        rightBtn.setTag(TAG_RECORD);
        myFacelayout = (LinearLayout) view.findViewById(R.id.myfaceLayout);
        mScrollLayout = (FaceScrollLayout) view.findViewById(R.id.ScrollLayoutTest);
        pageControl = (PageControlView) view.findViewById(R.id.pageControl);
        dataLoad = new DataLoading(mScrollLayout);
        bottomFaceTabGroup = (RadioGroup)view.findViewById(R.id.bottomFaceTabGroup);
        chatMessageListView = (MyListView) view.findViewById(R.id.formclient_listview);
        mainView = view.findViewById(R.id.mainView);
        msgButtomLayout = (LinearLayout) view.findViewById(R.id.msgButtomLayout);
        chat_plus_btn = view.findViewById(R.id.chat_plus_btn);
        chat_menu_layout = view.findViewById(R.id.chat_menu_layout);
        sendGiftBtn = view.findViewById(R.id.sendGiftBtn);
        sendVideoBtn = view.findViewById(R.id.videoBtn);
        requestCustom = view.findViewById(R.id.requestCustom);
        newMsgView = view.findViewById(R.id.newMsgView);

        // A missing extra yields 0, which is handled as "no partner" just below.
        keyID = getActivity().getIntent().getIntExtra("keyID", 0);

        if (keyID <= 0) {
            getActivity().finish();
        } else {
            messageInfoService = MessageInfoService.getInstance();
            // The adapter receives chatHandler, so rows can post requests back to this fragment,
            // such as re-uploading a file (handler case 1).
            chatMessageListAdapter = new ChatMessageListAdapter(getActivity(), listMsg,
                    chatHandler, keyID);
            chatMessageListAdapter.setItemViewonTouchListenr(listener);
            chatMessageListView.setAdapter(chatMessageListAdapter);
            chatMessageListView.setOnItemLongClickListener(this);
            chatMessageListView.setonRefreshListener(messageRefreshListener);
            // The two true flags make the image loader pause while the list is dragged and while
            // it is flung, so scrolling does not start image loads for rows that pass by quickly.
            chatMessageListView.setOnScrollListener(new PauseOnScrollListener(imageLoader,true,true,null));
            ((MyRelativeLayout) mainView).setOnKeyBoardChangeListener(this);

            setRecordBtnEvent();
            clickInputMessage();

            chat_plus_btn.setOnClickListener(this);
            sendGiftBtn.setOnClickListener(this);
            sendVideoBtn.setOnClickListener(this);
            requestCustom.setOnClickListener(this);
            newMsgView.setOnClickListener(this);

            picBtn.setOnClickListener(this);
            switch_keyboard_btn.setOnClickListener(this);
            chat_photo_btn.setOnClickListener(this);
            rightBtn.setOnClickListener(this);
            // Returns false so the list still handles its own scrolling and item clicks.
            chatMessageListView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            message.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Shows the send icon while the input holds non-empty text and the voice icon when
                // it is empty. The tag is checked first so the background is not reset on every
                // keystroke.
                @Override
                public void afterTextChanged(Editable s) {
                    // 改变按钮状态事件
                    if (!StringUtil.isEmptyString(s.toString())) {
                        if (rightBtn.getTag() != TAG_SEND) {
                            rightBtn.setTag(TAG_SEND);
                            rightBtn.setBackgroundResource(R.drawable.btn_chat_sent_bg);
                        }
                    } else {
                        if (rightBtn.getTag() != TAG_RECORD) {
                            rightBtn.setTag(TAG_RECORD);
                            rightBtn.setBackgroundResource(R.drawable.btn_voice_selector);
                        }
                    }
                }
            });

            // Each tab rebuilds the face pages. The normal set uses 5 columns and 20 faces per
            // page, and the second set uses 4 columns and 8 per page.
            bottomFaceTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch(checkedId){
                        case R.id.normalFaceTab:
                            initFace(5, 20,0, 0);
                            break;
                        case R.id.secondFaceTab:
                            initFace(4, 8,0, 1);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Prepares the screen for the current keyID. It sets the title from the partner's name, loads
     * the newest page of messages on a worker thread and picks the report button icon from the
     * blacklist. onNewIntent calls it again after clearing the list.
     */
    private void initData() {
        mainView.setBackgroundResource(R.color.message_bg);
        chatMessageListView.setDividerHeight(Utils.dip2px(15));
        user = UserService.getInstance().getUserByUserID(keyID);
        titleView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), user.getUname()));

        chat_photo_btn.setVisibility(View.GONE);
        chat_plus_btn.setVisibility(View.VISIBLE);

        //把UserInfo赋值给要改变的MAP
        chatMessageListAdapter.addUserToMap(user);
        // The database read runs off the UI thread. The result is posted to chatHandler so that
        // listMsg and the adapter are only touched on the main thread.
        new Thread() {
            public void run() {
                final ArrayList<ChatMessageInfo> tempList = messageInfoService.getMsgAll(keyID,
                        0, result, false);
                if (tempList != null) {
                    final int size = tempList.size();
                    start = size;
                    chatHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty first page leaves the list as it is. refreshList with
                            // isclearFirst true then replaces any rows that were shown before.
                            if (size > 0) {
                                refreshList(tempList, true, true);
                            }
                        }
                    });
                }
            }

            ;
        }.start();

        // The icon shows whether the partner is already blacklisted. The same test in
        // onRightButtonClick decides whether the button offers recovery or reporting.
        if(getBlackList().contains(keyID)){
            baseBtn.setBackgroundResource(R.drawable.mbm_report);
        }else{
            baseBtn.setBackgroundResource(R.drawable.mbm_report_pressed);
        }
    }

    /**
     * A blacklisted partner gets a confirm dialog that removes them from the blacklist; any other
     * partner gets the report menu.
     */
    @Override
    public void onRightButtonClick() {
        if(getBlackList().contains(keyID)){
            cancalReportDialog(keyID);
        }else{
            showReportDialog(keyID);
        }
    }

    /**
     * Confirming the dialog sends the recover request. The blacklist entry is removed only when
     * that request succeeds, in handleNetWorkData.
     */
    private void cancalReportDialog(final int userID){
        showInfoDialog(getString(R.string.in_user_blacklist_desc), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recoverUser(userID);
                dialog.dismiss();
            }
        },true,true);
    }

    /**
     * Item 0 blacklists the user directly and item 1 opens the list of report reasons. Any other
     * index closes nothing and does nothing.
     */
    private void showReportDialog(final int userID) {
        String[] reportAerr = getResources().getStringArray(R.array.reportList);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setItems(reportAerr,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            forbidUser(userID);
                            dialog.dismiss();
                            dialog.cancel();
                        } else if (which == 1) {
                            showReportTypeDialog(userID);
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Fills the partner id into the URL template and sends a GET tagged REQUEST_GET_FORBID. On
     * success handleNetWorkData adds keyID to the blacklist and saves it.
     */
    private void forbidUser(int userID) {
        String url = Url.getUri(Url.GET_FORBID);
        url = String.format(url, userID);
        addAsyncTack(REQUEST_GET_FORBID, url, RestfulHelper.RequestMethod.GET);
    }


    /**
     * The chosen index is shifted by one before it is sent, so the first reason in the list goes
     * out as type 1.
     */
    private void showReportTypeDialog(final int userID) {
        String[] reportAerr = getResources().getStringArray(R.array.reportType);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setItems(reportAerr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportUser(userID, which + 1);
            }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The report URL template takes two arguments, the user id and then the reason type. A
     * successful report also adds the user to the local blacklist in handleNetWorkData.
     */
    private void reportUser(int userID, int type) {
        String url = Url.getUri(Url.BLACKLIST_URL);
        url = String.format(url, userID, type);
        addAsyncTack(REQUEST_GET_REPORT, url, RestfulHelper.RequestMethod.GET);
    }

    /**
     * On success handleNetWorkData removes keyID from blackList and restores the normal report
     * icon.
     */
    private void recoverUser(int userID) {
        String url = Url.getUri(Url.GET_RECOVER);
        url = String.format(url, userID);
        addAsyncTack(REQUEST_GET_RECOVER, url, RestfulHelper.RequestMethod.GET);
    }

    /**
     * Parsed once from the stored string and then kept for the life of the fragment.
     * handleNetWorkData changes this in-memory copy and writes it back with saveBlackList.
     */
    private JSONArray getBlackList(){
        if(blackList == null){
            blackList = JSONArray.parseArray(LoginRegResponseUtil.getInstance().getBlackList());
        }
        return blackList;
    }

    /**
     * Registering here routes incoming messages for keyID, and network change notices, to
     * chatHandler while the screen is shown. onDestroy clears both registrations.
     */
    @Override
    public void onResume() {
        super.onResume();
        MessageManager.getInstance().setMessageHandler(chatHandler, keyID);
        NetWorkBroadcastReceiver.setHandler(chatHandler);
    }

    @SuppressWarnings("unchecked")
    private void refreshList(List<ChatMessageInfo> newList, boolean isclearFirst, boolean isJump) {
        // Messages posted to the handler or from the loader thread can arrive after onDestroy has
        // set listMsg to null; this guard turns those calls into no-ops.
        if (chatMessageListAdapter == null || chatMessageListView == null || listMsg == null) {

        } else {
                if (isclearFirst)
                    listMsg.clear();
                if (newList != null) {
                    listMsg.addAll(newList);
                    start = listMsg.size();
                }
                chatMessageListAdapter.notifyDataSetChanged();
                if (isJump)
                    chatMessageListView.setSelection(start);
        }
    }

    /**
     * Used for a single message the user has just sent, so unlike the list version it always
     * scrolls to the bottom.
     */
    private void refreshList(ChatMessageInfo newMessageInfo, boolean isclearFirst) {
        if (chatMessageListAdapter == null || chatMessageListView == null || listMsg == null) {

        } else {
            if (isclearFirst)
                listMsg.clear();
            if (newMessageInfo != null) {
                listMsg.add(newMessageInfo);
                start = listMsg.size();
            }
            chatMessageListAdapter.notifyDataSetChanged();
            chatMessageListView.setSelection(start);
        }
    }

    /**
     * 当消息到来时显示newMsgview
     */
    private void showNewMsgView() {
        newMsgView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏newMsgView
     */
    private void hideNewMsgView() {
        newMsgView.setVisibility(View.GONE);
    }

    /**
     * 录制语音按钮的点击事件
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setRecordBtnEvent() {
        // Pressing the button starts a recording and shows the recording dialog, and releasing it
        // stops and sends. Returning true consumes the press so the matching ACTION_UP reaches
        // this listener.
        chatToRecordBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("action:" + event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false when storage is unavailable means the gesture is not
                        // claimed, so no recording starts and the release is not seen here.
                        if (!FileUtil.isHasSdcard()) {
                            Toast.makeText(getActivity(), "内存卡暂时无法使用",
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        // Turning the screen off while recording runs stopRecordEvent, the same as
                        // lifting the finger.
                        ScreenActionReceiver.addScreenListener(onScreenListener);

                        voiceState = 0;
                        voiceOutTime = 0;
                        Constant.ANIM_PLAYING = true;
                        showVoiceDialog();
                        break;

                    case MotionEvent.ACTION_UP:
                        stopRecordEvent();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 结束录音
     */
    private void stopRecordEvent(){
        ScreenActionReceiver.removeScreenListener(onScreenListener);
        if (!FileUtil.isHasSdcard()) {
            return;
        }
        Constant.ANIM_PLAYING = false;
        if (voiceOutTime == 0) {
            mr.stop();
            voiceBuilder.dismiss();
            if (voiceState == 0) {
                // A recording shorter than 1000, as reported by getVoiceLength, is dropped with a
                // toast. It still sets voiceState to -1 below, so it counts as handled.
                if(mr.getVoiceLength() < 1000){
                    Toast.makeText(getActivity(), "录音时间太短，请重录", Toast.LENGTH_SHORT).show();
                }else{
                    sendVoiceFile(mr.path);
                }
                voiceState = -1;
            }
        }
    }

    /**
     * 点击输入框的点击事件
     */
    private void clickInputMessage() {

        // Tapping or focusing the input hides the face panel and the plus menu so they do not open
        // together with the soft keyboard. The face toggle is reset to its face state, so its next
        // click opens the face panel again.
        message.setOnClickListener(new OnClickListener() {

            @Override
            @SuppressLint("ParserError")
            public void onClick(View v) {
                try {
                    // 防止点击表情-和输入法同时打开的情况.
                    if (myFacelayout.getVisibility() == View.VISIBLE) {
                        myFacelayout.setVisibility(View.GONE);
                        switch_keyboard_btn.setTag(TAG_FACE);
                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                    }
                    if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                        chat_menu_layout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        message.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    // 防止点击表情-和输入法同时打开的情况
                    if (myFacelayout.getVisibility() == View.VISIBLE) {
                        myFacelayout.setVisibility(View.GONE);
                        switch_keyboard_btn.setTag(TAG_FACE);
                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                    }
                    if(chat_menu_layout.getVisibility() == View.VISIBLE){
                        chat_menu_layout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Dispatches clicks for the title bar and input bar. rightBtn and switch_keyboard_btn act
     * according to their current tag, not only their id.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.requestCustom:
                StatService.onEvent(getActivity(),"messageUI_requestUI", "求定制");
                Intent requestintent = new Intent(getActivity(), RequestCustomAlarmUi.class);
                requestintent.putExtra("userId", user.getUserID());
                requestintent.putExtra("userName", user.getUname());
                requestintent.putExtra("headImg", user.getImg());
                requestintent.putExtra("sex", user.getSex());
                startActivity(requestintent);
                break;
            // Scrolls to one past the last row, which shows the newest message, and hides the
            // new-message badge that handler case 7 displayed.
            case R.id.newMsgView:
                if (chatMessageListView == null || listMsg == null) {

                } else {
                    chatMessageListView.setSelection(listMsg.size());
                    hideNewMsgView();
                }
                break;
            // Hides the keyboard and the face panel, then toggles the plus menu, so only one
            // bottom panel is visible at a time.
            case R.id.chat_plus_btn:
                Utils.hideIM(message);
                if(myFacelayout.getVisibility() == View.VISIBLE){
                    myFacelayout.setVisibility(View.GONE);
                }
                if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                    chat_menu_layout.setVisibility(View.GONE);
                } else {
                    chat_menu_layout.setVisibility(View.VISIBLE);
                }
                break;
            // A tag of TAG_KEYBOARD means the face panel is open, so the click returns to the
            // keyboard. Any other tag, including no tag on the first click, opens the face panel
            // instead.
            case R.id.switch_keyboard_btn:
                try {
                    // 防止点击+和输入法同时打开的情况.
                    if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                        chat_menu_layout.setVisibility(View.GONE);
                    }

                    if (switch_keyboard_btn.getTag() == TAG_KEYBOARD) {
                        if (myFacelayout.getVisibility() == View.VISIBLE) {
                            myFacelayout.setVisibility(View.GONE);
                        }
                        message.requestFocus();
                        Utils.showIM(message);
                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                        switch_keyboard_btn.setTag(TAG_FACE);
                    } else {
                        Utils.hideIM(message);
                        myFacelayout.setVisibility(View.VISIBLE);
                        // check fires the tab listener only when the checked tab changes, so
                        // initFace is also called directly below to build the normal set when that
                        // tab was already checked.
                        bottomFaceTabGroup.check(R.id.normalFaceTab);
                        message.setVisibility(View.VISIBLE);
                        chatToRecordBtn.setVisibility(View.GONE);
                        initFace(5,20,0, 0);
                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_keyborad_selector);
                        switch_keyboard_btn.setTag(TAG_KEYBOARD);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // rightBtn has three modes selected by its tag: send the typed text, switch to
            // hold-to-record, or cancel recording mode.
            case R.id.rightBtn:
                if (rightBtn.getTag() == TAG_SEND) {
                    try {
                        String msgs=message.getText().toString().trim();
                        // The length limit is checked on the trimmed text while the untrimmed text
                        // is sent. Empty input or more than 250 characters shows a toast, and the
                        // break skips the button reset below.
                        if (StringUtil.isEmptyString(msgs)||msgs.length()>250) {
                            Toast.makeText(getActivity(), "输入的范围只能是0-250个字", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        sendTotalMessage(keyID, 1, message.getText().toString());
                        message.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rightBtn.setTag(TAG_RECORD);
                    rightBtn.setBackgroundResource(R.drawable.btn_voice_selector);
                } else if (rightBtn.getTag() == TAG_RECORD) {
                    message.setVisibility(View.GONE);
                    chatToRecordBtn.setVisibility(View.VISIBLE);
                    switch_keyboard_btn.setVisibility(View.GONE);
                    myFacelayout.setVisibility(View.GONE);
                    myFacelayout.setVisibility(View.GONE);
                    Utils.hideIM(message);
                    rightBtn.setTag(TAG_CANCEL_RECORD);
                    rightBtn.setBackgroundResource(R.drawable.btn_chat_cancel_bg);
                } else if (rightBtn.getTag() == TAG_CANCEL_RECORD) {
                    message.setVisibility(View.VISIBLE);
                    chatToRecordBtn.setVisibility(View.GONE);
                    switch_keyboard_btn.setVisibility(View.VISIBLE);
                    switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                    switch_keyboard_btn.setTag(TAG_FACE);
                    if (StringUtil.isEmptyString(message.getText().toString())) {
                        rightBtn.setTag(TAG_RECORD);
                        rightBtn.setBackgroundResource(R.drawable.btn_voice_selector);
                    } else {
                        rightBtn.setTag(TAG_SEND);
                        rightBtn.setBackgroundResource(R.drawable.btn_chat_sent_bg);
                    }
                }
                break;
            case R.id.chat_pic_btn:
                StatService.onEvent(getActivity(),"messageUI_sendPic", "图片选择");
                photosClick();
                break;
            case R.id.sendGiftBtn:
                StatService.onEvent(getActivity(),"messageUI_buyGift", "送礼物");
                Intent giftIntent = new Intent(getActivity(), BuyGiftUi.class);
                giftIntent.putExtra("userID", user.getUserID());
                giftIntent.putExtra("uname", user.getUname());
                startActivityForResult(giftIntent,RESULT_SEND_GIFT);
                break;
            // The recorder returns the video path and thumbnail paths, which the
            // REQUEST_CODE_SEND_VIDEO branch of onActivityResult sends as a type 12 message.
            case R.id.videoBtn:
                //跳转到小视频录制页，录制完成后返回视频和图片的路径
                Intent intent = new Intent(getActivity(), FFmpegRecorderActivity.class);
                intent.putExtra("type", 4);
                startActivityForResult(intent, REQUEST_CODE_SEND_VIDEO);
                break;
        }
    }

    /**
     * Returns RESULT_OK with an empty intent. onBackPressed, by contrast, also returns keyID.
     */
    @Override
    public void onLeftButtonClick() {
        super.onLeftButtonClick();
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Back closes the face panel first, then the plus menu, and only then finishes with keyID in
     * the result. Every branch returns true, so the back press always counts as handled here.
     */
    @Override
    public boolean onBackPressed() {

        if (myFacelayout.getVisibility() == View.VISIBLE) {
            myFacelayout.setVisibility(View.GONE);
            switch_keyboard_btn.setTag(TAG_FACE);
            switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
        } else if (chat_menu_layout.getVisibility() == View.VISIBLE) {
            chat_menu_layout.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("keyID", keyID);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        return true;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            final int currentPosition = position - 1;
            final ChatMessageInfo info = listMsg.get(currentPosition);
            final String[] itemStr;
            // Only type 1 messages, which carry typed text, offer copy in addition to delete.
            // Other types offer delete only.
            if(1 == info.getMsgType()){
                itemStr = new String[]{getString(R.string.msg_desc7), getString(R.string.msg_desc8)};
            }else{
                itemStr = new String[]{getString(R.string.msg_desc8)};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            Dialog dialog = builder.setItems(itemStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChatMessageInfo info = listMsg.get(currentPosition);
                            // The action is chosen by comparing the tapped label with the copy
                            // label, because the index of delete differs between the one-item and
                            // two-item menus.
                            if (itemStr[which].equals(getString(R.string.msg_desc7))) {
                                ClipboardManager cm = (ClipboardManager) getActivity()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(info.getMsg());
                            } else {
                                // The message is deleted from local storage by its id before it is
                                // removed from the shown list, so it does not return on the next
                                // reload.
                                messageInfoService.delMsgByID(String
                                        .valueOf(info.getId()));
                                listMsg.remove(currentPosition);
                                chatMessageListAdapter.notifyDataSetChanged();
                            }
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * 图片点击事件
     */
    private void photosClick() {
        if (!FileUtil.isHasSdcard()) {
            Toast.makeText(getActivity(), "内存卡暂时无法使用",
                    Toast.LENGTH_SHORT).show();
        } else {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.pic_dialog, null);
            TextView contentView = (TextView) view
                    .findViewById(R.id.message);
            TextView hintStr = (TextView) view.findViewById(R.id.hintStr);
            hintStr.setText(R.string.select_photo_title);

            TextView picImage = (TextView) view.findViewById(R.id.picView);

            TextView cameraView = (TextView) view
                    .findViewById(R.id.cameraView);
            contentView.setVisibility(View.GONE);
            final Dialog signDialog = new Dialog(getActivity(),
                    R.style.MyDialog);
            signDialog.setContentView(view);
            Window dialogWindow = signDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (Constant.screenWidth * 0.85);
            lp.height = Math.max(lp.height,
                    (int) (Constant.screenWidth * 0.5));
            dialogWindow.setAttributes(lp);
            signDialog.setCancelable(true);
            signDialog.setCanceledOnTouchOutside(true);
            signDialog.show();

            picImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((BaseActivity)getActivity()).setDisconnectSocketOnBg(false);
                    Intent getImage = new Intent(
                            Intent.ACTION_GET_CONTENT);
                    getImage.addCategory(Intent.CATEGORY_OPENABLE);
                    getImage.setType("image/*");
                    getImage.putExtra("outputFormat", ".jpg");
                    startActivityForResult(getImage, RESULT_PHOTO);
                    signDialog.dismiss();
                    signDialog.cancel();
                }
            });
            cameraView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((BaseActivity)getActivity()).setDisconnectSocketOnBg(false);
                    // The capture path is kept in the field because the RESULT_CAMETA branch
                    // re-encodes and sends the file from that same path.
                    picFilePath = FileUtil.getChatFilePath(".jpg");
                    Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent2.putExtra("camerasensortype", 2); // 调用前置摄像头
                    intent2.putExtra("output", Uri.fromFile(new File(picFilePath)));
                    intent2.putExtra("autofocus", true); // 自动对焦
                    intent2.putExtra("fullScreen", false);
                    intent2.putExtra("return-data", true);
                    startActivityForResult(intent2, RESULT_CAMETA);
                    signDialog.dismiss();
                    signDialog.cancel();
                }
            });
        }
    }

    /**
     * 打开视频录制程序
     */
    private void openRecorder() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String path = FileUtil.getChatFilePath(".mp4");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
        intent.putExtra("android.intent.extra.sizeLimit", 5 * 1024 * 1024);
        intent.putExtra("android.intent.extra.videoQuality", 0);
        startActivityForResult(intent, RESULT_RECORDER);
    }

    /**
     * Shows a square recording dialog whose side is 55% of the smaller screen dimension, then
     * starts a new recorder and its level animation. On a 1080 by 1920 screen the side is 594. The
     * recorder is given chatHandler, and handler case 13 handles its timeout message.
     */
    private void showVoiceDialog() {
        int uuid;
        voiceBuilder = new Dialog(getActivity(), R.style.showDialog);
        final View faceEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.voice_dialog, null);
        ImageButton voiceViews = (ImageButton) faceEntryView
                .findViewById(R.id.loadVoice);
        voiceBuilder.setContentView(faceEntryView);
        Window dialogWindow = voiceBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        int width = (int) (Math.min(Constant.screenWidth,
                Constant.screenHeight) * 0.55);
        p.height = width;
        p.width = width;
        dialogWindow.setAttributes(p);
        voiceBuilder.show();
        try {
            // The recorder's file name comes from the absolute value of a random UUID's hash code.
            uuid = Math.abs(UUID.randomUUID().hashCode());
            mr = new AudioRecorder(uuid + "", chatHandler);
            mr.start();
            RecordAnim anim = new RecordAnim(mr.getRecorder(), voiceViews);
            anim.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param colnums 列
     * @param pagesize 页容量
     * @param type 显示类型
     * @param faceIndex 表情组
     */
    private void initFace(int colnums,int pagesize,int type, int faceIndex) {
        mScrollLayout.removeAllViews();

        face = null;
        face = ExpressionUtil.getFaceMap(faceIndex);
        resIDs = new ArrayList<>();
        int n = 0;
        List<Object> valuesList = new ArrayList<>();
        // resIDs follows the map's iteration order. FaceAdapter and FaceListener both index into
        // resIDs, so they agree as long as it is not rebuilt in between.
        for (String key : face.keySet()) {
            valuesList.add(face.get(key));
        }

        List<Map> list = new ArrayList<>();

        for (Object object : valuesList) {
            resIDs.add((Integer) object);
        }
        // Each cell map stores its 1-based position under "name". FaceListener subtracts 1 from it
        // to find the resource id.
        for (int i = 0, size = resIDs.size(); i < size; i++) {
            Map<String, Integer> map;
            n++;
            map = new HashMap<>();
            map.put("name", n);
            list.add(map);
        }
        int gvWidth;
        if(faceIndex == 0){
            gvWidth = (int) getResources().getDimension(R.dimen.normal_face_width);
        }else{
            gvWidth = (int) getResources().getDimension(R.dimen.second_face_width);
        }
        // Float division makes a partial last page count. For example, 105 faces at 20 per page
        // gives ceil(5.25) = 6 pages.
        int pageNo = (int) Math.ceil(list.size() / Float.valueOf(pagesize));
        for (int i = 0; i < pageNo; i++) {
            GridView appPage = new GridView(getActivity());
            appPage.setSelector(R.color.transparent);
            appPage.setNumColumns(colnums);
            appPage.setAdapter(new FaceAdapter(getActivity(), list,
                    i, resIDs, pagesize, type, gvWidth));
            appPage.setOnItemClickListener(new FaceListener(faceIndex));
            mScrollLayout.addView(appPage);
        }

        mScrollLayout.setCurrentScreenIndex(0);
        pageControl.bindScrollViewGroup(mScrollLayout);
        dataLoad.bindScrollViewGroup(mScrollLayout);
    }

    /*
     * 将选中的表情插入输入框的光标处
     */
    private void onClick_RandomInsertFace(int drawResID, EditText tempEdit) {
        Map<String, Integer> faceMap = ExpressionUtil.getFaceMap(0);
        CharSequence face_str = "";

        for (Entry<String, Integer> entry : faceMap.entrySet()) {
            if (entry.getValue() == drawResID) {
                face_str = entry.getKey();
                break;
            }
        }
        face_str = ExpressionUtil.convetLocalFaceToStr(getActivity(),
                face_str);

        int index = tempEdit.getSelectionStart();
        Editable etb = tempEdit.getText();
        int length = etb.length();
        if (length <= 240) {
            // The text is rebuilt as prefix, face, suffix because the face string is inserted in
            // the middle of the existing text.
            if (index < length) {
                CharSequence msg = etb.subSequence(0, length);
                CharSequence msg_prefix = msg.subSequence(0, index);
                CharSequence msg_suffix = msg.subSequence(index, length);
                tempEdit.setText(null);
                tempEdit.append(msg_prefix);
                tempEdit.append(face_str);
                tempEdit.append(msg_suffix);
            } else {
                tempEdit.append(face_str);
            }
            // The cursor is placed just after the inserted face. An out-of-range position throws,
            // and the exception is ignored so the text stays as it is.
            try {
                tempEdit.setSelection(face_str.length() + index);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps the name between the last slash and the last dot and adds ".jpg", so
     * "/x/chat/abc.jpeg" is sent as "abc.jpg" with type 2. A path without a dot throws; the
     * exception is caught and nothing is sent.
     */
    private void sendPicMessage(String filePath) {
        try {
            String uniqueid = filePath.substring(filePath.lastIndexOf("/") + 1,
                    filePath.lastIndexOf("."));
            String fileName = uniqueid + ".jpg";
            sendTotalMessage(keyID, 2, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendVideoMessage(String videoPath, String imgPath){
        String picName = imgPath.substring(imgPath.lastIndexOf("/")+1);
        String videoName = videoPath.substring(videoPath.lastIndexOf("/")+1);
        String msgContent = videoName + "@@" + picName;
        sendTotalMessage(keyID, 12, msgContent);
    }

    /**
     * Uploads the private video and its thumbnail. The callback runs once per file and records
     * each object name. A failure offers a retry that uploads both files again. The message itself
     * is only saved when the REQUEST_SEND_PRIVATE_VIDEO result reaches handleNetWorkData.
     */
    private void uploadPrivateVideo(final String imgPath, final String videoPath){
        VideoUploadHelper videoUploadHelper = new VideoUploadHelper();
        videoUploadHelper.uploadFile(videoPath, imgPath, AlarmApplication.getInstance().getS3ChatBucket(), new VideoUploadHelper.OnUploadStateListener() {
            @Override
            public void uploadResult(boolean success, String fileName, int fileType) {
                if(success){
                    if(fileType == VideoUploadHelper.TYPE_VIDEO){
                        uploadVideoName = fileName;
                    }else{
                        uploadImgName = fileName;
                    }
                }else{
                    showInfoDialog("视频上传失败，是否重试一次?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showWaitingDialog("发送视频中，请稍候", true);
                            uploadPrivateVideo(imgPath, videoPath);
                        }
                    },true, true);
                }
            }
        });
    }

    /*
     * 发送语音文件
     */
    private void sendVoiceFile(String path) {
        final String filename;
        getUser();
        File file = new File(path);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(file);
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();
            if (null != fis) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String result = ExpressionUtil.countVoiceTime(mediaPlayer.getDuration());

        filename = AlarmApplication.getInstance().getS3ChatBucket() + "_"
                + file.getName().split("\\.")[0]
                + "_" + result + ".amr";
        String NewFilePath = FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                + filename;

        file.renameTo(new File(NewFilePath));

        sendTotalMessage(keyID, 3, filename);
    }

    /**
     * 发送消息，图片、语音和视频先上传文件
     *
     * @param keyID
     * @param msgType
     * @param msgContent
     */
    private void sendTotalMessage(int keyID, int msgType, String msgContent) {
        try {
            boolean isFile = false;
            if (2 == msgType || 3 == msgType ||
                    12 == msgType) {// 图片、语音和视频都会上传到S3
                isFile = true;
            }

            ChatMessageInfo messageInfo = saveMessage(msgContent, keyID, msgType, 0);// 本地保存信息

            if (isFile)
                uploadChatFile(messageInfo);
            else {
                String resultMsg = ExpressionUtil.returnSendMsg(keyID, msgType, messageInfo, 0);
                ChatMsg chatMsg = new ChatMsg();
                chatMsg.setMsg(messageInfo);
                chatMsg.setJsonMsg(resultMsg);

                MessageManager.getInstance().sendOnlineMsg(chatMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file behind a saved message and sends the message only after the upload
     * completes. Type 3 uploads the voice file and other types upload the image. Type 12 works in
     * two steps: while its state is neither 2 nor 3 it uploads the video, marks state 3 on success
     * and calls itself again to upload the thumbnail, and it sends the message after that.
     */
    private void uploadChatFile(final ChatMessageInfo messageInfo) {
        final long id = messageInfo.getId();
        final int msgType = messageInfo.getMsgType();
        String msgContent;
        if (msgType == 3) {
            msgContent = messageInfo.voice;
        } else
            msgContent = messageInfo.img;

        final int sendState = MessageInfoService.getInstance().getSendFileState(id);
        String fileName = msgContent;
        if (msgType == 12) {
            String[] fileNames = {messageInfo.img, messageInfo.video};
            if (null == fileNames || fileNames.length < 2)
                return;
            if (sendState == 3
                    || sendState == 2) {
                fileName = fileNames[0];
            } else{
                fileName = fileNames[1];
            }
        }
        // The local file is expected in the image cache directory under the last path segment of
        // the name, which is where sendVoiceFile moves voice files.
        String filePath = FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                + fileName.substring(fileName.lastIndexOf("/") + 1);

        // Progress updates carry this content, and handler case 4 finds the row whose message text
        // equals it.
        final String content = msgContent;
        FileUploadTask.FileUploadCb fileUploadCb = new FileUploadTask.FileUploadCb() {
            @Override
            public void execFileUploadCb(boolean result, String errStr, String fileName) {
                if (result) {
                    // Records state 3 once the video part succeeds, before uploading the
                    // thumbnail. A failed video part records state 4, and any other failure
                    // records state 2; a full success records state 1.
                    if (msgType == 12 && sendState != 3) {// 上传视频的情况
                        MessageInfoService.getInstance().updateSendFileState(id, "3");
                        uploadChatFile(messageInfo);
                    } else {
                        LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件消息进入发送队列");
                        String resultMsg = ExpressionUtil.returnSendMsg(keyID, msgType, messageInfo, 0);
                        ChatMsg chatMsg = new ChatMsg();
                        chatMsg.setMsg(messageInfo);
                        chatMsg.setJsonMsg(resultMsg);
                        MessageManager.getInstance().sendOnlineMsg(chatMsg);
                        MessageInfoService.getInstance().updateSendFileState(id, "1");
                    }
                } else {
                    LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件上传失败");
                    if(msgType == 12 && sendState != 3) {// 上传视频的情况
                        MessageInfoService.getInstance().updateSendFileState(id, "4");
                    }else{
                        MessageInfoService.getInstance().updateSendFileState(id, "2");
                    }
                }
                // Handler case 15 uses the file name and result (1 for success, 2 for failure) to
                // update the matching row through the adapter.
                if (chatHandler != null) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("fileName", fileName);
                    bundle.putInt("fileState", result?1:2);
                    msg.setData(bundle);
                    msg.what = 15;
                    chatHandler.sendMessage(msg);
                }
            }

            @Override
            public void publishProgress(long progress, long totalSize) {
                if (chatHandler != null) {
                    Message msg = new Message();
                    msg.what = 4;
                    Bundle bundle = new Bundle();
                    bundle.putLong("progress", progress);
                    bundle.putLong("totalSize", totalSize);
                    bundle.putString("msgContent", content);
                    msg.setData(bundle);
                    chatHandler.sendMessage(msg);
                }
            }
        };
        FileUploadTask fileUploadTask = new FileUploadTask(fileUploadCb);
        fileUploadTask.runTask(filePath, fileName, AlarmApplication.getInstance().getS3ChatBucket());
    }

    // 本地保存信息，并刷新聊天界面
    private ChatMessageInfo saveMessage(String msg, int keyID, int type, int sendFileState) {
        ChatMessageInfo messageInfo = messageInfoService.insertMsgInLocal(msg, keyID, type, sendFileState);
        refreshList(messageInfo, false);
        return messageInfo;
    }

    /**
     * 拼接返回的json
     *
     * @param toid
     * @param type
     * @return
     */
    private String sendResponse(String toid, int type) {
        return "{\"msgID\":" + type + ",\"userID\":" + toid
                + "}\n";
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        dismissWaitingDialog();

        if (StringUtil.isEmptyString(result) || getActivity() == null)
            return;
        int resultCode = JsonUtil.getCode(result);
        if (resultCode == 0) {// 成功
            switch (requestFlag) {
                case REQUEST_SEND_PRIVATE_VIDEO:
                    dismissWaitingDialog();
                    String msg = ExpressionUtil.getVideoMsgContent(uploadImgName, uploadVideoName);
                    // The private video is saved as type 12 with file state 1, since both files
                    // were already uploaded before the request was sent.
                    saveMessage(msg,keyID,12,1);
                    getUser();
                    break;
                case REQUEST_GET_FORBID:
                    showTipsBar(R.string.collect_desc1, R.drawable.alarm_napset_select);
                    baseBtn.setBackgroundResource(R.drawable.mbm_report);
                    // The added id is persisted at once, so getBlackList sees it after a restart
                    // as well.
                    blackList.add(keyID);
                    LoginRegResponseUtil.getInstance().saveBlackList(blackList.toJSONString());
                    break;
                case REQUEST_GET_REPORT:
                    showTipsBar(R.string.collect_desc2, R.drawable.alarm_napset_select);
                    baseBtn.setBackgroundResource(R.drawable.mbm_report);
                    blackList.add(keyID);
                    LoginRegResponseUtil.getInstance().saveBlackList(blackList.toJSONString());
                    break;
                case REQUEST_GET_RECOVER:
                    showTipsBar(R.string.collect_desc3, R.drawable.alarm_napset_select);
                    baseBtn.setBackgroundResource(R.drawable.mbm_report_pressed);
                    //去除掉黑名单中的数据
                    blackList.remove(Integer.valueOf(keyID));
                    LoginRegResponseUtil.getInstance().saveBlackList(blackList.toJSONString());
                    break;
            }
        } else {// 失败
            if(requestFlag == REQUEST_SEND_PRIVATE_VIDEO){
                if(resultCode == 25){
                    showInfoDialog("金币不足");
                }else if (resultCode == 51){
                    showInfoDialog("不能给自己发专属秀");
                }else if (resultCode == 52){
                    showInfoDialog("只能给自己的粉丝发专属秀哦~");
                }else {
                    showInfoDialog("专属秀发送失败~");
                }
            }else if(requestFlag == REQUEST_PAY_PRIVATE_VIDEO){
                if(resultCode == 25){
                    showInfoDialog("金币不足");
                }else {
                    showInfoDialog("支付专属秀失败~");
                }
            }
        }
    }

    /**
     * callBack method
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == 0 || getActivity() == null)
            return;

        switch (requestCode) {
            // After a gift the first page is reloaded from offset 0 and replaces the list, so
            // messages written by the gift screen appear.
            case RESULT_SEND_GIFT:
                // 是否有过送礼行为
                if (intent.getBooleanExtra("isSendGift", false)) {
                    // 刷新聊天窗口
                    start = 0;
                    result = 20;
                    List<ChatMessageInfo> list = messageInfoService.getMsgAll(keyID, start, result, false);
                    refreshList(list, true, true);
                }
                chat_menu_layout.setVisibility(View.GONE);
                break;
            // The picked image is re-encoded at quality 75 into a new chat file. A second copy
            // goes into the image loader's disk cache under the chat folder, the user's id and the
            // same file name, so the sent picture can be shown without downloading it.
            case RESULT_PHOTO:
                ((BaseActivity)getActivity()).setDisconnectSocketOnBg(true);
                // 发送图片
                if (intent != null) {
                    String picFilePath = FileUtil.getFilePath(
                            getActivity(), intent.getData());
                    String tempFilepath = FileUtil
                            .getChatFilePath(".jpg");
                    ImageUtil.encodeImage(picFilePath, tempFilepath, 75);
                    // 同时写入ImageLoader的本地缓存
                    String imgnamepath = Constant.CHAT
                            + File.separator
                            + getUser().getUserID()
                            + File.separator
                            + tempFilepath.substring(tempFilepath
                            .lastIndexOf("/") + 1);
                    File tempFile = imageLoader.getDiscCache().get(imgnamepath);
                    ImageUtil.encodeImage(picFilePath, tempFile.toString(), 75);
                    sendPicMessage(tempFilepath);
                }
                chat_menu_layout.setVisibility(View.GONE);
                break;
            // The camera file is re-encoded in place at quality 75 and then sent from the same
            // path.
            case RESULT_CAMETA:
                ((BaseActivity)getActivity()).setDisconnectSocketOnBg(true);
                ImageUtil.encodeImage(picFilePath, picFilePath, 75);
                sendPicMessage(picFilePath);
                chat_menu_layout.setVisibility(View.GONE);
                break;
            // The returned text is put into the input. Focus and the keyboard come 500 ms later
            // through chatHandler, after the plus menu has been hidden.
            case RESULT_GO_BREAK_ICE:
                String msg = intent.getStringExtra("msg");
                if(!StringUtil.isEmptyString(msg)){
                    message.setText(msg);
                    if(chat_menu_layout.getVisibility() == View.VISIBLE){
                        chat_menu_layout.setVisibility(View.GONE);
                    }
                    chatHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            message.requestFocus();
                            Utils.showIM(message);
                        }
                    }, 500);
                }
                break;
            // Uses the first returned thumbnail. It is copied into the image loader's disk cache
            // under the same chat folder key used for photos before the video message is sent.
            // Nothing is sent if either path is empty.
            case REQUEST_CODE_SEND_VIDEO:
                Bundle bundle = intent.getExtras();
                //需要发上去的视频
                String videoPath = bundle.getString("videoUrl", null);
                //视频按钮现在所显示的图片
                String imgPath = null;
                ArrayList<String> videoImgs = bundle.getStringArrayList("videoImgs");
                if(videoImgs != null && videoImgs.size() != 0)
                    imgPath = videoImgs.get(0);
                if(!StringUtil.isEmptyString(videoPath) && !StringUtil.isEmptyString(imgPath)){
                    //发送视频
                    String tempFilepath = imgPath;
                    String imgnamepath = Constant.CHAT
                            + File.separator
                            + getUser().getUserID()
                            + File.separator
                            + tempFilepath.substring(tempFilepath
                            .lastIndexOf("/") + 1);
                    File tempFile = imageLoader.getDiscCache().get(imgnamepath);
                    ImageUtil.encodeImage(imgPath, tempFile.toString(), 75);
                    sendVideoMessage(videoPath, imgPath);
                }
                break;
            // Both paths are required. Otherwise the upload starts behind a waiting dialog that
            // handleNetWorkData dismisses.
            case RESULT_VIDEO:
                String videoImagePath = intent.getStringExtra("videoImagePath");
                String privateVideoPath = intent.getStringExtra("videoPath");
                if(StringUtil.isEmptyString(privateVideoPath) || StringUtil.isEmptyString(videoImagePath)){
                    Toast.makeText(getActivity(), "视频获取失败", Toast.LENGTH_SHORT).show();
                }else{
                    showWaitingDialog("发送视频中，请稍候", true);
                    uploadPrivateVideo(videoImagePath, privateVideoPath);
                }
                chat_menu_layout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the partner named in the new intent and keeps the current one if the extra is
     * missing. The shown list is cleared before initData loads that partner's messages.
     */
    public void onNewIntent(Intent intent) {
        keyID = intent.getIntExtra("keyID", keyID);
        listMsg.clear();
        chatMessageListAdapter.notifyDataSetChanged();
        initData();
    }

    /**
     * Clears the handler registrations so no messages arrive after destruction. It also drops the
     * message list and stops any voice message that is still playing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            MessageManager.getInstance().setMessageHandler(null, 0);
            NetWorkBroadcastReceiver.setHandler(null);
            listMsg.clear();
            listMsg = null;
            if (MyMediaPlayer.getInstence().isPlaying()) {
                MyMediaPlayer.getInstence().stopVoice();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Handler chatHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (getActivity() == null)
                return;
            Bundle bundle;
            switch (msg.what) {
                // Sent from the list rows to upload a message's file again. It reuses
                // uploadChatFile, so the file state stored for that message decides which file
                // goes up.
                case 1:
                    // 重新上传聊天文件
                    bundle = msg.getData();
                    ChatMessageInfo msgInfo = bundle.getParcelable("messageInfo");
                    uploadChatFile(msgInfo);
                    break;
                case 7:
                    bundle = msg.getData();
                    ArrayList<ChatMessageInfo> msgList = bundle.getParcelableArrayList("message");
                    // 最后可见项之后的条数
                    int num = chatMessageListAdapter.getCount() - 1
                            - chatMessageListView.getLastVisiblePosition();
                    boolean isNeedToJump = false;
                    if (num <= 2) {// 接近底部时跳到最新消息
                        isNeedToJump = true;
                    }
                    int size = msgList.size();
                    // A batch of more than one message whose last entry has msgID 107 replaces the
                    // whole list; any other batch is appended.
                    if (size > 1 && msgList.get(size - 1).getMsgID() == 107) {
                        refreshList(msgList, true, isNeedToJump);
                    } else {
                        refreshList(msgList, false, isNeedToJump);
                    }
                    // 显示未读消息
                    if (!isNeedToJump)
                        showNewMsgView();
                    break;
                case 17:
                    bundle = msg.getData();
                    String noticeMsg = bundle.getString("noticeMsg");
                    Toast.makeText(getActivity(), noticeMsg, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    break;
                // Ends the recording when the recorder signals a timeout. voiceOutTime is then set
                // to -1 so the later finger release in stopRecordEvent does nothing.
                case 13:
                    // 录音时间到，结束录音并发送
                    Constant.ANIM_PLAYING = false;
                    if (voiceOutTime == 0) {
                        mr.stop();
                        voiceBuilder.dismiss();
                        if (voiceState == 0) {
                            sendVoiceFile(mr.path);
                            voiceState = -1;
                        }
                        voiceOutTime = -1;
                    }
                    break;
                case 4:
                    bundle = msg.getData();
                    long progress = bundle.getLong("progress");
                    long totalSize = bundle.getLong("totalSize");
                    String msgContent = bundle.getString("msgContent");
                    // Float division turns the byte counts into a whole percent, so 512 of 2048
                    // gives 25. Only the first row whose message text equals msgContent is
                    // updated.
                    int percent = (int) (((float) progress / totalSize) * 100);
                    int count = listMsg.size();
                    ChatMessageInfo messageInfo;
                    for (int i = 0; i < count; i++) {
                        messageInfo = listMsg.get(i);
                        if (messageInfo.getMsg().equals(msgContent)) {
                            messageInfo.setProgress(percent);
                            listMsg.set(i, messageInfo);
                            break;
                        }
                    }
                    chatMessageListAdapter.notifyDataSetChanged();

                    break;
                case 15:
                    bundle = msg.getData();
                    String fileName = bundle.getString("fileName");
                    int fileState = bundle.getInt("fileState");
                    chatMessageListAdapter.updateFileState(fileName, fileState);
                    break;
                case 3:
                    chatMessageListAdapter.notifyDataSetChanged();
                    break;
                // Replaces every row whose id matches the returned message and then redraws the
                // list.
                case 11: //发送私密视频返回结果
                    bundle = msg.getData();
                    ChatMessageInfo tempmsg = bundle.getParcelable("message");
                    if(tempmsg!=null){
                        int listSize=listMsg.size();
                        for(int i=0;i<listSize;i++){
                            ChatMessageInfo msgs=listMsg.get(i);
                            if(msgs.getId()==tempmsg.getId()){
                                listMsg.set(i, tempmsg);
                            }
                        }
                        chatMessageListAdapter.notifyDataSetChanged();
                    }
                    break;
                case 14:
                    msgButtomLayout.setVisibility(View.VISIBLE);
                    break;
                // Offline messages are appended and the list always scrolls to the bottom, unlike
                // live messages in case 7.
                case 12:
                    bundle = msg.getData();
                    List<ChatMessageInfo> offLineMsgList = bundle.getParcelableArrayList("message");
                    refreshList(offLineMsgList, false, true);
                    break;
            }
        }
    };

    /**
     * Maps a tapped face cell to its resource id through the 1-based "name" value. Faces from set
     * 0 are inserted into the input; faces from set 1 are sent at once as a type 1 message
     * carrying the face's text code.
     */
    private class FaceListener implements OnItemClickListener {
        int faceIndex = 0;
        public FaceListener(int faceIndex){
            this.faceIndex = faceIndex;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Map map = (Map) parent.getItemAtPosition(position);
            int resid = resIDs.get(Integer.parseInt(map.get("name")
                    .toString()) - 1);

            if(faceIndex == 0)
                onClick_RandomInsertFace(resid, message);
            else if(faceIndex == 1){
                Map<String, Integer> faceMap = ExpressionUtil.getFaceMap(1);
                for (Entry<String, Integer> entry : faceMap.entrySet()) {
                    if (entry.getValue() == resid) {
                        sendTotalMessage(keyID, 1, entry.getKey());
                        break;
                    }
                }
            }
        }
    }

    /*
     * 监听键盘弹出事件，滚动到最后一条消息
     */
    @Override
    public void onKeyBoardChange(int w, int h, int oldW, int oldH) {
        if (listMsg.size() > 1) {
            chatMessageListView.setSelection(listMsg.size() - 1);
        }
    }

    /**
     * Pulling the list down loads the next older page.
     */
    private MyListView.OnRefreshListener messageRefreshListener = new MyListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            new GetDataTask().execute();
        }
    };

    /**
     * Turning the screen off is handled like releasing the record button.
     */
    private OnScreenListener onScreenListener = new OnScreenListener() {
        @Override
        public void screenStateChanged(boolean isOn) {
            if(!isOn){
                stopRecordEvent();
            }
        }

    };

    /**
     * 异步加载更早的消息
     *
     */
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<ChatMessageInfo>> {
        @Override
        protected ArrayList<ChatMessageInfo> doInBackground(Void... params) {
            return messageInfoService.getMsgAll(keyID, start, 20, false);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatMessageInfo> tempList) {
            // Call onRefreshComplete when the list has been refreshed.
            super.onPostExecute(tempList);
            try {
                if (tempList.size() > 0) {
                    listMsg.addAll(0, tempList);
                    int size = listMsg.size();
                    start = size;
                    int selection = tempList.size();
                    chatMessageListAdapter.notifyDataSetChanged();
                    int newSelection= selection;
                    chatMessageListView.setSelection(newSelection);
                }
                if(chatMessageListView!=null)
                    chatMessageListView.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Touching a message row hides the keyboard, face panel and plus menu and resets the face
     * toggle. It returns false, so the row still receives its clicks and long presses.
     */
    private  OnTouchListener listener=new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.hideIM(message);
                myFacelayout.setVisibility(View.GONE);
                chat_menu_layout.setVisibility(View.GONE);
                switch_keyboard_btn.setTag(TAG_FACE);
                switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
            }
            return false;
        }
    };

}
