/*
 * Hosts a three-page swipeable view, each page a child fragment, and ties it to the tab strip
 * owned by the host activity. When the view is created, it first restores any pages that were
 * saved in the child fragment manager under the three string keys. It then builds the page list
 * once, reusing restored pages and creating the rest. The pager adapter reads that list and the
 * title array by the same index. On save the three pages are written back under the same keys, and
 * activity results are passed on to every page.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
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
import com.elnera.alarm.ui.view.LoginRewardView;
import com.elnera.alarm.ui.view.MyViewPager;
import com.elnera.alarm.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class ShowBeautyPicMainFragment extends MainViewFragment implements
		ViewPager.OnPageChangeListener {

	private final static String SHOWPIC = "0";

	private final static String ALLSHOW = "1";

	private final static String MYALARM = "2";

	private MainViewFragment picListFragment, showBeautyPicFragment, myAlarmLstFragment;

	private PagerSlidingTabStrip rankingtab;

	private MyViewPager viewPager;

	private View view;

	private MainUi2 mainUi2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a fresh start the bundle is null, so the three fields stay null and initView creates
		// new page instances instead.
		if (savedInstanceState != null) {
			picListFragment = (MainViewFragment) getChildFragmentManager().getFragment(
					savedInstanceState, SHOWPIC);
			showBeautyPicFragment = (MainViewFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, ALLSHOW);
			myAlarmLstFragment = (MainViewFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, MYALARM);
		}
		view = inflater.inflate(R.layout.show_beauty_pic_layout, container, false);
		initView();
		return view;
	}

	/**
	 * Filled on the first onCreateView only. Index order must match titles: 0 is the picture list, 1
	 * is the shared-pictures page, 2 is my alarms.
	 */
	private ArrayList<MainViewFragment> fragments = new ArrayList<MainViewFragment>();

	/**
	 * The third title is filled in initView from a string resource, since getString needs the
	 * fragment to be attached, which a field initializer runs before.
	 */
	private String[] titles = { "晒美图", "大家晒", "" };

	private void initView() {
		// The host must be a MainUi2 or this cast throws ClassCastException; the activity supplies
		// the tab strip shared with this pager.
		mainUi2 = (MainUi2) getActivity();
		rankingtab = mainUi2.getMyalarmtab();
		viewPager = (MyViewPager) view.findViewById(R.id.ranking_viewpager);
		viewPager.setOnPageChangeListener(this);
		// This guard keeps the list at three entries when the view is rebuilt for the same
		// fragment instance. Without it each onCreateView would append three more, and getCount
		// would keep growing.
		if (fragments.isEmpty()) {
			fragments.add((picListFragment != null) ? picListFragment
					: new AlarmListFragment());
			fragments.add((showBeautyPicFragment != null) ? showBeautyPicFragment
					: new ShowBeautyPicFragment());
			fragments.add((myAlarmLstFragment != null) ? myAlarmLstFragment
					: new MyAlarmLstFragment());
		}
		titles[2] = getString(R.string.my_alarm_title);
		// all three pages stay alive, so each can be saved in onSaveInstanceState
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new RankingAdapter(getChildFragmentManager()));
		viewPager.setCurrentItem(0);
		// The strip is bound only after the adapter is set, because it reads the page count and
		// the titles from the adapter.
		rankingtab.setViewPager(viewPager);

		/**
		 * 登陆自动显示签到弹出框
		 */
		LoginRewardView.getInstance().showSignDialog(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentManager fragmentManager = getChildFragmentManager();
		// The list holds exactly the three entries the adapter currently shows.
		fragmentManager.putFragment(outState, SHOWPIC,
				fragments.get(fragments.size() - 3));
		fragmentManager.putFragment(outState, ALLSHOW,
				fragments.get(fragments.size() - 2));
		fragmentManager.putFragment(outState, MYALARM,
				fragments.get(fragments.size() - 1));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The pages' results come here: MyAlarmLstFragment starts through this fragment, and the support
		// library hands a page's own requests to the activity's fragment of the same index.
		for (MainViewFragment fragment : fragments.subList(fragments.size() - 3, fragments.size())) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class RankingAdapter extends FragmentStatePagerAdapter {

		public RankingAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_UNCHANGED;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the held instance rather than a new one, so the objects the pager shows are
			// the same ones saved and sent results.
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

	/**
	 * Page changes need no handling here, so the three listener callbacks are empty.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * The MainViewFragment resume and pause hooks have nothing to do for this container.
	 */
	@Override
	public void resumeMethod() {
	}

	@Override
	public void pauseMethod() {
	}

}
