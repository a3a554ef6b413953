/*
 * Shows a publishing dialog with four choices: take a photo, record a video, pick a photo and pick
 * a video. The Fragment and Activity overloads differ only in the host passed on. Each button
 * dismisses the dialog before starting its action. Photo actions go through ImgUploadUtil, and
 * recording opens FFmpegRecorderActivity without expecting a result. Picking a local video starts
 * the system chooser, whose result comes back to the host's onActivityResult under
 * ACT_RES_LOCAL_VIDEO.
 */
package com.elnera.alarm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;

public class SelfIePublishUtil {
	/**
	 * 获取本地视频的请求码
	 */
	public static final int ACT_RES_LOCAL_VIDEO = 104;

	/**
	 * 发布（自拍，爆料）弹窗
	 * 
	 * @param fragment
	 */
	public static void showPublishChoose(final Fragment fragment) {

		View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.show_publish_choose_layout, null);

		final AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity()).setView(view).setCancelable(true).create();

		Window window = alertDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.height = params.width;
		window.setAttributes(params);

		// The buttons belong to the inflated view, so binding their listeners after show still
		// takes effect.
		alertDialog.show();

		view.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				ImgUploadUtil.takePhoto(fragment);
			}
		});

		view.findViewById(R.id.takeVideo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
				Intent intent = new Intent(fragment.getActivity(), FFmpegRecorderActivity.class);
				// The recorder activity receives type 3, and both overloads pass the same value.
				intent.putExtra("type", 3);
				fragment.startActivity(intent);
			}
		});

		view.findViewById(R.id.uploadPhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				ImgUploadUtil.getLocalPictures(fragment);
			}
		});

		view.findViewById(R.id.uploadVideo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				SelfIePublishUtil.getLocalVideo(fragment);
			}
		});
	}
	
	/**
	 * Same dialog as the Fragment version, with the Activity as host for every action.
	 */
	public static void showPublishChoose(final Activity activity) {

		View view = LayoutInflater.from(activity).inflate(R.layout.show_publish_choose_layout, null);

		final AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(view).setCancelable(true).create();

		Window window = alertDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.height = params.width;
		window.setAttributes(params);

		alertDialog.show();

		view.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				ImgUploadUtil.takePhoto(activity);
			}
		});

		view.findViewById(R.id.takeVideo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
				Intent intent = new Intent(activity, FFmpegRecorderActivity.class);
				intent.putExtra("type", 3);
				activity.startActivity(intent);
			}
		});

		view.findViewById(R.id.uploadPhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				ImgUploadUtil.getLocalPictures(activity);
			}
		});

		view.findViewById(R.id.uploadVideo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				SelfIePublishUtil.getLocalVideo(activity);
			}
		});
	}

	/**
	 * 系统获取本地视频
	 */
	public static void getLocalVideo(Fragment fragment) {
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.setType("video/*");
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", ".mp4");
		intent.putExtra("noFaceDetection", true);

		// The extras go to whichever app handles the chooser, and the pick returns to this
		// fragment's onActivityResult with ACT_RES_LOCAL_VIDEO.
		fragment.startActivityForResult(Intent.createChooser(intent, "本地视频"), ACT_RES_LOCAL_VIDEO);
	}
	
	/**
	 * 系统获取本地视频
	 */
	public static void getLocalVideo(Activity activity) {
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.setType("video/*");
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", ".mp4");
		intent.putExtra("noFaceDetection", true);

		// The pick returns to this activity's onActivityResult with ACT_RES_LOCAL_VIDEO.
		activity.startActivityForResult(Intent.createChooser(intent, "本地视频"), ACT_RES_LOCAL_VIDEO);
	}
}
