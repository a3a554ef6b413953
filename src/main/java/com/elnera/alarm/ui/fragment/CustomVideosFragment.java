/*
 * Hosts a two-tab ViewPager whose pages are the user's own custom videos and the requests others
 * made to the user. initView builds the fragment list, hands it to the pager through
 * DillFragmentAdapter and binds the tab strip to that pager. The adapter reads fragments and
 * titles by the same index, so the two must stay in the same order and length.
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

public class CustomVideosFragment extends BaseFragment implements View.OnClickListener {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private String[] titles = {"属于我的", "别人求我"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dill_info_ui, container, false);
        initView(view);
        return view;
    }

    public void initView(View view) {
        initTitleBar(R.string.custom_videos_title, true, 0);
        baseback.setText("");
        baseback.setBackgroundResource(R.drawable.btn_left_selector);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Clearing first keeps a re-created view from appending a second pair of pages to the list
        // the adapter reads.
        fragments.clear();
        fragments.add(new CustomVideoMeFragmentPager());
        fragments.add(new CustomVideoSeekMeFragmentPager());
        // The tab strip is bound after the adapter is set, so it can read the page count and
        // titles from it.
        pager.setAdapter(new DillFragmentAdapter(getFragmentManager()));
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
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titles directly, so a page added to fragments without a matching title would
            // throw here.
            return titles[position];
        }
    }

}
