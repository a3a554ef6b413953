/*
 * Adapter that turns a list of ChatMessageInfo records into chat rows, inflating a new row on
 * every getView call and picking the layout from the message type and the "IN" or outgoing
 * direction. Before each refresh, setShowTime works out which rows carry a time label, from the
 * gaps between message dates. Voice files that are not on disk are downloaded with
 * FileDownLoadTask; the shared callback records the result on the message and refreshes the list.
 * Voice playback goes through the MyMediaPlayer instance, with the static playingVoice field
 * tracking which icon is active. Failed sends offer a confirm dialog that either posts a retry
 * Message to the caller's Handler or resends text through MessageManager.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elnera.alarm.R;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.FileDownLoadTask;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.ChatMsg;
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.PlayingVoiceInfo;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.socket.MessageManager;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.PlayVideoUi;
import com.elnera.alarm.ui.activity.ShowImgUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.view.MyMediaPlayer;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also registered as the completion listener of the media player, so it can reset the playing
 * voice icon when playback ends.
 */
public class ChatMessageListAdapter extends BaseAdapter implements  MediaPlayer.OnCompletionListener{
	private Context cxt;
	private List<ChatMessageInfo> listMsg;
	private MyMediaPlayer myMediaPlayer;
	private Handler viewHandler;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Pending voice downloads keyed by the voice file name; an entry is added before a download
	 * starts, so later getView calls for the same message do not start a second download.
	 */
	private Map<String, ChatMessageInfo> loadVoiceInfoMap = new HashMap<String, ChatMessageInfo>();
	/**
	 * Time label text keyed by message id, rebuilt by setShowTime; a message without an entry
	 * shows no time row.
	 */
	private Map<Integer, String> timeLongs = new HashMap<Integer, String>();
	/**
	 * Passed through to ExpressionUtil.returnSendMsg when a text message is resent.
	 */
	private int keyID = 0;
	// 两条消息间隔超过该毫秒数时显示时间
	private final static int MAX_SHOW_TIME = 60 * 60 * 1000;
	private LayoutInflater inflater;
	
