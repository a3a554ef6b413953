/*
 * Backs a grid of recommended users, where each cell shows the user's head image, their name with
 * face codes turned into faces, and a check mark when that user's ID is in the public selected
 * list. getView reads selected each time it binds a cell, so a change to the list shows up only
 * when that cell is bound again.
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
import com.elnera.alarm.model.RelationShipUser;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * "还没有关注任何人"时的推荐用户宫格。selected 为选中的用户 ID，由 MyCollectFragmentPager
 * 在点格子时增删、在"完成"时一起关注；选中的格子显示勾选标记。
 */
public class RecommendUserListAdapter extends BaseAdapter {

	/**
	 * Holds boxed user IDs, and getView tests them with contains. To drop an ID, use
	 * remove(Object) with an Integer, because remove(int) removes by index.
	 */
	public List<Integer> selected = new ArrayList<Integer>();

	private Activity activity;
	private LayoutInflater inflater;
	private List<RelationShipUser> list;

	public RecommendUserListAdapter(Activity activity, List<RelationShipUser> list) {
		this.activity = activity;
		this.list = list;
		this.inflater = LayoutInflater.from(activity);
	}

	private class ViewHolder {
		ImageView headImage;
		TextView name;
		View checkedIcon;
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
			// Passing a null parent means the inflater ignores the layout_ attributes on the item
			// layout's root.
			convertView = inflater.inflate(R.layout.recommend_user_list_item, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checkedIcon = convertView.findViewById(R.id.checkedIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RelationShipUser user = list.get(position);
		// The image key is the user ID and image name joined by the file separator, for example
		// "42/a.jpg" on Android.
		BaseFragment.loadHeadImage(user.getUserID() + File.separator + user.getImg(), holder.headImage, user.getSex());
		holder.name.setText(ExpressionUtil.convetAllFaceToStr(activity, user.getUname()));
		// Both branches set the visibility, so a recycled cell never keeps the check mark from the
		// user it showed before.
		holder.checkedIcon.setVisibility(selected.contains(user.getUserID()) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
