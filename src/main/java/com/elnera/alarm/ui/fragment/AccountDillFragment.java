/*
 * Builds a two-tab pager. The first tab is an AccountDillFragmentPager for type "Y" and the second
 * for type "N". The tab strip takes its titles from the titles array by position.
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

public class AccountDillFragment extends BaseFragment implements View.OnClickListener{

	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	/**
	 * Index 0 titles the "Y" page and index 1 the "N" page, so this array must keep the same order
	 * and length as fragments.
	 */
	private String [] titles=new String[]{"收入","支出"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dill_info_ui, container,false);
		initView(view);
		return view;
	}
	
	public void initView(View view)
	{
		initTitleBar(R.string.myfdill_title,true,0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		tabs = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
		pager = (ViewPager)view.findViewById(R.id.pager);
		
		// Add order sets the pager positions: position 0 is "Y", position 1 is "N".
		fragments.add(AccountDillFragmentPager.newInstance("Y"));
		fragments.add(AccountDillFragmentPager.newInstance("N"));
		pager.setAdapter(new DillFragmentAdapter(getFragmentManager()));
		tabs.setViewPager(pager);
	}
	
	private class DillFragmentAdapter extends FragmentPagerAdapter
	{

		public DillFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instance for that position rather than creating a new page each
			// time.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page count comes from fragments while titles come from this array, so a third page
			// without a third title would throw here.
			return titles[position];
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
	}

}
