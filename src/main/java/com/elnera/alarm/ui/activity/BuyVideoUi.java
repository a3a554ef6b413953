/*
 * Hosts a BuyVideoFragment and hands every back key press to the fragment instead of finishing the
 * activity.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.BuyVideoFragment;

public class BuyVideoUi extends BaseActivity {

    private BuyVideoFragment buyVideoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi(){
        buyVideoFragment = new BuyVideoFragment();
        addFragment(buyVideoFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed and passed to buyVideoFragment.back(). The activity
        // never finishes itself here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            buyVideoFragment.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
