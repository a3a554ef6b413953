/*
 * Shows a full-screen, swipeable gallery of pictures whose paths come from the launching
 * activity's intent, with an "n/total" counter and optional share and delete buttons. initView
 * reads the extras, decides which buttons to show, fills the pager adapter and jumps to the start
 * index. Each page change updates the counter and sharePath, the picture currently on screen.
 * Delete sends a request through the base class, and handleNetWorkData handles the reply. After a
 * delete it returns the removed file name to the caller and closes; after a share it builds links
 * from the server's share info and opens the share sheet.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.model.ShareInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.adapter.MsgPixGalleryAdapter;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.ShareSdk;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 显示大图
 */
public class ShowImgFragment extends BaseFragment {

	/**
	 * 删除图片标识
	 */
	private static final int DELETE_PHOTO = 0;

	/**
	 * 分享标识
	 */
	private static final int SHARE_PHOTO = 1;
	
	/**
	 * 删除时光机图片标识
	 */
	private static final int DELETE_TIME_MACHINE_PHOTO = 2;
	/**
	 * 图片显示
	 */
	private ViewPager viewPager;

	private ImageView shareImageBtn, delPicImageBtn;

	/**
	 * 菊花框
	 */
	private ProgressDialog progressDialog;

	/**
	 * 当前分享的图片
	 */
	private String sharePath;

	private MsgPixGalleryAdapter adapter;

	private TextView photoCount;

	private List<String> dataSourceList;

	private LinearLayout loadingLayout;
	/**
	 * 显示当前位置
	 */
	private int firstPosition = 0;

	private User loginUser;

	/**
	 * 该图片是否可以分享
	 */
	private int isShare;

	/**
	 * 是谁登陆
	 */
	private int isLoginUser;
	
	private ArrayList<Integer> orderType;
	/**
	 * 是否显示底部按钮
	 */
	private boolean isShowBottomBtn = true;
	
	/**
	 *  是否是时光机图片
	 */
	private boolean isTimeMachinePhoto = false;
	
