/*
 * Hosts two tabs, published and publishing videos, in a ViewPager driven by PagerSlidingTabStrip,
 * starting on the tab given by the "index" extra. The title's right button opens the recorder, and
 * onNewIntent lets the host switch tabs later and reload the publishing list.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class PublishVideosFragment extends BaseFragment implements View.OnClickListener{
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Order must match titles: position 0 is AlreadyPublishFragment, position 1 is
	 * PublishingVideoFragment.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private String titles[] = new String[] { "已发布", "发布中"};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.dill_info_ui, container, false);
		initView(rootView);
		return rootView;
	}
	
	public void initView(View view) {
		initTitleBar(R.string.publish_vedio_title, true, R.drawable.limit_show_new_btn_bg);
		
		Intent intent = getActivity().getIntent();
		int index = intent.getIntExtra("index", 0);
		
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		pager = (ViewPager) view.findViewById(R.id.pager);
		if (fragments.isEmpty()) {
			fragments.add(new AlreadyPublishFragment());
			fragments.add(new PublishingVideoFragment());
		}
		// Only the first initView call adds the two fragments to the list.
		pager.setAdapter(new PublishVideoFragmentAdapter(getFragmentManager()));
		tabs.setViewPager(pager);
		// ViewPager clamps an index outside 0..1 to the nearest tab.
		pager.setCurrentItem(index);
	}

	
	/**
	 * Opens FFmpegRecorderActivity with a "maxRecordTime" extra of 9000 under request code 1.
	 */
	private void gotoRecordVideoUi(){
		Intent intent = new Intent(getActivity(),FFmpegRecorderActivity.class);
		intent.putExtra("maxRecordTime", 9000);
		startActivityForResult(intent, 1);// 跳转到录像界面
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	/**
	 * 通过intent跳转回来,
	 * @param intent
	 */
	public void onNewIntent(Intent intent){
		// Index 1 also reloads the publishing tab: instantiateItem returns the fragment the
		// FragmentManager already holds for that position, or creates it through getItem, and the
		// cast holds because position 1 is always PublishingVideoFragment.
		int index = intent.getIntExtra("index", 0);
		pager.setCurrentItem(index);
		if(index == 1)
			((PublishingVideoFragment)pager.getAdapter().instantiateItem(pager, index)).initData();
	}
	
	@Override
	public void onRightButtonClick() {
		gotoRecordVideoUi();
	}
	
	

	private class PublishVideoFragmentAdapter extends FragmentPagerAdapter {

		public PublishVideoFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override  
		public Fragment getItem(int position) {  
			// Returns the instances held in fragments.
			return fragments.get(position);  
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are read by position, so titles and fragments must keep the same length and
			// order.
			return titles[position];
		}
	}
}
