/*
 * Drives the settings screens end to end with Robolectric. Each test logs in a new user, opens the
 * settings screen from the main screen's account tab, and clicks through views. It then checks
 * view texts, dialogs, toasts, started intents and the saved data. Robolectric queues started
 * intents and records the latest dialog, so each step reads what the click before it produced, and
 * the steps inside a test must keep their order. The helpers near the top read texts and dialog
 * messages; turn and setBirthday work the city wheels and the date picker as a user would.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.AboutUi;
import com.elnera.alarm.ui.activity.FeedbackUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.SettingUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

/** Edit my profile, clear the image cache, the info pages, feedback, the update check. */
public class SettingsJobsTest extends AppTest {

	/**
	 * Casts to TextView, so the id must name a TextView or a subclass such as EditText; an id
	 * missing from the layout ends in a NullPointerException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the latest dialog, or "" when it has none. */
	private static String dialogMessage() {
		// With no dialog yet, or no message view in it, the result is empty rather than an
		// exception, so it can be polled inside waitUntil before the expected dialog appears.
		Dialog d = ShadowDialog.getLatestDialog();
		TextView message = d == null ? null : (TextView) d.findViewById(R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	/**
	 * Two clicks are needed: the account tab first, then the entry button it shows; the intent
	 * that second click starts is then launched as a real activity.
	 */
	private static SettingUi openSettings(MainUi2 main) {
		main.findViewById(R.id.account).performClick();
		main.findViewById(R.id.baseEnter).performClick();
		return start(nextStarted());
	}

	@Test
	public void editProfile() throws Exception {
		MainUi2 main = startLoggedIn(newUser("小明"));
		SettingUi setting = openSettings(main);
		// The id is read before the edits so the saved profile can be looked up for this user
		// afterwards.
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();

		// avatar: gallery, crop, upload to the storage
		setting.findViewById(R.id.photoLayout).performClick();
		// The intent is taken off the queue here because receiveResult needs that same intent to
		// route the gallery result back to the settings screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.picView).performClick();
		Intent pick = shadowOf(setting).getNextStartedActivity();
		File img = new File(setting.getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(img);
		// A real 400x300 JPEG on disk gives the crop screen an actual image to open.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		// Returning from the gallery makes the settings screen start a crop screen, which is
		// launched on its own so its save button can set a result code.
		Intent crop = shadowOf(setting).getNextStartedActivity();
		Activity cropUi = start(crop);
		cropUi.findViewById(R.id.cropSave).performClick();
		shadowOf(setting).receiveResult(crop, shadowOf(cropUi).getResultCode(), null);

		// height 150-230
		setting.findViewById(R.id.userHeightLayout).performClick();
		// The list starts at 150, so item 20 is 150 + 20 = 170, the value asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(20);
		assertEquals("170厘米", text(setting, R.id.userHeight));

		// birthday: after 1996-01-01 and before 1949-01-01 refused
		setBirthday(setting, 1996, 0, 2);
		assertEquals("日期不能晚于1996年1月1日", dialogMessage());
		// DatePicker months are zero-based: (1948, 11, 31) is 31 December 1948, one day before the
		// lower limit, just as (1996, 0, 2) above was one day past the upper one.
		setBirthday(setting, 1948, 11, 31);
		assertEquals("日期不能早于1949年1月1日", dialogMessage());
		// An accepted date is shown with the month plus one and no zero padding: (1990, 6, 16)
		// becomes 1990-7-16.
		setBirthday(setting, 1990, 6, 16);
		assertEquals("1990-7-16", text(setting, R.id.userBirthday));

		// where to and hometown through the city wheels
		setting.findViewById(R.id.userToWhereLayout).performClick();
		// Confirming without turning the wheels keeps their starting choice, which the destination
		// assertion below expects.
		ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn).performClick();
		setting.findViewById(R.id.userMyhometownLayout).performClick();
		Dialog city = ShadowDialog.getLatestDialog();
		// The province wheel moves two items and the city wheel one before confirming; the
		// trailing comment names the province reached.
		turn(city.findViewById(R.id.country), 2); // 河北省
		turn(city.findViewById(R.id.city), 1);
		city.findViewById(R.id.sureBtn).performClick();
		assertEquals("北京", text(setting, R.id.userToWhere));
		assertEquals("唐山", text(setting, R.id.userMyhometown));

		// nickname checked, then saved
		EditText nick = (EditText) setting.findViewById(R.id.userNikename);
		// A lone space is rejected like an empty nickname, with the error set on the field.
		nick.setText(" ");
		setting.findViewById(R.id.baseEnter).performClick();
		assertEquals("请输入昵称", String.valueOf(nick.getError()));
		nick.setText("小红");
		setting.findViewById(R.id.baseEnter).performClick();
		// Saving is asynchronous, so the test polls until the settings screen finishes itself
		// after success.
		waitUntil(() -> setting.isFinishing());
		assertEquals("修改成功~", ShadowToast.getTextOfLatestToast());
		// Both the stored profile and the logged-in user in AlarmApplication are checked, so both
		// copies must be updated by one save; height comes back as the integer 170.
		Map<String, Object> p = store.profile(me);
		assertEquals("小红", p.get("uname"));
		assertEquals(170, p.get("height"));
		assertEquals("1990-7-16", p.get("birthday"));
		assertEquals("北京", p.get("toWhere"));
		assertEquals("唐山", p.get("myHometown"));
		assertTrue(((String) p.get("img")).endsWith(".jpg"));
		assertEquals("小红", AlarmApplication.getInstance().getLoginUser().getUname());
		assertEquals("北京", AlarmApplication.getInstance().getLoginUser().getToWhere());
		assertEquals("唐山", AlarmApplication.getInstance().getLoginUser().getMyHometown());
		// back on the Account tab at once
		shadowOf(main).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		// The receiveResult call above hands the settings result to the main screen by hand,
		// because Robolectric does not deliver it; the name must show from that result at once.
		assertEquals("小红", text(main, R.id.nameView));
	}

	/** Drags a wheel up by the given number of items, as a finger does. */
	private static void turn(View wheel, int items) {
		// Item height is 18sp scaled to pixels times 2.2, truncated to int before multiplying. For
		// example, at a scale of 1, that gives 39.6, then 39 px, so two items drag from y 100 to
		// 22.
		float itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				wheel.getResources().getDisplayMetrics()) * 2.2f;
		long t = SystemClock.uptimeMillis();
		float y = 100, to = y - items * (int) itemHeight;
		// The events are a second apart; idling the main looper for a second afterwards lets the
		// wheel's own scrolling settle before anything reads it.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, to, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void setBirthday(Activity setting, int y, int m, int d) {
		setting.findViewById(R.id.userBirthdayLayout).performClick();
		// The cast expects the click to have shown a DatePickerDialog as the latest dialog.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getDatePicker().updateDate(y, m, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the posted work, so a refusal dialog or the new text exists before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clearImageCache() throws Exception {
		SettingUi setting = openSettings(startLoggedIn(newUser("小芳")));
		// An empty file at the path the disc cache uses for this URL gives clearing something to
		// delete; parent folders are made because the cache folder may not exist yet.
		File cached = ImageLoader.getInstance().getDiscCache().get("http://img.example/a.jpg");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		setting.findViewById(R.id.clearCacheLayout).performClick();
		assertEquals("确定清除缓存吗？", dialogMessage());
		// The confirm dialog's OK starts clearing; the test then waits for the follow-up message
		// rather than assuming clearing is instant.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> "缓存已清除".equals(dialogMessage()));
		assertFalse(cached.exists());
	}

	@Test
	public void aboutHelpPrivacyAndLevelPages() throws Exception {
		SettingUi setting = openSettings(startLoggedIn(newUser("小刚")));
		setting.findViewById(R.id.how_to_improve_level).performClick();
		WebViewUi level = start(nextStarted());
		assertEquals("如何提升等级", text(level, R.id.showHead));
		assertPage(level, R.id.webView, "/info/levelup.html", "如何提升等级");

		setting.findViewById(R.id.aboutLayout).performClick();
		AboutUi about = start(nextStarted());
		// The version label expects the package's default versionName of 1.0, which updateCheck
		// changes only inside its own test.
		assertEquals("版本：1.0", text(about, R.id.versionNumber));
		assertEquals("检查更新", text(about, R.id.upgradeView));
		about.findViewById(R.id.useExplain).performClick();
		assertPage(start(nextStarted()), R.id.helpWebView, "/info/sm_info.html", "使用说明");
		about.findViewById(R.id.privateLayout).performClick();
		assertPage(start(nextStarted()), R.id.privateWebView, "/info/sm_private.html", "隐私条款");
	}

	/** The page a web view loaded is the share host's page, and the share host serves it. */
	private static void assertPage(Activity page, int webViewId, String path, String title) throws Exception {
		// The page URL must equal the share URI for the path on port 80; then a real HTTP GET must
		// answer 200 with a body containing the title. The \A delimiter makes Scanner return the
		// whole body as one token.
		String url = shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
		assertEquals(Url.getShareUri(path, 80), url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(in.next().contains(title));
		in.close();
	}

	@Test
	public void feedback() throws Exception {
		SettingUi setting = openSettings(startLoggedIn(newUser("小丽")));
		int me = AlarmApplication.getInstance().getLoginUser().getUserID();
		setting.findViewById(R.id.aboutLayout).performClick();
		AboutUi about = start(nextStarted());
		about.findViewById(R.id.feedbackLayout).performClick();
		FeedbackUi feedback = start(nextStarted());
		EditText content = (EditText) feedback.findViewById(R.id.feedbackText);
		feedback.findViewById(R.id.baseEnter).performClick();
		// Empty feedback is refused with a toast, while over-long feedback is refused with a
		// dialog.
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		// A new char[251] holds 251 '\0' characters; replace turns each into one visible
		// character, one over the 250 limit.
		content.setText(new String(new char[251]).replace('\0', '长'));
		feedback.findViewById(R.id.baseEnter).performClick();
		assertEquals("反馈内容不能超过250字", dialogMessage());
		content.setText("闹钟很好用");
		feedback.findViewById(R.id.baseEnter).performClick();
		waitUntil(() -> "反馈已提交，谢谢".equals(dialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		// OK on the thank-you dialog finishes the feedback screen.
		assertTrue(feedback.isFinishing());
		// Only the last feedback entry is compared, in the form "id: text", so entries left by
		// other tests do not matter.
		assertEquals(Arrays.asList(me + ": 闹钟很好用"), store.feedback().subList(store.feedback().size() - 1, store.feedback().size()));
	}

	/** The server answers by the version the app sends: 1.0 is current, 0.9 may update, below 0.5 must. */
	@Test
	public void updateCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The version is changed on the mutable PackageInfo itself; the later checks in this test
		// see each new value without restarting the app.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "0.9";
		// suggested, found by the check on the main screen's start
		SettingUi setting = openSettings(startLoggedIn(newUser("小强")));
		// With version 0.9, the check run when the main screen starts shows the suggested-update
		// dialog by the time settings is open.
		Dialog suggested = dialog("新版本1.0");
		assertEquals("发现新版本", ((TextView) suggested.findViewById(R.id.title)).getText());
		suggested.findViewById(R.id.ok_button).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// OK opens the download page with ACTION_VIEW, outside the app.
		assertEquals(Url.getUri("/app/download"), browser.getDataString());
		// the About screen shows the update badge
		setting.findViewById(R.id.aboutLayout).performClick();
		AboutUi about = start(nextStarted());
		assertEquals("有新版本", text(about, R.id.upgradeView));
		assertEquals(View.VISIBLE, about.findViewById(R.id.upgradeIconView).getVisibility());

		// forced: no way to dismiss it
		info.versionName = "0.4";
		// Version 0.4 is below 0.5, so this check must force the update: the cancel button is gone
		// and the dialog cannot be cancelled.
		about.findViewById(R.id.upgradeLayout).performClick();
		Dialog forced = dialog("新版本1.0");
		assertEquals("重要更新", ((TextView) forced.findViewById(R.id.title)).getText());
		assertEquals(View.GONE, forced.findViewById(R.id.cancel_button).getVisibility());
		assertFalse(shadowOf(forced).isCancelable());
		forced.findViewById(R.id.ok_button).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

		// none
		info.versionName = "1.0";
		// Version 1.0 matches the server's current version, so the check only reports that the app
		// is up to date.
		about.findViewById(R.id.upgradeLayout).performClick();
		dialog("已是最新版本");
	}
}
