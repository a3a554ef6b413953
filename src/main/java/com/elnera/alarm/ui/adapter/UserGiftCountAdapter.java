/*
 * Shows each kind of gift a user received with its count, one grid cell per UserGiftCount. Each
 * cell looks up the gift by ID for its image and name. The list stays null and the count 0 until
 * refreshListView supplies a non-null list.
 */
package com.elnera.alarm.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.UserGiftCount;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.LoginRegResponseUtil;

import java.util.List;

/**
 * 用户收到的各种礼物及数量（宫格）。列表在 refreshListView 之前为空。
 */
public class UserGiftCountAdapter extends BaseAdapter implements RefreshImpl<UserGiftCount> {

	private LayoutInflater inflater;
	private List<UserGiftCount> list;

	/**
	 * userId 为收礼人（统计就是他的），格子里不再用到。
	 */
	public UserGiftCountAdapter(Activity activity, int userId) {
		// The activity is used only for the inflater, and userId is ignored.
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public void refreshListView(List<UserGiftCount> list) {
		// A null list leaves the current cells unchanged.
		if (list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		ImageView giftIcon;
		TextView giftName, giftCount;
	}

	@Override
	public int getCount() {
		// Reports 0 until the first refresh, so the grid can be attached before data arrives.
		return list == null ? 0 : list.size();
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
			convertView = inflater.inflate(R.layout.user_gift_count_item, null);
			holder = new ViewHolder();
			holder.giftIcon = (ImageView) convertView.findViewById(R.id.giftIcon);
			holder.giftName = (TextView) convertView.findViewById(R.id.giftName);
			holder.giftCount = (TextView) convertView.findViewById(R.id.giftCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserGiftCount userGiftCount = list.get(position);
		// getGiftInfo's result is used without a check, so each giftID must be a known gift.
		GiftInfo giftInfo = LoginRegResponseUtil.getInstance().getGiftInfo(userGiftCount.giftID);
		BaseFragment.loadImage(LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo), holder.giftIcon);
		holder.giftName.setText(giftInfo.getName());
		// The count is prefixed with "x", so a count of 3 shows "x3".
		holder.giftCount.setText("x" + userGiftCount.count);
		return convertView;
	}
}
