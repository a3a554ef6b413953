/*
 * Hosts reply and praise lists as two ViewPager pages, both NewReplyFragment instances built with
 * 0 and 1, switched by tapping the reply or praise label. The pages live in the child fragment
 * manager. onSaveInstanceState stores them under REPLY and PRAISE, and onCreateView looks them up
 * again on recreation so initView reuses those instances instead of creating new ones.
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
import android.widget.TextView;

import com.elnera.alarm.R;

import java.util.ArrayList;

/**
 * 回复与点赞列表
 */
public class CommentPraiseFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {

	/**
	 * Bundle keys under which the two page fragments are saved and restored.
	 */
	private static final String REPLY = "0";
	private static final String PRAISE = "1";
	private View view;
	private TextView reply, praise, back,praiseCount;
	private ViewPager viewPager;
	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	
	private BaseFragment newReplyFragment;
	private BaseFragment newPraiseFragment;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only present after recreation; otherwise both fields stay null and initView creates
		// fresh pages.
		if(savedInstanceState!=null){
			newReplyFragment = (BaseFragment)getChildFragmentManager().getFragment(savedInstanceState, REPLY);
			newPraiseFragment = (BaseFragment)getChildFragmentManager().getFragment(savedInstanceState, PRAISE);
		}
		view = inflater.inflate(R.layout.comment_praise_layout, container,
				false);
		initView();
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentManager fragmentManager = getChildFragmentManager();
		// The last two entries are always the reply and praise pages in that order, because
		// initView appends them as a pair once, when the list is still empty.
		fragmentManager.putFragment(outState, REPLY, fragments.get(fragments.size()-2));
		fragmentManager.putFragment(outState, PRAISE, fragments.get(fragments.size()-1));
	}

	private void initView() {
		// Guarded because the list is a field: a repeated onCreateView on the same instance must
		// not append a second pair, and onSaveInstanceState relies on exactly that pair being
		// last.
		if(fragments.isEmpty()){
			fragments.add(newReplyFragment!=null?newReplyFragment:NewReplyFragment.getInstance(0));
			fragments.add(newPraiseFragment!=null?newPraiseFragment:NewReplyFragment.getInstance(1));
		}
		
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// The child fragment manager is used because the pages are nested inside this fragment.
		viewPager.setAdapter(new Adapter(this.getChildFragmentManager()));
		
		reply = (TextView) view.findViewById(R.id.reply);
		praise = (TextView) view.findViewById(R.id.praise);
		back = (TextView) view.findViewById(R.id.baseback);
		praiseCount = (TextView) view.findViewById(R.id.praiseCount);
		
		reply.setOnClickListener(this);
		praise.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.baseback:
			getActivity().finish();
			break;
		case R.id.reply:
			// Indexes 0 and 1 follow the order the pages were added in initView.
			viewPager.setCurrentItem(0);
			break;
		case R.id.praise:
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int pos) {
	}

	/**
	 * Reads fragments directly, so the page count is its size, two after initView.
	 */
	private class Adapter extends FragmentPagerAdapter {

		public Adapter(FragmentManager fm) {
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

	}
}
