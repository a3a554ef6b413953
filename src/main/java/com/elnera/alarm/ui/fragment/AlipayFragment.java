/*
 * Shows the page named by the host activity's "url" extra in a WebView with zoom turned off, and
 * the left title button closes the activity.
 */
package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elnera.alarm.R;

/**
 * 支付和帮助界面
 * 
 */
public class AlipayFragment extends BaseFragment implements View.OnClickListener {
	private WebView alipayWebview;

	public AlipayFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.help_fragment_ui, container,
				false);
		initView(view);

		return view;
	}

	public void initView(View view) {
		initTitleBar(0, true, 0);
		// Text is cleared so only the back arrow drawable shows on the left button.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		alipayWebview = (WebView) view.findViewById(R.id.helpWebView);
		String url = getActivity().getIntent().getStringExtra("url");
		// Zoom controls, pinch zoom and the default zoom level are all turned off so the page
		// keeps its own layout.
		alipayWebview.getSettings().setBuiltInZoomControls(false);
		alipayWebview.getSettings().setSupportZoom(false);
		alipayWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		alipayWebview.getSettings().setDefaultTextEncodingName("utf-8");
		alipayWebview.loadUrl(url);
	}

	@Override
	public void onLeftButtonClick() {
		// The activity is told to finish before the base class handling runs.
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
