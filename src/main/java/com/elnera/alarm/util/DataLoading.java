/*
 * Keeps a FaceScrollLayout and, once bound to a scroll group, checks on each screen change whether
 * the last page is showing.
 */
package com.elnera.alarm.util;

import com.elnera.alarm.ui.view.FaceScrollLayout;

public class DataLoading {
	public FaceScrollLayout scrollLayout;
	private int count;
	
	public DataLoading(FaceScrollLayout scrollLayout) {
		this.scrollLayout = scrollLayout;
	}
	
	public void bindScrollViewGroup(FaceScrollLayout scrollViewGroup) {
		// The child count is read only here, so pages added after binding are not counted.
		this.count = scrollViewGroup.getChildCount();
		
		scrollViewGroup.setOnScreenChangeListenerDataLoad(new FaceScrollLayout.OnScreenChangeListenerDataLoad() {
			
			@Override
			public void onScreenChange(int currentIndex) {
				generatePageControl(currentIndex);
			}
		});
	}
	

	private void generatePageControl(int currentIndex) {
	if (count == (currentIndex+1)) {}	
	}

}
