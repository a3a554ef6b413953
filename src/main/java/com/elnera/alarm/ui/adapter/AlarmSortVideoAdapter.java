/*
 * Binds a list of LimitShowInfo entries to rows showing the poster's head image, a content image,
 * name, text, read count and level, reusing inflated rows through a ViewHolder stored as the row's
 * tag. The list starts empty and is replaced as a whole by refreshListView, which triggers a
 * redraw. Each bind builds fresh image options: the content image is blurred when the entry's
 * no-rights value is 0, and one of the five item backgrounds, picked at random, shows while it
 * loads. Tapping the head image opens the poster's home page.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.alarm.R;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.flowview.ScaleImageView;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.GaussianBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的Listview适配器
 * 
 */
public class AlarmSortVideoAdapter extends BaseAdapter
{
	/**
	 * Placeholder drawables picked at random by getRandomBg; the array length sets the random
	 * range.
	 */
	private static Integer[] itemBgs = { R.drawable.limit_show_item_bg1, R.drawable.limit_show_item_bg2,
			R.drawable.limit_show_item_bg3, R.drawable.limit_show_item_bg4, R.drawable.limit_show_item_bg5 };
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Starts empty so getCount returns 0 before the first refreshListView call.
	 */
	private List<LimitShowInfo> list = new ArrayList<LimitShowInfo>();

	public AlarmSortVideoAdapter(Context context)
	{
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int index)
	{

		return index;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views are looked up once and cached in the tag; recycled rows reuse those
		// references.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.alar_sort_video_listview_item, null);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.contentImage = (ScaleImageView) convertView.findViewById(R.id.contentImage);
			holder.video_level = (TextView) convertView.findViewById(R.id.video_level);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
			holder.readNumText = (TextView) convertView.findViewById(R.id.readNumber);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final LimitShowInfo info = list.get(index);
		if (info != null)
		{

			BaseFragment.loadImage(info.getImg(), holder.contentImage, getDisplayImageOptions(info.getNoRights()));
			// The head image path is the user ID joined to the image name with the platform file
			// separator, e.g. 42/a.jpg on Android; the user's sex is passed along to
			// loadHeadImage.
			BaseFragment.loadHeadImage(info.getUser().getUserID() + File.separator + info.getUser().getImg(), holder.headImage, info.getUser().getSex());

			// A new listener is set on every bind so a recycled row opens the home page of the
			// user it now shows, not the one it first held.
			holder.headImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext, HomePageUi.class);
					intent.putExtra("userID", info.getUser().getUserID());
					mContext.startActivity(intent);// 跳转到主页

				}
			});

			holder.contentImage.setImageWidth(200);
			holder.contentImage.setImageHeight(200);
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, info.getUser().getUname()));
			holder.contentText.setText(info.getContent());
			holder.readNumText.setText("" + info.getReadTimes());
			holder.video_level.setText("lv:" + info.getLevel());

		}
		return convertView;
	}

	private class ViewHolder
	{
		ImageView headImage;
		ScaleImageView contentImage;
		TextView video_level;
		TextView name;
		TextView contentText;
		TextView readNumText;
	}

	/**
	 * Built per call because the blur choice depends on the entry's rights and the placeholder is
	 * drawn anew each time; rights 0 gives a blurred bitmap, any other value the original.
	 */
	private DisplayImageOptions getDisplayImageOptions(final int rights)
	{
		// The pre-processor runs before the bitmap goes into the memory cache, so a blurred copy
		// (rights 0) stays out of it and never shares an entry with the plain image.
		DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(getRandomBg()).cacheInMemory(rights != 0).cacheOnDisc(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).preProcessor(new BitmapProcessor()
				{
					@Override
					public Bitmap process(Bitmap bitmap)
					{
						return rights == 0 ? GaussianBlur.bitmapBlurFilter(bitmap, true) : bitmap;
					}
				}).build();
		return mDisplayImageOptions;
	}

	public int getRandomBg()
	{
		int arrLen = itemBgs.length;
		// Math.random is in [0,1), so the index runs from 0 to length-1; e.g. 0.73 * 5 = 3.65
		// truncates to 3.
		int random = (int) (Math.random() * arrLen);

		return itemBgs[random];
	}

	/**
	 * A null list is ignored and the current rows stay; otherwise the given list itself becomes
	 * the backing list.
	 */
	public void refreshListView(List<LimitShowInfo> infos)
	{
		if (infos != null)
		{
			this.list = infos;
			notifyDataSetChanged();
		}
	}

}
