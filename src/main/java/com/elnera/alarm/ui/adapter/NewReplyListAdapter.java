/*
 * Shows replies, each a LimitShowReplyInfo, as rows with the post image, the replier's head image
 * and name, the reply text and a formatted time. getView inflates one row layout when no view is
 * recycled, keeps its children in a ViewHolder tag and rebinds on every call. A reply aimed at
 * another user is prefixed with that user's name, colored through a span. refreshListView swaps
 * the list and redraws.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.LimitShowReplyInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewReplyListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private List<LimitShowReplyInfo> list = new ArrayList<LimitShowReplyInfo>();


	public NewReplyListAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the reply.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();

			convertView = inflater.inflate(
					R.layout.new_reply_listview_item, null);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.limitShowImage = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.contentText = (TextView) convertView.findViewById(R.id.content);
			holder.createTimeText = (TextView) convertView.findViewById(R.id.createTime);
			holder.videoPlayImage = (ImageView) convertView.findViewById(R.id.videoPlayImage);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		LimitShowReplyInfo item = list.get(position);
		if(item != null){
			BaseFragment.loadImage(item.getImg(),holder.limitShowImage);
			// The head image key is the replier's user ID and image name joined by the file
			// separator, with the sex passed along.
			BaseFragment.loadHeadImage(item.getUser().getUserID() + File.separator
					 + item.getUser().getImg(),holder.headImage, item.getUser().getSex());
			holder.headImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});

			// A null name leaves the text view as it was, which on a recycled row is the earlier
			// name.
			if (item.getUser().getUname() != null) {
				holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, item.getUser()
						.getUname()));
			}

			// Show type 0 always shows the play overlay; otherwise publish type 0 hides it and any
			// other value shows it.
			if (item.showType == 0) {
				holder.videoPlayImage.setVisibility(View.VISIBLE);
			}else{
				if (item.publishType == 0) {
					holder.videoPlayImage.setVisibility(View.GONE);
				} else {
					holder.videoPlayImage.setVisibility(View.VISIBLE);
				}
			}

			// A positive target user ID marks a reply to someone; otherwise the content is shown
			// alone.
			if(item.getToUser().getUserID()>0){
				String replyLeftStr = "回复 "+item.getToUser().getUname()+":";
				SpannableStringBuilder ss =new SpannableStringBuilder(replyLeftStr+item.getContent());
		        // The span runs from index 3, just after the three-character prefix, to the end of
		        // the prefix, so only the target name and colon are colored. Example: for the name
		        // "Ann" the prefix is 7 characters long and indices 3 to 7 are colored.
		        ss.setSpan(new ForegroundColorSpan(mContext.getResources()
		        		.getColor(R.color.reply_blue)), 3,
		        		replyLeftStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		        holder.contentText.setText(ss);
			}else{
				holder.contentText.setText(item.getContent());
			}
			holder.createTimeText.setText(TimeUtil.convertTimeToStr(item.getCreateTime()));
		}
		return convertView;
	}

	public void refreshListView(List<LimitShowReplyInfo> list){
		if(list!=null)
		{
			this.list=list;
			this.notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		ImageView headImage;
		ImageView videoPlayImage;
		ImageView limitShowImage;
		TextView name;
		TextView contentText;
		TextView createTimeText;
	}
}
