/*
 * Shows custom applications in two tabs, each a CustomApplyFragmentPager, with tab labels taken
 * from titles. initView sets the title bar, rebuilds the page list, and binds the pager and tab
 * strip to it.
 */
package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.alarm.R;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制申请界面
 */
public class CustomApplyFragment extends BaseFragment implements
		View.OnClickListener {
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	
	/**
	 * Labels by index: titles[0] goes with the page built by newInstance(2) and titles[1] with
	 * newInstance(1), so both lists must keep the same order.
	 */
	private String[] titles = new String[] { "别人求我", "属于我的"};
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dill_info_ui, container, false);
		initView(view);
		return view;
	}
	
	public void initView(View view){
		initTitleBar(R.string.custom_apply_title,true,0);
		// The back control's text is cleared and replaced by the btn_left_selector drawable.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// Cleared first so building the view again does not leave four pages.
		fragments.clear();
		fragments.add(CustomApplyFragmentPager.newInstance(2));
		fragments.add(CustomApplyFragmentPager.newInstance(1));
		pager.setAdapter(new DillFragmentAdapter(getFragmentManager()));
		// Bound after the pager has its adapter, whose getPageTitle supplies the tab labels.
		tabs.setViewPager(pager);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	private class DillFragmentAdapter extends FragmentPagerAdapter {
		public DillFragmentAdapter(FragmentManager fm) {
			super(fm);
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
			return titles[position];
		}
	}
}
