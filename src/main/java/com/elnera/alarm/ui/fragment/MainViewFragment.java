/*
 * Base class for main-screen tab fragments: resumeMethod runs on resume or when the fragment is
 * shown, and pauseMethod runs on pause; both are skipped while the fragment is hidden.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;

/**
 * 
 *	主页面tab 子控件的fragment
 */
public abstract class MainViewFragment extends BaseFragment {

	public abstract void pauseMethod();
    public abstract void resumeMethod();
    
    public void onNewIntent(Intent intent) {
    	
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	if(!hidden){
    		resumeMethod();
    	}
    }
    
    public void onResume(){
    	super.onResume();
    	if(!isHidden()){
    		resumeMethod();
    	}
    }
    
    public void onPause(){
    	super.onPause();
    	if(!isHidden()){
    		pauseMethod();
    	}
    }
	
}
