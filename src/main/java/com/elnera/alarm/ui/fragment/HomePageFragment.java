/*
 * Shows a user's profile page: the user and ID come from the host activity's intent, your own
 * profile is filled from the logged-in user, and another user's profile is fetched with a GET
 * request when the intent carries no user object. Once a user is known, setUserData fills the
 * header and attaches a three-tab ViewPager whose pages receive that user. The pages report list
 * scrolling back through ScrollTabHolder, and the header slides up with them. Network replies
 * arrive in handleNetWorkData and are routed by request flag; avatar changes go pick/crop, then
 * FileUploadTask, then a CHANGE_USERINFO request. onCreateView needs the order initView, initData,
 * getUserInfo, because each step uses views or sizes set by the one before.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.nineoldandroids.view.ViewHelper;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.i.ScrollTabHolder;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.RelationShipUser;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserGiftInfo;
import com.elnera.alarm.service.UserService;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.activity.ShowImgUi;
import com.elnera.alarm.ui.activity.UsersUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;
import com.elnera.alarm.ui.view.RoundedImageView;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own click listener, as the ScrollTabHolder the tab pages report to, and as the tab
 * strip's page-change listener.
 */
public class HomePageFragment extends BaseFragment implements
		View.OnClickListener, ScrollTabHolder, ViewPager.OnPageChangeListener {

	/**
	 * Each flag is passed to addAsyncTack and comes back as requestFlag in handleNetWorkData,
	 * where it picks the branch that handles the reply.
	 */
	private final static int REQUEST_GET_USERINFO = 1;
	private final static int REQUEST_ADD_FRIENDS = 3;
	private final static int REQUEST_DEL_FRIENDS = 4;
	private final static int REQUEST_UPLOAD_HEAD = 6;
	private RoundedImageView avatar;
	private ImageView backView;
	private View contentLayout;
	private TextView name;
	private ImageView sexIcon;
	private TextView fansCount;
	private TextView collectCount;
	private TextView glamourCount;
	private TextView consumeCurrency;
	private LinearLayout visitorContainer;
	private View visitorView;
	private TextView ageAndHeightInfo;
	private TextView attention;
	private LinearLayout levelLayout;
	private TextView level;
	private ProgressBar levelProgressBar;
	private TextView levelValues;

	private View loadingLayout;
	private View loadErrorLayout;
	private ProgressDialog progressDialog;
	private TextView how_to_be_beauty;

	private void showListView() {
		contentLayout.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Leaves contentLayout as it is, so during a retry any content still showing stays visible
	 * under the loading view.
	 */
	private void showLoadView() {
		titleBar.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
	}

	/**
	 * The title bar is shown only in the error state; initView and showLoadView both hide it.
	 */
	private void showloadErrorView() {
		loadErrorLayout.setVisibility(View.VISIBLE);
		titleBar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// user stays null when the caller passed only an ID, and userID falls back to 0 when the
		// extra is missing.
		user = (User) getActivity().getIntent().getSerializableExtra("user");
		userID = getActivity().getIntent().getIntExtra("userID", 0);
		view = inflater.inflate(R.layout.home_page_ui, container, false);
		// initView must run first because initData measures mHeader and tabs, which it assigns;
		// getUserInfo comes last because it fills those views.
		initView(view, inflater);
		initData();
		getUserInfo(userID);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Holds the message, gift, follow and custom-alarm buttons; initUserInfo hides it on your own
	 * profile.
	 */
	private LinearLayout bottomButtonLayout;

	/**
	 * Divider lines whose color initUserInfo switches between the male and female header themes.
	 */
	private View line0;
	private View line1;

	public void initView(View view, LayoutInflater inflater) {
		// The shared title bar from BaseFragment is hidden at once; this page uses its own
		// backView, and the bar appears again only in the error state.
		initTitleBar(0, true, 0);
		titleBar.setVisibility(View.GONE);

		backView = (ImageView) view.findViewById(R.id.backView);
		backView.setOnClickListener(this);

		contentLayout = view.findViewById(R.id.contentLayout);
		avatar = (RoundedImageView) view.findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		view.findViewById(R.id.retryBtn).setOnClickListener(this);
		name = (TextView) view.findViewById(R.id.name);
		sexIcon = (ImageView) view.findViewById(R.id.sexIcon);
		fansCount = (TextView) view.findViewById(R.id.fansCount);
		collectCount = (TextView) view.findViewById(R.id.collectCount);

		line0 = view.findViewById(R.id.line0);
		line1 = view.findViewById(R.id.line1);
		fansCount.setOnClickListener(this);
		collectCount.setOnClickListener(this);
		glamourCount = (TextView) view.findViewById(R.id.glamourCount);
		consumeCurrency = (TextView) view.findViewById(R.id.consumeCurrency);
		visitorView = view.findViewById(R.id.visitorView);
		ageAndHeightInfo = (TextView) view.findViewById(R.id.ageAndHeightInfo);

		levelLayout = (LinearLayout) view.findViewById(R.id.levelLayout);
		level = (TextView) view.findViewById(R.id.level);
		levelProgressBar = (ProgressBar) view
				.findViewById(R.id.levelProgressBar);
		levelValues = (TextView) view.findViewById(R.id.levelValues);

		visitorView.setOnClickListener(this);
		visitorContainer = (LinearLayout) view
				.findViewById(R.id.visitorContainer);
		loadingLayout = view.findViewById(R.id.loadingLayout);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		bottomButtonLayout = (LinearLayout) view
				.findViewById(R.id.bottomButtonLayout);
		view.findViewById(R.id.messageTa).setOnClickListener(this);
		view.findViewById(R.id.giveGiftBtn).setOnClickListener(this);
		attention = (TextView) view.findViewById(R.id.attention);
		attention.setOnClickListener(this);
		view.findViewById(R.id.requestCustom).setOnClickListener(this);

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// With three pages, a limit of 3 keeps both other pages alive, so their list scroll
		// positions survive tab switches.
		viewPager.setOffscreenPageLimit(3);

		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

		// The adapter is created here but attached only in initViewPager, after a user is known,
		// because getItem hands the current user to each page.
		pagerAdapter = new PagerAdapter(getFragmentManager());

		mHeader = view.findViewById(R.id.header);
		beautyIcon = (RoundedImageView) view.findViewById(R.id.beauty_girl_tag);
		how_to_be_beauty = (TextView) view.findViewById(R.id.how_to_be_beauty);
		how_to_be_beauty.setOnClickListener(this);
	}

	/**
	 * The most negative translation the header may take, so that 48dp of it (the tab strip area)
	 * stays on screen.
	 */
	private int mMinHeaderTranslation;
	private View mHeader;
	private int mHeaderHeight;



	/**
	 * Measures the header without constraints to learn its height before layout. For example, a
	 * 300px header at density 2 gives dip2px(48) = 96 and a minimum translation of -204.
	 */
	private void initData() {
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mHeader.measure(widthMeasureSpec, heightMeasureSpec);

		int tabsMeasureWidthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int tabsMeasureHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		tabs.measure(tabsMeasureWidthSpec, tabsMeasureHeightSpec);
		mHeaderHeight = mHeader.getMeasuredHeight();
		mMinHeaderTranslation = -mHeaderHeight + Utils.dip2px(48);
	}

	private void initViewPager() {
		pagerAdapter.setTabHolderScrollingContent(this);
		viewPager.setAdapter(pagerAdapter);
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * True only when someone is logged in and their ID equals the userID from the intent; with
	 * nobody logged in, every profile is treated as someone else's.
	 */
	private boolean IsSelf() {
		if (getUser() != null) {
			if (getUser().getUserID() == userID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows at most the first six visitors as small heads. A null or empty list returns before
	 * removeAllViews, so any heads already shown stay in place.
	 */
	private void initVisitorLayout() {
		List<RelationShipUser> visitorLst = user.getVisitor();
		if (visitorLst == null || visitorLst.size() <= 0) {
			return;
		}
		visitorContainer.removeAllViews();

		int headPadding = Utils.dip2px(2);
		// Six heads share 62.5% of the screen width; on a 720px screen each is 720 * 0.625 / 6 =
		// 75px.
		int headWidth = (int) (Constant.screenWidth * 0.625f / 6);

		int size = 6;
		if (visitorLst.size() < 6) {
			size = visitorLst.size();
		}
		for (int i = 0; i < size; i++) {
			RoundedImageView headIcon = new RoundedImageView(getActivity());
			headIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			headIcon.setCornerRadius(headWidth);
			headIcon.setImageResource(R.drawable.mbm_default_head_img);
			RelationShipUser visitor = visitorLst.get(i);

			if (!StringUtil.isEmptyString(visitor.getImg())) {
				// The default head drawable stays when the visitor has no image; otherwise the
				// image is loaded from the path "visitorID/imageName".
				loadHeadImage(visitor.getUserID() + File.separator
						+ visitor.getImg(), headIcon, visitor.getSex());
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					headWidth, headWidth);
			lp.setMargins(headPadding, headPadding, headPadding, headPadding);
			lp.gravity = Gravity.CENTER_VERTICAL;
			headIcon.setLayoutParams(lp);
			visitorContainer.addView(headIcon);
		}
	}

	private User user;
	private PagerSlidingTabStrip tabs;
	private RoundedImageView beautyIcon;
	private int userID;

	/**
	 * There are three cases: your own profile reuses the logged-in user, another user passed in
	 * the intent is shown at once, and otherwise a GET request is queued. isRequest stops repeated
	 * retry taps from stacking requests until handleNetWorkData clears it.
	 */
	private void getUserInfo(int userID) {
		if (IsSelf()) {
			user = getUser();
			setUserData();
            // userType 2 shows the beauty badge; initUserInfo applies the same rule again when
            // setUserData runs.
            if (user.getUserType()==2) {
            	beautyIcon.setVisibility(View.VISIBLE);
            }else {
            	beautyIcon.setVisibility(View.GONE);
			}
		} else {
			if (user == null) {
				if (!isRequest) {
					isRequest = true;
					String urlString = Url.getUri(Url.GET_USER_INFO);
					String url = String.format(urlString, userID);
					addAsyncTack(REQUEST_GET_USERINFO, url,
							RestfulHelper.RequestMethod.GET);
				}
			} else {
				setUserData();
			}
		}
	}

	/**
	 * 0 means not followed and any other value means followed. It is loaded from concernState and
	 * flipped by the follow button.
	 */
	private int isAttention;

	/**
	 * Can run more than once (after a retry or a late reply); the adapter is attached on every
	 * call.
	 */
	private void setUserData() {
		showListView();
		initUserInfo();
		initViewPager();
	}

	private void initUserInfo() {
		// Other users get the follow icon that matches concernState; on your own page the action
		// buttons are hidden instead.
		if (!IsSelf()) {
			isAttention = user.getConcernState();
			changeAttention(isAttention);
		} else {
			bottomButtonLayout.setVisibility(View.GONE);
		}
		if (!StringUtil.isEmptyString(user.getImg())) {
			// The main avatar always passes 1 as the sex argument, while the visitor heads pass
			// each visitor's own sex.
			loadHeadImage(user.getUserID() + File.separator + user.getImg(),
					avatar, 1);
		}
		// Sex 1 selects the male colors; any other value, including an unset one, gets the orange
		// female theme.
		if (user.getSex() == 1) {
			sexIcon.setImageResource(R.drawable.alarm_male_icon);
			
			mHeader.setBackgroundColor(getResources().getColor(R.color.homepage_head_bg));
			line0.setBackgroundColor(getResources().getColor(R.color.male_homepage_header_divid_line));
			line1.setBackgroundColor(getResources().getColor(R.color.male_homepage_header_divid_line));
			fansCount.setBackgroundResource(R.drawable.male_homepage_fans_bg_selector);
			collectCount.setBackgroundResource(R.drawable.male_homepage_fans_bg_selector);
		} else {
			sexIcon.setImageResource(R.drawable.alarm_female_icon);
			
			
			mHeader.setBackgroundColor(getResources().getColor(R.color.orange));
			line0.setBackgroundColor(getResources().getColor(R.color.homepage_header_divid_line));
			line1.setBackgroundColor(getResources().getColor(R.color.homepage_header_divid_line));
			fansCount.setBackgroundResource(R.drawable.homepage_fans_bg_selector);
			collectCount.setBackgroundResource(R.drawable.homepage_fans_bg_selector);
		}
		name.setText(user.getUname());
		fansCount.setText(String.format(
				getResources().getString(R.string.fanscountTitle),
				user.getFansCount()));
		collectCount.setText(String.format(
				getResources().getString(R.string.collectcountTitle),
				user.getFollowCount()));
		ageAndHeightInfo.setText(user.getAge() + "岁" + "/" + user.getHeight()+"cm");
		UserGiftInfo giftInfo = user.getGift();
		// With no gift info, the glamour and spending texts keep whatever the layout provides.
		if (giftInfo != null) {
			glamourCount.setText(String.format(getResources().getString(
					R.string.glamour_value), giftInfo.getGlamour()));
			consumeCurrency.setText(String.format(getResources().getString(
					R.string.tuhao_value), giftInfo.getConsumeCurrency()));
		}

		// 设置等级
		level.setText("LV:" + user.level);
		// The bar's maximum is the experience needed for the next level; for example, 30/100 fills
		// the bar to 30%.
		levelValues.setText(user.experience + "/" + user.upExperience);
		levelProgressBar.setMax(user.upExperience);
		levelProgressBar.setProgress(user.experience);
		Utils.loadLevel(levelLayout, user.level, getActivity());
		initVisitorLayout();
		if (user.getUserType()==2) {
        	beautyIcon.setVisibility(View.VISIBLE);
        }else {
        	beautyIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Follow and unfollow both use GET, with the target userID formatted into the URL template.
	 */
	private void postAddFriend() {
		String url = Url.getUri(Url.ADD_FRIEND);
		url = String.format(url, userID);
		addAsyncTack(REQUEST_ADD_FRIENDS, url, RestfulHelper.RequestMethod.GET);

	}

	private void postDelFriend() {
		String url = Url.getUri(Url.DEL_FRIEND);
		url = String.format(url, userID);
		addAsyncTack(REQUEST_DEL_FRIENDS, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onLeftButtonClick() {
		// Closes the host activity before the base class handles the click.
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.attention:
			if (IsSelf()) {
				Toast.makeText(getActivity(),
						R.string.self_cannot_attention_self_hint_title,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The state and icon flip before the server answers; the reply only shows a toast on
			// success.
			if (isAttention == 0) {
				isAttention = 1;
				postAddFriend();
			} else {
				isAttention = 0;
				postDelFriend();
			}
			changeAttention(isAttention);
			break;
		case R.id.messageTa:
			if (IsSelf()) {
				Toast.makeText(getActivity(),
						R.string.self_cannot_message_self_hint_title,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Chat opens only after profile data has loaded, whether from the intent or from the
			// GET request.
			if (user != null) {
				gotoChat(userID);

				/**
				 * 百度统计点击发起聊天次数
				 */
				StatService.onEvent(getActivity(), "homePageUI_messageUI",
						"聊天");
			}

			break;
		case R.id.retryBtn:
			// Retry shows the loading view and runs getUserInfo again, which sends a new GET if
			// user is still null.
			showLoadView();
			getUserInfo(userID);
			break;
		case R.id.requestCustom:
			/**
			 * 百度统计点击订制次数
			 */
			StatService.onEvent(getActivity(), "homePageUI_requestUI", "求定制");
			gotoCustomAlarm();
			break;
		case R.id.avatar:
			if (IsSelf()) {
				// Your own avatar opens the image-source chooser; its result returns through
				// onActivityResult, which handles crop and upload.
				ImgUploadUtil.showImgSourceMemberDialog(HomePageFragment.this,
						getResources().getString(R.string.upload_head_title));
			} else {
				if (user != null) {
					ArrayList<String> imgs = new ArrayList<String>();
					imgs.add(user.getUserID() + "/" + user.getImg());
					Intent intent = new Intent(getActivity(), ShowImgUi.class);
					intent.putStringArrayListExtra("fileNameList", imgs);
					intent.putExtra("isShare", 0);
					intent.putExtra("loginUser", 1);
					intent.putExtra("index", 0);
					startActivity(intent);
				}
			}
			break;
		case R.id.collectCount:
			// UsersUi list types used here: 2 lists the people this user follows, 1 the fans, 3
			// the visitors.
			if(user!=null){
				Intent intent = new Intent(getActivity(), UsersUi.class);
				intent.putExtra("type", 2);
				intent.putExtra("userId", user.getUserID());
				intent.putExtra("titleResId", R.string.attention_title);
				intent.putExtra("userName", user.getUname());
				startActivity(intent);
			}
			break;
		case R.id.fansCount:
			if(user!=null){
				Intent intent = new Intent(getActivity(), UsersUi.class);
				intent.putExtra("type", 1);
				intent.putExtra("userId", user.getUserID());
				intent.putExtra("titleResId", R.string.fans_title);
				intent.putExtra("userName", user.getUname());
				startActivity(intent);
			}
			break;
		case R.id.visitorView:
			if(user!=null){
				Intent intent = new Intent(getActivity(), UsersUi.class);
				intent.putExtra("type", 3);
				intent.putExtra("userId", user.getUserID());
				intent.putExtra("titleResId", R.string.visitor_title);
				intent.putExtra("userName", user.getUname());
				startActivity(intent);

				/**
				 * 百度统计点击最近访客次数
				 */
				StatService.onEvent(getActivity(), "homepageUI_visitor",
						"最近访客");
			}
			break;
		case R.id.backView:
			getActivity().finish();
			break;
		case R.id.how_to_be_beauty:
			WebViewUi.startThisActivity(getActivity(), "如何成为美人",
					"http://app.example/info/gUserInfo.html");
			break;
		case R.id.giveGiftBtn:
			if(user!=null){
				StatService.onEvent(getActivity(), "homePageUI_buyGiftUI", "送礼物");
				Intent intent = new Intent(getActivity(), BuyGiftUi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userID", user.getUserID());
				bundle.putString("uname", user.getUname());
				intent.putExtras(bundle);
				// The result comes back to onActivityResult under GOTO_GIFT_REQUEST_CODE and is
				// forwarded to a tab page.
				startActivityForResult(intent, GOTO_GIFT_REQUEST_CODE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * State 0 shows the not-followed icon above the text; any other value shows the
	 * already-followed icon.
	 */
	private void changeAttention(int state) {
		if (state == 0) {
			attention.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.alarm_attention_icon, 0, 0);
		} else {
			attention.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.alarm_already_atttention_icon, 0, 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set while the profile GET is pending and cleared by every reply, whatever its flag or code.
	 */
	private boolean isRequest = false;
	private String uploadFileName;
	private static final int GOTO_GIFT_REQUEST_CODE = 0x7;

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		isRequest = false;
		User user;
		if (resultCode == 0) {
			switch (requestFlag) {
			case REQUEST_GET_USERINFO:
				String resultStr = JsonUtil.getString(result, "user");
				// concernState arrives beside the user object in the JSON and is copied onto it
				// before the page is filled; the parsed result is then saved through UserService.
				this.user = JsonUtil.json2bean(resultStr, User.class);
				if (this.user != null) {
					this.user.setConcernState(JsonUtil.getInt(result,
							"concernState"));
					setUserData();
				}
				UserService.getInstance().saveUser(this.user);
				break;
			case REQUEST_ADD_FRIENDS:
				Toast.makeText(getActivity(),
						R.string.add_attention_success_title, Toast.LENGTH_SHORT)
						.show();
				break;
			case REQUEST_DEL_FRIENDS:
				Toast.makeText(getActivity(),
						R.string.cancel_attention_success_title,
						Toast.LENGTH_SHORT).show();
				break;
			case REQUEST_UPLOAD_HEAD:
				// After the server accepts the new head image, the logged-in user's image name is
				// updated and stored in AlarmApplication; the avatar already shows the cropped
				// bitmap.
				user = getUser();
				user.setImg(uploadFileName);
				AlarmApplication.getInstance().setUser(user, null);
				break;
			}
		} else {
			switch (requestFlag) {
			case REQUEST_GET_USERINFO:
				// Only a failed profile fetch changes the UI, switching to the error view with its
				// retry button.
				this.showloadErrorView();
				break;

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// cropped image ready: show it and upload
			case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
				try {
					// Decodes the cropped image from the last camera URI for an immediate preview,
					// then shows a progress dialog and uploads from the matching file path. Any
					// exception skips both the dialog and the upload.
					Bitmap bitmap = BitmapFactory.decodeStream(getActivity()
							.getContentResolver().openInputStream(
									ImgUploadUtil.getLastCamaraUri()));
					if (bitmap != null) {
						avatar.setImageBitmap(bitmap);
					}

					// 更新UI
					progressDialog = ProgressDialog.show(getActivity(), "",
							"上传中，请稍候...");
					// The dialog can be cancelled; the upload callback dismisses it only if the
					// field is still set.
					progressDialog.setCancelable(true);
					uploadPhoto(ImgUploadUtil.getLastCamaraFilePath());
				} catch (Exception e) {
				}

				break;
			// picked from gallery, then falls through to cropping
			case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
				// Stores the picked gallery URI so that the crop step and the later
				// getLastCamaraUri read this image.
				if (data != null && data.getData() != null) {
					ImgUploadUtil.setCamaraUri(data.getData());
				}
			// taken with camera
			case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
				ImgUploadUtil.showCropImage(HomePageFragment.this);
				break;
			case GOTO_GIFT_REQUEST_CODE:
				// Forwards the gift result to the most recently created tab page recorded by
				// getItem.
				fragments.get(fragments.size()-1).onActivityResult(requestCode, resultCode, data);
				break;
			}

		}
	}

	/**
	 * The remote name is "ownerID/bucket_N.jpg", with N taken from Math.abs of a random UUID's
	 * hash; for example, user 42 gives "42/<bucket>_123456.jpg".
	 */
	private void uploadPhoto(String filePath) {
		FileUploadTask task = new FileUploadTask(new FileUploadTask.FileUploadCb() {

			@Override
			public void publishProgress(long progress, long totalSize) {
			}

			@Override
			public void execFileUploadCb(boolean isSuccess, String err,
					String fileName) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog.cancel();
					progressDialog = null;
				}
				if (isSuccess) {
					// Keeps the text after the first slash as the stored image name ("42/b_1.jpg"
					// becomes "b_1.jpg") and sends it to the server; a name with no slash counts
					// as a failure.
					int index = fileName.indexOf("/");
					if (-1 != index) {
						String imgFileName = fileName.substring(index + 1);
						uploadFileName = imgFileName;
						postUploadHead();
					} else {
						showInfoDialog("照片上传失败,请重试~");
					}
				} else {
					showInfoDialog(getString(R.string.apply_desc6));
				}
			}
		});
		task.runTask(filePath, getUser().getUserID() + "/"
				+ AlarmApplication.getInstance().getS3BucketName() + "_"
				+ Math.abs(UUID.randomUUID().hashCode()) + ".jpg");
	}

	/**
	 * 定制闹钟界面
	 */
	private void gotoCustomAlarm() {
		// Does nothing until a profile is loaded; guests are sent to gotoIndex, and your own
		// profile gets a toast instead of the request screen.
		if (user != null) {
			if (!isLogin()) {
				gotoIndex();
				return;
			}
			if (getUser().getUserID() == userID) {
				Toast.makeText(getActivity(),
						R.string.self_cannot_custom_self_hint_title,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(getActivity(), RequestCustomAlarmUi.class);
			intent.putExtra("userId", userID);
			intent.putExtra("userName", user.getUname());
			intent.putExtra("headImg", user.getImg());
			intent.putExtra("sex", user.getSex());
			startActivity(intent);
		}
	}

	private void postUploadHead() {
		StringBuffer urlBuffer = new StringBuffer(
				Url.getUri(Url.CHANGE_USERINFO));
		// The image name is appended as an img parameter that begins with '&'.
		if (uploadFileName != null) {
			urlBuffer.append("&img=" + uploadFileName);
		}
		addAsyncTack(REQUEST_UPLOAD_HEAD, urlBuffer.toString(),
				RestfulHelper.RequestMethod.POST);
	}

	@Override
	public void adjustScroll(int scrollHeight) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the visible page moves the header, by -scrollY clamped at the minimum: scrollY 100
		// gives -100, while scrollY 500 with a minimum of -204 gives -204.
		if (viewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			ViewHelper.setTranslationY(mHeader,
					Math.max(-scrollY, mMinHeaderTranslation));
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
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = pagerAdapter
				.getScrollTabHolders();
		ScrollTabHolder currentHolder = scrollTabHolders.valueAt(position);
		currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper
				.getTranslationY(mHeader)));
	}

	/**
	 * Estimates the list's scroll offset by assuming every row is as tall as the first visible
	 * child. Once row 0 is off screen, mHeaderHeight is added for it. For example, position 2, top
	 * -30, rows of 100 and a header of 300 give 30 + 200 + 300 = 530. A list with no children
	 * returns 0.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();
		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}
		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	/**
	 * Builds the three tab pages with the current user and header height, recording each one by
	 * position for onPageSelected and in the outer fragments list.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

		private final String[] TITLES = { "动态", "资料", "礼物" };
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
		private ScrollTabHolder mListener;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		/**
		 * Must be called before the adapter is attached, because only pages created after this
		 * call get the listener; initViewPager calls it first.
		 */
		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// getCount limits positions to 0, 1 and 2, and each of those has a case below.
			ScrollTabHolderFragment fragment = null;
			switch (position) {
			case 0:
				fragment = HomepageSelfieFragment.newInstance(position,
						HomePageFragment.this.user, mHeaderHeight);
				break;
			case 1:
				fragment = PersonalInfoFragment.newInstance(position,
						HomePageFragment.this.user, mHeaderHeight,
						HomePageFragment.this.userID);
				break;
			case 2:
				fragment = HomepageGiftFragment.newInstance(position,
						HomePageFragment.this.user, mHeaderHeight);
				break;
			}
			fragments.add(fragment);
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

			return fragment;
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}
	}
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Every page created by getItem is appended here; onActivityResult forwards gift results to
	 * the last entry.
	 */
	private List<ScrollTabHolderFragment> fragments = new ArrayList<ScrollTabHolderFragment>();
}
