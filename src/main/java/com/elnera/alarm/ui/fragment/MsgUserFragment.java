package com.elnera.alarm.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.dao.MsgUserDao;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.MsgUserInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.service.SystemNoticeMessageService;
import com.elnera.alarm.socket.MessageManager;
import com.elnera.alarm.ui.activity.CustomApplyUi;
import com.elnera.alarm.ui.activity.NewDynamicUi;
import com.elnera.alarm.ui.activity.NewReplyUi;
import com.elnera.alarm.ui.activity.SysNoticeMsgUi;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息tab（MainUi2第3页）：新动态、新回复、定制申请入口及其未读数，下面是会话列表
 * （聊天用户及系统通知）。MessageManager通过getHandler()通知刷新。
 */
public class MsgUserFragment extends MainViewFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Set while this fragment has a view; MessageManager checks for null before sending.
	 */
	private static Handler msgUserHandler;

	private List<MsgUserInfo> msgUserList = new ArrayList<MsgUserInfo>();
	private MsgUserAdapter adapter;
	private TextView newDynamicCount;
	private TextView newReplyCount;
	private TextView customApplyCount;

	public static Handler getHandler() {
		return msgUserHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.msg_user_fragment, container, false);
		view.findViewById(R.id.newDynamicLayout).setOnClickListener(this);
		view.findViewById(R.id.newReplyLayout).setOnClickListener(this);
		view.findViewById(R.id.customApplyLayout).setOnClickListener(this);
		newDynamicCount = (TextView) view.findViewById(R.id.newDynamicCount);
		newReplyCount = (TextView) view.findViewById(R.id.newReplyCount);
		customApplyCount = (TextView) view.findViewById(R.id.customApplyCount);
		ListView listView = (ListView) view.findViewById(R.id.msgUserListView);
		adapter = new MsgUserAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		msgUserHandler = new MsgUserHandler();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		msgUserHandler = null;
	}

	@Override
	public void resumeMethod() {
		loadData();
		// 从会话或入口返回后未读数可能已变，刷新底部消息数
		MessageManager.getInstance().refreshButtomMsg();
	}

	@Override
	public void pauseMethod() {

	}

	/**
	 * 刷新顶部入口的未读数（切换到消息tab时MainUi2调用）
	 */
	public void updateTopView() {
		if (newDynamicCount == null) {
			return;
		}
		SharedPreferences sys = getCountPreferences();
		showCount(newDynamicCount, sys.getInt(Constant.SYS.PREFERENCES_REPLY_NUM, 0));
		showCount(newReplyCount, sys.getInt(Constant.SYS.PREFERENCES_NEWREPLY_NUM, 0));
		showCount(customApplyCount, sys.getInt(Constant.SYS.PREFERENCES_DYNAMIC_NUM, 0));
	}

	private void showCount(TextView countView, int count) {
		countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		countView.setText(StringUtil.getShowNumStr(count));
	}

	/**
	 * 各入口的未读数，与MainUi2底部消息数读的是同一个按用户ID命名的文件
	 */
	private SharedPreferences getCountPreferences() {
		AlarmApplication app = AlarmApplication.getInstance();
		return app.getSharedPreferences(app.getLoginUser() == null ? "0" : app.getLoginUser().getUserID() + "",
				Context.MODE_PRIVATE);
	}

	/**
	 * 重新读取会话列表（最新的在前）和入口未读数
	 */
	private void loadData() {
		List<MsgUserInfo> list = MsgUserDao.getInstance().getAllMsgUser();
		Collections.sort(list, new MsgUserInfo());
		msgUserList.clear();
		msgUserList.addAll(list);
		adapter.notifyDataSetChanged();
		updateTopView();
	}

	/**
	 * 系统通知的发送者ID不大于MAX_SYS_ID
	 */
	private boolean isSysUser(int keyID) {
		return keyID <= Constant.MSG_SYS_UID.MAX_SYS_ID;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.newDynamicLayout:
			openEntry(Constant.SYS.PREFERENCES_REPLY_NUM, NewDynamicUi.class);
			break;
		case R.id.newReplyLayout:
			openEntry(Constant.SYS.PREFERENCES_NEWREPLY_NUM, NewReplyUi.class);
			break;
		case R.id.customApplyLayout:
			openEntry(Constant.SYS.PREFERENCES_DYNAMIC_NUM, CustomApplyUi.class);
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	/**
	 * 打开入口页面，其未读数清零
	 */
	private void openEntry(String countKey, Class<?> activityClass) {
		getCountPreferences().edit().putInt(countKey, 0).commit();
		startActivity(new Intent(getActivity(), activityClass));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MsgUserInfo info = msgUserList.get(position);
		MessageInfoService.getInstance().updateIsReadState(String.valueOf(info.keyID));
		if (isSysUser(info.keyID)) {
			Intent intent = new Intent(getActivity(), SysNoticeMsgUi.class);
			intent.putExtra("keyID", info.keyID);
			startActivity(intent);
		} else {
			gotoChat(info.keyID);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final MsgUserInfo info = msgUserList.get(position);
		showInfoDialog(getString(R.string.msg_user_delete_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				List<MsgUserInfo> delList = new ArrayList<MsgUserInfo>();
				delList.add(info);
				// 删除会话及其全部消息
				if (isSysUser(info.keyID)) {
					SystemNoticeMessageService.getInstance().delSysMsgByUserList(delList);
				} else {
					MessageInfoService.getInstance().delMsgByUserList(delList);
				}
				loadData();
				MessageManager.getInstance().refreshButtomMsg();
			}
		}, true, true);
		return true;
	}

	/**
	 * 入口未读数加count，刷新入口和底部消息数
	 */
	private void addCount(String countKey, int count) {
		SharedPreferences sys = getCountPreferences();
		sys.edit().putInt(countKey, sys.getInt(countKey, 0) + count).commit();
		updateTopView();
		MessageManager.getInstance().refreshButtomMsg();
	}

	private class MsgUserHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.MsgUserWhat.REFRESH_MSGUESRLIST_UI_NEW:// 某会话有新消息，已保存（Bundle: keyID、type 1聊天/2系统通知、message）
				if (msg.getData().getInt("type") == 2) {
					// 评论、回复计入新回复，赞、礼物计入新动态
					int noticeType = ((SystemNoticeMessageInfo) msg.getData().getParcelable("message")).type;
					if (noticeType == Constant.SysNoticeType.REPLY) {
						addCount(Constant.SYS.PREFERENCES_NEWREPLY_NUM, 1);
					} else if (noticeType == Constant.SysNoticeType.PRAISE || noticeType == Constant.SysNoticeType.GIFT) {
						addCount(Constant.SYS.PREFERENCES_REPLY_NUM, 1);
					}
				}
				// 与case 3一样刷新列表
			case Constant.MsgUserWhat.REFRESH_MSGUESRLIST:// 仅刷新
				loadData();
				break;
			case Constant.MsgUserWhat.REFRESH_REQUEST_CUSTOM_COUNT:// 新的定制申请，arg1为条数
				addCount(Constant.SYS.PREFERENCES_DYNAMIC_NUM, msg.arg1);
				break;
			default:
				break;
			}
		}
	}

	private class MsgUserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.msg_user_item, parent, false);
				holder = new ViewHolder();
				holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.lastMsg = (TextView) convertView.findViewById(R.id.lastMsg);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.unReadCount = (TextView) convertView.findViewById(R.id.unReadCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MsgUserInfo info = msgUserList.get(position);
			// The other user comes from the local user table; a conversation with an unsaved user
			// shows its ID and the default head.
			if (info.user != null) {
				holder.name.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), info.user.getUname()));
				loadHeadImage(info.user.getUserID() + File.separator + info.user.getImg(), holder.headImg,
						info.user.getSex());
			} else {
				holder.name.setText(String.valueOf(info.keyID));
				holder.headImg.setImageResource(R.drawable.mbm_default_head_img);
			}
			holder.lastMsg.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), info.lastMsgStr));
			holder.time.setText(TimeUtil.convertTimeToStr(info.lastMsgTime));
			showCount(holder.unReadCount, info.unReadMsgCount);
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView headImg;
		TextView name;
		TextView lastMsg;
		TextView time;
		TextView unReadCount;
	}
}
