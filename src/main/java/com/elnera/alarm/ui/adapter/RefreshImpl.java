package com.elnera.alarm.ui.adapter;

import java.util.List;

/**
 * 礼物列表适配器的刷新接口。UserGiftAdapter 与 UserGiftCountAdapter 实现它，
 * 调用方只持有该接口，设置到列表时再强转为 BaseAdapter。
 */
public interface RefreshImpl<T> {

	/**
	 * 用新列表替换当前数据并刷新；传入 null 时保留原数据。
	 */
	void refreshListView(List<T> list);
}
