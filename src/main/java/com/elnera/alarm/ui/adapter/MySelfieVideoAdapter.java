/*
 * Lists a user's own posts, each a LimitShowInfo, as rows with a thumbnail, text, three counters,
 * a date and an optional tag. The constructor fixes the counter widths from the screen width once,
 * and getView reuses rows through a ViewHolder tag and rebinds every field on each call. Tapping
 * the thumbnail either asks the owning MySelfieFragment to play the video or opens ShowImgUi on
 * the single image, chosen by the post's publish type. refreshView replaces the list and redraws.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.ui.activity.ShowImgUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.fragment.MySelfieFragment;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MySelfieVideoAdapter extends BaseAdapter {
	/**
	 * The fragment supplies the activity for the inflater and the intent, and also handles
	 * playVideo and startActivity.
	 */
	private MySelfieFragment ctx;
	private LayoutInflater layout;
	private List<LimitShowInfo> lst = null;

	private List<String> showOperateIndexs = new ArrayList<String>();

	private int iconWidth;
	private int contentWidth;

	public MySelfieVideoAdapter(MySelfieFragment ctx, List<LimitShowInfo> lst) {
		this.layout = LayoutInflater.from( ctx.getActivity());
		this.lst = lst;
		this.ctx = ctx;
		// contentWidth must be set first, since iconWidth is derived from it.
		this.contentWidth = getContentWidth();
		// Splits the content width, less two gaps of dip2px(10), into three equal counter widths.
		// Example: if dip2px gives 30 for 10 and 222 for 74 on a 1080 wide screen, contentWidth is
		// 1080 - 60 - 222 - 30 = 768 and each counter gets (768 - 60) / 3 = 236.
		iconWidth = (contentWidth - Utils.dip2px(10)*2)/3;
	}

	private int getContentWidth() {
		return Constant.screenWidth - Utils.dip2px(10)*2 - Utils.dip2px(74) - Utils.dip2px(10);
	}

	@Override
	public int getCount() {
		return lst.size();
	}

	@Override
	public Object getItem(int position) {
		return lst.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final LimitShowInfo info = lst.get(position);
		if (convertView == null) {
			convertView = layout.inflate(R.layout.myselfie_video_lst_item, null);
			holder = new ViewHolder();
			holder.photoLayout = convertView.findViewById(R.id.photoLayout);
			holder.videoPlayImage = (ImageView) convertView.findViewById(R.id.videoPlayImage);
			holder.photo =(ImageView) convertView.findViewById(R.id.photo);
			holder.content =(TextView) convertView.findViewById(R.id.content);
			holder.browseIcon =(TextView) convertView.findViewById(R.id.browseIcon);
			holder.replyIcon = (TextView) convertView.findViewById(R.id.replyIcon);
			holder.praiseIcon = (TextView) convertView.findViewById(R.id.praiseIcon);
			holder.createTime =(TextView) convertView.findViewById(R.id.createTime);
			holder.tag = (TextView) convertView.findViewById(R.id.tag);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		BaseFragment.loadImage(info.getImg(), holder.photo);
		// Publish type 1 marks a video and shows the play overlay; any other value hides it, which
		// also clears the overlay on a recycled row.
		if(info.getPublishType() == 1)holder.videoPlayImage.setVisibility(View.VISIBLE);
		else holder.videoPlayImage.setVisibility(View.GONE);
		holder.content.setText(info.getContent());
		holder.browseIcon.setText(info.getReadTimes()+"");
		holder.browseIcon.setMaxWidth(iconWidth);
		holder.replyIcon.setText(info.getReplyCount()+"");
		holder.replyIcon.setMaxWidth(iconWidth);
		holder.praiseIcon.setText(info.getPraiseCount()+"");
		holder.praiseIcon.setMaxWidth(iconWidth);

		// The create time is read as epoch milliseconds and shown as year, month and day only.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		holder.createTime.setText(format.format(new Date(info.getCreateTime())));
		// The tag is hidden when empty and shown otherwise, so a recycled row never keeps an old
		// tag.
		if(StringUtil.isEmptyString(info.getTag())){
			holder.tag.setVisibility(View.GONE);
		}else {
			holder.tag.setText(info.getTag());
			holder.tag.setVisibility(View.VISIBLE);
		}
		// A new listener is set on each bind, so a tap acts on the post now shown in this row,
		// held by the final info.
		holder.photoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (info.getPublishType() == 1) {
					ctx.playVideo(info.getVideo(), info.getImg());
				}else {
					Intent intent = new Intent(ctx.getActivity(), ShowImgUi.class);
					ArrayList<String> fileNameList = new ArrayList<String>();
					fileNameList.add(info.getImg());
					// The viewer gets a one-item list holding the post image, with "isShare" 0 and
					// "loginUser" 1 passed as extras.
					intent.putExtra("fileNameList", fileNameList);
					intent.putExtra("isShare", 0);
					intent.putExtra("loginUser", 1);
					ctx.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	public List<String> getShowOperateIndexs() {
		return showOperateIndexs;
	}

	/**
	 * A null list is ignored and the old data is kept.
	 */
	public void refreshView(List<LimitShowInfo> list) {
		if(list != null){
			this.lst = list;
			notifyDataSetChanged();
		}
	}

	public class ViewHolder {
		private TextView content;
		private TextView browseIcon;
		private TextView replyIcon;
		private TextView praiseIcon;
		private TextView createTime;
		private TextView tag;
		private View photoLayout;
		private ImageView photo;
		private ImageView videoPlayImage;
	}

}
