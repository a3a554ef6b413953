/*
 * Shows a CustomVideoDitailsFragment in BaseActivity's content frame. The fragment is added
 * through addFragment after super.onCreate has inflated the base layout.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.CustomVideoDitailsFragment;

public class CustomVideoDetailsUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        CustomVideoDitailsFragment customVideoDitailsFragment = new CustomVideoDitailsFragment();
        addFragment(customVideoDitailsFragment);
    }
}
