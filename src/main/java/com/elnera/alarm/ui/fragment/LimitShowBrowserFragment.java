/*
 * Shows the detail page for one selfie or video post. It reads the post key, author id and display
 * type from the host activity's intent, then fetches the post, its replies and the users who
 * praised it through addAsyncTack. Every response returns to handleNetWorkData, which picks the UI
 * update by request flag. The fields limitShowInfo, key and userId are shared by nearly every
 * request builder, so they must be set before any request is sent. Videos are downloaded through
 * VideoDownLoadTask2 when no local copy exists, then played in a VideoView. Posts are shared
 * through the OnekeyShare dialog.
 */
package com.elnera.alarm.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.elnera.alarm.R;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.http.VideoDownLoadTask2;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.model.LimitShowReplyInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.service.UserService;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.activity.ShowImgUi;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.ui.view.MyDialog;
import com.elnera.alarm.ui.view.RoundProgress;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.GaussianBlur;
import com.elnera.alarm.util.ImageUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.ShareSdk;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.TimeUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 限量秀查看
 */
public class LimitShowBrowserFragment extends BaseFragment implements View.OnClickListener, ViewSwitcher.ViewFactory,
		VideoDownLoadTask2.VideoDownloadCb, Handler.Callback
{
	/**
	 * Request flags for following and unfollowing the author. handleNetWorkData uses the flag to
	 * route each response, so every flag sent through addAsyncTack must be distinct from the other
	 * request flags in this class.
	 */
	private static final int REQUEST_FLAG_SAVE = 17;
	private static final int REQUEST_FLAG_DELETE_SAVE = 18;

	/**
	 * Further request flags matched in handleNetWorkData. Some of them, such as
	 * DELETE_LIMIT_PHOTO, GET_CURRENT_USER_INFO and TO_TOP, only appear in the response branches
	 * here, so a response carrying one of them is handled even though this class does not send it.
	 */
	private static final int DELETE_LIMIT_PHOTO = 10;
	private static final int FORWORD_LIMIT_SHOW = 11;
	private static final int GET_CURRENT_USER_INFO = 12;
	private static final int PAY_ONCE_COIN_LIMIT_SHOW = 13;
	private static final int TO_TOP = 14;
	
	/**
	 * Request flags for adding and removing the post from the user's video favorites; both success
	 * and failure re-enable the favorite button.
	 */
	private static final int ADDCOLLECTVIDEO = 15;
	private static final int DELCOLLECTVIDEO = 16;

	/**
	 * Core request flags for loading the post, praising it, paging replies and praise users,
	 * sending a reply and reporting. GET_CACHE_WHAT is not a request flag: it is a message id for
	 * the local handler, so its value only needs to differ from VIDEO_DOWN_PROGRESS.
	 */
	private static final int BROWSE_LIMIT_PHOTO = 0;
	private static final int PRAISE_LIMIT_SHOW = 2;
	private static final int GET_LIMIT_SHOW_REPLY = 3;
	private static final int SEND_LIMIT_SHOW_REPLY = 4;
	private static final int PAY_COIN_LIMIT_SHOW = 5;
	private static final int GET_LIMIT_SHOW_PRAISE = 6;
	private static final int REPORT_LIMIT_PHOTO = 9;
	private static final int GET_CACHE_WHAT = 5;
	private View imageLayout;
	private ImageView contentImage;
	private TextView contentText, giftBtn, praiseBtn;
	private ImageView headImage;
	private TextView nameText;
	private TextView timeText, favorite;
	private TextView readNumber;
	private ProgressDialog progressDialog;
	private LinearLayout replyContentLayout;
	private LinearLayout praiseContentLayout;
	private View replyLayout, praiseLayout;
	private View replyLoadMoreBtn, replyLoadingView;
	private View praiseLoadMoreBtn, praiseLoadingView;
	private View replyBtn;
	private View replyInputLayout, replySendBtn;
	private EditText replyEditText;
	private View bottomButtonLayout;
	private TextView praiseTitle, replyTitle, praisePeople;
	private Button attention;
	/**
	 * Id of the post's author. It starts from the intent, is replaced by the author id when
	 * limitShowInfo is known, and is sent as a parameter by most requests.
	 */
	private int userId;
	private LimitShowInfo limitShowInfo;
	/**
	 * Set when the server answers the post request with code 29. The prepared-video callback
	 * checks it so that a player finishing preparation after that point stops instead of starting.
	 */
	private boolean isDelete = false;
	private boolean isForworded = false;
	private boolean isLoginUser = false;
	private LayoutInflater inflater;
	/**
	 * The reply the user tapped to answer. Null means the next send is a top-level comment, and
	 * the send then passes 0 as the target user id.
	 */
	private LimitShowReplyInfo wantToReplyUser;
	/**
	 * Next page to request for replies and praise users. Each starts at 1 and advances only after
	 * a non-empty page, and page 1 clears the rendered rows before adding new ones.
	 */
	private int replyPageIndex = 1;
	private int praisePageIndex = 1;
	/**
	 * Last page of replies parsed from the server. showReplyContent renders it, and the code-30
	 * branch of the post response renders it again after resetting the page index.
	 */
	private List<LimitShowReplyInfo> replyList = new ArrayList<LimitShowReplyInfo>();
	private List<User> praiseUserList = new ArrayList<User>();
	private String key;
	private boolean isFirstLoadPraiseData = true;
	/**
	 * True once the main content image has loaded without the blur flag. loadContentImage skips
	 * the request while it is true, so the image is not fetched twice when both the intent data
	 * and the server response try to load it.
	 */
	private boolean isLoadPhotoFinish = false;
	private boolean isToTopSuccess;

	private VideoView videoView;
	private RoundProgress progressBar;
	private ImageView videoPlayImage;
	private VideoDownLoadTask2 videoTask;
	/**
	 * Guards initVideo so that one post is only downloaded or played once. Callers that want to
	 * restart playback reset it to false first.
	 */
	private boolean isInitVideo;
	private boolean isLoop = true;
	public static final String LOCAL_PREFIX_STR = "file://";

	private int type;
	private boolean openComment = false;

	private int isFriend;

	/**
	 * Message ids for the share-result callback and the download-progress handler. They travel on
	 * a different channel from the request flags, so overlapping values do not collide.
	 */
	private final int WEIBO_RESULT_ERROR = 0;
	private final int WEIBO_RESULT_COMPLETE = 1;
	private final int WEIBO_RESULT_CANCEL = 2;
	private final int CHOOSE_WEIBO = 3;
	private final int VIDEO_DOWN_PROGRESS = 4;

	/**
	 * Reads the intent extras before inflating, because initView and initData both depend on type,
	 * key, openComment and limitShowInfo. Missing extras fall back to -1 for the user id, the
	 * selfie type, false for the comment flag and null for the post.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Intent intent = getActivity().getIntent();
		userId = intent.getIntExtra("userID", -1);
		type = intent.getIntExtra("type", Constant.DETAILS_TYPE_SELFIE);
		key = intent.getStringExtra("key");
		openComment = intent.getBooleanExtra("comment", false);
		limitShowInfo = intent.getParcelableExtra("limitShowInfo");
		View view = inflater.inflate(R.layout.limit_show_browser_fragment, container, false);
		initView(view);
		initData();
		return view;
	}

	/**
	 * Starts loading. If the intent carried the post, it is drawn at once; otherwise a waiting
	 * dialog covers the empty page. Either way the post is requested again from the server,
	 * together with the first page of replies and of praise users.
	 */
	private void initData()
	{
		if (limitShowInfo == null)
		{
			showWaitingDialog("加载中，请稍候", true);
		}
		else
		{
			loadContentImage();
			initInfo();
			// userId and key are overwritten from the passed post before any request is built, so
			// all requests below use the post's own author id and key rather than the intent
			// extras.
			userId = limitShowInfo.getUser().getUserID();
			key = limitShowInfo.getKey();
		}
		requestLimitShow();
		showReplyLoadingView();
		getMoreReply(replyPageIndex);
		getPraiseUser(praisePageIndex);
	}

	/**
	 * Restores the static preview after playback stops or a download fails: the cover image and
	 * play button come back and the progress ring is hidden.
	 */
	private void endPlay()
	{
		contentImage.setVisibility(View.VISIBLE);
		videoPlayImage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Finds every view and attaches this fragment as the click listener, so all taps end up in
	 * onClick's switch on view id. The title bar text and the right button icon depend on whether
	 * the page shows a selfie or a video.
	 */
	@SuppressWarnings("deprecation")
	private void initView(View view)
	{
		inflater = LayoutInflater.from(getActivity());
		initTitleBar(type == Constant.DETAILS_TYPE_SELFIE ? R.string.selfie_details_title : R.string.video_details_title, true,
				R.drawable.alarm_video_details_selector);

		progressBar = (RoundProgress) view.findViewById(R.id.progressBar);
		videoView = (VideoView) view.findViewById(R.id.videoView);
		videoView.setOnClickListener(this);
		headImage = (ImageView) view.findViewById(R.id.headImage);

		nameText = (TextView) view.findViewById(R.id.nameText);
		imageLayout = view.findViewById(R.id.imageLayout);
		bottomButtonLayout = view.findViewById(R.id.bottomButtonLayout);
		videoPlayImage = (ImageView) view.findViewById(R.id.videoPlayImage);
		contentImage = (ImageView) view.findViewById(R.id.contentImage);
		contentText = (TextView) view.findViewById(R.id.contentText);
		timeText = (TextView) view.findViewById(R.id.time);
		readNumber = (TextView) view.findViewById(R.id.readNumber);

		praiseBtn = (TextView) view.findViewById(R.id.praiseBtn);
		giftBtn = (TextView) view.findViewById(R.id.giftBtn);
		favorite = (TextView) view.findViewById(R.id.favorite);

		replyContentLayout = (LinearLayout) view.findViewById(R.id.replyContentLayout);
		praiseContentLayout = (LinearLayout) view.findViewById(R.id.praiseContentLayout);
		replyLayout = view.findViewById(R.id.replyLayout);
		praiseLayout = view.findViewById(R.id.praiseLayout);

		replyLoadMoreBtn = view.findViewById(R.id.replyLoadMoreBtn);
		replyLoadingView = view.findViewById(R.id.replyLoadingView);
		praiseLoadMoreBtn = view.findViewById(R.id.praiseLoadMoreBtn);
		praiseLoadingView = view.findViewById(R.id.praiseLoadingView);

		replyBtn = view.findViewById(R.id.replyBtn);
		replyInputLayout = view.findViewById(R.id.replyInputLayout);
		replyEditText = (EditText) view.findViewById(R.id.replyEditText);

		replySendBtn = view.findViewById(R.id.replySendBtn);
		praiseTitle = (TextView) view.findViewById(R.id.praiseTitle);
		replyTitle = (TextView) view.findViewById(R.id.replyTitle);
		praisePeople = (TextView) view.findViewById(R.id.praisePeople);
		attention = (Button) view.findViewById(R.id.attention);
		attention.setOnClickListener(this);

		view.findViewById(R.id.messageTa).setOnClickListener(this);
		headImage.setOnClickListener(this);
		giftBtn.setOnClickListener(this);
		praiseBtn.setOnClickListener(this);
		replyLoadMoreBtn.setOnClickListener(this);
		praiseLoadMoreBtn.setOnClickListener(this);
		replyBtn.setOnClickListener(this);
		replySendBtn.setOnClickListener(this);
		praiseTitle.setOnClickListener(this);
		videoPlayImage.setOnClickListener(this);
		replyTitle.setOnClickListener(this);
		praisePeople.setOnClickListener(this);
		view.findViewById(R.id.forward).setOnClickListener(this);

		// Non-selfie posts are always videos, so they get the favorite button, tap-to-toggle
		// playback on the image area and a square frame the width of the screen.
		if (type != Constant.DETAILS_TYPE_SELFIE)
		{
			favorite.setVisibility(View.VISIBLE);
			favorite.setOnClickListener(this);
			imageLayout.setOnClickListener(this);
			setSquareView(imageLayout);
		}

		// When the caller asked to open comments, the reply box is shown and focused at once with
		// no reply target, the same state the reply button produces.
		if (openComment)
		{
			wantToReplyUser = null;
			replyInputLayout.setVisibility(View.VISIBLE);
			bottomButtonLayout.setVisibility(View.GONE);
			replyEditText.setHint("");
			replyEditText.requestFocus();
			Utils.showIM(replyEditText);
		}
	}

	/**
	 * Fills the header from limitShowInfo and sets up the media area; it must only run once
	 * limitShowInfo is non-null. It runs again on each successful post response, so every step
	 * here must tolerate repeating.
	 */
	private void initInfo()
	{
		// concernState 0 shows the follow label; any other value shows the unfollow label, and the
		// button's click follows the same state.
		attention.setText(limitShowInfo.getConcernState() == 0 ? "关注" : "取消关注");
		// isFriend mirrors concernState; onClick uses it to choose between following and the
		// unfollow confirmation.
		isFriend = limitShowInfo.getConcernState();
		nameText.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), limitShowInfo.getUser().getUname()));
		contentText.setText(limitShowInfo.getContent());
		timeText.setText(TimeUtil.convertTimeToStr(limitShowInfo.getCreateTime()));
		readNumber.setText(String.format(getString(R.string.limit_read_number), limitShowInfo.getReadTimes()));

		praiseTitle.setText(String.valueOf(limitShowInfo.getPraiseCount()));
		replyTitle.setText(limitShowInfo.getReplyCount() + getResources().getString(R.string.reply_Title));
		// Head image path is built as "<userID>/<img>", for example user 42 with image a.jpg gives
		// "42/a.jpg" joined by the platform separator.
		loadHeadImage(limitShowInfo.getUser().getUserID() + File.separator + limitShowInfo.getUser().getImg(), headImage, limitShowInfo.getUser().getSex());

		// Stores the author in the local user database on a background thread, so the UI thread
		// does not wait on the write.
		cacheUserInfo(limitShowInfo.getUser());

		// For selfies, publish type 0 means a still image sized to the screen width, and any other
		// value is treated as a video in a square frame. Video-type pages always go straight to
		// video setup.
		if (type == Constant.DETAILS_TYPE_SELFIE)
		{
			if (limitShowInfo.getPublishType() == 0)
			{
				contentImage.setOnClickListener(this);
				ViewGroup.LayoutParams layoutParams = contentImage.getLayoutParams();
				layoutParams.width = Constant.screenWidth;
				int imgHeight = Constant.screenWidth;
				// 图片地址中 "$" 后带有 "宽x高" 尺寸
				int index = limitShowInfo.getImg().lastIndexOf("$");
				// When the image name holds a "$WxH" suffix before ".jpg", the height keeps the
				// aspect ratio at screen width. For example, screen width 1080 and "$720x1280.jpg"
				// give 1080 / 720 * 1280 = 1920. Without a "$", the image stays square.
				if (index != -1)
				{
					String[] sizes = limitShowInfo.getImg().substring(index + 1, limitShowInfo.getImg().indexOf(".jpg")).split("x");
					imgHeight = (int) (Constant.screenWidth / Double.valueOf(sizes[0]) * Integer.valueOf(sizes[1]));
				}
				layoutParams.height = imgHeight;
				contentImage.setLayoutParams(layoutParams);
			}
			else
			{
				imageLayout.setOnClickListener(this);
				initVideo();
				setSquareView(imageLayout);
			}
		}
		else
		{
			initVideo();
		}
	}

	/**
	 * Runs the database save on a new thread each call, so repeated initInfo calls can start
	 * several concurrent saves of the same user.
	 */
	private void cacheUserInfo(final User user)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				UserDao.getInstance().saveUser(user);
			}
		}.start();
	}

	/**
	 * Fetches the post. The selfie and video endpoints take the same format arguments, key and
	 * then author id, in that order.
	 */
	private void requestLimitShow()
	{
		String url = Url.getUri(type == Constant.DETAILS_TYPE_SELFIE ? Url.GET_SELFIE_INFO : Url.BROWSE_LIMIT_PHOTO_URL, 8002);
		url = String.format(url, key, userId);
		addAsyncTack(BROWSE_LIMIT_PHOTO, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * Renders the replyList page just parsed. A page shorter than 10 items is taken as the last
	 * one and hides the load-more control, while a full page of 10 shows it. An empty page after
	 * page 1 shows an "all loaded" toast.
	 */
	private void showReplyContent()
	{
		if (replyList != null && replyList.size() > 0)
		{
			addReplyContent(replyList);
			if (replyList.size() < 10)
			{
				hideReplyLoadMoreView();
			}
			else
			{
				showReplyLoadMoreBtn();
			}
			// The page index advances only after a non-empty page, so a failed or empty load
			// retries the same page next time.
			replyPageIndex++;
		}
		else
		{
			if (getActivity() != null && replyPageIndex != 1)
			{
				Toast.makeText(getActivity(), "所有评论都已加载完毕~", Toast.LENGTH_SHORT).show();
			}
			hideReplyLoadMoreView();
		}
	}

	/**
	 * The loading spinner and the load-more button for each list swap visibility; these helpers
	 * keep at most one of them visible.
	 */
	private void showReplyLoadingView()
	{
		replyLoadMoreBtn.setVisibility(View.GONE);
		replyLoadingView.setVisibility(View.VISIBLE);
	}

	private void showReplyLoadMoreBtn()
	{
		replyLoadMoreBtn.setVisibility(View.VISIBLE);
		replyLoadingView.setVisibility(View.GONE);
	}

	private void hideReplyLoadMoreView()
	{
		replyLoadMoreBtn.setVisibility(View.GONE);
		replyLoadingView.setVisibility(View.GONE);
	}

	private void showPraiseLoadingView()
	{
		praiseLoadMoreBtn.setVisibility(View.GONE);
		praiseLoadingView.setVisibility(View.VISIBLE);
	}

	private void showPraiseLoadMoreBtn()
	{
		praiseLoadMoreBtn.setVisibility(View.VISIBLE);
		praiseLoadingView.setVisibility(View.GONE);
	}

	private void hidePraiseLoadMoreView()
	{
		praiseLoadMoreBtn.setVisibility(View.GONE);
		praiseLoadingView.setVisibility(View.GONE);
	}

	/**
	 * Requests one page of replies for the current key; the result arrives in handleNetWorkData
	 * under GET_LIMIT_SHOW_REPLY.
	 */
	private void getMoreReply(int pageIndex)
	{
		String url = Url.getUri(type == Constant.DETAILS_TYPE_SELFIE ? Url.GET_SELFIE_REPLY_URL : Url.GET_LIMIT_SHOW_REPLY_URL, 8002);
		url = String.format(url, key, pageIndex);
		addAsyncTack(GET_LIMIT_SHOW_REPLY, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * The praise-user endpoint is shared by both post types and takes key, page index and author
	 * id in that order.
	 */
	private void getPraiseUser(int pageIndex)
	{
		String url = Url.getUri(Url.GET_LIMIT_SHOW_PRAISE_USER_URL, 8002);
		url = String.format(url, key, pageIndex, userId);
		addAsyncTack(GET_LIMIT_SHOW_PRAISE, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * pUid is the user being answered, or 0 for a top-level comment. The content is URL-encoded
	 * before being placed in the query string, so spaces and non-ASCII text survive the request.
	 */
	private void sendReplyContent(int pUid, String content)
	{
		String url = Url.getUri(type == Constant.DETAILS_TYPE_SELFIE ? Url.SEND_SELFIE_REPLY_URL : Url.SEND_LIMIT_SHOW_REPLY_URL, 8002);
		url = String.format(url, pUid, key, URLEncoder.encode(content));

		addAsyncTack(SEND_LIMIT_SHOW_REPLY, url, RestfulHelper.RequestMethod.POST);
	}

	/**
	 * Sends one praise. The response increments the local count on success, or shows an "already
	 * praised" toast for code 44.
	 */
	private void praiseLimitShow()
	{
		String url = Url.getUri(type == Constant.DETAILS_TYPE_SELFIE ? Url.PRAISE_SELFIE : Url.PRAISE_LIMIT_SHOW, 8002);
		url = String.format(url, key, userId);
		addAsyncTack(PRAISE_LIMIT_SHOW, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * Offers the recharge screen when a paid action fails with code 25; confirming opens TicketUi.
	 */
	private void showBuyCoinDialog()
	{
		showInfoDialog("金币不足,是否前往充值?", new android.content.DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), TicketUi.class);
				startActivity(intent);
			}
		}, true, true);
	}

	/**
	 * 加载内容图片
	 */
	private void loadContentImage()
	{
		// Skips loading once a non-blur load has succeeded. A failed load leaves the flag false,
		// so a later call retries.
		if (!isLoadPhotoFinish)
		{
			imageLoader.displayImage(limitShowInfo.getImg(), contentImage, getDisplayImageOptions(), new ImageCallBack(false));
		}
	}

	/**
	 * Called from every image-load outcome. It enables tapping the image and closes any share
	 * progress dialog, and it only touches the fragment's views while still attached to an
	 * activity.
	 */
	private void setContentImageLoadFinish()
	{
		synchronized (this)
		{
			if (getActivity() != null)
			{
				contentImage.setOnClickListener(this);
				if (!isForworded)
				{
					setForwordBtnState(true);
				}
				else
				{
					setForwordBtnState(false);
				}
			}
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
	}

	private void setForwordBtnState(boolean isEnable)
	{

	}

	/**
	 * Shows one of the praise and reply tabs and marks it active with larger text, 15 against 12.
	 */
	private void switchToPraiseView()
	{
		replyLayout.setVisibility(View.GONE);
		praiseLayout.setVisibility(View.VISIBLE);

		praisePeople.setTextSize(15f);
		replyTitle.setTextSize(12f);
	}

	private void switchToReplyView()
	{
		replyLayout.setVisibility(View.VISIBLE);
		praiseLayout.setVisibility(View.GONE);

		praisePeople.setTextSize(12f);
		replyTitle.setTextSize(15f);
	}

	/**
	 * Opens the custom alarm request screen with the author's id, name, head image and sex, and
	 * does nothing until the post is loaded.
	 */
	private void gotoCustomAlarm()
	{
		if (limitShowInfo != null)
		{
			Intent intent = new Intent(getActivity(), RequestCustomAlarmUi.class);
			intent.putExtra("userId", userId);
			intent.putExtra("userName", limitShowInfo.getUser().getUname());
			intent.putExtra("headImg", limitShowInfo.getUser().getImg());
			intent.putExtra("sex", limitShowInfo.getUser().getSex());
			startActivity(intent);
		}
	}

	/**
	 * Single dispatcher for every clickable view. Actions that need a login send a logged-out user
	 * to gotoIndex and return. Actions aimed at the author refuse when the logged-in user is the
	 * author.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		Intent intent = null;
		switch (v.getId())
		{
		// Only selfies open the full-screen viewer, with a one-item list. Video posts reuse the
		// image area for playback toggling instead.
		case R.id.contentImage:
			if (type == Constant.DETAILS_TYPE_SELFIE)
			{
				ArrayList<String> imgs = new ArrayList<String>();
				imgs.add(limitShowInfo.getImg());
				intent = new Intent(getActivity(), ShowImgUi.class);
				intent.putStringArrayListExtra("fileNameList", imgs);
				intent.putExtra("isShare", 0);
				intent.putExtra("loginUser", 1);
				intent.putExtra("index", 0);
				startActivity(intent);
			}
			break;
		case R.id.headImage:

			intent = new Intent(getActivity(), HomePageUi.class);
			intent.putExtra("userID", userId);
			getActivity().startActivity(intent);

			break;
		// Toggles playback: a playing video pauses; a pausable one resumes; otherwise the player
		// has nothing loaded, so the video is set up again from file or download.
		case R.id.imageLayout:
			if (videoView.isPlaying())
			{
				videoView.pause();
			}
			else if (videoView.canPause())
			{
				videoView.start();
			}
			else
			{
				isInitVideo = false;
				initVideo();
			}
			break;
		case R.id.videoPlayImage:
			isInitVideo = false;
			initVideo();
			break;
			
		case R.id.attention://关注
			if (getUser() == null)
			{
				gotoIndex();
				return;
			}
			if(this.getUser().getUserID()==userId)
			{
				Toast.makeText(getActivity(), "自己不能关注自己哦~", 0).show();
				return;
			}
			// The button is disabled and shows a progress label until the server answers.
			// Following is immediate, while unfollowing first asks for confirmation in
			// deleteCollectUser.
			if(isFriend==0)
			{
				attention.setText("关注中...");
				attention.setClickable(false);
				collectUser();
			}
			else
			{
				attention.setText("取消关注中...");
				attention.setClickable(false);
				deleteCollectUser();
			}
			break;
		case R.id.replyTitle:// 查看评论
			switchToReplyView();
			break;
		case R.id.praiseTitle:// 赞
			if (getUser() == null)
			{
				gotoIndex();
				return;
			}
			// The praise title is disabled by setPraiseBtnState(true) before the request, so a
			// second tap while the request is pending, or after success, does nothing.
			if (praiseTitle.isClickable())
			{
				if (limitShowInfo != null)
				{
					setPraiseBtnState(true);
					praiseLimitShow();
				}
			}
			break;
		case R.id.forward:// 转发
			StatService.onEvent(getActivity(), "videoDetails_forward", "转发");
			if (limitShowInfo != null)
			{
				oneKeyForward();
			}
			break;
		// Reuses replyPageIndex, which showReplyContent already advanced after the last non-empty
		// page, so this fetches the next page.
		case R.id.replyLoadMoreBtn:
			getMoreReply(replyPageIndex);
			showReplyLoadingView();
			break;
		// The reply button toggles the input box. Opening it clears any reply target so the text
		// is sent as a top-level comment.
		case R.id.replyBtn:
			if (replyInputLayout.getVisibility() == View.VISIBLE)
			{
				Utils.hideIM(replyEditText);
				replyEditText.clearFocus();
				replyInputLayout.setVisibility(View.GONE);
				bottomButtonLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				wantToReplyUser = null;
				replyInputLayout.setVisibility(View.VISIBLE);
				bottomButtonLayout.setVisibility(View.GONE);
				replyEditText.setHint("");
				replyEditText.requestFocus();
				Utils.showIM(replyEditText);
			}
			break;
		case R.id.praiseBtn:// 送礼物
			StatService.onEvent(getActivity(), "videoDetails_buyGift", "送礼物");
			if (getUser() == null)
			{
				gotoIndex();
				return;
			}
			if (getUser().getUserID() == userId)
			{
				Toast.makeText(getActivity(), R.string.self_cannot_givegift_self_hint_title, Toast.LENGTH_SHORT).show();
				break;
			}
			if (limitShowInfo != null)
			{
				intent = new Intent(getActivity(), BuyGiftUi.class);
				intent.putExtra("userID", limitShowInfo.getUser().getUserID());
				intent.putExtra("uname", limitShowInfo.getUser().getUname());
				startActivity(intent);
			}
			break;
		case R.id.giftBtn:// 求定制
			StatService.onEvent(getActivity(), "videoDetails_requestUI", "求定制");
			if (getUser() == null)
			{
				gotoIndex();
				return;
			}
			if (getUser().getUserID() == userId)
			{
				Toast.makeText(getActivity(), R.string.self_cannot_custom_self_hint_title, Toast.LENGTH_SHORT).show();
				break;
			}
			gotoCustomAlarm();
			break;

		case R.id.messageTa:// 聊天
			StatService.onEvent(getActivity(), "videoDetails_messageUI", "聊天");
			if (limitShowInfo != null)
			{
				if (getUser() == null)
				{
					gotoIndex();
					return;
				}
				if (getUser().getUserID() == userId)
				{
					Toast.makeText(getActivity(), R.string.self_cannot_message_self_hint_title, Toast.LENGTH_SHORT).show();
					break;
				}
				gotoChat(userId);
			}
			break;
		// collectState 0 means not yet a favorite, so the tap adds it; any other value removes it.
		// The button stays disabled until the response arrives.
		case R.id.favorite:
			if (limitShowInfo != null)
			{
				favorite.setClickable(false);
				if (limitShowInfo.collectState == 0 )
				{
				    postAddCollectVideo();
				}
				else
				{
				    postDelCollectVideo();
				}
			}
			break;

		case R.id.replySendBtn:// send to reply content
			if (getUser() == null)
			{
				gotoIndex();
				return;
			}
			// Trims before checking, so a reply of only spaces counts as empty and is not sent.
			// The send button stays disabled until the response arrives.
			String replyContent = replyEditText.getText().toString().trim();
			if (StringUtil.isEmptyString(replyContent))
			{
				Toast.makeText(getActivity(), "评论内容不能为空", 0).show();
			}
			else
			{
				replySendBtn.setClickable(false);
				showWaitingDialog("发送评论中,请稍候", true);
				sendReplyContent(wantToReplyUser != null ? wantToReplyUser.getUser().getUserID() : 0, replyContent);
			}
			break;

		case R.id.praisePeople:
			switchToPraiseView();
			break;
		case R.id.praiseLoadMoreBtn:
			getPraiseUser(praisePageIndex);
			showPraiseLoadingView();
			break;
		default:
			break;

		}
	}

	/**
	 * Follows the author with a GET request; the response under REQUEST_FLAG_SAVE sets isFriend to
	 * 1 and relabels the button.
	 */
	private void collectUser(){
    {
        String url = Url.getUri(Url.ADD_FRIEND);
        url = String.format(url, userId);
        addAsyncTack(REQUEST_FLAG_SAVE, url, RestfulHelper.RequestMethod.GET);
    }
	}
	
	/**
	 * Asks for confirmation before unfollowing. Only the positive button sends the request.
	 * Cancelling through the negative button, a back press or a touch outside restores the
	 * unfollow label and makes the button clickable again.
	 */
	private void deleteCollectUser(){
	    try
        {
            MyDialog.Builder builder = new MyDialog.Builder(getActivity());
            builder.setTitle("确定取消关注TA吗?");
            builder.setPositiveButton(getString(R.string.suredesc), new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                    String url = Url.getUri(Url.DEL_FRIEND);
                    url = String.format(url, userId);
                    addAsyncTack(REQUEST_FLAG_DELETE_SAVE, url, RestfulHelper.RequestMethod.GET);
                }
            });
            builder.setNegativeButton(getString(R.string.exitdesc), new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                    attention.setText("取消关注");
                    attention.setClickable(true);
                }
            });
            builder.setAnim(R.style.myDialogAnimStyle);
            builder.setCancelable(true);
            Dialog infoDialog = builder.create();
            // 点击窗口外部使得弹框消失
            infoDialog.setCanceledOnTouchOutside(true);
            infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    attention.setText("取消关注");
                    attention.setClickable(true);
                }
            });
            infoDialog.show();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * True shows the selected praise icon and disables the control; false restores the normal icon
	 * and enables it.
	 */
	private void setPraiseBtnState(boolean isPraised)
	{
		if (isPraised)
		{
			praiseTitle.setTextColor(getResources().getColor(R.color.dill_fragment_item_time));
			Drawable praised_icon = getResources().getDrawable(R.drawable.praisecount_icon_select);
			praiseTitle.setCompoundDrawablesWithIntrinsicBounds(praised_icon, null, null, null);
			praiseTitle.setClickable(false);
		}
		else
		{
			praiseTitle.setTextColor(getResources().getColor(R.color.askForMoreTextColor));
			Drawable praise_icon = getResources().getDrawable(R.drawable.praisecount_icon_normal);
			praiseTitle.setCompoundDrawablesWithIntrinsicBounds(praise_icon, null, null, null);
			praiseTitle.setClickable(true);
		}
	}

	/**
	 * 一键分享限量秀，图片先转换为本地路径
	 */
	private void oneKeyForward()
	{

		// Builds the share text from one of two templates with the post URL. The image is saved
		// locally first because OnekeyShare is given a file path here rather than a URL.
		String text = String.format(getString(type == 0 ? R.string.limitShowForwordWeiboContent : R.string.limitShowWeiboContent),
				limitShowInfo.getUrl());
		String blurPath = getBlurImgPath(limitShowInfo.getImg());
		OnekeyShare onekeyShare = ShareSdk.showShare(getActivity(), false, null, text, blurPath, limitShowInfo.getUrl());
		/** 单独设置分享地址 */
		onekeyShare.setUrl(limitShowInfo.getUrl());
		onekeyShare.setCallback(new PlatformActionListener()
		{

			@Override
			public void onError(Platform platform, int action, Throwable arg2)
			{
				System.out.println("分享失败====================");
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getActivity(), "分享失败", 0).show();
						}
					});
				}
			}

			// On success, a logged-in user triggers a task-award request under flag 1000, which
			// handleNetWorkData keeps away from the base class handler. The share callbacks may
			// arrive off the UI thread, so each toast is posted with runOnUiThread.
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> arg2)
			{
				System.out.println("分享成功====================");
				if (getUser() != null)
				{
					StringBuffer url = new StringBuffer(Url.getUri(Url.TAST_AWARD));
					url.append("&type=").append(2).append("&taskCode=").append("0006").append("&userID=").append(getUser().getUserID());
					addAsyncTack(1000, url.toString(), RestfulHelper.RequestMethod.GET);
				}
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getActivity(), "分享成功", 0).show();
						}
					});
				}
			}

			@Override
			public void onCancel(Platform platform, int action)
			{
				System.out.println("分享取消====================");
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getActivity(), "分享取消", 0).show();
						}
					});
				}
			}
		});

	}

	/**
	 * 将图片保存为本地文件并返回其路径
	 * 
	 * @param imgUrl
	 * @return
	 */
	private String getBlurImgPath(String imgUrl)
	{
		String path = "";
		Bitmap mBitmap = imageLoader.loadImageSync(imgUrl);
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			path = FileUtil.generateImgPath();
			ImageUtil.saveBitmapToCache(mBitmap, path, 80, false);
		}

		return path;
	}

	/**
	 * 选择分享到微博
	 * */
	@SuppressWarnings("deprecation")
	private void showChooseOauthDialog()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.choose_weibo_dialog, null);
		View sinaBtn = layout.findViewById(R.id.xinlangWeiboForward);
		View weixinFriendCircle = layout.findViewById(R.id.weixinFriendCircleForward);
		View weixinFriend = layout.findViewById(R.id.weixinFriendForward);

		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		View.OnClickListener onClickEvent = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isLogin())
				{
					gotoIndex();
				}
				else
				{
					switch (v.getId())
					{
					case R.id.weixinFriendForward: // 微信好友
						progressDialog = ProgressDialog.show(getActivity(), "", "请稍候...");
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						new Thread()
						{
							public void run()
							{
								try
								{
									Platform platformTencent = ShareSDK.getPlatform("Wechat");
									Platform.ShareParams shareParams = new Platform.ShareParams();

									shareParams.text = String
											.format(getString(R.string.limitShowWeiboContent), limitShowInfo.getContent(), limitShowInfo.getUrl());
									shareParams.setTitle(limitShowInfo.getContent());
									shareParams.setShareType(6);
									shareParams.setUrl(limitShowInfo.getUrl());
									shareParams.setImageData(BitmapFactory.decodeFile(imageLoader.getDiscCache().get(limitShowInfo.getImg()).toString()));
									platformTencent.setPlatformActionListener(new WeiboResultListener("微信朋友"));
									platformTencent.share(shareParams);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							};
						}.start();
						break;
					case R.id.weixinFriendCircleForward: // 微信朋友圈
						progressDialog = ProgressDialog.show(getActivity(), "", "请稍候...");
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						new Thread()
						{
							public void run()
							{
								try
								{
									Platform platformTencent = ShareSDK.getPlatform("WechatMoments");
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setText(String.format(getString(R.string.limitShowWeiboContent), limitShowInfo.getContent(), limitShowInfo
											.getUrl()));
									shareParams.setTitle(limitShowInfo.getContent());
									shareParams.setShareType(2);
									shareParams.setUrl(limitShowInfo.getUrl());
									shareParams.setImageData(BitmapFactory.decodeFile(imageLoader.getDiscCache().get(limitShowInfo.getImg()).toString()));
									platformTencent.setPlatformActionListener(new WeiboResultListener("微信朋友圈"));
									platformTencent.share(shareParams);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							};
						}.start();
						break;
					case R.id.xinlangWeiboForward: // 新浪微博
						progressDialog = ProgressDialog.show(getActivity(), "", "请稍候...");
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						try
						{
							Platform platformSina = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
							Platform.ShareParams shareParams = new Platform.ShareParams();
							shareParams.text = String.format(getString(R.string.limitShowForwordWeiboContent), limitShowInfo.getUrl());
							shareParams.setImagePath(imageLoader.getDiscCache().get(limitShowInfo.getImg()).toString());
							platformSina.setPlatformActionListener(new WeiboResultListener("新浪"));
							platformSina.share(shareParams);

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
					if (dialog != null)
					{
						dialog.dismiss();
					}
				}
			}
		};

		sinaBtn.setOnClickListener(onClickEvent);
		weixinFriendCircle.setOnClickListener(onClickEvent);
		weixinFriend.setOnClickListener(onClickEvent);
	}

	private String getBlurImgPath()
	{
		String path = "";
		Bitmap mBitmap = GaussianBlur.bitmapBlurFilter(imageLoader.loadImageSync(limitShowInfo.getUrl()), false);
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			path = FileUtil.generateImgPath();
			// 将bitmap转换成本地图片供分享
			ImageUtil.saveBitmapToCache(mBitmap, path, 80, false);
		}

		return path;
	}

	/**
	 * Inflates one row per reply and appends it. Page 1 first clears the container, because
	 * replyPageIndex is only advanced after this call, so it is still 1 while the first page is
	 * being drawn.
	 */
	private void addReplyContent(List<LimitShowReplyInfo> replyList)
	{
		if (replyList != null && replyList.size() > 0)
		{
			if (replyPageIndex == 1)
			{
				replyContentLayout.removeAllViews();
			}
			for (final LimitShowReplyInfo info : replyList)
			{
				View layout = inflater.inflate(R.layout.limit_show_reply_layout, null);
				ImageView imageView = (ImageView) layout.findViewById(R.id.headImage);
				View replyLayout = layout.findViewById(R.id.replyLayout);
				TextView nameText = (TextView) layout.findViewById(R.id.nameTextView);
				TextView timeText = (TextView) layout.findViewById(R.id.timeTextView);
				TextView contentText = (TextView) layout.findViewById(R.id.contentTextView);
				TextView userNameTextView = (TextView) layout.findViewById(R.id.userNameTextView);
				loadHeadImage(info.getUser().getUserID() + File.separator + info.getUser().getImg(), imageView, info.getUser().getSex());
				nameText.setText(info.getUser().getUname() + "");
				timeText.setText(TimeUtil.convertTimeToStr(info.getCreateTime()));
				// The "reply to" label appears only when the reply targets a real user (id above
				// 0) other than the post's author, so replies aimed at the author read as plain
				// comments.
				if (info.getToUser().getUserID() > 0 && info.getToUser().getUserID() != userId)
				{
					replyLayout.setVisibility(View.VISIBLE);
					userNameTextView.setText(info.getToUser().getUname());
				}
				contentText.setText(info.getContent() + "");
				final String name = info.getUser().getUname();
				// Head taps open that user's home page. Taps anywhere else on the row set this
				// reply as the target and open the input box with a "reply to name" hint.
				View.OnClickListener listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						switch (v.getId())
						{
						case R.id.headImage:
							Intent intent = new Intent(getActivity(), HomePageUi.class);
							intent.putExtra("userID", info.getUser().getUserID());
							getActivity().startActivity(intent);
							break;
						default:
							replyInputLayout.setVisibility(View.VISIBLE);
							bottomButtonLayout.setVisibility(View.GONE);
							wantToReplyUser = info;
							replyEditText.setHint("回复" + name + ":");
							replyEditText.requestFocus();
							Utils.showIM(replyEditText);
							break;
						}
					}

				};
				imageView.setOnClickListener(listener);
				// Row taps are wired only when a user is logged in and the reply is from someone
				// else, so users cannot start a reply to their own comment.
				if (getUser() != null && info.getUser().getUserID() != getUser().getUserID())
				{
					layout.setOnClickListener(listener);
				}
				replyContentLayout.addView(layout);
			}
		}
	}

	/**
	 * Inserts a locally built reply at index 0, so a just-sent comment appears first without
	 * reloading the list. Unlike paged rows, any target id above 0 shows the "reply to" label.
	 */
	private void addReplyContentOnTop(final LimitShowReplyInfo replyInfo)
	{
		if (replyInfo != null)
		{
			View layout = inflater.inflate(R.layout.limit_show_reply_layout, null);
			ImageView imageView = (ImageView) layout.findViewById(R.id.headImage);
			TextView nameText = (TextView) layout.findViewById(R.id.nameTextView);
			TextView timeText = (TextView) layout.findViewById(R.id.timeTextView);
			TextView contentText = (TextView) layout.findViewById(R.id.contentTextView);
			View replyLayout = layout.findViewById(R.id.replyLayout);
			TextView userNameTextView = (TextView) layout.findViewById(R.id.userNameTextView);
			loadHeadImage(replyInfo.getUser().getUserID() + File.separator + replyInfo.getUser().getImg(), imageView, replyInfo.getUser().getSex());
			nameText.setText(replyInfo.getUser().getUname());
			timeText.setText(TimeUtil.convertTimeToStr(replyInfo.getCreateTime()));
			if (replyInfo.getToUser().getUserID() > 0)// 是否回复给谁
			{
				replyLayout.setVisibility(View.VISIBLE);
				userNameTextView.setText(replyInfo.getToUser().getUname());
			}
			contentText.setText(replyInfo.getContent() + "");
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{
					case R.id.headImage:
						Intent intent = new Intent(getActivity(), HomePageUi.class);
						intent.putExtra("userID", replyInfo.getUser().getUserID());
						getActivity().startActivity(intent);
						break;
					default:
						break;
									
					}
				}
			};

			imageView.setOnClickListener(listener);
			replyContentLayout.addView(layout, 0);
		}
	}

	private void addPraiseContentOnTop()
	{
		View layout = inflater.inflate(R.layout.limit_show_praise_layout, null);
		ImageView imageView = (ImageView) layout.findViewById(R.id.headImage);
		TextView nameText = (TextView) layout.findViewById(R.id.nameTextView);
		loadHeadImage(getUser().getUserID() + File.separator + getUser().getImg(), imageView, getUser().getSex());
		nameText.setText(getUser().getUname() + "");

		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.headImage:
					Intent intent = new Intent(getActivity(), HomePageUi.class);
					intent.putExtra("userID", getUser().getUserID());
					getActivity().startActivity(intent);
					break;
				default:
					break;
				}
			}

		});
		praiseContentLayout.addView(layout, 0);
	}

	/**
	 * Renders the praiseUserList field rather than the list argument; the only caller passes that
	 * same field. Page 1 clears the container first, for the same reason as addReplyContent.
	 */
	private void addPraiseContent(List<User> list)
	{
		if (praiseUserList != null && praiseUserList.size() > 0)
		{
			if (praisePageIndex == 1)
			{
				praiseContentLayout.removeAllViews();
			}
			for (final User user : praiseUserList)
			{
				View layout = inflater.inflate(R.layout.limit_show_praise_layout, null);
				ImageView imageView = (ImageView) layout.findViewById(R.id.headImage);
				TextView nameText = (TextView) layout.findViewById(R.id.nameTextView);
				loadHeadImage(user.getUserID() + File.separator + user.getImg(), imageView, user.getSex());
				nameText.setText(user.getUname() + "");

				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						switch (v.getId())
						{
						case R.id.headImage:
							Intent intent = new Intent(getActivity(), HomePageUi.class);
							intent.putExtra("userID", user.getUserID());
							getActivity().startActivity(intent);
							break;
						default:
							break;
						}
					}

				});
				praiseContentLayout.addView(layout);
			}
		}
	}

	private int getShowReplyCount()
	{
		return replyContentLayout != null ? replyContentLayout.getChildCount() : 0;
	}

	/**
	 * Plays the cached video file when it exists, otherwise starts a download. The isInitVideo
	 * flag is set before either path, so repeated calls do nothing until a caller resets it.
	 */
	private void initVideo()
	{
		if (!isInitVideo && limitShowInfo != null)
		{
			isInitVideo = true;
			boolean isVideoExist = FileUtil.isVideoExist(limitShowInfo.getVideo());
			if (isVideoExist)
			{
				playVideo(FileUtil.getVideoFinishFile(limitShowInfo.getVideo()).getAbsolutePath());
			}
			else
			{
				startDownload();
			}
		}
	}

	/**
	 * Listeners are set after start, but preparation finishes asynchronously, so onPrepared still
	 * fires. A playback error deletes the cached file, so the next initVideo downloads it again
	 * instead of replaying a bad copy.
	 */
	private void playVideo(String videoPath)
	{
		videoView.setVideoPath(videoPath);
		videoView.start();
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2)
			{
				FileUtil.getVideoFinishFile(limitShowInfo.getVideo()).delete();
				endPlay();
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			// Preparation hides the cover and spinner. A post reported deleted while preparing is
			// stopped rather than started.
			@Override
			public void onPrepared(MediaPlayer arg0)
			{
				showVideoView();
				if (isDelete)
				{
					if (videoView.isPlaying())
					{
						videoView.stopPlayback();
						System.out.println("stopPlayback()");
					}
				}
				else
				{
					videoView.start();
					System.out.println("start()");
				}
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{

			// Restarts on completion while isLoop is true; otherwise it returns to the cover with
			// the play button.
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				if (isLoop)
				{
					videoView.start();
				}
				else
				{
					endPlay();
				}
			}
		});
	}

	/**
	 * The task reports back through downloadProgress and downloadResult, since this fragment is
	 * its callback.
	 */
	private void startDownload()
	{
		showProgressView();
		videoTask = new VideoDownLoadTask2(this);
		videoTask.execute(limitShowInfo.getVideo());
	}

	/**
	 * The cover image stays visible behind the progress ring while downloading, and the play
	 * button is hidden so it cannot start a second download.
	 */
	private void showProgressView()
	{
		videoPlayImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		contentImage.setVisibility(View.VISIBLE);
	}

	private void showVideoView()
	{
		progressBar.setVisibility(View.GONE);
		contentImage.setVisibility(View.GONE);
		videoPlayImage.setVisibility(View.GONE);
	}

	/**
	 * Makes the view a square with the screen width as its side, for example 1080 by 1080.
	 */
	private void setSquareView(View view)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = Constant.screenWidth;
		layoutParams.height = Constant.screenWidth;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Cache file path is the image cache directory plus user id, "limitshow" and the post key, for
	 * example "<cache>/42limitshow" followed by the key. A logged-in user is needed because
	 * getUser() is dereferenced.
	 */
	private String getCacheKeyStr(String key)
	{
		return FileUtil.getImageCachePath().getAbsolutePath() + File.separator + getUser().getUserID() + "limitshow" + key;
	}

	/**
	 * Writes the JSON as UTF-8 to the cache path on a new thread, so the file write does not block
	 * the UI.
	 */
	private void saveReadLimitShowCache(final String key, final String jsonStr)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				FileUtil.createFileByData(getCacheKeyStr(key), StringUtil.getBytesUtf8(jsonStr));
			};
		}.start();
	}
	
	//收藏限量秀
	private void postAddCollectVideo(){
		// Both favorite endpoints are formatted with key then author id.
		String url = Url.getUri(Url.ADDCOLLECTVIDEO);
		url = String.format(url,key,userId);
		addAsyncTack(ADDCOLLECTVIDEO, url, RestfulHelper.RequestMethod.GET);
	}
	
	//取消收藏限量秀
	private void postDelCollectVideo(){
		String url = Url.getUri(Url.DELCOLLECTVIDEO);
		url = String.format(url,key,userId);
		addAsyncTack(DELCOLLECTVIDEO, url, RestfulHelper.RequestMethod.GET);
	}

	private String getReadLimitShowCache(String key)
	{
		String resultJson = "";
		byte[] data = FileUtil.getFileDataByPath(getCacheKeyStr(key));
		if (data != null)
		{
			resultJson = StringUtil.newStringUtf8(data);
		}
		return resultJson;
	}

	private boolean isUserHasCache(String jsonStr)
	{
		userId = (Integer) JsonUtil.getObject(jsonStr, "userID");
		return userId != getUser().getUserID() ? UserService.getInstance().getUserByUserID(userId) != null : true;
	}

	/**
	 * Keeps the previous limitShowInfo when parsing fails, so a bad response does not clear data
	 * already on screen.
	 */
	private void setLimitShow(String jsonStr)
	{
		LimitShowInfo info = JsonUtil.json2bean(jsonStr, LimitShowInfo.class);
		if (info != null)
		{
			this.limitShowInfo = info;
		}
	}

	@Override
	public void onLeftButtonClick()
	{
		onBackPressed();
	}

	/**
	 * The title bar's right button opens a one-item chooser; index 0 starts the report flow.
	 */
	@Override
	public void onRightButtonClick()
	{
		String[] chooseList =
		{ "举报" };
		new AlertDialog.Builder(getActivity()).setTitle("选择").setItems(chooseList, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					reportLimitShow();
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * The index of the chosen reason, 0 to 5 in list order, is sent to the server as the report
	 * type, so reordering this list changes what is reported.
	 */
	private void reportLimitShow()
	{
		new AlertDialog.Builder(getActivity()).setTitle("举报").setItems(new String[]
		{ "盗图", "淫秽色情", "诈骗", "垃圾广告", "人生攻击", "不实信息" }, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				showWaitingDialog("举报中，请稍等", true);
				String url = Url.getUri(Url.REPORT_LIMIT_SHOW, 8002);
				url = String.format(url, key, which, userId);
				addAsyncTack(REPORT_LIMIT_PHOTO, url, RestfulHelper.RequestMethod.GET);
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * Back first closes an open reply box and hides the keyboard; only a second back finishes the
	 * activity with result code -1. Returning true marks the event as handled in both cases.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(replyInputLayout.getVisibility() == View.VISIBLE) {
			Utils.hideIM(replyEditText);
			replyEditText.clearFocus();
			replyInputLayout.setVisibility(View.GONE);
			bottomButtonLayout.setVisibility(View.VISIBLE);
		}else {
			getActivity().setResult(-1);
			getActivity().finish();
		}
		return true;
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag)
	{
		// Flag 1000 is the share-award request from oneKeyForward; it skips the base class
		// handling that every other flag receives.
		if(requestFlag != 1000) {
			super.handleNetWorkData(result, requestFlag);
		}
		if (getActivity() != null)
		{
			// Requests that opened a waiting dialog have it dismissed here whatever the result
			// code. Praise and reply-page requests use their own inline indicators instead.
			if (requestFlag == PRAISE_LIMIT_SHOW || requestFlag == GET_LIMIT_SHOW_REPLY)
			{

			}
			else if (requestFlag == BROWSE_LIMIT_PHOTO || requestFlag == REPORT_LIMIT_PHOTO || requestFlag == DELETE_LIMIT_PHOTO
					|| requestFlag == GET_CURRENT_USER_INFO || requestFlag == SEND_LIMIT_SHOW_REPLY || requestFlag == PAY_COIN_LIMIT_SHOW
					|| requestFlag == PAY_ONCE_COIN_LIMIT_SHOW)
			{
				dismissWaitingDialog();
				setForwordBtnState(true);
			}
			// Code 0 means success for every flag; any other code falls to the per-flag error
			// branches below.
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0)
			{
				switch (requestFlag)
				{
					
				case REQUEST_FLAG_SAVE:
					Toast.makeText(getActivity(), getString(R.string.add_attention_success_title), 0).show();
					isFriend = 1;
					attention.setText("取消关注");
					attention.setClickable(true);
					break;
				case REQUEST_FLAG_DELETE_SAVE:
					isFriend = 0;
					attention.setText("关注");
					attention.setClickable(true);
					break;
					
				// A successful post load replaces limitShowInfo and redraws the header and media;
				// loadContentImage does nothing if the image already finished loading.
				case BROWSE_LIMIT_PHOTO:
					setLimitShow(result);
					initInfo();
					loadContentImage();
					break;
				case REPORT_LIMIT_PHOTO:
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "举报成功", Toast.LENGTH_SHORT).show();
					}
					break;
				case PRAISE_LIMIT_SHOW:
					if (getActivity() != null)
					{
						// The count is raised locally instead of being fetched again, for example
						// 12 becomes 13 in the praise title.
						limitShowInfo.setPraiseCount(limitShowInfo.getPraiseCount() + 1);
						praiseTitle.setText(String.valueOf(limitShowInfo.getPraiseCount()));
						Toast.makeText(getActivity(), R.string.praise_success_title, Toast.LENGTH_SHORT).show();
					}
					break;
				case GET_LIMIT_SHOW_REPLY:
					// Replaces replyList with the new page before rendering. The page index
					// advance in showReplyContent depends on this list being just the latest page.
					String resultJson = JsonUtil.getString(result, "replys");
					replyList = JsonUtil.json2List(resultJson, LimitShowReplyInfo.class);
					showReplyContent();
					break;
				case GET_LIMIT_SHOW_PRAISE:
					String pariseStr = JsonUtil.getString(result, "praiseUsers");
					List<User> list = JsonUtil.json2List(pariseStr, User.class);
					if (list != null && list.size() > 0)
					{
						// praiseUserList is cleared and refilled with only the latest page,
						// because addPraiseContent renders the whole field; keeping older pages
						// would draw them twice.
						praiseUserList.clear();
						praiseUserList.addAll(list);
						addPraiseContent(praiseUserList);
						if (praiseUserList.size() < 10)
						{
							hidePraiseLoadMoreView();
						}
						else
						{
							showPraiseLoadMoreBtn();
						}
						praisePageIndex++;
					}else{
						if (getActivity() != null && praisePageIndex != 1)
						{
							Toast.makeText(getActivity(), "所以求更多用户都已加载完毕~", Toast.LENGTH_SHORT).show();
						}
						hidePraiseLoadMoreView();
					}

					break;
				case SEND_LIMIT_SHOW_REPLY:
					if (limitShowInfo != null && getActivity() != null)
					{
						if (wantToReplyUser == null)
						{
							Toast.makeText(getActivity(), "评论发送成功~", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getActivity(), "回复成功~", Toast.LENGTH_SHORT).show();
						}
						limitShowInfo.setReplyCount(limitShowInfo.getReplyCount() + 1);
						// Builds a local reply from the current user and the input text instead of
						// reloading the list. The text is read before the input is cleared further
						// down, so this order must be kept.
						LimitShowReplyInfo info = new LimitShowReplyInfo();
						info.setUser(new User());
						info.setContent(replyEditText.getText().toString());

						// The creation time is the device clock plus the application's stored
						// interval time, which keeps the new row's time comparable with server
						// times.
						info.setCreateTime(System.currentTimeMillis() + AlarmApplication.getInstance().getIntervalTime());
						info.getUser().setUserID(getUser().getUserID());
						info.getUser().setUname(getUser().getUname());
						info.getUser().setImg(getUser().getImg());
						info.getUser().setSex(getUser().getSex());

						// A top-level comment gets an empty User as target, whose id stays below 1
						// unless set, so addReplyContentOnTop shows no "reply to" label.
						User touser = wantToReplyUser != null ? wantToReplyUser.getUser() : new User();
						info.setToUser(touser);
						addReplyContentOnTop(info); // 评论成功，添加评论到顶部
						replyTitle.setText(limitShowInfo.getReplyCount() + "评论");
						Utils.hideIM(replyEditText);
						replyEditText.clearFocus();
						replySendBtn.setClickable(true);
						replyInputLayout.setVisibility(View.GONE);
						bottomButtonLayout.setVisibility(View.VISIBLE);
						// The input text is cleared and the target reset only after the local row
						// was built from them.
						replyEditText.setText("");
						wantToReplyUser = null;
					}
					break;
				case DELETE_LIMIT_PHOTO:
					onBackPressed();
					break;
					 
					case ADDCOLLECTVIDEO:
	                        this.favorite.setClickable(true);
                        limitShowInfo.collectState = 1;
                        Toast.makeText(getActivity(), R.string.favorite_success,Toast.LENGTH_SHORT).show();
                        break;
                    case DELCOLLECTVIDEO:
                            this.favorite.setClickable(true);
                        limitShowInfo.collectState = 0;
                        Toast.makeText(getActivity(), R.string.de_favorite_success,Toast.LENGTH_SHORT).show();
                        break;
				}
			}
			else
			{
				if (requestFlag == BROWSE_LIMIT_PHOTO)
				{
					
					// Code 30 still carries the post. It is shown, cached to disk by key, and the
					// reply list is redrawn from page 1 using whatever replyList already holds.
					if (resultCode == 30)
					{
						setLimitShow(result);
						initInfo();
						loadContentImage();
						saveReadLimitShowCache(key, result);
						replyPageIndex = 1;
						this.showReplyContent();
					}
					else if (resultCode == 29)
					{
						isDelete = true;
						cancelVideo();
						showInfoDialog("该条数据已经不存在了哦~", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								onBackPressed();
							}
						}, false, false);
					}
				}
				else if (requestFlag == FORWORD_LIMIT_SHOW)
				{
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "数据连接失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				}
				else if (requestFlag == PRAISE_LIMIT_SHOW)
				{
					if (resultCode == 44)
					{
						Toast.makeText(getActivity(), R.string.already_praise_title, Toast.LENGTH_SHORT).show();
					}
				}
				else if (requestFlag == GET_LIMIT_SHOW_REPLY)
				{
					showReplyLoadMoreBtn();
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "评论获取失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
				else if (requestFlag == GET_LIMIT_SHOW_PRAISE)
				{
					showPraiseLoadMoreBtn();
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "赞用户获取失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
				else if (requestFlag == SEND_LIMIT_SHOW_REPLY)
				{
					if (getActivity() != null)
					{
						// Code 53 carries expireTimes. 0 shows the permanent ban message; any
						// other value is formatted by TimeUtil.countSurplusTime into the remaining
						// wait. Code 80 shows the blocked-by-author message.
						if (resultCode == 53)
						{
							int expireTimes = (Integer) JsonUtil.getObject(result, "expireTimes");
							if (expireTimes == 0)
							{
								Toast.makeText(getActivity(), "评论失败，您被永久禁言了!", Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(getActivity(),
										new StringBuilder("评论失败，您被禁言了!\n").append(TimeUtil.countSurplusTime(expireTimes)).append("后才可以继续评论").toString(),
										Toast.LENGTH_SHORT).show();
							}
						}
						else if (resultCode == 80)
						{
							Toast.makeText(getActivity(), "您已经被对方加入黑名单，不能进行评论哦~", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getActivity(), "评论失败，请稍候再试", Toast.LENGTH_SHORT).show();
						}
						replySendBtn.setClickable(true);
					}
				}
				else if (requestFlag == PAY_COIN_LIMIT_SHOW || requestFlag == PAY_ONCE_COIN_LIMIT_SHOW)
				{
					if (resultCode == 25)
					{
						showBuyCoinDialog();
					}
				}
				else if (requestFlag == REPORT_LIMIT_PHOTO)
				{
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "举报失败，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}
				else if (requestFlag == DELETE_LIMIT_PHOTO)
				{
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "删除失败，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}
				else if (requestFlag == GET_CURRENT_USER_INFO)
				{
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "获取个人信息失败，请退出后重新进来", Toast.LENGTH_SHORT).show();
					}
				}
				else if (requestFlag == TO_TOP)
				{
					if (resultCode == 47)
					{
						Toast.makeText(getActivity(), "限量秀已经不存在了~", Toast.LENGTH_SHORT).show();
					}
					else if (resultCode == 25)
					{
						Toast.makeText(getActivity(), "您的金币不足~", Toast.LENGTH_SHORT).show();
					}
					else if (resultCode == 58)
					{
						Toast.makeText(getActivity(), "置顶位置已经用完~", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), "置顶失败~", Toast.LENGTH_SHORT).show();
					}
				}else if(requestFlag == ADDCOLLECTVIDEO || requestFlag==DELCOLLECTVIDEO){
                        this.favorite.setClickable(true);    
				}
			}
		}
	}

	/**
	 * Stops both sources of media work, the download task if one was started and the player.
	 */
	private void cancelVideo()
	{
		if (videoTask != null)
		{
			videoTask.cancel();
		}
		videoView.stopPlayback();
	}

	/**
	 * Forwards a platform share result to the UI thread through UIHandler, with this fragment as
	 * the Handler.Callback. The name given at construction travels in msg.obj.
	 */
	class WeiboResultListener implements PlatformActionListener
	{
		String name = "";

		public WeiboResultListener(String name)
		{
			this.name = name;
		}

		@Override
		public void onError(Platform paramPlatform, int paramInt, Throwable paramThrowable)
		{
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博失败");
			Message msg = new Message();
			msg.obj = name;
			msg.what = WEIBO_RESULT_ERROR;
			UIHandler.sendMessage(msg, LimitShowBrowserFragment.this);

		}

		@Override
		public void onComplete(Platform paramPlatform, int paramInt, HashMap<String, Object> paramHashMap)
		{
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享成功");
			Message msg = new Message();
			msg.obj = name;
			msg.what = WEIBO_RESULT_COMPLETE;
			UIHandler.sendMessage(msg, LimitShowBrowserFragment.this);
		}

		@Override
		public void onCancel(Platform paramPlatform, int paramInt)
		{
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博取消");
			Message msg = new Message();
			msg.obj = name;
			msg.what = WEIBO_RESULT_CANCEL;
			UIHandler.sendMessage(msg, LimitShowBrowserFragment.this);

		}
	}

	/**
	 * Cancels any pending image display and drops the bitmap reference, so a late load does not
	 * draw into a destroyed view. An unfinished download is cancelled too.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (contentImage != null)
		{
			imageLoader.cancelDisplayTask(contentImage);
			contentImage.setImageBitmap(null);
		}
		if (videoTask != null)
		{
			videoTask.cancel();
		}
	}

	/**
	 * ViewSwitcher.ViewFactory hook: each view it creates is a centered, white, 16sp, single-line
	 * TextView filling its parent and ellipsized at the end.
	 */
	@Override
	public View makeView()
	{
		TextView tv = new TextView(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(layoutParams);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		return tv;
	}

	/**
	 * Progress arrives from the download task and is sent through handler to update the ring's
	 * text on the thread that created the handler, for example 42 becomes "42%".
	 */
	@Override
	public void downloadProgress(int progress)
	{
		Message msg = new Message();
		msg.what = VIDEO_DOWN_PROGRESS;
		msg.obj = new StringBuilder(String.valueOf(progress)).append("%").toString();
		handler.sendMessage(msg);
	}

	/**
	 * On success, resets isInitVideo so initVideo runs again and now finds the finished file to
	 * play; on failure, returns to the cover with the play button.
	 */
	@Override
	public void downloadResult(boolean result, String errStr, String videoPath)
	{
		if (result)
		{
			isInitVideo = false;
			initVideo();
		}
		else
		{
			endPlay();
		}
	}

	/**
	 * Runs for share results posted through UIHandler. Any share progress dialog is closed first,
	 * then a toast reports success, failure or cancellation. Returning false leaves the message
	 * unconsumed.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		if (getActivity() != null)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			switch (msg.what)
			{
			case WEIBO_RESULT_COMPLETE:
				Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
				break;
			case WEIBO_RESULT_ERROR:
				Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
				break;
			case WEIBO_RESULT_CANCEL:
				Toast.makeText(getActivity(), "分享取消", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		return false;
	}

	/**
	 * Handler on the fragment's thread for download progress and cached post JSON. For cached
	 * JSON, non-empty data is drawn at once, empty data shows a waiting dialog, and in both cases
	 * the post is then requested from the server.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case GET_CACHE_WHAT:
				String cacheJsonStr = (String) msg.obj;
				if (!StringUtil.isEmptyString(cacheJsonStr))
				{
					setLimitShow(cacheJsonStr);
					initInfo();
					showReplyContent();
				}
				else
				{
					showWaitingDialog("加载中，请稍候", true);
				}
				requestLimitShow();
				break;
			case VIDEO_DOWN_PROGRESS:
				progressBar.setText(msg.obj + "");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Listener for the content image load. When not in blur mode, it records whether the load
	 * succeeded so loadContentImage can skip or retry later calls.
	 */
	private class ImageCallBack implements ImageLoadingListener
	{
		boolean isBlur = false;

		public ImageCallBack(boolean isBlur)
		{
			this.isBlur = isBlur;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view)
		{
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			if (loadedImage == null)
			{
				setContentImageLoadFinish();
				if (!isBlur)
				{
					isLoadPhotoFinish = false;
				}
			}
			else
			{
				// Scales the view height to keep the bitmap's aspect ratio at screen width, for
				// example a 500x750 bitmap on a 1080-wide screen gives 1080 * 750 / 500 = 1620.
				int bW = loadedImage.getWidth();
				int bH = loadedImage.getHeight();
				int imageWidth = Constant.screenWidth;
				int imageHight = (int) ((float) (imageWidth * bH) / bW);
				ViewGroup.LayoutParams params = contentImage.getLayoutParams();
				params.height = imageHight;
				contentImage.setLayoutParams(params);
				setContentImageLoadFinish();
				if (!isBlur)
				{
					isLoadPhotoFinish = true;
				}
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		{
			setContentImageLoadFinish();
			if (!isBlur)
			{
				isLoadPhotoFinish = false;
			}
		}

		@Override
		public void onLoadingStarted(String imageUri, View view)
		{
		}

	}
}
