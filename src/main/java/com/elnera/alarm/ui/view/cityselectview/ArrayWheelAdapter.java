package com.elnera.alarm.ui.view.cityselectview;

import com.elnera.alarm.model.Citys;
import com.elnera.alarm.model.Province;

import java.util.List;

/**
 * The wheel's items: type 1 shows a list of Province by name, type 2 a list of Citys by
 * cityname.
 */
public class ArrayWheelAdapter<T> {
	private final List<T> items;
	private final int type;

	public ArrayWheelAdapter(List<T> items, int type) {
		this.items = items;
		this.type = type;
	}

	public int getItemsCount() {
		return items.size();
	}

	public String getItem(int index) {
		Object item = items.get(index);
		return type == 1 ? ((Province) item).name : ((Citys) item).cityname;
	}
}
