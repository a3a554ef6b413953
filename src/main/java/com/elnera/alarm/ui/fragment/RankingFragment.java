/*
 * Shows four ranking pages in a ViewPager whose tabs come from a PagerSlidingTabStrip owned by the
 * host MainUi2 activity. Each page is a CharmRankingFragment. On recreation, onCreateView takes
 * the four instances back from the saved Bundle, and initView reuses them or creates new ones
 * before building the adapter. onSaveInstanceState stores the four current pages under the same
 * keys so the next onCreateView can restore them. The page-change and resume/pause hooks are
 * empty.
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
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.view.MyViewPager;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class RankingFragment extends MainViewFragment implements
		ViewPager.OnPageChangeListener {
	/**
	 * Each key does two jobs: it names a page in the saved Bundle, and through Integer.valueOf it
	 * is the type argument passed to CharmRankingFragment.newInstance, so "0" to "3" match pages 0
	 * to 3.
	 */
	private static final String CHARMRANIKNG = "0";
	private static final String RICHRANKING = "1";
	private static final String FANSRANKING = "2";
	private static final String NEWBIERANKING = "3";

	private MainUi2 mainUi2;
	private PagerSlidingTabStrip rankingtab;
	private MyViewPager viewPager;
	/**
	 * Holds the pager's pages in tab order, matched by position to titles. RankingAdapter reads it
	 * directly for getItem and getCount.
	 */
	private ArrayList<MainViewFragment> fragments = new ArrayList<MainViewFragment>();
	private MainViewFragment charmRankingFragment, richRankingFragment,
			fansRankingFragment, newbieRankingFragment;

	private View view;
	private String[] titles = { "魅力榜", "土豪榜", "粉丝榜", "新人榜" };


	@Override
	public void resumeMethod() {

	}

	@Override
	public  void pauseMethod(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restored pages are cast to CharmRankingFragment, the type initView creates. A key with
		// no saved page leaves its field null, and a new page is created for it.
		if (savedInstanceState != null) {
			charmRankingFragment = (CharmRankingFragment) this
					.getChildFragmentManager().getFragment(savedInstanceState,
							CHARMRANIKNG);
			richRankingFragment = (CharmRankingFragment) this
					.getChildFragmentManager().getFragment(savedInstanceState,
							RICHRANKING);
			fansRankingFragment = (CharmRankingFragment) this
					.getChildFragmentManager().getFragment(savedInstanceState,
							FANSRANKING);
			newbieRankingFragment = (CharmRankingFragment) this
					.getChildFragmentManager().getFragment(savedInstanceState,
							NEWBIERANKING);
		}
		view = inflater.inflate(R.layout.ranking_ui, container, false);
		initView();
		return view;
	}

	private void initView() {
		// The host activity must be a MainUi2, because the tab strip is taken from it rather than
		// from this fragment's layout.
		mainUi2 = (MainUi2) this.getActivity();
		rankingtab = mainUi2.getRankingtab();
		viewPager = (MyViewPager) view.findViewById(R.id.ranking_viewpager);
		viewPager.setOnPageChangeListener(this);
		fragments.clear();
		// The list is cleared first, so each created view adds exactly four pages. Each one is the
		// restored instance if present, otherwise a new one with a label, a number and the type
		// from its key.
		fragments.add(charmRankingFragment != null ? charmRankingFragment
				: CharmRankingFragment.newInstance("魅力值:", 3,
						Integer.valueOf(CHARMRANIKNG)));
		fragments.add(richRankingFragment != null ? richRankingFragment
				: CharmRankingFragment.newInstance("土豪值:", 5,
						Integer.valueOf(RICHRANKING)));
		fragments.add(fansRankingFragment != null ? fansRankingFragment
				: CharmRankingFragment.newInstance("粉丝数:", 4,
						Integer.valueOf(FANSRANKING)));
		fragments.add(newbieRankingFragment != null ? newbieRankingFragment
				: CharmRankingFragment.newInstance("新人榜", 2,
						Integer.valueOf(NEWBIERANKING)));
		viewPager.setAdapter(new RankingAdapter(this.getChildFragmentManager()));
		// A limit of 3 next to the current page keeps all four pages alive while swiping.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(0);
		rankingtab.setViewPager(viewPager);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentManager fgmanager = this.getChildFragmentManager();
		// The fragments list is cleared before each recreated view adds its four. Counting
		// from the end saves those four, at indexes 0 to 3.
		fgmanager.putFragment(outState, CHARMRANIKNG,
				fragments.get(fragments.size() - 4));
		fgmanager.putFragment(outState, RICHRANKING,
				fragments.get(fragments.size() - 3));
		fgmanager.putFragment(outState, FANSRANKING,
				fragments.get(fragments.size() - 2));
		fgmanager.putFragment(outState, NEWBIERANKING,
				fragments.get(fragments.size() - 1));
	}

	private class RankingAdapter extends FragmentStatePagerAdapter {
		public RankingAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returning POSITION_NONE makes the pager treat every page as changed, so each
		 * notifyDataSetChanged rebuilds the pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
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
			// Titles are looked up by the same position as fragments, so each tab label matches
			// the page added in initView.
			return titles[position];
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

}
