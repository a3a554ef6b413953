/*
 * Shows a CustomVideoApplyDetailsFragment in BaseActivity's content frame. The fragment is added
 * with addFragment once super.onCreate has inflated the shared base layout.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.CustomVideoApplyDetailsFragment;

public class HandleCustomVideoApplyUi extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        CustomVideoApplyDetailsFragment handleCustomVideoApplyFragment = new CustomVideoApplyDetailsFragment();
        addFragment(handleCustomVideoApplyFragment);
    }
}
