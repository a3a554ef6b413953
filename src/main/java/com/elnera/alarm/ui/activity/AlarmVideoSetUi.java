/*
 * Shows an AlarmVideoSetFragment in BaseActivity's content frame. It is added directly in
 * onCreate, after the base layout is inflated.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AlarmVideoSetFragment;

public class AlarmVideoSetUi extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AlarmVideoSetFragment fragment = new AlarmVideoSetFragment();
    addFragment(fragment);
	  
  }
}
