/*
 * Shows a MyAccountFragment in BaseActivity's content frame. It is added with addFragment after
 * the base layout is set up in super.onCreate.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.MyAccountFragment;

public class AccountUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        MyAccountFragment myAccountFragment = new MyAccountFragment();
        addFragment(myAccountFragment);
    }
}
