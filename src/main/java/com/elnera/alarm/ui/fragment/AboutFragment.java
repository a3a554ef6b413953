/*
 * Builds the about screen. It shows the app version and picks the upgrade row's label from a
 * boolean "version" flag in the shared settings, which must be loaded before the view is set up.
 * It then wires four rows so that taps either start an update check or open the help, private and
 * feedback screens.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.UpdateAppHelper;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.FeedbackUi;
import com.elnera.alarm.ui.activity.HelpUi;
import com.elnera.alarm.ui.activity.PrivateUi;
import com.elnera.alarm.util.Utils;

public class AboutFragment extends BaseFragment implements View.OnClickListener{

	private TextView versionNumberView,updateView,updateIconView;
	private View helpLayout,privateLayout,upgradeLayout,feedbackLayout;
	private SharedPreferences settings;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_about_ui, container,false);
		// UpdateAppHelper keeps the "version" flag in the app's settings.
		settings = AlarmApplication.getInstance().getSettings();
		// Must run after settings is assigned, because initView reads the "version" flag from it
		// and would fail on a null settings object.
		initView(view);
		return view;
	}
	
	public void initView(View view)
	{
		initTitleBar(R.string.about_title,true,0);
		// Clears the left title-bar button's text and gives it a selector background, so it shows
		// as an icon-only back button.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		versionNumberView = (TextView)view.findViewById(R.id.versionNumber);
		versionNumberView.setText(getString(R.string.about_desc1)+Utils.getAppVersion(getActivity()));
		boolean updateVersion = settings.getBoolean("version", false);
		updateView = (TextView)view.findViewById(R.id.upgradeView);
		updateIconView = (TextView)view.findViewById(R.id.upgradeIconView);
		// Only the true case makes the icon visible; when the flag is false or missing, the icon
		// keeps whatever visibility the layout gives it.
		if(updateVersion)
		{
			updateView.setText(getString(R.string.system_desc21));
			updateIconView.setVisibility(View.VISIBLE);
		}
		else
			updateView.setText(getString(R.string.check_version_title));
		helpLayout = view.findViewById(R.id.useExplain);
		helpLayout.setOnClickListener(this);
		privateLayout = view.findViewById(R.id.privateLayout);
		privateLayout.setOnClickListener(this);
		upgradeLayout = view.findViewById(R.id.upgradeLayout);
		upgradeLayout.setOnClickListener(this);
		feedbackLayout = view.findViewById(R.id.feedbackLayout);
		feedbackLayout.setOnClickListener(this);
	}
	@Override
	public void onLeftButtonClick() {
		// Closes the whole host activity, not just this fragment, and then lets the base class run
		// its own handling.
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Dispatches on view id after the base handler has run; any id not listed falls to default
		// and does nothing.
		switch (v.getId()) {
		case R.id.upgradeLayout:
			UpdateAppHelper.getInstance(getActivity()).checkUpdate(false);
			break;
		case R.id.privateLayout:
			Intent intent = new Intent(getActivity(),PrivateUi.class);
			startActivity(intent);
			break;
		case R.id.useExplain:
			Intent intent1 = new Intent(getActivity(),HelpUi.class);
			startActivity(intent1);
			break;
		case R.id.feedbackLayout:
			startActivity(new Intent(getActivity(),FeedbackUi.class));
			break;
		default:
			break;
		}
	}

}
