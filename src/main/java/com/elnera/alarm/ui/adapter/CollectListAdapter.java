/*
 * Binds RelationShipUser rows and reuses row views through a ViewHolder. Each row shows a head
 * image loaded from "userID/img", the name with face codes converted, age with a gender icon and
 * the fan count. It also shows the glamour value when gift stats exist, the visit time for visitor
 * lists, and a follow button only when the host fragment implements CollectOnclickListener. Each
 * bind sets every optional view to visible or gone, so a reused row never keeps another user's
 * state.
 */
package com.elnera.alarm.ui.adapter;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 粉丝 / 关注 / 访客列表。行点击由列表的 OnItemClickListener 打开主页；
 * 宿主 fragment 实现了 CollectOnclickListener 时每行显示关注按钮，点击交给它处理。
 */
public class CollectListAdapter extends BaseAdapter {

	public interface CollectOnclickListener {
		void onClick(int position, RelationShipUser rsUser);
	}

	private BaseFragment ctx;
	private LayoutInflater inflater;
	private List<RelationShipUser> list;
	/** 访客列表：显示来访时间 */
	private boolean isShowTime;
	private CollectOnclickListener collectOnclickListener;
	/**
	 * Date and time to the minute, without seconds, in the default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public CollectListAdapter(BaseFragment ctx, List<RelationShipUser> list, boolean isShowTime) {
		this.ctx = ctx;
		this.list = list;
		this.isShowTime = isShowTime;
		this.inflater = LayoutInflater.from(ctx.getActivity());
		// MyCollectFragmentPager 没有实现该接口，它的列表不显示关注按钮
		if (ctx instanceof CollectOnclickListener) {
			// The check runs once here, so whether the follow button shows is fixed for the
			// adapter's lifetime.
			collectOnclickListener = (CollectOnclickListener) ctx;
		}
	}

	private class ViewHolder {
		ImageView headImage;
		TextView name, age, fansCount, glamour, time, attentionBtn;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.collect_list_item, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.fansCount = (TextView) convertView.findViewById(R.id.fansCount);
			holder.glamour = (TextView) convertView.findViewById(R.id.glamour);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.attentionBtn = (TextView) convertView.findViewById(R.id.attentionBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RelationShipUser user = list.get(position);
		// On Android File.separator is "/", so userID 42 with img "a.jpg" gives "42/a.jpg".
		BaseFragment.loadHeadImage(user.getUserID() + File.separator + user.getImg(), holder.headImage, user.getSex());
		holder.name.setText(ExpressionUtil.convetAllFaceToStr(ctx.getActivity(), user.getUname()));
		holder.age.setText(String.valueOf(user.getAge()));
		// Sex 1 gets the male icon, and every other value, including 0, gets the female icon.
		holder.age.setCompoundDrawablesWithIntrinsicBounds(user.getSex() == 1 ? R.drawable.alarm_male_icon
				: R.drawable.alarm_female_icon, 0, 0, 0);
		holder.fansCount.setText(ctx.getString(R.string.fanscountTitle, String.valueOf(user.fansCount)));
		if (user.gift != null) {
			holder.glamour.setVisibility(View.VISIBLE);
			// Shown only when gift stats are present, and hidden otherwise so a reused row doesn't
			// show an old value.
			holder.glamour.setText(ctx.getString(R.string.glamour_value, user.gift.getGlamour()));
		} else {
			holder.glamour.setVisibility(View.GONE);
		}
		if (isShowTime) {
			holder.time.setVisibility(View.VISIBLE);
			// new Date(long) takes milliseconds since the epoch, so user.time must be in
			// milliseconds to show the right time.
			holder.time.setText(sdf.format(new Date(user.time)));
		} else {
			holder.time.setVisibility(View.GONE);
		}
		if (collectOnclickListener != null) {
			holder.attentionBtn.setVisibility(View.VISIBLE);
			// concernState 0 未关注，其它为已关注
			if (user.concernState == 0) {
				holder.attentionBtn.setText(R.string.adapter_attention);
				holder.attentionBtn.setBackgroundResource(R.drawable.attention_bg);
			} else {
				holder.attentionBtn.setText(R.string.adapter_already_attention);
				holder.attentionBtn.setBackgroundResource(R.drawable.attentioned_bg);
			}
			// The listener is set again on each bind, so the click reports the position and user
			// of the row as it is bound now.
			holder.attentionBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					collectOnclickListener.onClick(position, user);
				}
			});
		} else {
			// Without a listener, the button is hidden on every row.
			holder.attentionBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void refreshListView(List<RelationShipUser> list) {
		// A null list is ignored and the current list stays.
		if (list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
	}
}
