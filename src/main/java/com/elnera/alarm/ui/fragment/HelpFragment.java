/*
 * Shows the help page in a web view under a title bar whose left button closes the hosting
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

public class HelpFragment extends BaseFragment implements View.OnClickListener{
	private WebView helpWebview;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.help_fragment_ui,container,false);
		initView(view);
		return view;
	}


	/**
	 * Clears the back button's text and gives it a drawable background, turns zoom off, and
	 * decodes pages as UTF-8 before loading the help page URL built by Url.getShareUri.
	 */
	public void initView(View view){
		initTitleBar(R.string.setting_help, true,0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		helpWebview = (WebView)view.findViewById(R.id.helpWebView);
		helpWebview.getSettings().setBuiltInZoomControls(false);
		helpWebview.getSettings().setSupportZoom(false);
		helpWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		helpWebview.getSettings().setDefaultTextEncodingName("utf-8");
		helpWebview.loadUrl(Url.getShareUri("/info/sm_info.html", 80));
	}
	
	
	@Override
	public void onLeftButtonClick() {
		// Finishes the whole activity first, then runs the base class handling.
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
}
