/*
 * Shows a user's alarm videos in a ListView, reusing homepage_item rows through a tagged
 * ViewHolder. getView sizes the cover to a square using the width of the ListView set by
 * setListView. It fills in the content, date, read count and praise count, and sets the praise
 * icon to match getIsPraise. Tapping praise hands the item to the registered
 * HomePageItemClickListener, and the adapter does not change the item itself.
 */
package com.elnera.alarm.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 个人主页"闹钟"页的视频列表。行点击由 HomePageAlarmFragment.onItemClick 打开详情；
 * 赞按钮交给 HomePageItemClickListener（type 0 = 赞）。
 */
public class HomepageAdapter extends BaseAdapter {

	/**
	 * type tells the action apart; this adapter sends only 0 (praise).
	 */
	public interface HomePageItemClickListener {
		void handlerOnClick(LimitShowInfo info, int type);
	}

	private LayoutInflater inflater;
	private List<LimitShowInfo> list;
	/**
	 * Must be set before any praise tap, because onClick calls it without a null check.
	 */
	private HomePageItemClickListener homePageItemClickListener;
	/** 视频图片按列表宽度显示成正方形 */
	private ListView listView;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public HomepageAdapter(Activity activity, List<LimitShowInfo> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(activity);
	}

	public void setHomePageItemClickListener(HomePageItemClickListener homePageItemClickListener) {
		this.homePageItemClickListener = homePageItemClickListener;
	}

	/**
	 * Must be called before the first getView, because getView reads listView.getWidth() without a
	 * null check.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	private class ViewHolder {
		ImageView contentImage;
		TextView contentText, createTime, readNumber, praiseBtn;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.homepage_item, null);
			holder = new ViewHolder();
			holder.contentImage = (ImageView) convertView.findViewById(R.id.contentImage);
			holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
			holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			holder.readNumber = (TextView) convertView.findViewById(R.id.readNumber);
			holder.praiseBtn = (TextView) convertView.findViewById(R.id.praiseBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LimitShowInfo info = list.get(position);
		// 列表还没测量时宽度为 0，先保留布局里的高度
		if (listView.getWidth() > 0) {
			// Example: a 1080 px wide list gives a 1080 px tall cover, matching the cover's width
			// if it fills the row.
			holder.contentImage.getLayoutParams().height = listView.getWidth();
		}
		BaseFragment.loadImage(info.getImg(), holder.contentImage);
		holder.contentText.setText(info.getContent());
		holder.createTime.setText(sdf.format(new Date(info.getCreateTime())));
		holder.readNumber.setText(String.valueOf(info.getReadTimes()));
		holder.praiseBtn.setText(String.valueOf(info.getPraiseCount()));
		// isPraise 1 表示已赞过
		holder.praiseBtn.setCompoundDrawablesWithIntrinsicBounds(info.getIsPraise() == 1 ? R.drawable.praise_icon_hover
				: R.drawable.praise_icon, 0, 0, 0);
		// The count and icon change only after the listener updates info and the list is
		// refreshed.
		holder.praiseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				homePageItemClickListener.handlerOnClick(info, 0);
			}
		});
		return convertView;
	}
}
