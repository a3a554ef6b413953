/*
 * Backs a two-column grid of posts from a LinkedList of LimitShowInfo that the caller passes in;
 * the adapter keeps that list by reference and does not copy it. getView recycles row views
 * through a ViewHolder stored in each view's tag. It loads the post picture and the author's
 * avatar through BaseFragment, and it switches the count icon and the video badge by publish type.
 * Tapping the avatar opens HomePageUi for that author. Each getView call builds new image options
 * whose loading placeholder is picked at random from five tile backgrounds.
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
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.flowview.ScaleImageView;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.util.LinkedList;

public class SelfieAdapter extends BaseAdapter {
	
	private Context cxt;
	/**
	 * Placeholder backgrounds shown while a picture loads; getRandomBg picks one of them on each
	 * bind.
	 */
	private static Integer[] itemBgs= new Integer[]{ R.drawable.limit_show_item_bg1,R.drawable.limit_show_item_bg2,R.drawable.limit_show_item_bg3,
													R.drawable.limit_show_item_bg4,R.drawable.limit_show_item_bg5};
	private LinkedList<LimitShowInfo> list = new LinkedList<LimitShowInfo>();
	private LayoutInflater inflater;
	/**
	 * Side length in pixels of each square content image, computed once in the constructor.
	 */
	private int imgWidth;
	
	public SelfieAdapter(Context cxt,LinkedList<LimitShowInfo> list){
		this.cxt = cxt;
		this.list = list;
		inflater = LayoutInflater.from(cxt);
		imgWidth = getImgWidth();
	}
	
	/**
	 * Splits the screen width into two columns after reserving 15 pixels, using integer division;
	 * for a 720-pixel screen this gives (720 - 15) / 2 = 352.
	 */
	private int getImgWidth(){
		return (Constant.screenWidth-15)/2;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_alarm_list_item, null);			
			holder.headImage = (ImageView)convertView.findViewById(R.id.headImage);
			holder.contentImage = (ScaleImageView)convertView.findViewById(R.id.contentImage);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.contentText = (TextView)convertView.findViewById(R.id.contentText);
			holder.readNumText = (TextView)convertView.findViewById(R.id.readNumber);
			holder.userInfoLayout = convertView.findViewById(R.id.userInfoLayout);
			holder.videoIcon = convertView.findViewById(R.id.videoIcon);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		final LimitShowInfo info = list.get(position);
		// A null entry leaves the row as it was inflated or recycled, still showing whatever it
		// last held.
		if(info != null){
			BaseFragment.loadImage(info.getImg(), holder.contentImage, getDisplayImageOptions());
			holder.contentImage.setImageWidth(imgWidth);
			holder.contentImage.setImageHeight(imgWidth);
			// Publish type 0 hides the video badge and uses the view-count icon; any other value
			// shows the badge and the play-count icon.
			if(info.getPublishType() == 0){
				holder.videoIcon.setVisibility(View.GONE);
				holder.readNumText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_look_count_icon, 0, 0, 0);
			}else{
				holder.videoIcon.setVisibility(View.VISIBLE);
				holder.readNumText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_video_show_playcount_icon, 0, 0, 0);
			}
				
			holder.contentText.setText(info.getContent());
			holder.readNumText.setText(""+info.getReadTimes());
			// The avatar path is the user ID and the image name joined with the platform file
			// separator, and the user's sex value is passed on to loadHeadImage.
			BaseFragment.loadHeadImage(info.getUser().getUserID()+File.separator+info.getUser().getImg(), holder.headImage,info.getUser().getSex());
			// A new listener is attached on each bind, so a click uses this row's info rather than
			// the post the view showed before it was recycled.
			holder.headImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(cxt,HomePageUi.class);
					intent.putExtra("userID", info.getUser().getUserID());
					cxt.startActivity(intent);
				}
			});
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(cxt, info.getUser().getUname()));
		}
		return convertView;
	}
	
	private class ViewHolder{
		ImageView headImage;		
		ScaleImageView contentImage;		
		TextView contentText;		
		TextView name;
		TextView readNumText;
		View userInfoLayout;
		View videoIcon;
	}
	
	/**
	 * RGB_565 decodes at 2 bytes per pixel instead of the 4 of ARGB_8888, and the pictures are
	 * cached both in memory and on disk.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(getRandomBg())
				.cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	public int getRandomBg(){
		int length = itemBgs.length;
		// Math.random returns a value in [0, 1), so with five entries the index is 0 to 4 and
		// never runs past the end.
		int index = (int)(Math.random()*length);
		return itemBgs[index];
	}

}
