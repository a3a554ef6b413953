/*
 * Shows a swipeable intro of five scaled images with a row of dot indicators, and on first run
 * offers to add a home-screen shortcut. The button on the last page starts login. If a third-party
 * login flag is saved, a GET request is built from stored credentials and device data, and its
 * answer comes back in handleNetWorkData. Otherwise normalLogin runs the stored-session login, or
 * jumps to LoginUi when there is none. initView must run before the adapter and listener are set,
 * because both read pageViews and imageViews.
 */
package com.elnera.alarm.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.LoginTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.LoginUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.WelcomeUi;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.util.ArrayList;

public class EditionStatementFragment extends BaseFragment implements
		View.OnClickListener {
	private ArrayList<ViewGroup> pageViews;
	/**
	 * Ends up holding the last dot created in initView, and normalLogin posts its delayed jump
	 * through it, so initView must have run first.
	 */
	private ImageView imageView;
	/**
	 * One dot per page, at the same index as pageViews; onPageSelected walks this array by
	 * position.
	 */
	private ImageView[] imageViews;
	private ViewPager viewpager;
	private TextView okBtn;
	private ViewGroup viewPoint;

	private int downX;
	private int moveSize;
	private SharedPreferences settings;

	// 导航页的图片id
	private int[] imgIds = { R.drawable.alarm_page1_img,
			R.drawable.alarm_page2_img, R.drawable.alarm_page3_img,
			R.drawable.alarm_page4_img, R.drawable.alarm_page5_img };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Cached here because login() reads its third-party credentials from these settings.
		settings = AlarmApplication.getInstance().getSettings();
		// 创建桌面快捷方式
		boolean isCreateShortCutFirstTime = AlarmApplication.getInstance()
				.getSettings()
				.getBoolean("isCreateShortcutFirstTime", true);
		// The flag is written false whenever the prompt is shown, whatever the user answers, so
		// the prompt appears at most once.
		if (isCreateShortCutFirstTime
				&& !Utils.hasShortcut(getActivity())) {
			showInfoDialog("是否创建快捷方式?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Utils.addShortcut(
							getActivity(),
							WelcomeUi.class.getName());
				}
			}, true, true);
			SharedPreferences.Editor editor = AlarmApplication.getInstance().getSettings()
					.edit();
			editor.putBoolean("isCreateShortcutFirstTime",
					false);
			editor.commit();
		}

		// attachToRoot is false because the fragment framework attaches the returned view itself.
		final View view = inflater.inflate(R.layout.editionsatement_ui, container, false);

		// Must come before setAdapter, since the adapter's getCount reads pageViews.
		initView(view, inflater);
		viewpager.setAdapter(new NavigationPageAdapter());
		viewpager.setOnPageChangeListener(new NavigationPageChangeListener());
		return view;
	}

	public void initView(View view, LayoutInflater inflater) {
		okBtn = (TextView) view.findViewById(R.id.click);
		okBtn.setOnClickListener(this);
		pageViews = new ArrayList<ViewGroup>();

		for (int i = 0; i < imgIds.length; i++) {
			// 使用layout本事就是一个ViewGroup
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.page_layout, null);
			ImageView imageView = (ImageView) layout.findViewById(R.id.img);
			// 根据屏幕大小调整图片大小，保持宽高8:13比例
			imageView.getLayoutParams().width = (int) (Constant.screenWidth * 0.8);
			imageView.getLayoutParams().height = (int) (Constant.screenWidth
					* 0.8 * (13d / 8d));
			imageView.setImageResource(imgIds[i]);
			pageViews.add(layout);
		}

		imageViews = new ImageView[pageViews.size()];

		viewpager = (ViewPager) view.findViewById(R.id.vg);
		viewPoint = (ViewGroup) view.findViewById(R.id.viewPoints);

		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(getActivity());
			imageView.setPadding(Utils.dip2px(5.0F), 0,
					Utils.dip2px(5.0F), 0);

			imageView.setLayoutParams(new ViewGroup.LayoutParams(Utils.dip2px(16.0F),
					Utils.dip2px(16.0F)));
			imageViews[i] = imageView;

			// The pager opens on page 0, so only the first dot starts focused.
			if (i == 0) {
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
			} else {

				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
			}
			viewPoint.addView(imageViews[i]);
		}
	}

	private void login() {
		boolean isWeiboLogin = settings.getBoolean(
				"isweibologin", false);

		if (isWeiboLogin) {
			showWaitingDialog("正在登陆，请稍后...", true);
			// The request below is sent only when both the stored id and password are non-empty.
			String weiboUserID = settings.getString("weiuserid",
					null);
			String weiboPwd = settings.getString("weibopwd", null);
			// Falls back to login type 1 when none was saved.
			int logintype = settings.getInt(
					"thirdparty_logintype", 1);
			if (!StringUtil.isEmptyString(weiboUserID)
					&& !StringUtil.isEmptyString(weiboPwd)) {

				// The fifteen placeholders are filled in order by the fifteen arguments below, so
				// adding or reordering one means changing both; the three %d slots need integer
				// values, and the %s slots format their argument as text.
				String urlString = Url.getUri("/mbm/screech/user/login/%d/%d/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s");
				urlString = String
						.format(urlString,
								logintype,
								0,
								"N",
								"N",
								weiboUserID,
								weiboPwd,
								LocationUtil.getInstance().getLastKnowLat(),
								LocationUtil.getInstance().getLastKnowLon(),
								Utils.getVersionStr(),
								Utils.getImei(AlarmApplication.getInstance()),
								Build.MODEL, Build.VERSION.RELEASE,
								Utils.getMobileType(), Constant.APPID, "N");

				// Request code 0; the reply is delivered to handleNetWorkData.
				addAsyncTack(0, urlString,
						RestfulHelper.RequestMethod.GET);
			}
		} else {
			normalLogin();
		}

	}

	private void normalLogin() {
		if (AlarmApplication.getInstance().isHasLogIn()) {
			showWaitingDialog("正在登陆，请稍后...", true);
			LoginTask.getInstance().runTask(new LoginTask.LoginCallBack() {
				@Override
				public void execLoginCb(boolean logined, int errorReason) {
					// The callback can arrive after the fragment is detached, when getActivity()
					// is null, so nothing is done then.
					if (getActivity() != null) {
						if (logined) {
							Intent intent = new Intent(getActivity(),
									MainUi2.class);
							startActivity(intent);
							getActivity().finish();
						} else { // 登陆失败

							// type stays 0 when the user has no config. Example: errorReason 4
							// with no config shows the retry dialog, while errorReason 2 opens
							// LoginUi with the error text in the "error" extra.
							int type = 0;
							try {
								if (getUser().getConfig() != null) {
									type = getUser().getConfig().getIsChangePwd();
								}
								if (type == 0
										&& (errorReason == 1 || errorReason == 4)) {
									retryLoginDialog(JsonUtil
											.getErrorMsg(errorReason));
								} else {
									Intent intent = new Intent(getActivity(),
											LoginUi.class);
									intent.putExtra("error",
											JsonUtil.getErrorMsg(Integer.valueOf(errorReason)));
									getActivity().startActivity(intent);
									getActivity().finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		} else {
			// With no stored login, LoginUi opens after 1000 ms, and only if the fragment is still
			// attached by then.
			imageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						startActivity(new Intent(getActivity(), LoginUi.class));
						getActivity().finish();
					}
				}
			}, 1000);
		}
	}

	/**
	 * display retry login dialog
	 */
	private void retryLoginDialog(String errorMsg) {
		// Confirming reruns normalLogin, so the user can keep retrying until a login succeeds or a
		// different error sends them to LoginUi.
		showInfoDialog(errorMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				normalLogin();
				dialog.dismiss();
			}
		}, false, false);
	}

	/**
	 * Pages are kept in pageViews for the fragment's life, so destroyItem only detaches a view and
	 * instantiateItem reattaches the same instance.
	 */
	class NavigationPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}
	}

	class NavigationPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Every dot is first set focused and all but the selected one are reset, leaving only
			// the dot at position focused.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[i].setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				if (position != i) {

					imageViews[i].setImageDrawable(getResources().getDrawable(
							R.drawable.page_indicator_unfocused));
				}
			}

			// The login button is visible only on the last page.
			if (position == imageViews.length - 1) {
				okBtn.setVisibility(View.VISIBLE);
			} else {
				okBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the button on the last page triggers login; other ids fall through.
		switch (v.getId()) {
		case R.id.click:
			login();
			break;

		default:
			break;
		}
	}

	@Override
	public void handleNetWorkData(String response, int reqCode) {
		super.handleNetWorkData(response, reqCode);
		// Empty responses and replies arriving after detach are ignored.
		if (!StringUtil.isEmptyString(response) && getActivity() != null) {
			dismissWaitingDialog();
			int code = JsonUtil.getCode(response);
			// Code 0 means success; the user object is then parsed from the "user" field.
			if (code == 0) {

				AlarmApplication.getInstance().isLogining = true;
				String userJson = JsonUtil.getString(response, "user");
				Object user = JsonUtil.json2bean(userJson, User.class);
				// If the user cannot be parsed, no navigation happens and the screen stays as is.
				if (user != null) {
					LoginRegResponseUtil.getInstance().handResponseInfo(
							response, false, true);
					AlarmApplication.getInstance().startAppServer();
					Intent intent = new Intent(getActivity(), MainUi2.class);
					startActivity(intent);
					getActivity().finish();
				}
			} else {
				String msg = JsonUtil.getErrorMsg(code);
				// Falls back to a generic retry message when no text is known for the code.
				if (msg == null || msg.equals("")) {
					msg = "登录失败，请重试";
				}
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
						.show();

				Intent intent = new Intent(getActivity(), LoginUi.class);
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		}
	}
}
