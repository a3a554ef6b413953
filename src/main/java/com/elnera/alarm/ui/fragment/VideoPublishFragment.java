/*
 * Builds a screen for publishing a recorded video. It reads the publish type, video length, record
 * id, video path and frame image paths from the host activity's intent, and shows each frame as a
 * selectable thumbnail. It also collects a description, a theme tag and extra tags. Thumbnails are
 * decoded on a background thread and posted back through a static handler that holds the fragment
 * weakly, and the first frame becomes the selected cover. The publish button stores a bean
 * locally, queues a background task and opens the progress screen, while the title bar's right
 * button sends a POST request instead, and the reply arrives in handleNetWorkData.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.controller.PublishVideoTask;
import com.elnera.alarm.controller.PublishVideoTastManager;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.model.VideoTag;
import com.elnera.alarm.service.PublishingVideoService;
import com.elnera.alarm.ui.activity.AddTagUi;
import com.elnera.alarm.ui.activity.PublishingVideoUi;
import com.elnera.alarm.ui.adapter.TagAdapter;
import com.elnera.alarm.ui.view.RoundedImageView;
import com.elnera.alarm.ui.view.VideoPlayDialog;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.ImageUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class VideoPublishFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Request code for the tag-picking activity, checked in onActivityResult; it shares the value
	 * 1 with REQUEST_PUBLISH_VIDEO, but the two reach different callbacks.
	 */
	private static final int SELECTTAGBACK = 1;

	/**
	 * Flag passed with both POST requests and handed back as requestFlag; handleNetWorkData does
	 * not branch on it.
	 */
	public static final int REQUEST_PUBLISH_VIDEO = 1;

	public static final String LOCAL_PREFIX_STR = "file://";
	private EditText content;
	private LinearLayout videoImgsView;
	private ImageView videoImg;
	private TextView fontCount;
	/**
	 * Created when the field is set, so it already exists when initData's thread starts posting
	 * decoded frames.
	 */
	private VideoPublishFragmentHandler videoPublishFragmentHandler = new VideoPublishFragmentHandler(
			this);
	private RelativeLayout addTag;
	/**
	 * Default of 12, which is also the intent fallback; sent as the length parameter and stored as
	 * video_length.
	 */
	private int videoDuration = 12;
	private String videoPath; // 视频本地地址
	private String videoName;
	private ArrayList<String> videoImgs;
	/**
	 * Index into videoImgs and also the id of the matching thumbnail; its frame path is saved as
	 * the cover when publishing.
	 */
	private int checkedIndex;
	private FileUploadTask uploadTask;
	private String videoImgName;
	/**
	 * Gate for onRightButtonClick; only an image (non-video) upload success sets it to true.
	 */
	private boolean isUploadComple;
	private View addTheme;
	private VideoTag checkedVideoTag;
	private TextView tagName;
	private long recordID;
	private TextView tagss;
	private ArrayList<String> selectTags;
	private TextView customTitle;
	private ListView tags;
	private AlertDialog alertDialog;
	/**
	 * Lowered to 30 for type 2 in onCreateView before initView installs the length filter, so that
	 * order matters.
	 */
	private int maxLength = 140;
	private int type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.video_publish_fragment,
				container, false);
		// Missing extras fall back to type 1, length 12 and record id 0.
		type = getActivity().getIntent().getIntExtra("type", 1);
		videoDuration = getActivity().getIntent()
				.getIntExtra("videoLength", 12);
		recordID = getActivity().getIntent().getLongExtra("recordID", 0);

		initTitleBar(type == 3 ? R.string.publish_selfie
				: R.string.video_publish_title, true, 0);
		if (type == 2) {
			maxLength = 30;
		}
		Intent intent = getActivity().getIntent();
		videoPath = intent.getStringExtra("videoUrl");
		videoImgs = intent.getStringArrayListExtra("videoImgs");
		// initView must run before initData, because the handler writes into the thumbnail
		// children that initView creates; initView also reads videoImgs, so that extra must be
		// present.
		initView(root);
		initData();
		return root;
	}

	private void initView(View root) {
		// The theme picker is wired only for types 1 and 2; for type 3, addTheme stays null.
		if (type == 1 || type == 2) {
			addTheme = root.findViewById(R.id.addTheme);
			addTheme.setOnClickListener(this);
			addTheme.setVisibility(View.VISIBLE);
		}

		fontCount = (TextView) root.findViewById(R.id.fontCount);
		tagName = (TextView) root.findViewById(R.id.tagName);
		content = (EditText) root.findViewById(R.id.content);
		videoImg = (ImageView) root.findViewById(R.id.photo);
		videoImgsView = (LinearLayout) root.findViewById(R.id.videoImgs);
		customTitle = (TextView) root.findViewById(R.id.customTitle);
		root.findViewById(R.id.publishBtn).setOnClickListener(this);
		root.findViewById(R.id.photoLayout).setOnClickListener(this);
		// The filter caps input at maxLength, so the counter below tops out at, for example,
		// 140/140.
		content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		// 每输入一个字符就重新计算字符串
		content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length against the cap, such as "12/140字"; it updates only
				// after an edit, not at start-up.
				fontCount.setText(s.toString().length() + "/" + maxLength + "字");
			}
		});

		int count = videoImgs.size();
		// Each thumbnail is a 60dp square with a 10px right margin, and all of them share one
		// LayoutParams instance.
		int width = Utils.dip2px(60.0F);
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, width);
		layoutParams.setMargins(0, 0, 10, 0);
		for (int i = 0; i < count; i++) {
			RoundedImageView imageView = new RoundedImageView(getActivity());
			imageView.setCornerRadius(R.dimen.video_img_radius);
			imageView.setLayoutParams(layoutParams);
			// The view id equals the list index, which lets the click listener and the handler map
			// a view back to its frame path.
			imageView.setId(i);
			imageView.setBorderColor(getResources().getColor(R.color.orange));

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Tapping the thumbnail that is already selected does nothing; otherwise the
					// frame is decoded again for the preview, and only the tapped child gets a 6px
					// border while every other child is set to 0.
					if (checkedIndex != v.getId()) {
						checkedIndex = v.getId();
						videoImg.setImageBitmap(ImageUtil.decodeBitmap(
								videoImgs.get(v.getId()), 100, 100));

						int count = videoImgsView.getChildCount();

						for (int i = 0; i < count; i++) {
							RoundedImageView imageView = (RoundedImageView) videoImgsView
									.getChildAt(i);
							if (v.getId() == imageView.getId()) {
								imageView.setBorderWidth(6.0F);
							} else {
								imageView.setBorderWidth(0.0F);
							}
						}
					}
				}
			});

			videoImgsView.addView(imageView);
		}
		tagss = (TextView) root.findViewById(R.id.tags);
		addTag = (RelativeLayout) root.findViewById(R.id.tagLayout);
		addTag.setOnClickListener(this);

	}

	/**
	 * 将所有图片拿到显示出来
	 */
	private void initData() {
		// Decoding runs off the UI thread; each bitmap is posted as what 0 with arg1 set to its
		// index, and the handler applies it to the views.
		new Thread() {

			@Override
			public void run() {
				int count = videoImgs.size();
				for (int i = 0; i < count; i++) {
					Bitmap bitmap = ImageUtil.decodeBitmap(videoImgs.get(i),
							100, 100);
					Message msg = videoPublishFragmentHandler.obtainMessage(0,
							bitmap);
					msg.arg1 = i;
					videoPublishFragmentHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onRightButtonClick() {
		// Publishing through the title bar needs the upload flag and a non-empty trimmed
		// description; the waiting dialog shown next is dismissed in handleNetWorkData.
		if (!isUploadComple) {
			Toast.makeText(getActivity(), "视频上传中,请稍后重试~", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String degString = content.getText().toString().trim();
		if (StringUtil.isEmptyString(degString)) {
			Toast.makeText(getActivity(), "请输入您的描述~", Toast.LENGTH_SHORT).show();
			return;
		}
		this.showWaitingDialog("操作中....", true, true);
		// Type 1 uses the normal publish request, and every other type answers a custom request by
		// recordID.
		if (type == 1) {
			normalPulishVideo();
		} else {
			acceptCustomVideo();
		}
	}

	private void normalPulishVideo() {
		String uri = Url.getUri(Url.UPLOAD_LIMIT_SHOW_URL, 8002);
		StringBuilder builder = new StringBuilder(uri);

		// The URI is a format template whose placeholders are filled in order: cover image name,
		// URL-encoded description, video name and duration.
		String tempUrl = String.format(builder.toString(), videoImgName,
				URLEncoder.encode(content.getText().toString().trim()),
				videoName, videoDuration);
		addAsyncTack(REQUEST_PUBLISH_VIDEO, tempUrl, RestfulHelper.RequestMethod.POST);
	}

	private void acceptCustomVideo() {
		String uri = Url.getUri(Url.HANDLE_REUQEST_CUSTOM_APPLY);
		StringBuilder builder = new StringBuilder(uri);
		// The status is fixed at 2 and only the description is URL-encoded; the image and video
		// names are appended as they are.
		builder.append("&recordID=")
				.append(recordID)
				.append("&status=")
				.append(2)
				.append("&msg="
						+ URLEncoder.encode(content.getText().toString()
								.trim())).append("&img=" + videoImgName)
				.append("&video=" + videoName)
				.append("&length=" + videoDuration);
		addAsyncTack(REQUEST_PUBLISH_VIDEO, builder.toString(),
				RestfulHelper.RequestMethod.POST);
	}

	@Override
	public void onLeftButtonClick() {
		onBackPressed();
	}

	@Override
	public boolean onBackPressed() {
		showInfoDialog("确认取消视频发布？", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getActivity().finish();
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, true);
		return true;
	}

	/**
	 * @param filePath
	 *            本地文件地址
	 * @param type
	 *            1为视频, 其他为照片
	 */
	private void uploadFile(String filePath, final int type) {
		// Only the newest task is kept, so an earlier upload is cancelled before a new one
		// replaces it.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}

		uploadTask = new FileUploadTask(new FileUploadTask.FileUploadCb() {

			@Override
			public void execFileUploadCb(boolean result, String errStr,
					String fileName) {
				if (result) { // 如果上传s3 成功
					// The callback gets the remote key, and the part after the last slash is
					// stored, e.g. "video/42/bucket_7.mp4" gives "bucket_7.mp4"; a key with no
					// slash stores nothing and leaves the flag unset.
					int indexOf = fileName.lastIndexOf("/");
					if (-1 == indexOf) {
						return;
					}
					String imgFileName = fileName.substring(indexOf + 1);
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件上传到S3成功");
					// A video success records only the name and local path; an image success sets
					// the flag and reruns initData, which decodes every thumbnail again and makes
					// frame 0 the cover.
					if (type == 1) {
						videoName = imgFileName;
						videoPath = FileUtil.getVideoFinishFile(fileName)
								.getAbsolutePath();
					} else {
						videoImgName = imgFileName;
						isUploadComple = true;
						initData();
					}

				} else {
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");

					// On failure, the retry button calls uploadFile with videoPath and type 1.
					showInfoDialog(getResources().getString(
							R.string.file_upload_error_hint),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int arg1) {
									dialogInterface.dismiss();
									uploadFile(videoPath, 1);
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}, false);
				}

			}

			@Override
			public void publishProgress(long currentSize, long totalSize) {

			}
		});
		String str;
		if (type == 1) {
			str = ".mp4";
		} else {
			str = ".jpg";
		}
		// Remote key: "video/", the user id, "/", the bucket name, "_", the absolute value of a
		// random UUID hash, then ".mp4" or ".jpg".
		String fileName = "video/"
				+ getUser().getUserID() + "/"
				+ AlarmApplication.LIMIT_SHOW_BUCKET_NAME + "_"
				+ Math.abs(UUID.randomUUID().hashCode()) + str;

		// The local target is the finished-video file for videos, or the image loader's disk-cache
		// entry for images; its absolute path is the last runTask argument.
		File file = null;
		if (type == 1) {
			file = FileUtil.getVideoFinishFile(fileName);
		} else {
			file = imageLoader.getDiscCache().get(fileName);
		}
		uploadTask.runTask(filePath, fileName,
				AlarmApplication.LIMIT_SHOW_BUCKET_NAME,
				file.getAbsolutePath());

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.photoLayout:
			VideoPlayDialog videoPlayDialog = new VideoPlayDialog(
					getActivity(), R.style.videoPlayDialog);
			videoPlayDialog.playVideo(videoPath, null, 1);
			break;
		case R.id.publishBtn:
			String contentStr = content.getText().toString().trim();

			// Every type except 3 must have a theme tag chosen before the description is checked.
			if(type != 3){ //照片没有标签
				if(checkedVideoTag == null){
					Toast.makeText(getActivity(), "请选择视频标签哦~", Toast.LENGTH_SHORT).show();
					break;
				} 
			}
			
			if (StringUtil.isEmptyString(contentStr)) {
				Toast.makeText(getActivity(), "请输入您的描述~", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			VideoPublishBean videoPublishBean = new VideoPublishBean();
			// The tag code is empty when no tag was chosen, which is possible only for type 3.
			videoPublishBean.tag_code = checkedVideoTag == null ? ""
					: checkedVideoTag.item_code;
			videoPublishBean.login_user_id = getUser().getUserID();
			videoPublishBean.video_publish_type = type;
			videoPublishBean.showType = type == 3 ? 1 : 0;

			videoPublishBean.recordID = recordID;
			// Extra tags are appended in #tag# form, e.g. "hi" with [a, b] becomes "hi#a##b#".
			videoPublishBean.publish_content = contentStr
					+ combinedTags();
			videoPublishBean.video_length = videoDuration;
			videoPublishBean.video_publish_state = 2;
			// The publish time holds only the date, in the "yyyy-MM-dd" format.
			videoPublishBean.video_publish_time = new SimpleDateFormat(
					"yyyy-MM-dd").format(System.currentTimeMillis());
			videoPublishBean.video_path = videoPath;
			videoPublishBean.video_img_path = videoImgs.get(checkedIndex);
			// The row is inserted first so that its id is on the bean before the task runs.
			long _id = PublishingVideoService.getInstance()
					.insertPublishVideo(videoPublishBean);
			videoPublishBean._id = _id;
			PublishVideoTask publishVideoTask = new PublishVideoTask(
					videoPublishBean);
			// The task is started and registered with the manager; this screen then finishes, so
			// this path never reaches handleNetWorkData.
			publishVideoTask.execute(videoPublishBean);
			PublishVideoTastManager.getInstance().enqueque(publishVideoTask);

			Intent intent = new Intent(getActivity(), PublishingVideoUi.class);
			startActivity(intent);
			getActivity().finish();
			break;
		case R.id.tagLayout:
			Intent tagIntent = new Intent(getActivity(), AddTagUi.class);
			// Passes the current selection, which is null before the first pick, to the tag
			// picker.
			tagIntent.putStringArrayListExtra("tags", selectTags);
			startActivityForResult(tagIntent, SELECTTAGBACK);
			break;
		case R.id.addTheme:
			// The list view is inflated once and reused, so it is removed from the previous
			// dialog's parent before setView, because a view cannot have two parents.
			if (tags == null) {
				tags = (ListView) LayoutInflater.from(getActivity()).inflate(
						R.layout.tags_listview, null);
				tags.setOnItemClickListener(this);
			}
			if (tags.getParent() != null) {
				ViewGroup vp = (ViewGroup) tags.getParent();
				vp.removeView(tags);
			}
			// The adapter is rebuilt on each open from the stored tag JSON.
			tags.setAdapter(new TagAdapter(JsonUtil.json2List(LoginRegResponseUtil.getInstance().getVideoTags(), VideoTag.class), this));
			alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(true).setView(tags)
					.create();
			WindowManager.LayoutParams paramsParams = new WindowManager.LayoutParams();
			// The dialog width is 85% of the stored screen width, e.g. 1080 gives 918.
			paramsParams.width = (int) (Constant.screenWidth * 0.85);

			Window window = alertDialog.getWindow();
			window.setAttributes(paramsParams);
			alertDialog.show();
			break;
		default:
			break;
		}

	}

	/**
	 * Returns an empty string when no extra tags were picked.
	 */
	private String combinedTags() {
		StringBuffer stringBuffer = new StringBuffer();
		if (selectTags != null) {
			for (String string : selectTags) {
				stringBuffer.append("#").append(string).append("#");
			}
		}
		return stringBuffer.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results from the tag picker count; a null list keeps the earlier text, and
		// otherwise the tags are shown space-separated, e.g. "a b ".
		if (resultCode == Activity.RESULT_OK && requestCode == SELECTTAGBACK) {
			selectTags = data.getStringArrayListExtra("tags");

			if (selectTags != null) {
				StringBuffer stringBuffer = new StringBuffer();
				for (String string : selectTags) {
					stringBuffer.append(string).append(" ");
				}
				tagss.setText(stringBuffer);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops an upload that is still running when the fragment is destroyed.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		this.dismissWaitingDialog();
		// Only code 0 counts as success, which sets RESULT_OK and finishes; any other code shows a
		// failure toast and keeps the screen open.
		int jsonCode = JsonUtil.getCode(result);
		switch (jsonCode) {
		case 0: // 发布成功
			Toast.makeText(getActivity(), "视频发布成功~", Toast.LENGTH_SHORT).show();
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			break;

		default:
			Toast.makeText(getActivity(), "视频发布失败,请重试~", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked adapter item becomes the required tag; the dialog is cancelled and dropped,
		// so the next open builds a new one.
		checkedVideoTag = (VideoTag) parent.getAdapter().getItem(position);
		tagName.setText(checkedVideoTag.item_name);
		alertDialog.cancel();
		alertDialog = null;
	}

	/**
	 * Static, so it holds no hidden fragment reference; the weak reference lets the fragment be
	 * freed while the decode thread is still posting, and later messages are then dropped.
	 */
	static class VideoPublishFragmentHandler extends Handler {

		private WeakReference<VideoPublishFragment> reference;

		public VideoPublishFragmentHandler(VideoPublishFragment videoPublishFragment) {
			reference = new WeakReference<VideoPublishFragment>(
					videoPublishFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPublishFragment publishFragment = reference.get();
			if (publishFragment != null) {
				if (msg.what == 0) {
					RoundedImageView child = (RoundedImageView) publishFragment.videoImgsView
							.getChildAt(msg.arg1);
					child.setImageBitmap((Bitmap) msg.obj);
					// Frame 0 becomes the cover, gets the border and resets checkedIndex to 0.
					if (msg.arg1 == 0) {
						publishFragment.videoImg
								.setImageBitmap((Bitmap) msg.obj);
						child.setBorderWidth(6.0F);
						publishFragment.checkedIndex = msg.arg1;
					}
				}
			}
		}
	}
}
