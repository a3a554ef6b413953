/*
 * Shows two video lists for one tag code in a ViewPager with a sliding tab strip: list type 1 on
 * the first tab and type 2 on the second. The title and tag code come from the host activity's
 * intent. The two child fragments are saved under keys "1" and "0" through the child
 * FragmentManager and taken back on re-creation, so the existing instances are reused and not
 * built again.
 */
package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.alarm.R;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class AlarmSortVideoFatherFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {

	private String title;
	private String tagCode;
	private AlarmSortVedioListFragment hotFragment;
	private AlarmSortVedioListFragment newFragment;

	private ArrayList<AlarmSortVedioListFragment> fragments = new ArrayList<AlarmSortVedioListFragment>();
	private PagerSlidingTabStrip myalarmtabs;
	private ViewPager viewPager;

	private String[] titles = { "热门", "最新" };
	private View view;

	private static final String HOT = "1";
	private static final String NEW = "0";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
            // Restored instances come back with their own arguments, so the tag code and type they
            // were created with stay the same.
            hotFragment = (AlarmSortVedioListFragment) getChildFragmentManager().getFragment(savedInstanceState, HOT);
            newFragment = (AlarmSortVedioListFragment) getChildFragmentManager().getFragment(savedInstanceState, NEW);
		}
		view = inflater
				.inflate(R.layout.alarm_sort_video_father_layout, container, false);
		// initData must run before initView, because the pager adapter reads the fragments list.
		initData();
		initView();
		return view;
	}

	private void initView() {
		// 控件绑定
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		viewPager.setAdapter(new AlarmAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
		myalarmtabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		myalarmtabs.setViewPager(viewPager);
		initTitleBar(0, true, 0);
		setTitle(title);
	}

	private void initData() {
		title = getActivity().getIntent().getStringExtra("title");
		tagCode = getActivity().getIntent().getStringExtra("tagCode");
		// The check stops the fragments from being added twice if the view is created again while
		// this instance is kept.
		if (fragments.isEmpty()) {
			// The order here sets the tab order: index 0 is type 1 and index 1 is type 2, matching
			// titles.
			fragments.add(hotFragment != null ? hotFragment : AlarmSortVedioListFragment.newInstance(tagCode, 1));
			fragments.add(newFragment != null ? newFragment : AlarmSortVedioListFragment.newInstance(tagCode, 2));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentManager fm = getChildFragmentManager();
		int index = fragments.size();
		// The last two entries are saved, which are the two tabs since initData adds exactly two.
		fm.putFragment(outState, HOT, fragments.get(index-2));
		fm.putFragment(outState, NEW, fragments.get(index-1));
	}

	private class AlarmAdapter extends FragmentStatePagerAdapter {

		public AlarmAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// Says pages never move, so a data change never removes or rebuilds a child fragment.
			return POSITION_UNCHANGED;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// titles must have one entry per item in fragments, or this index goes out of range.
			return titles[position];
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
	}



}
