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
import com.elnera.alarm.ui.fragment.CustomVideoSeekMeFragmentPager;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * "别人求我"：我为别人定制的视频。点视频图片播放，点其余部分由
 * CustomVideoSeekMeFragmentPager.onItemClick 打开详情。
 */
public class CustomMeVideoAdapter extends BaseAdapter {

	private CustomVideoSeekMeFragmentPager ctx;
	private LayoutInflater inflater;
	private List<CustomVideoInfo> list;
	/**
	 * createTime is passed to new Date(long), so it is read as epoch milliseconds and shown as a
	 * date only.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public CustomMeVideoAdapter(CustomVideoSeekMeFragmentPager ctx, List<CustomVideoInfo> list) {
		this.ctx = ctx;
		this.list = list;
		// The fragment must already be attached when the adapter is built, because the inflater
		// comes from ctx.getActivity().
		this.inflater = LayoutInflater.from(ctx.getActivity());
	}

	private class ViewHolder {
		View photoLayout;
		ImageView photo, headImage;
		TextView name, createTime, glamour;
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
		// The id is just the position, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its child views are looked up once; a recycled row gets its
		// cached holder back from the tag instead.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_me_video_item, null);
			holder = new ViewHolder();
			holder.photoLayout = convertView.findViewById(R.id.photoLayout);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			holder.glamour = (TextView) convertView.findViewById(R.id.glamour);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CustomVideoInfo info = list.get(position);
		BaseFragment.loadImage(info.img, holder.photo);
		// user 为求定制的人
		if (info.user != null) {
			BaseFragment.loadHeadImage(info.user.getUserID() + File.separator + info.user.getImg(), holder.headImage, info.user.getSex());
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(ctx.getActivity(), info.user.getUname()));
		}
		holder.createTime.setText(sdf.format(new Date(info.createTime)));
		holder.glamour.setText("魅力值+" + info.glamour);
		// The listener is set again on every bind, so a recycled row plays this position's video
		// and not the one it showed before.
		holder.photoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ctx.playVideo(info.video, info.img);
			}
		});
		return convertView;
	}
}
