/*
 * Shows the conversation with one system account. Every row gets that account's head image, the
 * message date and the message text, and the notice type then opens extra parts. The constructor
 * looks up the account once by keyID, and every row reuses it. getView hides all optional parts
 * and clears the action's click handling before the switch, so a recycled row from another type
 * shows nothing left over.
 */
package com.elnera.alarm.ui.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.service.UserService;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.util.List;

/**
 * 系统通知会话（发送方为 keyID 的系统账号）。按通知类型显示：
 * 1 链接（标题、图片、内容，点"查看详情"打开网页），2 金币（内容和金币数），
 * 3 定制视频状态、5 定制申请（相关用户和内容），4/6/8 文本。
 * 3、5 的点击由 SysNoticeMsgFragment.onItemClick 处理。
 */
public class SysNoticeMessageListAdapter extends BaseAdapter {

	private FragmentActivity cxt;
	private List<SystemNoticeMessageInfo> listMsg;
	private LayoutInflater inflater;
	/** 系统账号，每行的头像 */
	private BaseUserInfo sysUser;

	public SysNoticeMessageListAdapter(FragmentActivity cxt, List<SystemNoticeMessageInfo> listMsg, int keyID) {
		this.cxt = cxt;
		this.listMsg = listMsg;
		this.inflater = LayoutInflater.from(cxt);
		// getView calls methods on sysUser without a check, so keyID must resolve to a user here.
		this.sysUser = UserService.getInstance().getUserByUserID(keyID);
	}

	private class ViewHolder {
		TextView timeTextView, titleText, contentTextView, userName, actionText;
		ImageView headImageView, picImage, userHead;
		View userLayout;
	}

	@Override
	public int getCount() {
		return listMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return listMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sys_notice_message_list_item, null);
			holder = new ViewHolder();
			holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
			holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.picImage = (ImageView) convertView.findViewById(R.id.picImage);
			holder.userLayout = convertView.findViewById(R.id.userLayout);
			holder.userHead = (ImageView) convertView.findViewById(R.id.userHead);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
			holder.actionText = (TextView) convertView.findViewById(R.id.actionText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SystemNoticeMessageInfo msg = listMsg.get(position);
		holder.timeTextView.setText(msg.date);
		BaseFragment.loadHeadImage(sysUser.getUserID() + File.separator + sysUser.getImg(), holder.headImageView, sysUser.getSex());
		// A null message shows as empty text instead of going to the face converter.
		holder.contentTextView.setText(msg.msg == null ? "" : ExpressionUtil.convetAllFaceToStr(cxt, msg.msg));

		// 复用的行先全部收起，再按类型打开
		holder.titleText.setVisibility(View.GONE);
		holder.picImage.setVisibility(View.GONE);
		holder.userLayout.setVisibility(View.GONE);
		holder.actionText.setVisibility(View.GONE);
		// Setting a listener makes a view clickable, and clearing it does not undo that. The
		// explicit setClickable(false) stops a reused row's action text from swallowing taps.
		holder.actionText.setOnClickListener(null);
		holder.actionText.setClickable(false);

		switch (msg.type) {
		case 1:
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleText.setText(msg.title);
			// With no image URL the picture stays hidden from the reset above.
			if (!StringUtil.isEmptyString(msg.img)) {
				holder.picImage.setVisibility(View.VISIBLE);
				BaseFragment.loadImage(msg.img, holder.picImage);
			}
			if (!StringUtil.isEmptyString(msg.link)) {
				holder.actionText.setVisibility(View.VISIBLE);
				holder.actionText.setText(R.string.adapter_notice_link);
				// The listener captures this row's final msg, so it opens this message's link
				// until the row is bound again.
				holder.actionText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WebViewUi.startThisActivity(cxt, msg.title, msg.link);
					}
				});
			}
			break;
		case 2:
			holder.actionText.setVisibility(View.VISIBLE);
			// The currency amount goes into the string resource's format argument, so a value of
			// 50 is passed as "50".
			holder.actionText.setText(cxt.getString(R.string.award_cy_title, String.valueOf(msg.currency)));
			break;
		case 3:
		case 5:
			// userInfo 为定制视频 / 定制申请的另一方
			if (msg.userInfo != null) {
				holder.userLayout.setVisibility(View.VISIBLE);
				BaseFragment.loadHeadImage(msg.userInfo.getUserID() + File.separator + msg.userInfo.getImg(), holder.userHead, msg.userInfo.getSex());
				holder.userName.setText(ExpressionUtil.convetAllFaceToStr(cxt, msg.userInfo.getUname()));
			}
			holder.actionText.setVisibility(View.VISIBLE);
			// No listener is set here and the view is not clickable, so a tap on the label falls
			// through to the row's own click.
			holder.actionText.setText(msg.type == 5 ? R.string.adapter_notice_handle_apply : R.string.adapter_notice_custom_videos);
			break;
		default:
			// 4、6、8 及其它类型只显示文本
			break;
		}
		return convertView;
	}
}
