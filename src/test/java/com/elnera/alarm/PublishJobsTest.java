/*
 * Runs the photo and video publishing flows from MainUi2 under Robolectric. It checks that results
 * land in the server's store (store.published, store.file) and in the local upload queue
 * (PublishingVideoService). Gallery and crop answers are fed back with receiveResult, and the
 * recorder is driven through record. Thumbnail frames and video durations are supplied with
 * ShadowMediaMetadataRetriever. Server state is polled with waitForShow or waitUntil, because
 * uploads run in the background. jpeg makes real image files in the app's files directory, and
 * fragmentView, accountPage, find, findText and swipeUp reach into the screens.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnera.alarm.controller.PublishVideoTastManager;
import com.elnera.alarm.crop.CropImageActivity;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.service.PublishingVideoService;
import com.elnera.alarm.social.Gestures;
import com.elnera.alarm.ui.activity.AddTagUi;
import com.elnera.alarm.ui.activity.ImgSelfIePulishUI;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.MySelfieVideosUi;
import com.elnera.alarm.ui.activity.PublishingVideoUi;
import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.ui.fragment.AccountFragment;
import com.elnera.alarm.ui.view.MyListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Publishing photos and videos: from MainUi2 to the stand-in storage and API. */
public class PublishJobsTest extends AppTest {

	/** Gallery photo, crop, tag, publish; the photo is stored and the show posted with its tags. */
	@Test
	public void publishPhotoSelfie() throws Exception {
		MainUi2 main = startLoggedIn(newUser("photo"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		main.findViewById(R.id.main_publish).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.uploadPhoto).performClick();
		// The gallery request is answered at once with a JPEG file URI, as if the user had picked
		// it.
		Intent gallery = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));

