/*
 * Wraps another PLA_AbsListView scroll listener and ties the shared ImageLoader's pause state to
 * the list's scroll state. Each state change is acted on first and then handed to the wrapped
 * listener; scroll position events are only forwarded.
 */
package com.nostra13.universalimageloader.core.assist;

import com.elnera.alarm.ui.flowview.PLA_AbsListView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * PauseOnScrollListener for the waterfall list: pauses the ImageLoader while the list is
 * dragged and/or flung, resumes it when the list stops, and passes every event on.
 */
public class FlowViewPauseOnScrollListener implements PLA_AbsListView.OnScrollListener {

	private final ImageLoader imageLoader;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final PLA_AbsListView.OnScrollListener externalListener;

	public FlowViewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
			PLA_AbsListView.OnScrollListener customListener) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		this.externalListener = customListener;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		// Idle always resumes, whatever the flags. Touch scrolling and flinging pause only when
		// their flag is set, and an unknown state changes nothing before being forwarded.
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			imageLoader.resume();
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
				imageLoader.pause();
			}
			break;
		case SCROLL_STATE_FLING:
			if (pauseOnFling) {
				imageLoader.pause();
			}
			break;
		}
		// A null wrapped listener is allowed, and events then stop here.
		if (externalListener != null) {
			externalListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (externalListener != null) {
			externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
