/*
 * Shows the list of short videos still being published, with a loading view, the list itself and
 * an empty-state view. initData fetches every VideoPublishBean from PublishingVideoService on a
 * background thread and posts the result to the handler. The handler is registered with
 * PublishVideoTastManager in onResume and cleared in onDestroy, and it also takes single-bean
 * messages: a failed publish turns that row into a retry button, and a finished one drops the row.
 * A long press deletes an entry, but only when its publish state allows it.
 */
package com.elnera.alarm.ui.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.controller.PublishVideoTask;
import com.elnera.alarm.controller.PublishVideoTastManager;
import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.service.PublishingVideoService;
import com.elnera.alarm.ui.adapter.PublishingVideoAdapter;
import com.elnera.alarm.ui.view.VideoPlayDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description: 正在发布的短视频
 * </p>
 */
public class PublishingVideoFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Once the first load message arrives, showListView or showNodataView leaves only one of these
	 * three views visible.
	 */
	private ListView listView;
	private View loadingView;
	private View noDataView;

	/**
	 * The adapter was built over this list, so it is only edited in place and followed by
	 * notifyDataSetChanged. Replacing it would leave the adapter showing the old list.
	 */
	private List<VideoPublishBean> beans;
	private PublishingVideoAdapter adapter;

	/**
	 * The same handler receives the initial load result and the per-bean updates handed to
	 * PublishVideoTastManager.
	 */
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.publishing_video_layout,
				container, false);
		// initView must run before initData, because the loading thread posts to handler and
		// initView is where handler is created.
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		initTitleBar(R.string.publishing_video_title, true, 0);

		listView = (ListView) view.findViewById(R.id.dataList);
		loadingView = view.findViewById(R.id.loadingLayout);
		// The handler is built on the UI thread, so handleMessage runs there even when the message
		// comes from the loading thread.
		handler = new PublishingVideoFragmentHandler(this);
		beans = new ArrayList<VideoPublishBean>();
		adapter = new PublishingVideoAdapter(this, beans);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);

		noDataView = view.findViewById(R.id.nodata_layout_nobt);
		((TextView) view.findViewById(R.id.content))
				.setText(R.string.publisingvideo_nodta_hint);
	}

	public void playVideo(VideoPublishBean bean) {
		// An upload state of 1 plays the server-side video and cover names. Any other state plays
		// the local file at video_path, with no cover and the extra argument 1.
		if (bean.video_upload_state == 1) {
			VideoPlayDialog dialog = new VideoPlayDialog(getActivity(),
					R.style.videoPlayDialog);
			dialog.playVideo(bean.server_video_name,
					bean.server_video_img_name);
		} else {
			VideoPlayDialog dialog = new VideoPlayDialog(getActivity(),
					R.style.videoPlayDialog);
			dialog.playVideo(bean.video_path, null, 1);
		}
	}

	public void initData() {
		// The database read runs off the UI thread; its list goes back as a what-0 message, and
		// the handler applies it to the views.
		new Thread() {

			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(0,
						PublishingVideoService.getInstance()
								.getAllVideoPublishBeans()));

			}
		}.start();
	}

	private void showListView() {
		loadingView.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showNodataView() {
		loadingView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is registered on every resume. onDestroy clears it, so updates reach this
		// fragment only while it is alive.
		PublishVideoTastManager.getInstance().setHandler(handler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PublishVideoTastManager.getInstance().setHandler(null);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
			View view, int position, long id) {

		// The bean is read from the adapter at the pressed position, so it is the same object that
		// is held in beans.
		final VideoPublishBean bean = (VideoPublishBean) ((Adapter) parent
				.getAdapter()).getItem(position);

		// Deletion is offered only for publish state 1. Any other state, including 2 set by a
		// retry, shows the cannot-delete toast instead.
		if (bean.video_publish_state == 1) {
			showInfoDialog(
					getResources().getString(
							R.string.confirm_delete_pulishing_video_hint),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteVideo(bean);
						}
					}, true, true);

		} else {
			Toast.makeText(getActivity(),
					R.string.pulising_video_canot_delete_hint,
					Toast.LENGTH_SHORT).show();
		}

		// Returning false reports the long press as not consumed.
		return false;
	}

	private void deleteVideo(VideoPublishBean bean) {

		// 如果没上传原始视频
		if (bean.video_upload_state == 0) {
			File videoPath = new File(bean.video_path);
			videoPath.delete();
		}

		// The cover image file is deleted the same way, only while its upload state is 0, so local
		// files are kept once they have been uploaded.
		if (bean.video_img_upload_state == 0) {
			File videoImgPath = new File(bean.video_img_path);
			videoImgPath.delete();
		}

		// The row is removed by _id from storage first and then from beans. beans.remove matches
		// the bean through VideoPublishBean.equals.
		PublishingVideoService.getInstance().deletePublishVideoByID(bean._id);
		beans.remove(bean);
		adapter.notifyDataSetChanged();
		Toast.makeText(getActivity(), R.string.delete_success,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * The singleton manager keeps this handler, so the fragment is held only weakly. If the
	 * fragment has been collected, every message is dropped.
	 */
	static class PublishingVideoFragmentHandler extends Handler {

		private WeakReference<PublishingVideoFragment> reference;

		public PublishingVideoFragmentHandler(
				PublishingVideoFragment publishingVideoFragment) {
			reference = new WeakReference<PublishingVideoFragment>(
					publishingVideoFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishingVideoFragment fragment = reference.get();

			if (fragment != null) {

				switch (msg.what) {
				// An empty result shows the empty view and leaves beans unchanged. A non-empty one
				// replaces the contents of beans and shows the list.
				case 0:
					// update ui
					@SuppressWarnings("unchecked")
					List<VideoPublishBean> beans = (List<VideoPublishBean>) msg.obj;
					if (beans.size() == 0) {
						fragment.showNodataView();
					} else {
						fragment.beans.clear();
						fragment.beans.addAll(beans);

						fragment.showListView();
						fragment.adapter.notifyDataSetChanged();
					}
					break;
				// The message carries the failed bean. The matching entry, found with equals, is
				// swapped for this object at the same index, and index stays -1 when there is no
				// match.
				case 1:
					final VideoPublishBean bean = (VideoPublishBean) msg.obj;
					// update listview
					int size = fragment.beans.size();
					int index = -1;
					for (int i = 0; i < size; i++) {
						if (fragment.beans.get(i).equals(bean)) {
							fragment.beans.remove(i);
							fragment.beans.add(i, bean);
							index = i;
							break;
						}
					}

					// update view
					int fistVisiblePosition = fragment.listView
							.getFirstVisiblePosition();
					int lastVisisblePositon = fragment.listView
							.getLastVisiblePosition();
					// Only a row on screen has a child view to patch. For example, with index 7
					// and first visible position 5, the row is getChildAt(2).
					if (index > -1 && index >= fistVisiblePosition
							&& index <= lastVisisblePositon) {
						View view = fragment.listView
								.getChildAt(index - fistVisiblePosition);

						View uploadBtnLayout = view
								.findViewById(R.id.uploadBtnLayout);
						final TextView uploadBtn = (TextView) view
								.findViewById(R.id.uploadBtn);
						final ImageView uploadingAn = (ImageView) view
								.findViewById(R.id.uploadingAn);

						// The row's button becomes a retry button, and its uploading animation is
						// stopped and hidden.
						uploadBtnLayout.setBackgroundResource(R.drawable.gain_cy_bg);
						uploadBtn.setText(R.string.upload_again);
						AnimationDrawable animationDrawable = (AnimationDrawable) uploadingAn
								.getBackground();
						animationDrawable.stop();
						uploadingAn.setVisibility(View.GONE);

						uploadBtnLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										//开始发布任务
										bean.video_publish_state = 2;
										PublishVideoTask publishVideoTask = new PublishVideoTask(
												bean);
										PublishingVideoService
												.getInstance()
												.updatePublishVideo(bean);
										// The task is started and then handed to the manager. The
										// listener is then removed, so one press starts only one
										// retry.
										publishVideoTask.execute(bean);
										PublishVideoTastManager
												.getInstance()
												.enqueque(publishVideoTask);
										
										//更新UI
										v.setBackgroundResource(R.drawable.upload_purple_cy_bg);
										
										AnimationDrawable animationDrawable = (AnimationDrawable) uploadingAn
												.getBackground();
										
										uploadBtn.setText(R.string.uploading);
										 
										uploadingAn.setVisibility(View.VISIBLE);
										animationDrawable = (AnimationDrawable) uploadingAn
												.getBackground();
										animationDrawable.start();
										//移除点击监听器
										v.setOnClickListener(null);
									}
								});

					}
					// The failure toast appears even when the row is off screen or was not found.
					Toast.makeText(fragment.getActivity(), "视频发布失败,请重试~",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					VideoPublishBean bean2 = (VideoPublishBean) msg.obj;
					// The finished bean is removed by equals, so its row disappears after
					// notifyDataSetChanged.
					fragment.beans.remove(bean2);
					fragment.adapter.notifyDataSetChanged();
					Toast.makeText(fragment.getActivity(), "视频发布成功~",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;

				}

			}
		}

	}
}
