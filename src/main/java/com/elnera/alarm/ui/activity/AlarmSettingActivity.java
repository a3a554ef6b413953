/*
 * Shows an AlarmSettingFragment in BaseActivity's content frame. The fragment is added by
 * addFragment once super.onCreate has inflated the base layout.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AlarmSettingFragment;

/**
 * 闹钟设置
 */
public class AlarmSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        AlarmSettingFragment fragment = new AlarmSettingFragment();
        addFragment(fragment);
    }

}
