package com.elnera.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.User;

/**
 * 我的经验：当前登录用户的等级和经验进度（ExperienceUi隐藏了标题栏，返回键在页面内）
 */
public class ExperienceFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.experience_fragment, container, false);
		view.findViewById(R.id.experienceBack).setOnClickListener(this);
		User user = getUser();
		if (user != null) {
			((TextView) view.findViewById(R.id.experienceLevel)).setText("LV:" + user.level);
			((TextView) view.findViewById(R.id.experienceValue)).setText(user.experience + "/" + user.upExperience);
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.experienceProgress);
			progressBar.setMax(user.upExperience);
			progressBar.setProgress(user.experience);
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.experienceBack) {
			getActivity().finish();
		} else {
			super.onClick(view);
		}
	}
}
