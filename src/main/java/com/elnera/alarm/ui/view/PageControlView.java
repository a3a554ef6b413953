/*
 * Draws page indicator dots for a FaceScrollLayout in windows of six pages, with arrow images when
 * pages lie outside the window. bindScrollViewGroup records the child count once and redraws
 * through generatePageControl on each screen change. Each redraw removes all children and rebuilds
 * them.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnera.alarm.R;

public class PageControlView extends LinearLayout {
	private Context context;
	private int count;

	public void bindScrollViewGroup(FaceScrollLayout scrollViewGroup) {
		// The count is read only here, so pages added to the layout later are not reflected.
		this.count = scrollViewGroup.getChildCount();
		generatePageControl(scrollViewGroup.getCurrentScreenIndex());
		scrollViewGroup.setOnScreenChangeListener(new FaceScrollLayout.OnScreenChangeListener() {
			@Override
			public void onScreenChange(int currentIndex) {
				generatePageControl(currentIndex);
			}
		});
	}

	public PageControlView(Context context) {
		super(context);
		init(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
	}

	// shows at most pageNum indicators, with arrows when more pages lie to the left or right
	private void generatePageControl(int currentIndex) {
		this.removeAllViews();
		int pageNum = 6;
		int pageNo = currentIndex + 1;
		int pageSum = count;
		
		// With one page or none, the view stays empty.
		if (pageSum > 1) {
			
			// currentNum is the zero-based first page of the current group of six. currentIndex 6
			// gives pageNo 7 and currentNum 6. currentIndex 5 gives pageNo 6 and currentNum 0,
			// because page 6 still belongs to the first group.
			int currentNum = pageNo % pageNum == 0 ? (pageNo / pageNum - 1)
					* pageNum : (pageNo / pageNum) * pageNum;
			currentNum = currentNum < 0 ? 0 : currentNum;

			if (pageNo > pageNum) {
				ImageView imageView = new ImageView(context);
				imageView.setImageResource(R.drawable.b_left_arrwo);
				this.addView(imageView);
			}

			// With pageSum 10 and pageNo 7, this draws pages 7 to 10 with page 7 focused, after a
			// left arrow. No right arrow follows, since 10 is not greater than 12.
			for (int i = 0; i < pageNum && currentNum + i + 1 <= pageSum
					&& pageSum >= 2; ++i) {
				ImageView imageView = new ImageView(context);
				if ((currentNum + i + 1) == pageNo) {
					imageView.setImageResource(R.drawable.b_page_indicator_focused);
				} else {
					imageView.setImageResource(R.drawable.page_indicator);
				}
				imageView.setMinimumWidth(20);
				this.addView(imageView);
			}
			if (pageSum > currentNum + pageNum) {
				ImageView imageView = new ImageView(context);
				imageView.setImageResource(R.drawable.you);
				this.addView(imageView);
			}

		}
	}
}
