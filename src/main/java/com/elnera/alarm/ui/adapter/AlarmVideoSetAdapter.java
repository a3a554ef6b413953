/*
 * Binds the user's video entries to rows with a check icon, avatar, name, tag name and level
 * images, and hands play requests back to the owner through PlayVideoInterface. The owner must
 * also be a Fragment, since its activity supplies the inflater and the context for level images.
 * Selection is held as a key: a row whose key equals selectKey shows the selected icon and records
 * its position in index, which getSeletedInfo and getSelectedIndex report.
 */
package com.elnera.alarm.ui.adapter;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.view.RoundedImageView;
import com.elnera.alarm.util.Utils;

import java.util.List;

public class AlarmVideoSetAdapter extends BaseAdapter
{
	/**
	 * 我的短视频
	 */

	private LayoutInflater layout;
	private List<MyVideoInfo> lst;
	private PlayVideoInterface ctx;
	/**
	 * -1 means no selected row has been bound yet; it is set only in getView and cleared by
	 * resetSeleteIndex, so after setSelectKey it changes only when the matching row is bound
	 * again.
	 */
	private int index = -1;
	private String selectKey = "";

	public AlarmVideoSetAdapter(PlayVideoInterface context, List<MyVideoInfo> lst)
	{
		layout = LayoutInflater.from(((Fragment)context).getActivity());
		this.lst = lst;
		ctx = context;
	}

	@Override
	public int getCount()
	{
		return lst.size();
	}

	@Override
	public Object getItem(int position)
	{
		return lst.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		final MyVideoInfo info = lst.get(position);
		ViewHolder hold = null;
		if (convertView == null)
		{
			convertView = layout.inflate(R.layout.my_alarm_video_lst_item, null);
			hold = new ViewHolder();
			hold.checkIcon = (ImageView) convertView.findViewById(R.id.checkIcon);
			hold.avatar = (RoundedImageView) convertView.findViewById(R.id.photo);
			hold.name = (TextView) convertView.findViewById(R.id.name);
			hold.tagName = (TextView) convertView.findViewById(R.id.tagName);
			hold.level = (TextView) convertView.findViewById(R.id.level);
			hold.levelImgs = (LinearLayout) convertView.findViewById(R.id.levelImgs);
			hold.photoLayout = convertView.findViewById(R.id.photoLayout);
			convertView.setTag(hold);
		}
		else
		{
			hold = (ViewHolder) convertView.getTag();
		}

		// Each entry's key must be non-null for this comparison; the empty default selectKey
		// matches only an empty key.
		if (info.key.equals(selectKey))
		{
			index = position;
			hold.checkIcon.setImageResource(R.drawable.alarm_video_setting_select);
		}
		else
		{
			hold.checkIcon.setImageResource(R.drawable.alarm_video_setting_unselect);
		}

		BaseFragment.imageLoader.displayImage(info.img, hold.avatar, BaseFragment.getDisplayImageOptions(), null);
		hold.name.setText(info.user.getUname());
		hold.tagName.setText(info.tagName);
		hold.level.setText("LV:" + info.user.level);

		Utils.loadLevel(hold.levelImgs, info.user.level, ((Fragment)ctx).getActivity());
		// Replaced on each bind so a recycled row plays the video of the entry it now shows.
		hold.photoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ctx.playVideo(info.video, info.img);
			}
		});
		return convertView;
	}

	public class ViewHolder
	{
		private ImageView checkIcon;
		private RoundedImageView avatar;
		private TextView name;
		private TextView tagName;
		private TextView level;
		private LinearLayout levelImgs;
		private View photoLayout;
	}

	public String getSelectKey()
	{
		return selectKey;
	}

	public void setSelectKey(String selectKey)
	{
		this.selectKey = selectKey;
	}

	public interface PlayVideoInterface
	{
		public void playVideo(String video, String img);
	}

	/**
	 * 更新数据并重新渲染视图
	 */
	public void refreshView(List<MyVideoInfo> infos)
	{
		// Null is ignored; index is not touched here, so callers reset it with resetSeleteIndex
		// when the selected entry may have moved.
		if (infos != null)
		{
			lst = infos;
			notifyDataSetChanged();
		}
	}

	public MyVideoInfo getSeletedInfo()
	{
		// Returns the entry at the last bound selected position, or null while index is -1.
		return index >= 0 ? lst.get(index) : null;
	}

	public void resetSeleteIndex()
	{
		this.index = -1;
	}

	public int getSelectedIndex()
	{
		return index;
	}

	public List<MyVideoInfo> getArrayList()
	{
		return lst;
	}
}
