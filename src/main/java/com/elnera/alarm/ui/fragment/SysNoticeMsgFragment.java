/*
 * Shows a paged list of system notices for the user whose ID comes in the activity's "keyID"
 * extra, and opens a custom-video screen when some notice types are tapped. initData loads the
 * first page on a plain thread and posts it back through chatHandler. After that, scrolling to the
 * last row starts GetDataTask for the next page from start, which refreshList keeps equal to the
 * list size. While the fragment is resumed, chatHandler is registered with MessageManager and
 * NetWorkBroadcastReceiver, and their messages put new notices at the front of listMsg. listMsg is
 * the list the adapter was given, so each change ends with notifyDataSetChanged.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.alarm.R;
import com.elnera.alarm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.service.SystemNoticeMessageService;
import com.elnera.alarm.service.UserService;
import com.elnera.alarm.socket.MessageManager;
import com.elnera.alarm.ui.activity.CustomVideosUi;
import com.elnera.alarm.ui.activity.HandleCustomVideoApplyUi;
import com.elnera.alarm.ui.adapter.SysNoticeMessageListAdapter;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.util.ExpressionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SysNoticeMsgFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private MyListView chatMessageListView;
	private SysNoticeMessageListAdapter chatMessageListAdapter;
	/**
	 * The adapter holds this same list; onDestroy sets it to null, and the first-page callback
	 * checks for that.
	 */
	private List<SystemNoticeMessageInfo> listMsg = new ArrayList<SystemNoticeMessageInfo>();
	private int keyID;

	private SystemNoticeMessageService systemNoticeMessageService;
	/**
	 * Offset of the next page to fetch; refreshList replaces the initial 1 with listMsg.size()
	 * once a page arrives.
	 */
	private Integer start = 1;
	/**
	 * Page size passed to getMsg; the end-of-data checks compare with the literal 20, not with
	 * this field.
	 */
	private Integer result = 20;
	private Handler chatHandler = new SysNoticeMsgFragmentHandler(this);

	/**
	 * One past the last visible position, set in onScroll; e.g. first visible 12 with 8 rows shown
	 * gives 20.
	 */
	protected int visibleLast;
	/**
	 * Set once a page returns fewer than 20 items, after which scrolling no longer loads pages.
	 */
	protected boolean isBottom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.sysnoticemsg, container, false);
		initView(view);

		initData();
		return view;
	}

	private void initView(View view) {
		initTitleBar(0, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);

		chatMessageListView = (MyListView) view
				.findViewById(R.id.formclient_listview);
		chatMessageListView.setTopRefreshAble(false);

		// Without a positive ID the activity is closed and the adapter and listeners are never
		// created; initData returns early for the same case.
		keyID = getActivity().getIntent().getIntExtra("keyID", 0);
		if (keyID <= 0) {
			getActivity().finish();
		} else {
			systemNoticeMessageService = SystemNoticeMessageService
					.getInstance();
			chatMessageListAdapter = new SysNoticeMessageListAdapter(
					getActivity(), listMsg, keyID);
			chatMessageListView.setAdapter(chatMessageListAdapter);
			// PauseOnScrollListener pauses image loading while the list is dragged or flung, and
			// passes scroll events on to onScrollListener, which drives paging.
			chatMessageListView.setOnScrollListener(new PauseOnScrollListener(
					imageLoader, true, true, onScrollListener));
			chatMessageListView.setOnItemClickListener(this);
		}
	}

	private void initData() {
		if (keyID <= 0)
			return;
		// The user record for keyID is expected to exist; its name, with face codes converted,
		// becomes the title.
		BaseUserInfo user = UserService.getInstance()
				.getUserByUserID(keyID);

		titleView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),
				user.getUname()));

		new Thread() {
			public void run() {
				// Offset 0 fetches the first page; a null result posts nothing and leaves the list
				// empty.
				final ArrayList<SystemNoticeMessageInfo> tempList = systemNoticeMessageService
						.getMsg(0, result, true);
				if (tempList != null) {
					chatHandler.post(new Runnable() {

						@Override
						public void run() {
							// A page that arrives after onDestroy is dropped.
							if (listMsg == null)
								return;
							if (tempList.size() < 20)
								isBottom = true;
							listMsg.addAll(tempList);
							refreshList(false);
						}
					});
				}
			};
		}.start();

	}

	public void onResume() {
		super.onResume();
		// onDestroy clears both registrations with null.
		MessageManager.getInstance().setSysNoticeHandler(chatHandler, keyID);
		NetWorkBroadcastReceiver.setHandler(chatHandler);
	}

	private void refreshList(final boolean isJump) {
		// Keeping start at the list size makes the next GetDataTask ask for the rows after the
		// last one loaded, e.g. 20 rows gives start 20.
		start = listMsg.size();
		chatMessageListAdapter.notifyDataSetChanged();
		if (isJump) {
			// The 200 ms delay gives the list time to lay out the new rows before it jumps to
			// start.
			chatHandler.postDelayed(new Runnable() {
				public void run() {
					chatMessageListView.setSelection(start);
				}
			}, 200);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() != null) {
			MessageManager.getInstance().setSysNoticeHandler(null, 0);
			NetWorkBroadcastReceiver.setHandler(null);
			listMsg.clear();
			listMsg = null;
		}
	}

	/**
	 * Holds the fragment weakly, so queued messages do not keep it reachable; once it is
	 * collected, messages are ignored.
	 */
	static class SysNoticeMsgFragmentHandler extends Handler {
		private WeakReference<SysNoticeMsgFragment> msgFragmentHandler;

		public SysNoticeMsgFragmentHandler(SysNoticeMsgFragment msgFragment) {
			msgFragmentHandler = new WeakReference<SysNoticeMsgFragment>(
					msgFragment);
		}

		public void handleMessage(Message msg) {
			if (msgFragmentHandler.get() != null)
				switch (msg.what) {
				// Codes 7 and 12 both carry a "message" parcelable list that is put before the
				// loaded notices; the list is refreshed even when that extra is missing.
				case 7:
					List<SystemNoticeMessageInfo> msgList = msg.getData()
							.getParcelableArrayList("message");
					if (msgList != null) {
						msgFragmentHandler.get().listMsg.addAll(0, msgList);
					}
					msgFragmentHandler.get().refreshList(false);
					break;
				case 12:
					List<SystemNoticeMessageInfo> offLineMsgList = msg.getData()
							.getParcelableArrayList("message");
					if (offLineMsgList != null) {
						msgFragmentHandler.get().listMsg.addAll(0, offLineMsgList);
					}
					msgFragmentHandler.get().refreshList(false);
					break;
				// Redraws the current rows without changing listMsg.
				case 3:
					msgFragmentHandler.get().chatMessageListAdapter
							.notifyDataSetChanged();
					break;
				}
		}

	}

	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<SystemNoticeMessageInfo>> {
		@Override
		protected ArrayList<SystemNoticeMessageInfo> doInBackground(
				Void... params) {
			// Runs off the main thread and fetches result items from offset start.
			return systemNoticeMessageService
					.getMsg(start, result, true);
		}

		protected void onPostExecute(ArrayList<SystemNoticeMessageInfo> tempList) {
			try {
				// A null tempList throws here and is caught, so nothing is added; an empty page
				// only sets isBottom.
				if (tempList.size() < 20)
					isBottom = true;
				if (tempList.size() > 0) {
					listMsg.addAll(tempList);
					refreshList(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				
				// The next page loads only when scrolling stops with the last row visible and the
				// end has not been reached; e.g. 20 items with visibleLast 20 fetches from offset
				// 20.
				int lastIndex = view.getAdapter().getCount();
				if (!isBottom && visibleLast == lastIndex) {
					new GetDataTask().execute();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleLast = firstVisibleItem + visibleItemCount;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SystemNoticeMessageInfo systemNoticeMessageInfo = (SystemNoticeMessageInfo) parent
				.getAdapter().getItem(position);
		// Type 5 opens the apply screen with recordID as a Long and type 2, type 3 opens the
		// custom video list, and other types do nothing.
		if (systemNoticeMessageInfo.type == 5) {
			// 自定义视频申请
			Intent intent = new Intent(getActivity(),HandleCustomVideoApplyUi.class);
			intent.putExtra("recordID",Long.valueOf(systemNoticeMessageInfo.recordID));
			intent.putExtra("type",2);
			startActivity(intent);
		}
		// 自定义视频申请有通过审核的，看customVideo里面
		else if (systemNoticeMessageInfo.type == 3) {
			startActivity(new Intent(getActivity(), CustomVideosUi.class));
		}

	}

}
