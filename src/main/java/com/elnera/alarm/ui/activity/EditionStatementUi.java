/*
 * Shows an EditionStatementFragment with BaseActivity's shared title bar hidden. Hiding must
 * follow super.onCreate, which is where the title bar view is found.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.EditionStatementFragment;

public class EditionStatementUi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        hideTitleBar();
        EditionStatementFragment editionStatementFragment = new EditionStatementFragment();
        addFragment(editionStatementFragment);
    }
}
