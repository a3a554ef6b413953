/*
 * Shows a FeedbackFragment in BaseActivity's content frame. It is added through addFragment after
 * super.onCreate has set up the base views.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.FeedbackFragment;

/**
 * 意见反馈
 */
public class FeedbackUi extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi() {
        FeedbackFragment feedbackFragment = new FeedbackFragment();
        addFragment(feedbackFragment);
    }
}
