/*
 * Lays out a tag list as rows of images: row 0 shows only the first tag, and every later row shows
 * up to three tags, alternating between two three-slot layouts by row parity. The row count is
 * computed only in refreshView, so getCount stays 0 until that is called, even if the constructor
 * got a list. getView picks a layout from getItemViewType, maps each slot to a list index, loads
 * its image and stores "name&tagId" in the title's tag; hideItem hides the empty slots of the last
 * row. Tapping a title opens the tag page through the adapter's own onClick.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.TagModel;
import com.elnera.alarm.ui.activity.ShowPicTagUi;
import com.elnera.alarm.ui.fragment.BaseFragment;

import java.util.List;

/**
 * 标签列表的适配器
 */
public class AlarmVedioWin8ListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context _Context;
	private List<TagModel> _ImgsURL  ;// 网络图片
	private int _ItemCountNumber;//一共有多少个ITEM，包括首ITEM
	private int _AItemShowImgNumber=3;//一个ITEM显示几张图片,不包括首ITEM

	public AlarmVedioWin8ListAdapter(Context context, List<TagModel> imgsURL)
	{
		this._Context = context;
		this._ImgsURL = imgsURL;
	}

	@Override
	public int getCount()
	{
		return _ItemCountNumber;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Row 0 is type 1 (single image); later even rows are type 3 and odd rows type 2, e.g.
	 * positions 1, 2, 3 give 2, 3, 2.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if (position == 0)
			return 1;
		if (position % 2 == 0)
			return 3;
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		ViewHold _ViewHold;

		// A recycled row is reused only when its holder's stored type matches; otherwise the
		// layout for this type is inflated and a new holder built.
		if (convertView == null || ((ViewHold) convertView.getTag()).type != type)
		{
			_ViewHold = new ViewHold();
			switch (type)
			{
			case 1:
			{
				convertView = LayoutInflater.from(_Context).inflate(R.layout.alarm_vedio_item3, null);
				_ViewHold.subImageView1 = (ImageView) convertView.findViewById(R.id.subItem1);
				_ViewHold.title1 = (TextView) convertView.findViewById(R.id.subItem1_text);
				// All titles share this adapter as click listener; onClick reads the tag set
				// during binding.
				_ViewHold.title1.setOnClickListener(this);
			}
				break;
			case 2:
			{
				convertView = LayoutInflater.from(_Context).inflate(R.layout.alarm_vedio_item1, null);
				_ViewHold.subImageView1 = (ImageView) convertView.findViewById(R.id.subItem1);
				_ViewHold.subImageView2 = (ImageView) convertView.findViewById(R.id.subItem2);
				_ViewHold.subImageView3 = (ImageView) convertView.findViewById(R.id.subItem3);
				_ViewHold.title1 = (TextView) convertView.findViewById(R.id.subItem1_text);
				_ViewHold.title2 = (TextView) convertView.findViewById(R.id.subItem2_text);
				_ViewHold.title3 = (TextView) convertView.findViewById(R.id.subItem3_text);
				_ViewHold.title1.setOnClickListener(this);
				_ViewHold.title2.setOnClickListener(this);
				_ViewHold.title3.setOnClickListener(this);

			}
				break;

			case 3:
			{
				convertView = LayoutInflater.from(_Context).inflate(R.layout.alarm_vedio_item2, null);
				_ViewHold.subImageView1 = (ImageView) convertView.findViewById(R.id.subItem1);
				_ViewHold.subImageView2 = (ImageView) convertView.findViewById(R.id.subItem2);
				_ViewHold.subImageView3 = (ImageView) convertView.findViewById(R.id.subItem3);
				_ViewHold.title1 = (TextView) convertView.findViewById(R.id.subItem1_text);
				_ViewHold.title2 = (TextView) convertView.findViewById(R.id.subItem2_text);
				_ViewHold.title3 = (TextView) convertView.findViewById(R.id.subItem3_text);
				_ViewHold.title1.setOnClickListener(this);
				_ViewHold.title2.setOnClickListener(this);
				_ViewHold.title3.setOnClickListener(this);

			}
				break;

			}
			_ViewHold.type = type;
			convertView.setTag(_ViewHold);
		}
		else
		{
			_ViewHold = (ViewHold) convertView.getTag();
		}
		TagModel alarmVideo;
		switch (type)
		{
		case 1:
		{
			_ViewHold.title1.setTag(_ImgsURL.get(0).getName() + "&" + _ImgsURL.get(0).getTagId());
			_ViewHold.subImageView1.setVisibility(View.VISIBLE);
			BaseFragment.loadImage(_ImgsURL.get(0).getImg(), _ViewHold.subImageView1);

		}
			break;

		case 2:
		case 3:
		{
			for (int item = 0; item < _AItemShowImgNumber; item++)
			{
				// 首ITEM只显示第0张图片，其余ITEM从第1张开始每个显示_AItemShowImgNumber张
				int dex = (_AItemShowImgNumber * (position-1) + item + 1);
				// The slot index maps row and slot to a list index past the first tag: row 2 slot
				// 0 gives 3*1+0+1 = 4. A partial last row stops at the list end, leaving its later
				// slots unbound.
				if (dex>= _ImgsURL.size()){
					break;

					}
				alarmVideo = _ImgsURL.get(dex);
				if (item == 0)
				{
					_ViewHold.title1.setTag(alarmVideo.getName() + "&" + alarmVideo.getTagId());
					_ViewHold.subImageView1.setVisibility(View.VISIBLE);
					BaseFragment.loadImage(alarmVideo.getImg(), _ViewHold.subImageView1);
					// Only slots 0 and 1 call hideItem: if slot 2 holds the last tag the row is
					// full and nothing needs hiding.
					hideItem(dex, _ViewHold);// 最后一个控件要判断到底隐藏哪个控件
				}
				else if (item == 1)
				{
					_ViewHold.title2.setTag(alarmVideo.getName() + "&" + alarmVideo.getTagId());
					// Slots 2 and 3 are made visible again on each bind because a recycled view
					// may have had them hidden by hideItem for an earlier last row.
					_ViewHold.subImageView2.setVisibility(View.VISIBLE);
					_ViewHold.title2.setVisibility(View.VISIBLE);
					BaseFragment.loadImage(alarmVideo.getImg(), _ViewHold.subImageView2);
					hideItem(dex, _ViewHold);// 最后一个控件要判断到底隐藏哪个控件
				}
				else if (item == 2)
				{
					_ViewHold.title3.setTag(alarmVideo.getName() + "&" + alarmVideo.getTagId());
					_ViewHold.subImageView3.setVisibility(View.VISIBLE);
					_ViewHold.title3.setVisibility(View.VISIBLE);
					BaseFragment.loadImage(alarmVideo.getImg(), _ViewHold.subImageView3);
				}
			}
		}
			break;

		}
		return convertView;

	}

	class ViewHold
	{
		ImageView subImageView1, subImageView2, subImageView3;
		TextView title1, title2, title3;
		int type;
	}

	/**
	 * 更新数据并重新渲染视图
	 */
	public void refreshView(List<TagModel> infos)
	{
		// A null list leaves data and row count unchanged. With n tags, the first row takes one
		// and the rest are grouped by three, rounding up: n = 5 gives 4/3+2 = 3 rows, n = 7 gives
		// 6/3+1 = 3 rows, n = 1 gives 1 row.
		if (infos != null)
		{
			this._ImgsURL = infos;
			if(_ImgsURL.isEmpty()){
			_ItemCountNumber = 0;
			}else if((_ImgsURL.size()-1)%_AItemShowImgNumber==0){
			_ItemCountNumber = (_ImgsURL.size()-1)/_AItemShowImgNumber +1;	
			}else{
			_ItemCountNumber = (_ImgsURL.size()-1)/_AItemShowImgNumber +2;	
			}
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * 隐藏最后一个ITEM中没有图片的控件
	 * @param dex 当前图片的下标
	 * @param _ViewHold 当前ITEM的控件
	 */
	private void hideItem(int dex, ViewHold _ViewHold) {
		
		// Acts only for the slot holding the last tag. The slots all rows can hold minus the tag
		// count gives the empty slots: 5 tags in 3 rows gives 2*3+1-5 = 2, hiding slots 2 and 3; 6
		// tags gives 1, hiding slot 3.
		if((dex+1)==_ImgsURL.size()){
			int hideCount=(_ItemCountNumber-1)*_AItemShowImgNumber+1 -_ImgsURL.size();
			switch (hideCount) {
			case 1:
				_ViewHold.subImageView3.setVisibility(View.GONE);
				_ViewHold.title3.setVisibility(View.GONE);
				break;
			case 2:
				_ViewHold.subImageView2.setVisibility(View.GONE);
				_ViewHold.title2.setVisibility(View.GONE);
				_ViewHold.subImageView3.setVisibility(View.GONE);
				_ViewHold.title3.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
		
	}
	@Override
	public void onClick(View view) {
		// The tag is split on '&': the first piece becomes the title and the second the tag code
		// passed to ShowPicTagUi.
		String tagString = (String)view.getTag();
		String name = tagString.split("&")[0];
		String tagcode = tagString.split("&")[1];
		Intent intent = new Intent();
		intent.setClass(_Context, ShowPicTagUi.class);
		intent.putExtra("title", name);
		intent.putExtra("tagCode", tagcode);
		_Context.startActivity(intent);
	}
}
