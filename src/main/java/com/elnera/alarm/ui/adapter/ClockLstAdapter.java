/*
 * Binds a list of ClockInfo alarms to list rows and reuses row views through a ViewHolder kept in
 * each view's tag. Each row shows the alarm time, the repeat text from AlarmUtils, an on/off
 * label, the video's tag name and an image. Tapping the image area calls the fragment's playVideo
 * with that alarm's URLs. refreshListView swaps in a new list and redraws the rows.
 */
package com.elnera.alarm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.fragment.MyAlarmLstFragment;
import com.elnera.alarm.util.AlarmUtils;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 我的闹钟列表：响铃时间、重复方式、开关状态和闹钟视频。点视频图片播放，点其余部分由
 * MyAlarmLstFragment.onItemClick 打开设置页。
 */
public class ClockLstAdapter extends BaseAdapter {

	private MyAlarmLstFragment ctx;
	private LayoutInflater inflater;
	private List<ClockInfo> list;
	/**
	 * 24-hour hours and minutes in the default locale; an alarm at 7:05 PM shows as "19:05".
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public ClockLstAdapter(MyAlarmLstFragment ctx, List<ClockInfo> list) {
		this.ctx = ctx;
		this.list = list;
		this.inflater = LayoutInflater.from(ctx.getActivity());
	}

	private class ViewHolder {
		TextView time, repeat, state, tagName;
		ImageView photo;
		View photoLayout;
	}

	@Override
	public int getCount() {
		// The constructor does not check for null, so the list must be non-null or size() throws.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.clock_lst_item, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.repeat = (TextView) convertView.findViewById(R.id.repeat);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.tagName = (TextView) convertView.findViewById(R.id.tagName);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.photoLayout = convertView.findViewById(R.id.photoLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ClockInfo info = list.get(position);
		holder.time.setText(timeFormat.format(info.calendar.getTime()));
		holder.repeat.setText(AlarmUtils.getRepeatString(info.repeat, info.category));
		holder.state.setText(info.isOn ? R.string.adapter_alarm_on : R.string.adapter_alarm_off);
		// With no video info, the tag is set to "" so a reused row doesn't keep the previous
		// alarm's tag.
		holder.tagName.setText(info.videoInfo == null ? "" : info.videoInfo.tagName);
		BaseFragment.loadImage(info.imgUrl, holder.photo);
		// 每次绑定都重设，复用的行播放的是当前闹钟的视频
		holder.photoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ctx.playVideo(info.videoUrl, info.imgUrl);
			}
		});
		return convertView;
	}

	public void refreshListView(List<ClockInfo> list) {
		// A null list is ignored and the current list stays.
		if (list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
	}
}
