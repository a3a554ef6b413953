/*
 * Shows an AboutFragment in BaseActivity's content frame. The fragment is added through
 * addFragment each time onCreate runs.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AboutFragment;

public class AboutUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        AboutFragment aboutFragment = new AboutFragment();
        addFragment(aboutFragment);
    }
}
