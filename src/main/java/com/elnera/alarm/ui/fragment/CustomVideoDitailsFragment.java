/*
 * Shows the details of one custom video record and lets the user delete it. The launching Intent
 * supplies recordID, key and type, and initView reads them before getCustomVideDetails builds its
 * URL, so that order in onCreateView must hold. The details response is parsed into
 * customVideoDetails and then rendered by initData. A confirmed delete sends a second request, and
 * on success the key is returned to the caller with RESULT_OK before the activity finishes.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.CustomVideoDetails;
import com.elnera.alarm.util.JsonUtil;

import java.text.SimpleDateFormat;

public class CustomVideoDitailsFragment extends BaseFragment implements
		View.OnClickListener {

	private CustomVideoDetails customVideoDetails;
	private ImageView photo;
	private TextView uname, createTime, content, contentTitle, delete,
			causeMeibi, tuhaoValueTitle, tuhaoValue;

	/**
	 * Request flags passed with each request; handleNetWorkData compares requestFlag against them
	 * to tell a details response from a delete response.
	 */
	private static final int GET_VIDEO_DETAILS = 1, DELETE_VIDEO = 2;

	/**
	 * type defaults to 1 when the extra is missing; only the value 2 selects the requester layout
	 * in initData, and any other value selects the glamour layout.
	 */
	private int recordID, type;
	private String key;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.customvideo_details_ui,
				container, false);
		initView(view);
		getCustomVideDetails();
		return view;
	}

	public void initView(View view) {
		// A missing recordID extra leaves 0, which is then formatted into the details URL as is.
		recordID = getActivity().getIntent().getIntExtra("recordID", 0);
		key = getActivity().getIntent().getStringExtra("key");
		type = getActivity().getIntent().getIntExtra("type", 1);
		initTitleBar(R.string.details_title, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);

		photo = (ImageView) view.findViewById(R.id.photo);
		uname = (TextView) view.findViewById(R.id.uname);
		createTime = (TextView) view.findViewById(R.id.createTime);
		content = (TextView) view.findViewById(R.id.content);
		contentTitle = (TextView) view.findViewById(R.id.contentTitle);
		delete = (TextView) view.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		causeMeibi = (TextView) view.findViewById(R.id.cause_meibi);
		tuhaoValueTitle = (TextView) view.findViewById(R.id.tuhaovalue_title);
		tuhaoValue = (TextView) view.findViewById(R.id.tuhaovalue);
	}

	/**
	 * Must only run after customVideoDetails has been parsed, because every line dereferences it.
	 */
	private void initData() {
		loadImage(customVideoDetails.img, photo);
		uname.setText(customVideoDetails.user.getUname());
		// Long.valueOf yields a Long, and SimpleDateFormat.format treats a Number as milliseconds
		// since the epoch.
		createTime.setText("定制时间:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm")
						.format(Long.valueOf(customVideoDetails.createTime)));
		uname.setText(customVideoDetails.user.getUname());
		content.setText(customVideoDetails.content);
		// Type 2 shows the amount spent and a matching "tuhao" value, both taken from
		// consumeCurrency; otherwise the spent line is hidden but keeps its space (INVISIBLE), and
		// glamour is shown instead.
		if (type == 2) {
			contentTitle.setText("我的要求");
			causeMeibi.setVisibility(View.VISIBLE);
			causeMeibi.setText("共花费" + customVideoDetails.consumeCurrency + "金币");
			tuhaoValueTitle.setText("土豪值:");
			tuhaoValue.setText("+" + customVideoDetails.consumeCurrency);
		} else {
			contentTitle.setText("Ta的要求");
			causeMeibi.setVisibility(View.INVISIBLE);
			tuhaoValueTitle.setText("魅力值:");
			tuhaoValue.setText("+" + customVideoDetails.glamour);
		}
	}





	private void getCustomVideDetails() {
		String url = Url.getUri(Url.GET_CUSTOMVIDEO_DETAILS);
		// The URL template's single placeholder receives recordID.
		url = String.format(url, recordID);
		showWaitingDialog("加载中...", true);
		addAsyncTack(GET_VIDEO_DETAILS, url, RestfulHelper.RequestMethod.GET);
	}

	private void deleteVideoPost() {
		String url = Url.getUri(Url.DELETE_VIDEO);
		// The key fills the first placeholder and type the second, so the server receives the same
		// type this screen was opened with.
		url = String.format(url, key, type);
		showWaitingDialog("删除中...", true);
		addAsyncTack(DELETE_VIDEO, url, RestfulHelper.RequestMethod.GET);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The delete request is only sent from the dialog's confirm button, never directly from
		// the click.
		if (v.getId() == R.id.delete) {
			showInfoDialog("确定删除吗？删除后就再也看不到哦~", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteVideoPost();
				}
			}, true, true);
		}
	}
	/**
	 * The caller gets the deleted key back so it can drop the matching item from its own list, as
	 * CustomVideoMeFragmentPager.onActivityResult does.
	 */
	private void handDeleteSuccess(){
		Intent intent=new Intent();
		intent.putExtra("key", key);
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
	}
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// A response that arrives after the fragment has been detached is ignored entirely,
		// including the waiting dialog.
		if (getActivity() != null) {
			dismissWaitingDialog();
			int resultCode = JsonUtil.getCode(result);
			// A non-zero code only dismisses the dialog, with no message and no change to the
			// screen.
			if (resultCode == 0) {
				if (requestFlag == GET_VIDEO_DETAILS) {
					String resultStr = JsonUtil.getString(result, "video");
					Object object = JsonUtil.json2bean(resultStr,
							CustomVideoDetails.class);
					// If parsing fails, the views keep their layout defaults and initData is not
					// called.
					if (object != null) {
						customVideoDetails = (CustomVideoDetails) object;
						initData();
					}
				} else {
					Toast.makeText(getActivity(), "删除成功~", Toast.LENGTH_SHORT)
							.show();
					handDeleteSuccess();
				}

			}
		}
	}

}
