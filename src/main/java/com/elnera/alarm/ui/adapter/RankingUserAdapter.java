/*
 * Shows a ranking list in a ListView while skipping the first TOP_COUNT entries, so list position
 * 0 of the adapter maps to list index 3. Each reused ranking_user_item row shows the place number,
 * avatar, name and, if enabled, valueStr followed by the user's rank value. Tapping a row opens
 * HomePageUi for that user. refreshView swaps in a new list and redraws.
 */
package com.elnera.alarm.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.RankUser;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.util.List;

/**
 * 排行榜第 4 名起的列表（前 3 名在 CharmRankingFragment 的列表头里）。
 * 每行显示名次、头像、昵称和 valueStr + rank；点行打开该用户主页。
 */
public class RankingUserAdapter extends BaseAdapter {

	/** 前几名由列表头显示 */
	private static final int TOP_COUNT = 3;

	private Activity activity;
	private LayoutInflater inflater;
	private List<RankUser> list;
	private String valueStr;
	/**
	 * When false, the value text is hidden on every row.
	 */
	private boolean isShowValueView = true;

	public RankingUserAdapter(Activity activity, List<RankUser> list) {
		this.activity = activity;
		this.list = list;
		this.inflater = LayoutInflater.from(activity);
	}

	/**
	 * Should be set before the list is shown, because Java string concatenation turns a null
	 * prefix into the text "null".
	 */
	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}

	public void setShowValueView(boolean isShowValueView) {
		this.isShowValueView = isShowValueView;
	}

	/**
	 * A null list is ignored and the old list stays shown.
	 */
	public void refreshView(List<RankUser> list) {
		if (list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		TextView rankNum, name, value;
		ImageView headImage;
	}

	@Override
	public int getCount() {
		// Example: 10 users give 7 rows; 3 or fewer give 0 rows.
		return Math.max(0, list.size() - TOP_COUNT);
	}

	@Override
	public Object getItem(int position) {
		// Shifted by TOP_COUNT, the same offset that getView uses.
		return list.get(position + TOP_COUNT);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ranking_user_item, null);
			holder = new ViewHolder();
			holder.rankNum = (TextView) convertView.findViewById(R.id.rankNum);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Position 0 reads list index 3 and is labelled place 4.
		final RankUser rankUser = list.get(position + TOP_COUNT);
		// 第一行是第 4 名
		holder.rankNum.setText(String.valueOf(position + TOP_COUNT + 1));
		BaseFragment.loadHeadImage(rankUser.getUserID() + File.separator + rankUser.getImg(), holder.headImage, rankUser.getSex());
		holder.name.setText(ExpressionUtil.convetAllFaceToStr(activity, rankUser.getUname()));
		if (isShowValueView) {
			holder.value.setVisibility(View.VISIBLE);
			holder.value.setText(valueStr + rankUser.rank);
		} else {
			holder.value.setVisibility(View.GONE);
		}
		// The whole row is clickable, and the user id is passed as the "userID" extra.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, HomePageUi.class);
				intent.putExtra("userID", rankUser.getUserID());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}
}
