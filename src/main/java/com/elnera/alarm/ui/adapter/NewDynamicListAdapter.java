/*
 * Renders a mixed activity feed of NewDynamicInfo items, whose type field chooses the row layout.
 * getView inflates a layout for the item type through one of the create methods, finds the head
 * image, name, time and description views shared by all layouts with commonGetView, and tags the
 * view with a ViewHolder that records its type. On each call it binds the shared fields, then the
 * type-specific image: a photo for types 1 and 2, with a play overlay for type 2, or a gift image
 * for type 4. refreshListView swaps the list and redraws.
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
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.NewDynamicInfo;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewDynamicListAdapter extends BaseAdapter  {

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Starts empty, so getCount is 0 until refreshListView supplies data.
	 */
	private List<NewDynamicInfo> list = new ArrayList<NewDynamicInfo>();


	public NewDynamicListAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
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
	public int getItemViewType(int position) {
		// The item's own type is reported as the view type, and it also drives layout and binding
		// in getView.
		return list.get(position).type;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {

		int type = getItemViewType(position);
		ViewHolder viewHolder;
		// A recycled view is reused only when its holder was built for the same type; otherwise a
		// fresh layout is inflated, since each layout fills different holder fields.
		if(convertView==null || ((ViewHolder)convertView.getTag()).type!=type)
		{
			viewHolder=new ViewHolder();

			switch (type) {
			// Types 1 and 2 share the photo layout, type 4 uses the gift layout and type 5 the
			// online layout; no layout is inflated for any other type.
			case 1:
			case 2:
				convertView = createPulishVideoView(viewHolder, inflater);
				break;
			case 4:
				convertView = createGetGiftView(viewHolder, inflater);
				break;
			case 5:
			    convertView = createOnlineView(viewHolder, inflater);
			    break;
			default:
				break;
			}
			commonGetView(viewHolder, convertView);
			convertView.setTag(viewHolder);
			// The type is stored on the holder so the reuse check above can compare it on the next
			// call.
			viewHolder.type = type;
		}
		else
		{
			viewHolder=(ViewHolder)convertView.getTag();
		}

		final NewDynamicInfo info = list.get(position);
		if(info!=null){

			// The head image key is the user ID and image name joined by the file separator; the
			// user's sex is passed along to loadHeadImage.
			BaseFragment.loadHeadImage(info.user.getUserID() + File.separator
				 + info.user.getImg(),
				 viewHolder.headImage, info.user.getSex());

			viewHolder.name.setText(info.user.getUname());
			viewHolder.createTimeText.setText(TimeUtil.convertTimeToStr(info.createTime));
			viewHolder.typeText.setText(info.desc);

			// Tapping the head opens HomePageUi for the user of this row.
			viewHolder.headImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, HomePageUi.class);
					intent.putExtra("userID",info.user.getUserID());
					mContext.startActivity(intent);
				}
			});

			switch (type) {
			case 4:
				// The gift record is looked up by giftID, and its image URL is built from that
				// record.
				GiftInfo giftInfo = LoginRegResponseUtil.getInstance()
				.getGiftInfo(info.giftID);
				BaseFragment.loadImage(
						LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo),
						viewHolder.videoImg);
				break;
			case 1:
				BaseFragment.loadImage(info.img, viewHolder.videoImg);
				break;
			case 2:
				BaseFragment.loadImage(info.img, viewHolder.videoImg);

				// Publish type 0 hides the play overlay; any other value shows it.
				if(info.publishType == 0){
					viewHolder.videoPlayImage.setVisibility(View.GONE);
				}else{
					viewHolder.videoPlayImage.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}

		}
		return convertView;
	}

	public void refreshListView(List<NewDynamicInfo> list){
		if(list!=null)
		{
			this.list=list;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Finds the photo, its layout and the play overlay used by types 1 and 2.
	 */
	private View createPulishVideoView(ViewHolder holder, LayoutInflater inflater){
		View convertView = inflater.inflate(R.layout.new_dynamic_listview_item, null);
		holder.videoImgLayout = convertView.findViewById(R.id.photoLayout);
		holder.videoImg = (ImageView) convertView.findViewById(R.id.photo);
		holder.videoPlayImage = (ImageView) convertView.findViewById(R.id.videoPlayImage);
		return convertView;
	}

	private View createGetGiftView(ViewHolder holder, LayoutInflater inflater){
		View convertView = inflater.inflate(R.layout.new_dynamic_listview_getgift_item, null);
		holder.videoImg = (ImageView) convertView.findViewById(R.id.photo);
		return convertView;
	}

	private View createOnlineView(ViewHolder holder, LayoutInflater inflater){
		// Only the photo layout is looked up for online rows, and the binding switch sets no image
		// for type 5.
		View convertView = inflater.inflate(R.layout.new_dynamic_listview_online_item, null);
		holder.videoImgLayout = convertView.findViewById(R.id.photoLayout);
		return convertView;
	}

	private void commonGetView(ViewHolder viewHolder, View convertView){
		viewHolder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
		viewHolder.name = (TextView) convertView.findViewById(R.id.name);
		viewHolder.createTimeText = (TextView) convertView.findViewById(R.id.createTime);
		viewHolder.typeText = (TextView) convertView.findViewById(R.id.typeText);
	}

	private class ViewHolder {
		private ImageView headImage;
		private ImageView videoPlayImage;
		private ImageView videoImg;
		private View videoImgLayout;
		private TextView name;
		private TextView typeText;
		private TextView createTimeText;
		private int type;
	}
}