		Intent cropIntent = nextStarted();
		// The crop screen is started from the intent MainUi2 launched, and its saved result is
		// handed back to MainUi2.
		CropImageActivity crop = start(cropIntent);
		crop.findViewById(R.id.cropSave).performClick();
		assertTrue(crop.isFinishing());
		shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		final ImgSelfIePulishUI publish = start(nextStarted());
		// The test waits for the progress bar to hide before tagging and publishing.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return publish.findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		});
		publish.findViewById(R.id.tagLayout).performClick();
		Intent tagIntent = nextStarted();
		AddTagUi tags = start(tagIntent);
		// findText finds the tag by its label.
		findText(tags.getWindow().getDecorView(), "旅行").performClick();
		tags.findViewById(R.id.baseEnter).performClick();
		shadowOf(publish).receiveResult(tagIntent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		// Each chosen tag is shown followed by a space.
		assertEquals("旅行 ", ((TextView) publish.findViewById(R.id.tags)).getText().toString());

		publish.findViewById(R.id.publishBtn).performClick();
		// Publishing with an empty description only shows the hint.
		assertEquals(publish.getString(R.string.content_isempty_hint), ShadowToast.getTextOfLatestToast());
		((EditText) fragmentView(publish).findViewById(R.id.content)).setText("海边");
		publish.findViewById(R.id.publishBtn).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return publish.isFinishing();
			}
		});
		List<Map<String, Object>> shows = store.published(me);
		assertEquals(1, shows.size());
		// Worked: the description 海边 and the tag 旅行 are posted as 海边#旅行#, each tag followed by
		// '#'; showType 1 marks a selfie.
		assertEquals("海边#旅行#", shows.get(0).get("content"));
		assertEquals(1, shows.get(0).get("showType"));
		assertNotNull(store.file("/screech/" + shows.get(0).get("img")));
	}

	/** A recorded selfie video; a description is required; the video and cover are stored and the show posted. */
	@Test
	public void publishRecordedVideoSelfie() throws Exception {
		MainUi2 main = startLoggedIn(newUser("video"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		main.findViewById(R.id.main_publish).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.takeVideo).performClick();
		// The publish dialog's video item starts the recorder with type 3.
		final VideoPublishUi publish = record(3);
		View page = fragmentView(publish);
		page.findViewById(R.id.publishBtn).performClick();
		assertEquals("请输入您的描述~", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.content)).setText("早安");
		page.findViewById(R.id.publishBtn).performClick();
		// A described publish finishes this screen at once and hands the upload to
		// PublishingVideoUi.
		assertTrue(publish.isFinishing());

		Intent next = nextStarted();
		assertEquals(PublishingVideoUi.class.getName(), next.getComponent().getClassName());
		start(next);
		Map<String, Object> show = waitForShow(me);
		assertEquals("早安", show.get("content"));
		assertEquals(1, show.get("showType"));
		assertEquals(3, show.get("length"));
		assertNotNull(store.file("/screech/" + show.get("img")));
		// The stored video has the same size as the local file that was recorded.
		assertEquals(new File(publish.getIntent().getStringExtra("videoUrl")).length(),
				store.file("/screech/" + show.get("video")).length);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "视频发布成功~".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** An alarm video recorded from the top bar must have a video tag. */
	@Test
	public void publishAlarmVideoNeedsVideoTag() throws Exception {
		MainUi2 main = startLoggedIn(newUser("alarm"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		// The top bar's alarm button starts the recorder with type 1.
		main.findViewById(R.id.publish_alarm).performClick();
		VideoPublishUi publish = record(1);
		View page = fragmentView(publish);
		((EditText) page.findViewById(R.id.content)).setText("起床啦");
		page.findViewById(R.id.publishBtn).performClick();
		assertEquals("请选择视频标签哦~", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.addTheme).performClick();
		ListView tags = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		// Item 1 of the tag list reads 搞笑 and is posted as "funny"; an alarm video is posted with
		// showType 0.
		shadowOf(tags).performItemClick(1);
		assertEquals("搞笑", ((TextView) page.findViewById(R.id.tagName)).getText().toString());
		page.findViewById(R.id.publishBtn).performClick();
		start(nextStarted());
		Map<String, Object> show = waitForShow(me);
		assertEquals(0, show.get("showType"));
		assertEquals("funny", show.get("tag"));
	}

	/**
	 * A publish whose video upload fails is listed with "retry" and puts a red dot on the
	 * account tab, which the tab's "publishing" entry clears; the row plays its local video, can't be
	 * deleted while publishing again, and the retry publishes it.
	 */
	@Test
	public void retryFailedUpload() throws Exception {
		MainUi2 main = startLoggedIn(newUser("retry"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		main.findViewById(R.id.main_publish).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.takeVideo).performClick();
		VideoPublishUi publish = record(3);
		File video = new File(publish.getIntent().getStringExtra("videoUrl"));
		// The video is read and then deleted, so the first upload fails; its bytes are written
		// back before the retry.
		byte[] bytes = Files.readAllBytes(video.toPath());
		assertTrue(video.delete());
		((EditText) fragmentView(publish).findViewById(R.id.content)).setText("再来");
		fragmentView(publish).findViewById(R.id.publishBtn).performClick();
		PublishingVideoUi list = start(nextStarted());
		final ListView rows = (ListView) fragmentView(list).findViewById(R.id.dataList);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the failure toast and the single failed row are needed before the row is
				// inspected.
				return "视频发布失败,请重试~".equals(ShadowToast.getTextOfLatestToast()) && rows.getChildCount() == 1;
			}
		});
		View row = rows.getChildAt(0);
		assertEquals("重新上传", ((TextView) row.findViewById(R.id.uploadBtn)).getText().toString());
		// The red dot shows both on MainUi2's static view and on the account page; the publishing
		// entry sets both to INVISIBLE and opens PublishingVideoUi.
		assertEquals(View.VISIBLE, MainUi2.redPointView.getVisibility());
		assertEquals(View.VISIBLE, accountPage(main).findViewById(R.id.redPointView).getVisibility());
		accountPage(main).findViewById(R.id.publisingCount).performClick();
		assertEquals(View.INVISIBLE, MainUi2.redPointView.getVisibility());
		assertEquals(View.INVISIBLE, accountPage(main).findViewById(R.id.redPointView).getVisibility());
		assertEquals(PublishingVideoUi.class.getName(), nextStarted().getComponent().getClassName());

		Files.write(video.toPath(), bytes);
		row.findViewById(R.id.photoLayout).performClick();
		// Tapping the cover plays the local video path in a dialog.
		VideoView player = (VideoView) ShadowDialog.getLatestDialog().findViewById(R.id.videoView);
		assertEquals(video.getPath(), shadowOf(player).getVideoPath());
		ShadowDialog.getLatestDialog().dismiss();

		row.findViewById(R.id.uploadBtnLayout).performClick();
		// The long press comes right after the retry, while the row is publishing again, so the
		// delete is refused.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
		assertEquals("视频正在上传，不能删除", ShadowToast.getTextOfLatestToast());
		Map<String, Object> show = waitForShow(me);
		assertNotNull(store.file("/screech/" + show.get("video")));
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "视频发布成功~".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A successful retry removes its row from the list.
		assertEquals(0, rows.getAdapter().getCount());
	}

	/** My selfies from the account tab, paged; a tap opens one; a confirmed delete removes it. */
	@Test
	public void mySelfiesPagedOpenDelete() throws Exception {
		MainUi2 main = startLoggedIn(newUser("mine"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		// 12 selfies (type 1) and one alarm video (type 0) are added; only the 12 selfies are
		// listed below.
		for (int i = 1; i <= 12; i++) {
			store.addShow(me, "自拍" + i, 1);
		}
		store.addShow(me, "闹钟视频", 0);
		accountPage(main).findViewById(R.id.selfVideoCount).performClick();
		MySelfieVideosUi mine = start(nextStarted());
		final ListView rows = (ListView) fragmentView(mine).findViewById(R.id.listView);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Worked: 1 + 10 + 1 is one row before the selfies, the 10 selfies of the first
				// page and the load-more row at the end.
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 1 + 10 + 1;
			}
		});
		// the load-more row at the end opens nothing on a tap and offers nothing on a long press
		shadowOf(rows).performItemClick(11);
		assertTrue(!rows.getOnItemLongClickListener().onItemLongClick(rows, null, 11, 0));
		// Scrolling to the end loads page two: 1 + 12 + 1 rows.
		swipeUp(rows);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.getAdapter().getCount() == 1 + 12 + 1;
			}
		});
		// A further scroll finds nothing more: the end toast shows and the load-more row is
		// dropped, leaving 1 + 12.
		swipeUp(rows);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "已经到底了~".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(1 + 12, rows.getAdapter().getCount());
		// Newest first: item 12 is the first selfie added, and item 1 is the twelfth.
		assertEquals("自拍1", ((LimitShowInfo) rows.getAdapter().getItem(12)).getContent());

		// Going back to the top keeps row 1 a visible child, for the long press below.
		rows.setSelection(0);
		shadowOf(rows).performItemClick(1);
		Intent open = nextStarted();
		assertEquals(LimitShowBrowserUi.class.getName(), open.getComponent().getClassName());
		// The newest selfie's key is kept to check that the delete removed it from the server.
		String newest = ((LimitShowInfo) open.getParcelableExtra("limitShowInfo")).getKey();
		assertEquals("自拍12", ((LimitShowInfo) open.getParcelableExtra("limitShowInfo")).getContent());

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
		// The first item of the long-press menu asks for confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定删除该晒美图?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.ok_button).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "删除成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Worked: 12 − 1 = 11 selfie rows after the delete.
		assertEquals(1 + 11, rows.getAdapter().getCount());
		assertEquals(12, store.published(me).size());
		for (Map<String, Object> show : store.published(me)) {
			assertTrue(!newest.equals(show.get("key")));
		}

		// a pull down reloads the first page, with a selfie published since
		store.addShow(me, "自拍13", 1);
		// The pull down reloads page one, so the newest selfie is on top and the count is back to
		// 1 + 10 + 1.
		Gestures.pullDown(rows);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !((MyListView) rows).isTopRefreshing() && rows.getAdapter().getCount() == 1 + 10 + 1;
			}
		});
		assertEquals("自拍13", ((LimitShowInfo) rows.getAdapter().getItem(1)).getContent());
	}

	/** A photo whose upload fails can't be published; the retry the screen offers uploads it; back asks first. */
	@Test
	public void photoUploadFailureOffersRetry() throws Exception {
		startLoggedIn(newUser("flaky"));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		// late.jpg does not exist yet, so the upload started when the screen opens fails and the
		// retry dialog appears.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "late.jpg");
		final ImgSelfIePulishUI publish = start(new Intent(RuntimeEnvironment.getApplication(), ImgSelfIePulishUI.class)
				.putExtra("imgPath", photo.getPath()));
		Dialog retry = dialog("照片上传失败，是否重试？");
		((EditText) fragmentView(publish).findViewById(R.id.content)).setText("晚安");
		fragmentView(publish).findViewById(R.id.publishBtn).performClick();
		// Publishing before the photo is uploaded only toasts that it is still uploading.
		assertEquals("图片正在上传，请稍候", ShadowToast.getTextOfLatestToast());

		// A real JPEG is moved into place before the retry, so the second upload succeeds.
		jpeg().renameTo(photo);
		retry.findViewById(R.id.ok_button).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fragmentView(publish).findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		});
		// Back first asks whether to give up, and the screen stays open; cancel keeps it, so the
		// publish can go on.
		publish.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定放弃发布自拍吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertTrue(!publish.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		fragmentView(publish).findViewById(R.id.publishBtn).performClick();
		waitForShow(me);
		assertEquals("晚安", store.published(me).get(0).get("content"));
	}

	/**
	 * A picked video must be an .mp4 of 3 to 60 whole seconds; six frames of it (every half second
	 * when shorter than 6 s) go to the publish screen, whose description stops at 140 characters.
	 */
	@Test
	public void pickedVideoFileAndLengthChecks() throws Exception {
		MainUi2 main = startLoggedIn(newUser("picker"));
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		// An .avi is refused before its length is read.
		pick(main, dir + "/clip.avi", 10000);
		assertEquals("请选择mp4视频文件哦~", ShadowToast.getTextOfLatestToast());
		// Worked: 2999 ms is below the 3-second minimum and 61000 ms is above the 60-second
		// maximum; 3000 ms is accepted below.
		pick(main, dir + "/short.mp4", 2999);
		assertEquals("视频要在3-60秒之间哦~", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes sure the 61000 check sees its own toast and not the previous
		// one.
		ShadowToast.reset();
		pick(main, dir + "/long.mp4", 61000);
		assertEquals("视频要在3-60秒之间哦~", ShadowToast.getTextOfLatestToast());
		// None of the refused picks started a screen.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		String path = dir + "/ok.mp4";
		// Worked: frames at 0, 0.5 … 2.5 s give six frames for a 3-second video, one every half
		// second.
		for (int i = 0; i < 6; i++) {
			Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
			ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), i * 500000L, frame);
		}
		pick(main, path, 3000);
		Intent next = nextStarted();
		assertEquals(VideoPublishUi.class.getName(), next.getComponent().getClassName());
		assertEquals(path, next.getStringExtra("videoUrl"));
		// Worked: 3000 ms is passed on as 3 seconds.
		assertEquals(3, next.getIntExtra("videoLength", 0));
		assertEquals(6, next.getStringArrayListExtra("videoImgs").size());

		VideoPublishUi publish = start(next);
		EditText content = (EditText) fragmentView(publish).findViewById(R.id.content);
		// 150 characters are typed and 140 are kept, and the counter reads 140/140.
		content.setText(new String(new char[150]).replace('\0', '字'));
		assertEquals(140, content.getText().length());
		assertEquals("140/140字", ((TextView) fragmentView(publish).findViewById(R.id.fontCount)).getText().toString());
	}

	/** Hands MainUi2 a video picked from the gallery, of this length in ms. */
	private static void pick(MainUi2 main, String path, int ms) {
		// The duration metadata is registered for the path before the pick, so MainUi2's length
		// check can read it.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
				MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		main.findViewById(R.id.main_publish).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.uploadVideo).performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
	}

	/**
	 * The upload queue: stopping all tasks (logout, exit) turns publishing rows into failed ones; each
	 * user sees only their own; deleting a failed row removes the local files not uploaded yet and
	 * keeps the uploaded ones.
	 */
	@Test
	public void uploadQueueStates() throws Exception {
		MainUi2 main = startLoggedIn(newUser("queue"));
		File video = jpeg(), cover = jpeg();
		VideoPublishBean bean = new VideoPublishBean();
		// The queued row belongs to the login; the second row belongs to another user id.
		bean.login_user_id = AlarmApplication.getInstance().getLoginUser().getUserID();
		bean.publish_content = "半路";
		bean.video_publish_state = 2;
		bean.video_path = video.getPath();
		// With video_upload_state 1 the video counts as uploaded and the cover does not, which
		// decides which files the delete below keeps.
		bean.video_upload_state = 1;
		bean.video_img_path = cover.getPath();
		bean._id = PublishingVideoService.getInstance().insertPublishVideo(bean);
		VideoPublishBean other = new VideoPublishBean();
		other.login_user_id = bean.login_user_id + 1;
		other.video_publish_state = 2;
		PublishingVideoService.getInstance().insertPublishVideo(other);

		// Stopping all tasks turns the login's publishing row (state 2) into a failed one (state
		// 1).
		PublishVideoTastManager.getInstance().stopAllTask();
		// Only the login's row is returned, so the other user's row is not counted.
		List<VideoPublishBean> mine = PublishingVideoService.getInstance().getAllVideoPublishBeans();
		assertEquals(1, mine.size());
		assertEquals(1, mine.get(0).video_publish_state);

		accountPage(main).findViewById(R.id.publisingCount).performClick();
		PublishingVideoUi list = start(nextStarted());
		final ListView rows = (ListView) fragmentView(list).findViewById(R.id.dataList);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.getChildCount() == 1;
			}
		});
		assertEquals("重新上传", ((TextView) rows.getChildAt(0).findViewById(R.id.uploadBtn)).getText().toString());
		// Deleting the failed row needs the long press and then the confirmation.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PublishingVideoService.getInstance().getAllVideoPublishBeans().size());
		// The uploaded video stays and the cover that was not uploaded is deleted.
		assertTrue(video.exists());
		assertTrue(!cover.exists());
	}

	/** A finger drawn up the list, as a user scrolls it to its end. */
	private static void swipeUp(View list) {
		// Worked: for a height of 400, y moves 300, 225, 150, 75 at 20 ms steps from the middle
		// column, which scrolls the list toward its end.
		int x = list.getWidth() / 2, y = list.getHeight() * 3 / 4;
		int[][] steps = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 1 }, { MotionEvent.ACTION_MOVE, 2 },
				{ MotionEvent.ACTION_UP, 3 } };
		for (int[] step : steps) {
			MotionEvent e = MotionEvent.obtain(0, step[1] * 20, step[0], x, y - step[1] * y / 4, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The account tab's page. */
	private static View accountPage(MainUi2 main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof AccountFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no account page");
	}

	/** Records with the recorder stand-in started with this type; returns the publish screen it opens, thumbnails shown. */
	private static VideoPublishUi record(int type) {
		// The recorder must have been started with the expected type; tapping its first content
		// child ends the recording and opens the publish screen.
		Intent recorderIntent = nextStarted();
		assertEquals(type, recorderIntent.getIntExtra("type", 0));
		Activity recorder = start(recorderIntent);
		((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
		final VideoPublishUi publish = start(nextStarted());
		// The test waits until all six thumbnails exist and the last one has its image.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup imgs = (ViewGroup) fragmentView(publish).findViewById(R.id.videoImgs);
				return imgs.getChildCount() == 6 && ((ImageView) imgs.getChildAt(5)).getDrawable() != null;
			}
		});
		return publish;
	}

	/** Waits for the user's one show on the server and returns it. */
	private static Map<String, Object> waitForShow(final int userID) {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exactly one show is expected, so a second post would keep this waiting.
				return store.published(userID).size() == 1;
			}
		});
		return store.published(userID).get(0);
	}

	/** A 640x480 JPEG in the app's files. */
	private static File jpeg() throws Exception {
		// A 640x480 blue JPEG at quality 90; the nanoTime name keeps files from clashing.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick" + System.nanoTime() + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The view of the screen's fragment (BaseActivity's own container also has the id "content"). */
	private static View fragmentView(FragmentActivity activity) {
		// The first fragment is taken, since the activity's own container also has the id
		// "content".
		return activity.getSupportFragmentManager().getFragments().get(0).getView();
	}

	/** The first view under root of this type. */
	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first search that checks a view before its children.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view under root showing exactly this text. */
	private static View findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
