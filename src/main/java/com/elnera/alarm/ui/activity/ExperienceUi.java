/*
 * Hides BaseActivity's title bar, then shows an ExperienceFragment in the content frame, once per
 * onCreate.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.ExperienceFragment;

public class ExperienceUi extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        ExperienceFragment detaiUilFragment = new ExperienceFragment();
        addFragment(detaiUilFragment);

    }

}
