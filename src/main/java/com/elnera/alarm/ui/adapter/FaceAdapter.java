/*
 * Fills one page of a paged emoji grid. The page shows a slice of the whole emoji list starting at
 * page * pageSize, so all three lookups (getItem, getItemId and the image in getView) turn the
 * in-page position into the same global index. Each cell is a square ImageView with side gvWidth,
 * made in code rather than inflated.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表情面板的一页（FaceScrollLayout 里的一个 GridView）。
 * list 为整组表情，每项 {"name": 从1开始的序号}；本页显示第 page*pageSize 起的至多 pageSize 项，
 * 图片取 resIDs 中对应序号的资源。点击由 MessageFragment.FaceListener 通过 getItem 取回该项处理。
 */
public class FaceAdapter extends BaseAdapter {

	private Context cxt;
	private List<Map> list;
	private ArrayList<Integer> resIDs;
	private int page;
	private int pageSize;
	/**
	 * Width and height of each cell in pixels.
	 */
	private int gvWidth;

	/**
	 * type 为显示类型，目前只有 0（调用方总传 0），显示方式不随它变化。
	 */
	public FaceAdapter(Context cxt, List<Map> list, int page, ArrayList<Integer> resIDs, int pageSize, int type, int gvWidth) {
		this.cxt = cxt;
		this.list = list;
		this.page = page;
		this.resIDs = resIDs;
		this.pageSize = pageSize;
		this.gvWidth = gvWidth;
	}

	/**
	 * page is 0-based and must point inside the list; a page that starts at or past list.size()
	 * gives a count of zero or less.
	 */
	@Override
	public int getCount() {
		// 最后一页可能不满，例如 45 个表情每页 20 个时第 3 页只有 5 个
		return Math.min(pageSize, list.size() - page * pageSize);
	}

	@Override
	public Object getItem(int position) {
		return list.get(page * pageSize + position);
	}

	@Override
	public long getItemId(int position) {
		// The global index is returned, so ids stay unique across pages.
		return page * pageSize + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(cxt);
			imageView.setLayoutParams(new AbsListView.LayoutParams(gvWidth, gvWidth));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		// resIDs must follow the same order as list and be at least as long, because both are read
		// at the same global index.
		imageView.setImageResource(resIDs.get(page * pageSize + position));
		return imageView;
	}
}
