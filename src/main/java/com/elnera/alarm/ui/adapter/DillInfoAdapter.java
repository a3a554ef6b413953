/*
 * Shows billing records (ScrIncomeLog) in a ListView, one reused dill_info_item row per record
 * through a tagged ViewHolder. Each row shows the description, the time string and a signed
 * amount.
 */
package com.elnera.alarm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.ScrIncomeLog;
import com.elnera.alarm.ui.fragment.BaseFragment;

import java.util.List;

/**
 * 账单明细：每条收入或支出的说明、时间和金额。
 */
public class DillInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ScrIncomeLog> list;

	/**
	 * The fragment is used only to get an inflater from its activity and is not kept.
	 */
	public DillInfoAdapter(BaseFragment ctx, List<ScrIncomeLog> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(ctx.getActivity());
	}

	private class ViewHolder {
		TextView desc, time, value;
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
			convertView = inflater.inflate(R.layout.dill_info_item, null);
			holder = new ViewHolder();
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Any type other than 1 gets the minus sign, not only 0. The time is shown as the stored
		// string, with no formatting.
		ScrIncomeLog log = list.get(position);
		holder.desc.setText(log.desc);
		holder.time.setText(log.time);
		// type 1 收入记为 "+"，0 支出记为 "-"，例如 +100、-50
		holder.value.setText((log.type == 1 ? "+" : "-") + log.value);
		// Returns the row view, which ListView may pass back later as convertView.
		return convertView;
	}
}
