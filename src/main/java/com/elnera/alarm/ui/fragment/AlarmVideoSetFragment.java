/*
 * Video picker screen with two tabs, favourite videos and custom videos, in a ViewPager under a
 * tab strip. The confirm button takes the selected video from the current tab's adapter and either
 * returns it to the calling activity or opens AlarmSettingActivity with it, depending on the
 * "type" extra.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.alarm.R;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.ui.activity.AlarmSettingActivity;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择视频界面 ClassName:AlarmVideoSetFragment
 * 
 */
public class AlarmVideoSetFragment extends BaseFragment{
	/**
	 * Read from the host activity's intent; 1 means return the choice as a result, and any other
	 * value opens the alarm editor.
	 */
	private int type;
	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private ViewPager viewPager;
	/**
	 * Titles line up by index with alarmVideoPagers.
	 */
	private String[] titles = { "收藏的视频", "定制的视频" };
	/**
	 * Kept across view rebuilds; the isEmpty check stops tabs being added again.
	 */
	private List<Fragment> alarmVideoPagers = new ArrayList<Fragment>();
	private AlarmVieoPagerAdaper adaper;

	public AlarmVideoSetFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dill_info_ui, container, false);
		initView(view, inflater);
		return view;
	}

	public void initView(View view, LayoutInflater inflater) {
		initTitleBar(R.string.video_select_title, true, 0);
		type = getActivity().getIntent().getIntExtra("type", 0);
		baseBtn.setText(R.string.suredesc_title);
		baseBtn.setVisibility(View.VISIBLE);
		pagerSlidingTabStrip = (PagerSlidingTabStrip) view
				.findViewById(R.id.tabs);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// Order matters: onRightButtonClick casts index 0 to FavoriteAlarmVideoPager and index 1
		// to AlarmVideoPager.
		if (alarmVideoPagers.isEmpty()) {
			alarmVideoPagers.add(FavoriteAlarmVideoPager
					.newInstance(AlarmVideoPager.TYPE_BUY));
			alarmVideoPagers.add(AlarmVideoPager
					.newInstance(AlarmVideoPager.TYPE_CUSTOM));
		}
		viewPager.setAdapter(adaper = new AlarmVieoPagerAdaper(
				getFragmentManager()));
		pagerSlidingTabStrip.setViewPager(viewPager);
	}
	
	@Override
	public void onRightButtonClick() {
		MyVideoInfo videoInfo = null;
		// Any other tab index leaves videoInfo null, and nothing happens.
		switch (viewPager.getCurrentItem()) {
		case 0:
			videoInfo = ((FavoriteAlarmVideoPager)alarmVideoPagers.get(viewPager.getCurrentItem())).videoSetAdapter.getSeletedInfo();
			break;

		case 1:
			videoInfo = ((AlarmVideoPager)alarmVideoPagers.get(viewPager.getCurrentItem())).videoSetAdapter.getSeletedInfo();
			break;
		}
		// 选中的视频：type 1 交回闹钟设置页，否则用它新建闹钟
		if (videoInfo != null) {
			if (type == 1) {
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("videoInfo", videoInfo));
			} else {
				startActivity(new Intent(getActivity(), AlarmSettingActivity.class).putExtra("mode", 1)
						.putExtra("videoInfo", videoInfo));
			}
			// The screen closes in both branches, but only when a video was selected.
			getActivity().finish();
		}
	};

	/**
	 * 本地滑动视频分页的适配器
	 * 
	 * */
	private class AlarmVieoPagerAdaper extends FragmentPagerAdapter {
		public AlarmVieoPagerAdaper(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return alarmVideoPagers.get(position);
		}

		@Override
		public int getCount() {
			return alarmVideoPagers.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Assumes position is below titles.length, which holds while two pages are added.
			return titles[position];
		}

	}

}
