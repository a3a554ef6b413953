/*
 * Pages through full-size images in a ViewPager, building one FIT_CENTER ImageView per page and
 * loading it through BaseFragment.loadImage. An optional imagePosition list maps each page to an
 * index in urls. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged
 * rebuilds all pages.
 */
package com.elnera.alarm.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnera.alarm.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览（ShowImgFragment）的 ViewPager 适配器，每页一张图片，图片名为 "userID/图片名" 或完整 url。
 */
public class MsgPixGalleryAdapter extends PagerAdapter {

	private Activity activity;
	private List<String> urls;
	/**
	 * 第 i 页显示 urls.get(imagePosition.get(i))；为 null 时按原顺序显示。
	 */
	private ArrayList<Integer> imagePosition;

	public MsgPixGalleryAdapter(Activity activity, List<String> urls) {
		this.activity = activity;
		this.urls = urls;
	}

	/**
	 * imagePosition must have at least urls.size() entries, each a valid index into urls, because
	 * getCount still returns urls.size().
	 */
	public void setImagePosition(ArrayList<Integer> imagePosition) {
		this.imagePosition = imagePosition;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned for a page is the ImageView itself, so identity is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Example: with imagePosition [2, 0, 1], page 0 shows urls.get(2).
		int index = imagePosition == null ? position : imagePosition.get(position);
		BaseFragment.loadImage(urls.get(index), imageView);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page view is the object that instantiateItem returned.
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// 顺序改变后所有页都要重建
		return POSITION_NONE;
	}
}
