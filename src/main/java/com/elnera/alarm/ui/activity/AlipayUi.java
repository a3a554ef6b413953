/*
 * Shows an AlipayFragment in BaseActivity's content frame. It is added through addFragment after
 * super.onCreate has set up the base views.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AlipayFragment;

public class AlipayUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){
        AlipayFragment alipayFragment = new AlipayFragment();
        addFragment(alipayFragment);
    }
}
