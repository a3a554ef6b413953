/*
 * Declares callbacks for applying a scroll height and for relaying list scroll events tagged with
 * a page position.
 */
package com.elnera.alarm.i;

import android.widget.AbsListView;

public interface ScrollTabHolder {

	public void adjustScroll(int scrollHeight);

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                         int pagePosition);
}
