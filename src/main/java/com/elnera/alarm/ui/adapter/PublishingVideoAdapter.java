/*
 * Lists videos still being published in a ListView, reusing publishing_video_item rows through a
 * tagged ViewHolder. Each row shows the cover, taken from the server name once the cover has
 * uploaded and from the local path before that, along with the content and publish time. Rows with
 * state 1 show a retry button; every other state shows the running upload animation with no click
 * action. A retry marks the bean as publishing, saves it through PublishingVideoService, starts a
 * PublishVideoTask, registers that task with PublishVideoTastManager and redraws the list.
 */
package com.elnera.alarm.ui.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.controller.PublishVideoTask;
import com.elnera.alarm.controller.PublishVideoTastManager;
import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.service.PublishingVideoService;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.fragment.PublishingVideoFragment;
import com.elnera.alarm.ui.fragment.VideoPublishFragment;

import java.util.List;

/**
 * 正在发布的视频。video_publish_state 2 为发布中（上传动画），1 为发布失败（"重新上传"，点击重新发布）。
 * 点视频图片播放；长按删除由 PublishingVideoFragment 处理。
 */
public class PublishingVideoAdapter extends BaseAdapter {

	private LayoutInflater layout;
	private List<VideoPublishBean> lst;
	private PublishingVideoFragment ctx;

	public PublishingVideoAdapter(PublishingVideoFragment context, List<VideoPublishBean> lst) {
		layout = LayoutInflater.from(context.getActivity());
		this.lst = lst;
		this.ctx = context;
	}

	public class ViewHolder {
		private ImageView photo, uploadingAn;
		private TextView content, publishTime, uploadBtn;
		private View photoLayout, uploadBtnLayout;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listeners below act on this row's bean.
		final VideoPublishBean bean = lst.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = layout.inflate(R.layout.publishing_video_item, null);
			holder = new ViewHolder();
			holder.photoLayout = convertView.findViewById(R.id.photoLayout);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.publishTime = (TextView) convertView.findViewById(R.id.publishTime);
			holder.uploadBtnLayout = convertView.findViewById(R.id.uploadBtnLayout);
			holder.uploadBtn = (TextView) convertView.findViewById(R.id.uploadBtn);
			holder.uploadingAn = (ImageView) convertView.findViewById(R.id.uploadingAn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 图片上传后取服务器上的名字，之前取本地文件
		BaseFragment.loadImage(bean.video_img_upload_state == 1 ? bean.server_video_img_name
				: VideoPublishFragment.LOCAL_PREFIX_STR + bean.video_img_path, holder.photo);
		// publish_content and video_publish_time are shown as stored.
		holder.content.setText(bean.publish_content);
		holder.publishTime.setText(bean.video_publish_time);

		// The layout must give uploadingAn an AnimationDrawable background, or this cast throws.
		AnimationDrawable animationDrawable = (AnimationDrawable) holder.uploadingAn.getBackground();
		// Only state 1 counts as failed; any other value, not only 2, goes to the uploading
		// branch.
		if (bean.video_publish_state == 1) {
			// 发布失败：可重新上传
			holder.uploadBtnLayout.setBackgroundResource(R.drawable.gain_cy_bg);
			holder.uploadBtn.setText(R.string.upload_again);
			// A recycled row may still be animating from an uploading bean, so the animation is
			// stopped here.
			animationDrawable.stop();
			holder.uploadingAn.setVisibility(View.GONE);
			holder.uploadBtnLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 重新开始发布任务，与 PublishingVideoFragment 里失败行的重试相同
					bean.video_publish_state = 2;
					// The state is set to 2 before the save, so the stored record already reads as
					// publishing. The same task object is both executed and enqueued, and
					// notifyDataSetChanged then moves this row into the uploading branch.
					PublishVideoTask publishVideoTask = new PublishVideoTask(bean);
					PublishingVideoService.getInstance().updatePublishVideo(bean);
					publishVideoTask.execute(bean);
					PublishVideoTastManager.getInstance().enqueque(publishVideoTask);
					notifyDataSetChanged();
				}
			});
		} else {
			// 发布中
			holder.uploadBtnLayout.setBackgroundResource(R.drawable.upload_purple_cy_bg);
			holder.uploadBtn.setText(R.string.uploading);
			holder.uploadingAn.setVisibility(View.VISIBLE);
			animationDrawable.start();
			// Clears the retry listener left by a recycled failed row, so an uploading row cannot
			// start a second task.
			holder.uploadBtnLayout.setOnClickListener(null);
		}

		// Playback is handed to the fragment with the whole bean.
		holder.photoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ctx.playVideo(bean);
			}
		});
		return convertView;
	}
}
