/*
 * Lists custom-video applications in a ListView, and one adapter instance serves either direction,
 * chosen by type. getView reuses custom_me_video_apply_item rows through a tagged ViewHolder. It
 * fills in the other party's avatar and name, the creation time, a money or glamour line that
 * depends on type, and a state label. For pending applications that label is worked out from
 * expiredTime and now.
 */
package com.elnera.alarm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.ApplyCustomVideoInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 定制申请列表：type 1 是我发出的申请，其它是别人向我发出的。行点击由
 * CustomApplyFragmentPager.onItemClick 打开处理页。
 */
public class CustomMeVideoApplyAdapter extends BaseAdapter {

	private BaseFragment ctx;
	private LayoutInflater inflater;
	private List<ApplyCustomVideoInfo> list;
	private int type;
	/**
	 * Includes hours and minutes, unlike the date-only formats in the other list adapters.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public CustomMeVideoApplyAdapter(BaseFragment ctx, List<ApplyCustomVideoInfo> list, int type) {
		this.ctx = ctx;
		this.list = list;
		this.type = type;
		this.inflater = LayoutInflater.from(ctx.getActivity());
	}

	private class ViewHolder {
		ImageView headImage;
		TextView name, createTime, currency, state;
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
			convertView = inflater.inflate(R.layout.custom_me_video_apply_item, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			holder.currency = (TextView) convertView.findViewById(R.id.currency);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ApplyCustomVideoInfo info = list.get(position);
		// user 是申请的另一方：我发出的申请里是被申请人，别人的申请里是申请人
		if (info.user != null) {
			BaseFragment.loadHeadImage(info.user.getUserID() + File.separator + info.user.getImg(), holder.headImage, info.user.getSex());
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(ctx.getActivity(), info.user.getUname()));
		}
		holder.createTime.setText("定制时间:" + sdf.format(new Date(info.createTime)));
		// With type 1 the line shows the coins paid (currency); otherwise it shows the glamour
		// gained by accepting.
		holder.currency.setText(type == 1 ? "支付" + info.currency + "金币" : "接受可增加" + info.glamour + "魅力值");
		// 0 未处理，1 已拒绝，2 已完成，3 已过期
		switch (info.state) {
		// Example: 5,400,000 ms left is 5,400 s, then 90 min, then 1.5 h, which rounds up to
		// "剩余2小时". A time already past, such as -90 min, becomes -1.5 and rounds up to -1.
		case 0:
			// 与详情页相同：剩余毫秒向上取整为小时
			int hours = (int) Math.ceil((info.expiredTime - info.now) / 1000L / 60L / 60.0);
			holder.state.setText("剩余" + hours + "小时");
			break;
		case 1:
			holder.state.setText(R.string.already_refuse_title);
			break;
		case 2:
			holder.state.setText(R.string.already_succeed_title);
			break;
		case 3:
			holder.state.setText(R.string.already_expire_title);
			break;
		// An unknown state clears the label, so a recycled row does not keep the state text of the
		// row it showed before.
		default:
			holder.state.setText("");
			break;
		}
		return convertView;
	}
}
