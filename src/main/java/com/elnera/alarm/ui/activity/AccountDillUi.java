/*
 * Shows an AccountDillFragment in BaseActivity's content frame. It is added with addFragment after
 * the base layout is set up in super.onCreate.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AccountDillFragment;

public class AccountDillUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        AccountDillFragment accountDillFragment = new AccountDillFragment();
        addFragment(accountDillFragment);
    }
}
