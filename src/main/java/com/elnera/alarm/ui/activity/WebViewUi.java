/*
 * Opens a URL in an embedded WebView placed under the base title bar, and its back button finishes
 * the activity. startThisActivity builds the Intent with the title and url extras that onCreate
 * reads.
 */
package com.elnera.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnera.alarm.R;
import com.elnera.alarm.util.StringUtil;

/**
 * 网页Activity：显示Intent中的"url"，"title"(可选)为标题
 */
public class WebViewUi extends BaseActivity {

	/**
	 * title may be null; onCreate then keeps the title set by initTitleBar.
	 */
	public static void startThisActivity(FragmentActivity activity, String title, String url) {
		Intent intent = new Intent(activity, WebViewUi.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar(0, true, 0);
		String title = getIntent().getStringExtra("title");
		// A null or empty title leaves the default from initTitleBar in place.
		if (!StringUtil.isEmptyString(title)) {
			titleView.setText(title);
		}
		// The back button shows only the selector drawable, without text.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View view = getLayoutInflater().inflate(R.layout.webview_ui, null);
		WebView webView = (WebView) view.findViewById(R.id.webView);
		// JavaScript is turned on so that scripted pages work.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// 页面内的链接仍在本页打开，不跳到浏览器
		webView.setWebViewClient(new WebViewClient());
		// The url extra is passed to loadUrl exactly as given, with no checks.
		webView.loadUrl(getIntent().getStringExtra("url"));
		addView(view);
	}
}
