/*
 * Shows a fixed information page in a WebView under a title bar whose left button closes the
 * activity.
 */
package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.Url;

public class PrivateFragment extends BaseFragment implements View.OnClickListener {
	private WebView privateWebview;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.private_fragment_ui,
				container, false);
		initView(rootView);
		return rootView;
	}

	/**
	 * 初始化view
	 * */
	public void initView(View view) {
		
		initTitleBar(R.string.private_desc, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		privateWebview = (WebView) view.findViewById(R.id.privateWebView);
		// 设置缩放支持
		privateWebview.getSettings().setBuiltInZoomControls(false);
		// Pinch zoom is turned off as well, and pages that declare no charset are decoded as
		// UTF-8.
		privateWebview.getSettings().setSupportZoom(false);
		privateWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		privateWebview.getSettings().setDefaultTextEncodingName("utf-8");
		// The address comes from Url.getShareUri with the page path and 80.
		privateWebview.loadUrl(Url.getShareUri("/info/sm_private.html", 80));
	}
	
	/**
	 * Finishes the activity before the base handler runs.
	 */
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