	/**
	 *  Vip是否是vip图片
	 */
	private boolean isVipImg = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.show_image, container, false);
		loginUser = getUser();
		initView(view);
		return view;

	}

	public void initView(View view) {
		initTitleBar(0, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);

		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		photoCount = (TextView) view.findViewById(R.id.photoCount);
		shareImageBtn = (ImageView) view.findViewById(R.id.shareView);
		delPicImageBtn = (ImageView) view.findViewById(R.id.delPicView);

		// If reading the intent throws, every field not yet read keeps its initial value, for
		// example isShowBottomBtn true and firstPosition 0.
		try {
			Intent intent = getActivity().getIntent();
			// Each entry is treated as "userID/photo": later code splits on "/" and uses part 0 as
			// the user id and part 1 as the photo name.
			dataSourceList = intent.getStringArrayListExtra("fileNameList");
			orderType = intent.getIntegerArrayListExtra("orderType");
			isShare = intent.getIntExtra("isShare", 0);
			isLoginUser = intent.getIntExtra("loginUser", 0);
			isShowBottomBtn = intent.getBooleanExtra("isShowBottomBtn", true);
			isTimeMachinePhoto = intent.getBooleanExtra("isTimeMachinePhoto", false);
			isVipImg = intent.getBooleanExtra("isVipImg", false);
			firstPosition = intent.getIntExtra("index", 0);

		} catch (Exception e) {
			e.printStackTrace();
		}

		disposeShareView();

		adapter = new MsgPixGalleryAdapter(getActivity(), dataSourceList);
		viewPager.setAdapter(adapter);
		// The order list is optional, so the adapter only receives it when the caller passed one.
		if(orderType != null) {
			adapter.setImagePosition(orderType);
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				setBtnState(index);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Called directly so the counter and sharePath are set even when firstPosition is 0, where
		// the pager is already on that page and reports no selection.
		setBtnState(firstPosition);
		viewPager.setCurrentItem(firstPosition);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 更新页码和当前图片
	 */
	private void setBtnState(int index) {
		// File.separator serves as the slash; for index 2 of 5 pictures the counter reads "3/5".
		photoCount.setText((index + 1) + File.separator
				+ dataSourceList.size());
		// The index must lie within the list; sharePath is what both delete and share act on.
		sharePath = dataSourceList.get(index);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.delPicView:

			// The dialog is cancelable so the user can close it; a reply in handleNetWorkData
			// dismisses it.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.system_desc15));
			progressDialog.setCancelable(true);

			String url = "";
			if (!isTimeMachinePhoto) {
				url = String.format(url, sharePath.split("/")[1]);
				addAsyncTack(DELETE_PHOTO, url, RestfulHelper.RequestMethod.GET);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 分享按钮设置
	 */
	private void disposeShareView() {
		// Share shows when the picture allows sharing (isShare 1), or when it is the user's own
		// picture (isLoginUser 0) with bottom buttons on; delete needs the second case. With
		// isShare 0 and isLoginUser 1, both buttons are hidden.
		if (isShare == 1 || (isLoginUser == 0 && isShowBottomBtn)) {
			shareImageBtn.setVisibility(View.VISIBLE);
		} else {
			shareImageBtn.setVisibility(View.GONE);
		}

		if (isLoginUser == 0 && isShowBottomBtn) {
			delPicImageBtn.setVisibility(View.VISIBLE);
		} else {
			delPicImageBtn.setVisibility(View.GONE);
		}

		shareImageBtn.setOnClickListener(this);
		delPicImageBtn.setOnClickListener(this);

	}

	@Override
	public void handleNetWorkData(String httpPath, int flag) {
		super.handleNetWorkData(httpPath, flag);

		// An empty reply or a detached fragment ends handling here, since the steps below need the
		// activity.
		if (StringUtil.isEmptyString(httpPath) || getActivity() == null) {
			return;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}

		// Code 0 means success; any other code only closes the dialog.
		int code = JsonUtil.getCode(httpPath);
		if (code == 0) {

			// 删除图片
			if (flag == DELETE_PHOTO) {
				// 通知返回删除
				Intent intent = new Intent();
				// Returns only the photo part of the path, so "12/a.jpg" gives "a.jpg".
				intent.putExtra("delFileName", sharePath.split("/")[1]);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();

			} else if (flag == SHARE_PHOTO) {

				String info = JsonUtil.getString(httpPath, "info");
				ShareInfo shareInfo = JsonUtil.json2bean(info,
						ShareInfo.class);

				// For "12/a.jpg" this is "userID=12&photo=a.jpg", which is sent Base64-encoded as
				// the t parameter.
				String tempFileName = "userID=" + sharePath.split("/")[0]
						+ "&photo=" + sharePath.split("/")[1];
				// Keeps the text of shareother after its first "http", puts "http" back in front
				// and appends the encoded t value.
				String newUrl = "http"
						+ shareInfo.getShareother().split("http")[1] + "?t="
						+ Base64.encodeToString(tempFileName.getBytes(), Base64.DEFAULT);

				String shareUrl = "";
				// The user's own pictures use the shareself link; anyone else's use shareother.
				if (isLoginUser == 0) {
					shareUrl = shareInfo.getShareself()
							+ "?t="
							+ Base64.encodeToString(tempFileName.getBytes(),
									Base64.DEFAULT);
				} else {
					shareUrl = shareInfo.getShareother()
							+ "?t="
							+ Base64.encodeToString(tempFileName.getBytes(),
									Base64.DEFAULT);
				}

				// The image passed to the share sheet is the file cached on disk by the image
				// loader under sharePath.
				File cacheFile = imageLoader
						.getDiscCache().get(sharePath);
				OnekeyShare oks = ShareSdk.showShare(getActivity(), false,
						null, shareUrl, cacheFile.getAbsolutePath(), newUrl);
				// Each callback posts its toast through runOnUiThread and skips it when the
				// fragment no longer has an activity.
				oks.setCallback(new PlatformActionListener() {

					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
						System.out.println("分享失败====================");
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getActivity(), "分享失败",
											Toast.LENGTH_SHORT).show();
								}
							});
						}

					}

					@Override
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> hashMap) {
						System.out.println("分享成功====================");
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getActivity(), "分享成功",
											Toast.LENGTH_SHORT).show();
								}
							});
						}

					}

					@Override
					public void onCancel(Platform platform, int action) {
						System.out.println("分享取消====================");

						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getActivity(), "分享取消",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}// end --> onCancel

				});

			}
		}

	}

	@Override
	public void onLeftButtonClick() {
		// Closes the host activity before running the base class handler.
		getActivity().finish();
		super.onLeftButtonClick();
	}

}
