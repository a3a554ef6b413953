/*
 * Builds a one-key share dialog whose notification and title use the app name, fills it with the
 * given text, image path and URL (the URL also serves as the title link), shows it straight away
 * and returns the already shown object.
 */
package com.elnera.alarm.util;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.elnera.alarm.R;

public class ShareSdk {
	public static OnekeyShare showShare(Context mContext, boolean silent,
			String platform,String text,String imagePath,String url) {
		 OnekeyShare oks = new OnekeyShare();
		 oks.setNotification(R.drawable.icon,
				 mContext.getString(R.string.app_name));
		 oks.setTitle(mContext. getString(R.string.app_name));
		 oks.setTitleUrl(url);
		 oks.setText(text);
		 oks.setImagePath(imagePath); 
		 oks.setUrl(url); 
		 oks.setSilent(silent);
		 // The platform is set only when one is given; with null it is left unset.
		 if (platform != null) { 
		 oks.setPlatform(platform); 
		 }
		
		 // The callback body is empty, so the share parameters go out unchanged.
		 oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
		
		 @Override
		 public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		
		 }
		
		 });
		
		oks.show(mContext);
		return oks;
	}

}