	private HashMap<Integer, BaseUserInfo> userMap = new HashMap<Integer, BaseUserInfo>();//在群聊的时候保存在群里出现过的人物信息
	/**
	 * Static, so one record of the playing file path and icon is shared by every instance of this
	 * adapter.
	 */
	private static PlayingVoiceInfo playingVoice = null;
	private LinearLayout.LayoutParams imageViewParams;
	private View.OnTouchListener onTouchEvent;
	private FileDownLoadTask.VideoDownloadCb videoDownloadCb = null;
	{
		// Handles the end of voice downloads started in getVoiceMsgView, updating the message
		// found under the returned file name.
		videoDownloadCb = new FileDownLoadTask.VideoDownloadCb() {

			@Override
			public void handleVideoDownload(boolean result, String errStr,
					String fileName, String videoPath) {
				ChatMessageInfo msg = loadVoiceInfoMap.get(fileName);
				// On success the pending entry is removed and the file state becomes 1; on failure
				// the state becomes 2 and the entry stays in the map, so getVoiceMsgView starts no
				// new download for that name.
				if (result) {
					loadVoiceInfoMap.remove(fileName);
					msg.setSendFileState(1);
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "download voice succed:"+fileName);
				} else {
					msg.setSendFileState(2);
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "download voice failed:"+fileName);
				}
				
				// Writes the message back at its own index; indexOf gives -1 when the message is
				// no longer in the list, and the range check then skips the set.
				int position = listMsg.indexOf(msg);
				if (position < listMsg.size() && position >= 0) {
					listMsg.set(position, msg);
				}
				
				// Goes through the overridden notifyDataSetChanged, so time labels are recomputed
				// before the rows are redrawn.
				notifyDataSetChanged();
			}
        };
	}
	
	public ChatMessageListAdapter(Context cxt, List<ChatMessageInfo> listMsg, Handler handler, int keyID){
		this.cxt = cxt;
		this.listMsg = listMsg;
		
		viewHandler = handler;
		this.keyID = keyID;
		// The completion listener is set on this player here, so onCompletion below receives its
		// end-of-playback events.
		myMediaPlayer = MyMediaPlayer.getInstence();
		myMediaPlayer.setOnCompletionListener(this);
		inflater = LayoutInflater.from(cxt);
		// Labels are computed once here because getView only reads timeLongs and never fills it.
		setShowTime();
	}

	@Override
	public int getCount() {
		return listMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return listMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not message ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row in the helper methods; the recycled convertView argument is
		// not used.
		final ChatMessageInfo msg = listMsg.get(position);
		View itemView = null;
		
		BaseUserInfo user = null;
		// Incoming rows show the peer, looked up in userMap and otherwise loaded from UserDao by
		// parsing toUserId as an integer and cached; outgoing rows show the logged-in user.
		if ("IN".equals(msg.getFrom())) {
			user = userMap.get(msg.toUserId);
			if (user == null) {//如果根据id没有取到用户信息，则先到本地数据库加载
				user = UserDao.getInstance().getUserByUserID(Integer.valueOf(msg.toUserId));
				if (user != null) {
					addUserToMap(user);
				}
			}
		} else {
			user = AlarmApplication.getInstance().getLoginUser();
		}
		
		//这里根据不同的消息类型获取不同的视图进行填充数据
		switch (msg.getMsgType()) {
		case 1:
			itemView = getTextMsgView(msg, user);
			break;
		case 2:
			itemView = getPicMsgView(msg, user);
			break;
		case 3:
			itemView = getVoiceMsgView(msg, user);
			break;
		case 12:
			itemView = getVideoMsgView(msg);
			break;
		case -2:
			itemView = getGroupTextMsgViewInChat(msg);
			break;
		case 11:
			itemView = getGiftMsgView(msg);
			break;
		default:
			msg.setMsg("未知消息类型");
			itemView = getGroupTextMsgViewInChat(msg);
			break;
		}
		
		// Only outgoing rows get the touch listener supplied through setItemViewonTouchListenr and
		// the long-click listener.
		if (!"IN".equals(msg.getFrom())) {
			// 添加触摸监听器
			itemView.setOnTouchListener(onTouchEvent);
			// 添加长按监听器
			itemView.setOnLongClickListener(onLongClickEvent);
		}
		
		
		TextView timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
		ImageView headImageView = (ImageView) itemView.findViewById(R.id.headImageView);
		
		// Not every layout has a time or head view, so each lookup is null-checked before use.
		if (timeTextView != null) {
			String showtime = timeLongs.get(msg.getId());
			if (!StringUtil.isEmptyString(showtime)) {
				timeTextView.setText(showtime);
				timeTextView.setVisibility(View.VISIBLE);
			} else {
				timeTextView.setVisibility(View.GONE);
			}
		}
		
		if (headImageView != null && user != null) {//统一处理
			final int userID = user.getUserID();
			// The avatar path is the user id, the platform file separator and the image name
			// joined together.
			BaseFragment.loadImage(userID+File.separator+user.getImg(), headImageView, getDisplayImageOptions(user.getSex()));
			headImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the avatar opens HomePageUi with that user's id.
					Intent intent = new Intent(cxt, HomePageUi.class);
					intent.putExtra("userID", userID);
					cxt.startActivity(intent);
				}
			});
		}
		
		AbsListView.LayoutParams params=(AbsListView.LayoutParams) itemView.getLayoutParams();        
		// When the row already carries list layout params, it is measured with an unspecified
		// width and its height is fixed to the measured height.
		if(params!=null){    
			itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));     
			params.height=itemView.getMeasuredHeight();
			itemView.setLayoutParams(params);
	    }
		
		return itemView;
	}
	
	private LinearLayout.LayoutParams getImageViewLayoutParams() {
		// Created once on first call and reused by later calls.
		if (null == imageViewParams) {
			imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageViewParams.gravity = Gravity.BOTTOM;
		}
		
		return imageViewParams;
	}
	
	public void addUserToMap(BaseUserInfo user) {
		userMap.put(user.getUserID(), user);
	}
	
	/**
	 * Options for avatar loading: the default head drawable while loading and for an empty URI,
	 * with memory and disk caching and RGB_565 bitmaps.
	 */
	public DisplayImageOptions getDisplayImageOptions(int sex) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.mbm_default_head_img) // resource or drawable
		.showImageForEmptyUri(R.drawable.mbm_default_head_img) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
	}
	
	
	
	/**
	 * 获取公会系统消息（在聊天的时候）
	 * @return
	 */
	private View getGroupTextMsgViewInChat(final ChatMessageInfo msg) {
		View convertView = inflater.inflate(R.layout.gang_system_text_msg_in_chat_ui, null);
		TextView msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
		msgTextView.setText(msg.getMsg());
		return convertView;
	}
	
	/**
	 * 获取礼物消息（在聊天的时候）
	 * @return
	 */
	private View getGiftMsgView(ChatMessageInfo msg) {
		// Gift rows take price, glamour value, name and icon from the GiftInfo found by
		// msg.giftID; the icon is loaded only when an image URL was found for it.
		View convertView = null;
		if ("IN".equals(msg.getFrom())) {
			convertView = inflater.inflate(R.layout.chat_gift_in_layout, null);
		} else {
			convertView = inflater.inflate(R.layout.chat_gift_out_layout, null);
		}
		TextView giftContentText = (TextView) convertView.findViewById(R.id.giftContentTextView);
		ImageView giftIcon = (ImageView) convertView.findViewById(R.id.giftIcon);
		TextView giftNameText = (TextView) convertView.findViewById(R.id.giftNameTextView);
		TextView giftPriceText = (TextView) convertView.findViewById(R.id.giftPriceTextView);
		TextView giftGlamourText = (TextView) convertView.findViewById(R.id.giftGlamourTextView);
		giftContentText.setText(msg.getMsg());
		GiftInfo giftInfo = LoginRegResponseUtil.getInstance().getGiftInfo(msg.giftID);
		String url = LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo);
		if (!StringUtil.isEmptyString(url)) {
			BaseFragment.loadImage(url, giftIcon);
		}
		giftNameText.setText(giftInfo.getName());
		giftPriceText.setText("价值:"+giftInfo.getExchange()+"金币");
		giftGlamourText.setText("魅力值:+"+giftInfo.getGlamour());
		return convertView;
	}
	
	/**
	 * 获取文本消息视图
	 * @param msg
	 * @param user
	 * @return
	 */
	private View getTextMsgView(final ChatMessageInfo msg, BaseUserInfo user) {
		View convertView = null;
		View bgLayout = null;
		if ("IN".equals(msg.getFrom())) {
			convertView = inflater.inflate(R.layout.chat_text_in_layout, null);
			bgLayout = convertView.findViewById(R.id.inLayout);
		} else {//发送信息的时候显示发送的状态
			convertView = inflater.inflate(R.layout.chat_text_out_layout, null);
			bgLayout = convertView.findViewById(R.id.outLayout);
			// Only the outgoing layout has the error marker; it is shown when sendState is 1 and
			// tapping it opens the resend dialog.
			final View sendPicError = convertView.findViewById(R.id.sendPicError);
			
			if (sendPicError != null) {
				if (msg.getSendState() == 1) {
					sendPicError.setVisibility(View.VISIBLE);
					sendPicError.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							retrySendTextMsg(msg);
						}
					});
				} else {
					sendPicError.setVisibility(View.GONE);
				}
			}
		}
		TextView contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
		Map<String, Integer> map = ExpressionUtil.getFaceMap(1);
		// A message made of exactly one face key from the face map loses its bubble background.
		if(map.containsKey(msg.getMsg())) {
			bgLayout.setBackgroundDrawable(null);
		}
		// Face codes in the text are converted by ExpressionUtil before display.
		contentTextView.setText(ExpressionUtil.convetAllFaceToStr(cxt, msg.getMsg()));
		return convertView;
	}
	
	/**
	 * 获取视屏消息视图
	 * @return
	 */
	private View getVideoMsgView(final ChatMessageInfo msg) {
		// Incoming rows take the peer id from the message and outgoing rows take the logged-in
		// user id.
		String toID = "";
		if("IN".equals(msg.getFrom())){
			toID  = msg.toUserId;
		}else{
			BaseUserInfo user = AlarmApplication.getInstance().getLoginUser();
			toID = user.getUserID()+"";
		}
		
		final String picFileName = msg.img;
		final String videoFileName = msg.video;
		
		View convertView = null;
		View sendPicError = null;
		// Video rows reuse the picture layouts, with the caption and play icon made visible.
		if ("IN".equals(msg.getFrom())) {
			convertView = inflater.inflate(R.layout.chat_pic_in_layout, null);
		} else {
			convertView = inflater.inflate(R.layout.chat_pic_out_layout, null);
			sendPicError = convertView.findViewById(R.id.sendPicError);
		}
			
		TextView contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
		ImageView videoPlayIcon = (ImageView) convertView.findViewById(R.id.videoPlayIcon);
		final ImageView picImage = (ImageView) convertView.findViewById(R.id.picImage);
		final View progressBar = convertView.findViewById(R.id.progressBar);
		contentTextView.setVisibility(View.VISIBLE);
		videoPlayIcon.setVisibility(View.VISIBLE);
		// Sets the progress bar and error marker from the message's file state before the
		// thumbnail loads.
		disposeRetrySendMsg(msg, progressBar, sendPicError);
		
		contentTextView.setText(msg.getMsg());
		
		// Once the thumbnail loads, the view is resized by getPicWH; for incoming rows the
		// progress bar is hidden at that point.
		BaseFragment.imageLoader.displayImage(picFileName, picImage, BaseFragment.getDisplayImageOptions(), new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				int[] picWH = getPicWH(bitmap);
				layoutParams.width = picWH[0];
				layoutParams.height = picWH[1];
				view.setLayoutParams(layoutParams);
				
				if ("IN".equals(msg.getFrom())) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		
		picImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player opens only for type 12 and once the progress bar is gone, that is
				// after the thumbnail load or a finished file state.
				if (12 == msg.getMsgType() && progressBar.getVisibility() == View.GONE) {
					Intent intent = new Intent(cxt, PlayVideoUi.class);
					intent.putExtra("videoUrl", videoFileName);
					intent.putExtra("imgName", picFileName);
					cxt.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * 获取图片消息视图
	 * @return
	 */
	private View getPicMsgView(final ChatMessageInfo msg, BaseUserInfo user) {
		View convertView = null;
		View sendPicError = null;
		
		// Picture rows hide the caption and play icon; only outgoing rows have an error marker for
		// retries.
		if ("IN".equals(msg.getFrom())) {
			convertView = inflater.inflate(R.layout.chat_pic_in_layout, null);
		} else {
			convertView = inflater.inflate(R.layout.chat_pic_out_layout, null);
			sendPicError = convertView.findViewById(R.id.sendPicError);
		}
			
		TextView contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
		ImageView videoPlayIcon = (ImageView) convertView.findViewById(R.id.videoPlayIcon);
		final ImageView picImage = (ImageView) convertView.findViewById(R.id.picImage);
		final View progressBar = convertView.findViewById(R.id.progressBar);
		contentTextView.setVisibility(View.GONE);
		videoPlayIcon.setVisibility(View.GONE);
		disposeRetrySendMsg(msg, progressBar, sendPicError);
		
		BaseFragment.imageLoader.displayImage(msg.img, picImage, BaseFragment.getDisplayImageOptions(), new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				int[] picWH = getPicWH(bitmap);
				layoutParams.width = picWH[0];
				layoutParams.height = picWH[1];
				view.setLayoutParams(layoutParams);
				
				if ("IN".equals(msg.getFrom())) {
					progressBar.setVisibility(View.GONE);
				} else {
					// For outgoing rows the file state is applied again after loading, this time
					// with no error view, so only the progress bar changes and no retry listener
					// is attached.
					disposeRetrySendMsg(msg, progressBar, null);
				}
			}
		});
		
		picImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the progress bar is visible.
				if (progressBar.getVisibility() == View.GONE) {
					ArrayList<String> list = new ArrayList<String>();  
					// Loads every type-2 message for the peer and collects their image names,
					// recording where this message's id occurs as the start index; the index stays
					// 0 when no id matches.
					ArrayList<ChatMessageInfo> msgList = MessageInfoService.getInstance().getMsgAllByType(Integer.valueOf(msg.toUserId),2);
					int size = msgList.size();
					int index =0;
					for (int i = 0; i < size; i++) {
						ChatMessageInfo msgInfo = msgList.get(i);
						list.add(msgInfo.img);
						if(msg.getId() == msgInfo.getId()){
							index = i;
						}
					}
					if(list.size()>0&&index<list.size()){
						// ShowImgUi gets the full image list, the start index, and fixed values
						// for the isShare and loginUser extras.
						Intent intent = new Intent(cxt, ShowImgUi.class);
						intent.putStringArrayListExtra("fileNameList", list);
						intent.putExtra("isShare", 0);
						intent.putExtra("loginUser", 1);
						intent.putExtra("index", index);
						cxt.startActivity(intent);
					}
				}
			}
		});
		
		return convertView;
	}
	
	private int[] getPicWH(Bitmap bitLoad){
		//缩放原图
		int bitWidth = Constant.screenWidth / 4;
		// The int product is cast to float before the divide, so the division is in floating point
		// and only the final cast truncates.
		int bitHeight = (int) ((float)(bitLoad.getHeight() * bitWidth) / bitLoad.getWidth());
		return new int[]{bitWidth, bitHeight};
	}
	
	/**
	 * 获取语音消息消息视图
	 * @return
	 */
	private View getVoiceMsgView(final ChatMessageInfo msg, BaseUserInfo user) {
		View convertView = null;
		View bgLayout = null;
		View sendErrorView = null;
		final boolean isInMsg = "IN".equals(msg.getFrom());
		if(isInMsg){
			convertView = inflater.inflate(R.layout.chat_voice_in_layout, null);
			bgLayout = convertView.findViewById(R.id.inLayout);
		}else{
			convertView = inflater.inflate(R.layout.chat_voice_out_layout, null);
			bgLayout = convertView.findViewById(R.id.outLayout);
			sendErrorView = convertView.findViewById(R.id.sendPicError);
		}
		TextView voiceTimeTextView = (TextView) convertView.findViewById(R.id.voiceTime);
		final ImageView voiceIcon = (ImageView) convertView.findViewById(R.id.voiceIcon);
		View progressView = convertView.findViewById(R.id.progressBar);
		voiceTimeTextView.setVisibility(View.VISIBLE);
		// Shows the stored voice length followed by a seconds suffix.
		voiceTimeTextView.setText(msg.length + "秒");
		disposeRetrySendMsg(msg, progressView, sendErrorView);
		String tempStr = msg.voice;
		final File file = FileUtil.getNormalDownloadPath(tempStr);
		// When the voice file already exists, tapping the bubble toggles playback; otherwise the
		// icon is hidden, the progress bar shown and a download started.
		if(file.exists()){//判断文件是否已经下载，如果已经下载直接播放，否则去下载
			bgLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkStartVoice(msg.getFrom(), file.getAbsolutePath(), voiceIcon);
				}
			});
			
		}else{
			voiceIcon.setVisibility(View.GONE);
			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
			
			// Only one download per voice name is started; the entry is put before the task runs,
			// so a refresh during the download finds it and skips.
			if (loadVoiceInfoMap.get(msg.voice) == null) {
				loadVoiceInfoMap.put(msg.voice, msg);
				// The task receives the voice name and the local target path; videoDownloadCb
				// handles the result.
				new FileDownLoadTask(videoDownloadCb).execute(new String[]{msg.voice, file.getAbsolutePath()});
			}
			
		}
		return convertView;
	}
	
	/**
	 * Acts as a toggle: any playing voice is stopped and its icon reset first; then a different
	 * file starts, while tapping the file already recorded in playingVoice only clears the record,
	 * so that voice stays stopped.
	 */
	public void checkStartVoice(final String msgFromStr, String voiceFilePath, ImageView voiceIcon) {
		boolean isInMsg = "IN".equals(msgFromStr);
		if (myMediaPlayer.isPlaying()) {
			if (playingVoice != null) {
				try {
					playingVoice.getImageView().setImageResource(R.drawable.mbm_voice_play);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			myMediaPlayer.stopVoice();
		}
		
		// playingVoice is null after onCompletion, so tapping a finished voice plays it again.
		if ((playingVoice == null) || !(playingVoice.getPath().equals(voiceFilePath))) {
			myMediaPlayer.startVoice(voiceFilePath);
			int img;
			// The playing icon depends on direction: left for incoming and right for outgoing
			// messages.
			if (isInMsg) {
				img = R.drawable.mbm_voice_left;
			} else {
				img = R.drawable.mbm_voice_right;
			}
			try {
				voiceIcon.setImageResource(img);
			} catch (Exception e) {
				e.printStackTrace();
			}
			playingVoice = new PlayingVoiceInfo(voiceFilePath, voiceIcon);
		} else {
			playingVoice = null;
		}
		
	}
	
	/**
	 * Sets the state on the first message whose image or video name matches fileName; an empty
	 * name returns with no refresh, while no match still refreshes the list.
	 */
	public void updateFileState(String fileName, int fileState) {
		if (StringUtil.isEmptyString(fileName)) return;
		ChatMessageInfo mess = null;
		int size = listMsg.size();
		for(int i=0; i<size; i++){
			mess = listMsg.get(i);
			if (fileName.equals(mess.img) || fileName.equals(mess.video)) {
				mess.setSendFileState(fileState);
				listMsg.set(i, mess);
				break;
			}
		}
		
		notifyDataSetChanged();

	}
	
	
	/**
	 * The first message always gets its date as a label; a later message gets one only when it is
	 * at least MAX_SHOW_TIME after the last labelled time. With dates 10:00, 10:30, 11:00 and
	 * 11:59, labels go on 10:00 and 11:00 only.
	 */
	private void setShowTime() {
		if (listMsg == null || listMsg.size() <= 0) {
			return;
		}
		
		timeLongs.clear();
		
		ChatMessageInfo message = null;
		try {
			message = listMsg.get(0);
			String firstTime = message.getDate();
			timeLongs.put(message.getId(), firstTime);
			Long lastTime = sdf.parse(firstTime).getTime();
			ChatMessageInfo m = null;
			for (int i=1; i<listMsg.size(); i++) {
				m = listMsg.get(i);
				
				String msgDataStr = m.getDate();
				// A message with no date is skipped and does not move the reference time.
				if (msgDataStr == null || msgDataStr.length() <= 0) {//没有日期的消息直接跳过
					continue;
				}
				
				Long msgTime = sdf.parse(msgDataStr).getTime();
				if (msgTime - lastTime >= MAX_SHOW_TIME) {
					lastTime = msgTime;
					timeLongs.put(m.getId(), msgDataStr);
				}
			}
		
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 条目长按事件
	 */
	private View.OnLongClickListener onLongClickEvent = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};
	
	/**
	 * Maps the file state to indicators: 0 shows progress and hides the error; 1 hides progress
	 * and shows the error only when sendState is 1; 2 and 4 show the error and hide progress;
	 * other values leave both unchanged.
	 */
	public void disposeRetrySendMsg(final ChatMessageInfo msg,final View progressBar, final View sendErrorView) {
		switch (msg.getSendFileState()) {
		case 0:
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (sendErrorView != null) {
				sendErrorView.setVisibility(View.GONE);
			}
			break;

		case 1:
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (msg.getSendState() == 1) {
				if (sendErrorView != null) {
					sendErrorView.setVisibility(View.VISIBLE);
				}
			} else {
				if (sendErrorView != null) {
					sendErrorView.setVisibility(View.GONE);
				}
			}
			break;
		case 2:
			if (sendErrorView != null) {
				sendErrorView.setVisibility(View.VISIBLE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			break;

		case 4:
			if (sendErrorView != null) {
				sendErrorView.setVisibility(View.VISIBLE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			break;

		default:
			break;

		}
		
		// Only rows that pass an error view get the retry dialog; incoming rows pass null and get
		// none.
		if (sendErrorView != null) {
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On confirm, a failed file send (state 2 or 4) or a failed message send
					// switches back to the progress bar and posts a Message with what 1 and the
					// message under "messageInfo" to the handler from the constructor.
					if (msg.getSendFileState() == 2 
							|| msg.getSendState() == 1
							|| msg.getSendFileState() == 4) {
						if (progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
						}

						if (sendErrorView != null) {
							sendErrorView.setVisibility(View.GONE);
						}
						
						Message handlerMsg = new Message();
						handlerMsg.what = 1;
						Bundle data = new Bundle();
						data.putParcelable("messageInfo", msg);
						handlerMsg.setData(data);
						viewHandler.sendMessage(handlerMsg);
					}

					// The dialog is closed whether or not a retry was posted.
					dialog.dismiss();
					dialog.cancel();		
				}
			};
			
			sendErrorView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showRetrySendDialog(listener);
				}
			});
		}
		

	}
	
	
	/**
	 * The context must be a BaseActivity for this cast; the negative button only closes the
	 * dialog.
	 */
	private void showRetrySendDialog(DialogInterface.OnClickListener listener ){
		((BaseActivity)cxt).showAlertDialog("", cxt.getString(R.string.msg_send_manager), listener, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dialog.cancel();
			}
		}, true);
	}
	
	public void retrySendTextMsg(final ChatMessageInfo msg) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilds the outgoing JSON with keyID and the message type, then sends it
				// through MessageManager; unlike the file retry path, it does not change the row's
				// indicators.
				String resultMsg = ExpressionUtil.returnSendMsg(
						keyID, msg.getMsgType(), msg, 0);
				
				ChatMsg chatMsg = new ChatMsg();
				chatMsg.setMsg(msg);
				chatMsg.setJsonMsg(resultMsg);
				MessageManager.getInstance().sendOnlineMsg(chatMsg);
				dialog.dismiss();
				dialog.cancel();
			}
		};
		showRetrySendDialog(listener);
	}
	
	public void setItemViewonTouchListenr(View.OnTouchListener onTouchEvent) {
		this.onTouchEvent = onTouchEvent;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Time labels are recomputed before the superclass notifies observers, so redrawn rows
		// read labels that match the current list.
		setShowTime();
		super.notifyDataSetChanged();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resets the icon of the voice that ended and clears the record; playingVoice is cleared
		// inside the try, after the icon is reset.
		if(playingVoice != null){
			try {
				playingVoice.getImageView().setImageResource(R.drawable.mbm_voice_play);
				playingVoice = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
