/*
 * Lists video tags for picking, each row showing the tag image from item_img and the name from
 * item_name. The fragment is used only to reach its activity for the inflater.
 */
package com.elnera.alarm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.VideoTag;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.fragment.VideoPublishFragment;

import java.util.List;

/**
 * 发布视频时选择主题的列表。点选由 VideoPublishFragment.onItemClick 处理：它记下选中的主题并把
 * 名字显示在 tagName 上。
 */
public class TagAdapter extends BaseAdapter {

	private List<VideoTag> list;
	private LayoutInflater inflater;

	public TagAdapter(List<VideoTag> list, VideoPublishFragment fragment) {
		this.list = list;
		// getActivity must be non-null here, so build the adapter only while the fragment is
		// attached.
		this.inflater = LayoutInflater.from(fragment.getActivity());
	}

	private class ViewHolder {
		ImageView tagImg;
		TextView tagText;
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
			// With a null parent, the item root's layout_ attributes are not applied.
			convertView = inflater.inflate(R.layout.tag_adapter_item, null);
			holder = new ViewHolder();
			holder.tagImg = (ImageView) convertView.findViewById(R.id.tagImg);
			holder.tagText = (TextView) convertView.findViewById(R.id.tagText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VideoTag tag = list.get(position);
		// Rows are always rebound from the tag at this position, so reused rows take the new image
		// and text.
		BaseFragment.loadImage(tag.item_img, holder.tagImg);
		holder.tagText.setText(tag.item_name);
		return convertView;
	}
}
