/*
 * Shows a HelpFragment in BaseActivity's content frame. It is added through addFragment after
 * super.onCreate has inflated the base layout.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.HelpFragment;

public class HelpUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        HelpFragment helpFragment = new HelpFragment();
        addFragment(helpFragment);
    }
}
