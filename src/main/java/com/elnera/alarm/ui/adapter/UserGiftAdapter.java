/*
 * Lists the gifts a user received. For each record it looks up the gift by ID, shows the gift
 * image, a sentence naming the receiver and the gift, the time, and the giver's head image and
 * name. The list stays null until refreshListView gets a non-null list, and until then getCount
 * reports 0 so the view can be attached early. The userId argument is not stored.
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
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.UserGift;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 用户收到的礼物记录：送礼人、礼物和时间。点送礼人头像打开其主页。
 * 列表在 refreshListView 之前为空。
 */
public class UserGiftAdapter extends BaseAdapter implements RefreshImpl<UserGift> {

	private Activity activity;
	private LayoutInflater inflater;
	private List<UserGift> list;
	/** 收礼人的昵称 */
	private String uname;
	/**
	 * Formats to the minute with no seconds, and is used only from getView.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * userId 为收礼人（列表就是他的），行里只用到他的昵称。
	 */
	public UserGiftAdapter(Activity activity, int userId, String uname) {
		this.activity = activity;
		this.uname = uname;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public void refreshListView(List<UserGift> list) {
		// A null list keeps the current rows, as RefreshImpl requires.
		if (list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		ImageView headImage, giftIcon;
		TextView name, giftName, createTime;
	}

	@Override
	public int getCount() {
		// This null guard lets the adapter be set on a list before any data arrives.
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
			convertView = inflater.inflate(R.layout.user_gift_item, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.giftIcon = (ImageView) convertView.findViewById(R.id.giftIcon);
			holder.giftName = (TextView) convertView.findViewById(R.id.giftName);
			holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserGift userGift = list.get(position);
		// The result is used without a check below, so every giftID must be known to
		// LoginRegResponseUtil.
		GiftInfo giftInfo = LoginRegResponseUtil.getInstance().getGiftInfo(userGift.giftID);
		BaseFragment.loadImage(LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo), holder.giftIcon);
		holder.giftName.setText("送给" + uname + "一个" + giftInfo.getName());
		// createTime is read as milliseconds since the epoch by Date(long).
		holder.createTime.setText(sdf.format(new Date(userGift.createTime)));
		// user 为送礼人
		if (userGift.user != null) {
			BaseFragment.loadHeadImage(userGift.user.getUserID() + File.separator + userGift.user.getImg(), holder.headImage, userGift.user.getSex());
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(activity, userGift.user.getUname()));
			// The listener reads userGift.user when tapped, and that is the record captured for
			// this binding.
			holder.headImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, HomePageUi.class);
					intent.putExtra("userID", userGift.user.getUserID());
					activity.startActivity(intent);
				}
			});
		} else {
			holder.headImage.setImageDrawable(null);
			holder.name.setText("");
			holder.headImage.setOnClickListener(null);
		}
		return convertView;
	}
}
