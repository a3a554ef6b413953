/*
 * Shows an AlreadyPublishFragment in BaseActivity's content frame. A reference to the fragment is
 * kept in a package-visible field after addFragment adds it.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AlreadyPublishFragment;

public class AlreadyPublishVideosUi extends BaseActivity {
    // 定义区
    AlreadyPublishFragment publishVideosFragment;

    /* 生命周期开始 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publishVideosFragment = new AlreadyPublishFragment();
        addFragment(publishVideosFragment);
    }
    /* 生命周期结束 */
}
