/*
 * Shows the custom videos others made for me in a ListView, reusing my_custom_video_item rows
 * through a tagged ViewHolder. Each row shows the cover, the maker's avatar and name, the date, a
 * currency line and an expired marker. A hidden operate bar appears only on the row whose key
 * equals showOperateIndexs. The pager fragment reads and sets that key through the getter and
 * setter, and the delete button passes the item to the DeleteListener given to the constructor.
 */
package com.elnera.alarm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.CustomVideoInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.fragment.CustomVideoMeFragmentPager;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * "属于我的"：别人为我定制的视频。点行（CustomVideoMeFragmentPager.onItemClick）展开或收起
 * 该行的操作栏，操作栏里的删除交给 DeleteListener；点视频图片播放。
 */
public class MyCustomVideoAdapter extends BaseAdapter {

	/**
	 * Receives the tapped item; the adapter does not remove it from its list.
	 */
	public interface DeleteListener {
		void delete(CustomVideoInfo customVideoInfo);
	}

	private CustomVideoMeFragmentPager ctx;
	private LayoutInflater inflater;
	private List<CustomVideoInfo> list;
	private DeleteListener deleteListener;
	/**
	 * 展开了操作栏的那一行视频的 key，"" 表示没有展开的行
	 */
	private String showOperateIndexs = "";
	/**
	 * createTime is read as epoch milliseconds and shown as a date only.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public MyCustomVideoAdapter(CustomVideoMeFragmentPager ctx, List<CustomVideoInfo> list, DeleteListener deleteListener) {
		this.ctx = ctx;
		this.list = list;
		this.deleteListener = deleteListener;
		this.inflater = LayoutInflater.from(ctx.getActivity());
	}

	public String getShowOperateIndexs() {
		return showOperateIndexs;
	}

	/**
	 * Does not refresh the list; the caller must call notifyDataSetChanged before the change
	 * shows. Only one key is held, so at most one row is expanded. Setting null would make getView
	 * throw, because equals is called on this field.
	 */
	public void setShowOperateIndexs(String showOperateIndexs) {
		this.showOperateIndexs = showOperateIndexs;
	}

	private class ViewHolder {
		View photoLayout, operateLayout, deleteBtn;
		ImageView photo, headImage;
		TextView name, createTime, consumeCurrency, expire;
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
			convertView = inflater.inflate(R.layout.my_custom_video_item, null);
			holder = new ViewHolder();
			holder.photoLayout = convertView.findViewById(R.id.photoLayout);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			holder.consumeCurrency = (TextView) convertView.findViewById(R.id.consumeCurrency);
			holder.expire = (TextView) convertView.findViewById(R.id.expire);
			holder.operateLayout = convertView.findViewById(R.id.operateLayout);
			holder.deleteBtn = convertView.findViewById(R.id.deleteBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CustomVideoInfo info = list.get(position);
		BaseFragment.loadImage(info.img, holder.photo);
		// user 为定制视频的人
		if (info.user != null) {
			BaseFragment.loadHeadImage(info.user.getUserID() + File.separator + info.user.getImg(), holder.headImage, info.user.getSex());
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(ctx.getActivity(), info.user.getUname()));
		}
		holder.createTime.setText(sdf.format(new Date(info.createTime)));
		holder.consumeCurrency.setText("土豪值+" + info.consumeCurrency);
		// Set on every bind in both directions, so recycled rows do not keep the expired marker.
		holder.expire.setVisibility(info.isExpire ? View.VISIBLE : View.GONE);
		// A row whose key is null never matches and stays collapsed.
		holder.operateLayout.setVisibility(showOperateIndexs.equals(info.key) ? View.VISIBLE : View.GONE);
		holder.photoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ctx.playVideo(info.video, info.img);
			}
		});
		// deleteListener must not be null, because it is called without a check.
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteListener.delete(info);
			}
		});
		return convertView;
	}
}
