/*
 * Hosts a BuyGiftFragment and keeps a reference to it, so the back key is offered to the fragment
 * before the activity closes.
 */
package com.elnera.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.alarm.ui.fragment.BuyGiftFragment;

public class BuyGiftUi extends BaseActivity {
    private BuyGiftFragment buyGiftFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buyGiftFragment = new BuyGiftFragment();
        addFragment(buyGiftFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment's onBackPressed returns true, it handled the back key and the event is
        // consumed. Otherwise the activity sets RESULT_OK with an empty intent and finishes, and
        // the event still reaches super.onKeyDown. Non-back keys go straight to super.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            //判断现在是购买界面还是礼品详情界面
            boolean result=false;
            if(buyGiftFragment!=null){
                result=buyGiftFragment.onBackPressed();
            }
            if(result==true){
                return true;
            }else{
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }
}
