/*
 * Shows an AddTagFragment in BaseActivity's content frame. It is added directly in onCreate, after
 * super.onCreate has inflated the base layout.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AddTagFragment;

public class AddTagUi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AddTagFragment addTagFragment = new AddTagFragment();
        addFragment(addTagFragment);
    }

}
