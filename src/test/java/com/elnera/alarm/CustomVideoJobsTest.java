/*
 * Drives the custom-video screens end to end under Robolectric: asking a user for a video, listing
 * one's own, and answering a request as the maker. Each test creates users and server-side
 * requests through ApiAs, with each call made as a given user id. It then clicks through the real
 * activities and fragments and uses waitUntil for results that arrive asynchronously. Robolectric
 * does not deliver activity results, so where a screen finishes with a result the test hands it
 * back with receiveResult. A request's state reads 0 while open, 1 refused, 2 made and 3 expired.
 * Coin balances are checked both on the server and in the cached login user.
 */
package com.elnera.alarm;

import static com.elnera.alarm.JobHelp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.CustomApplyUi;
import com.elnera.alarm.ui.activity.CustomVideoDetailsUi;
import com.elnera.alarm.ui.activity.CustomVideosUi;
import com.elnera.alarm.ui.activity.HandleCustomVideoApplyUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.PublishingVideoUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.ui.activity.VideoPublishUi;
import com.elnera.alarm.ui.fragment.CustomApplyFragmentPager;
import com.elnera.alarm.ui.fragment.CustomVideoApplyDetailsFragment;
import com.elnera.alarm.ui.fragment.CustomVideoDitailsFragment;
import com.elnera.alarm.ui.fragment.CustomVideoMeFragmentPager;
import com.elnera.alarm.ui.fragment.CustomVideoSeekMeFragmentPager;
import com.elnera.alarm.ui.fragment.VideoPublishFragment;
import com.elnera.standin.ApiAs;
import com.qd.recorder.FFmpegRecorderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Custom videos asked of a user, one's own, and answering a request. */
public class CustomVideoJobsTest extends AppTest {

	/** From a user's home page, a custom video is asked for the least amount; the coins go. */
	@Test
	public void requestCustomVideoFromHomePage() throws Exception {
		// The maker is created as another user; the asker is the one logged in.
		int maker = otherUser("乙");
		MainUi2 main = startLoggedIn(newUser("甲"));
		final Activity home = start(new Intent(main, HomePageUi.class).putExtra("userID", maker));
		// The profile loads asynchronously, and the request button is used only once it is shown.
		waitUntil(() -> home.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.requestCustom).performClick();
		// requestCustom's intent is taken from the queue and started here.
		RequestCustomAlarmUi ask = start(nextStarted());
		assertEquals("乙", text(ask, R.id.uname));
		// The least amount is 500, and the amount field starts at it.
		assertEquals("最少500金币", text(ask, R.id.leastMoney));
		assertEquals("500", text(ask, R.id.money));
		((TextView) ask.findViewById(R.id.askforContent)).setText("唱首歌叫我起床");
		ask.findViewById(R.id.baseEnter).performClick();
		waitUntil(() -> ask.isFinishing());
		assertEquals("恭喜您,提交定制成功~", ShadowToast.getTextOfLatestToast());
		// The asker's 1000 coins (unchanged in the refused case below) drop by 500, both on the
		// server and in the login user.
		assertEquals(500, store.coins(myID()));
		assertEquals(500, AlarmApplication.getInstance().getLoginUser().getVip().getCurrency());
		// The newest request is still open, and the maker can fetch it with its content by record
		// id.
		long id = ApiAs.lastCustom();
		assertEquals(0, ApiAs.customState(id));
		String asked = ApiAs.call(maker, "custom/getCustomRequestByRcordID", Collections.singletonList("" + id));
		assertTrue(asked, asked.contains("\"content\":\"唱首歌叫我起床\""));
	}

	/** The checks before asking: a description, no more than the balance (else TicketUi), no less than the least amount; a refusal is told. */
	@Test
	public void requestCustomChecks() throws Exception {
		int maker = otherUser("乙");
		MainUi2 main = startLoggedIn(newUser("甲"));
		// Opened directly, with the maker's id, name and sex as extras.
		RequestCustomAlarmUi ask = start(new Intent(main, RequestCustomAlarmUi.class).putExtra("userId", maker)
				.putExtra("userName", "乙").putExtra("sex", 2));
		TextView money = (TextView) ask.findViewById(R.id.money);
		View send = ask.findViewById(R.id.baseEnter);

		// With no description the first check fails, before any amount is read.
		send.performClick();
		assertEquals("请输入您的求定制视频要求哦~", ShadowToast.getTextOfLatestToast());
		((TextView) ask.findViewById(R.id.askforContent)).setText("跳个舞");
		// 1001 is one more than the balance of 1000, so the recharge dialog appears, and its OK
		// opens TicketUi.
		money.setText("1001");
		send.performClick();
		assertEquals("金币不足，是否前往充值？", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		assertEquals(TicketUi.class.getName(), nextStarted().getComponent().getClassName());
		// 499 is within the balance but under the least amount of 500.
		money.setText("499");
		send.performClick();
		assertEquals("定制至少需要500金币", ShadowToast.getTextOfLatestToast());

		// the maker has blocked the asker: the server refuses, nothing is spent
		ApiAs.call(maker, "suggest/forbid", Collections.singletonList("" + myID()));
		// A valid 500 now, but the maker's block makes the server refuse it.
		money.setText("500");
		send.performClick();
		waitUntil(() -> "请求定制失败".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing is spent: 1000 remains in both places.
		assertEquals(1000, store.coins(myID()));
		assertEquals(1000, AlarmApplication.getInstance().getLoginUser().getVip().getCurrency());
	}

	/** My custom videos, from the account tab: the one made for me, deleted; the recommended users to ask. */
	@Test
	public void myCustomVideos() throws Exception {
		// The finished request exists before login, so the list has it on its first load.
		int maker = otherUser("乙");
		String email = newUser("甲");
		long id = madeFor(ApiAs.userID(email), maker);
		MainUi2 main = startLoggedIn(email);
		main.findViewById(R.id.getVideoCount).performClick();
		CustomVideosUi videos = start(nextStarted());
		final View mine = fragment(videos, CustomVideoMeFragmentPager.class).getView().findViewById(R.id.list);
		// The list fills asynchronously.
		waitUntil(() -> rows(mine) == 1);
		assertEquals("乙", text(row(mine, 0), R.id.name));
		// The asker's row shows the amount as 土豪值; the maker's side below shows it as 魅力值.
		assertEquals("土豪值+500", text(row(mine, 0), R.id.consumeCurrency));
		// The first click opens the row's operate layout holding the delete button.
		clickRow(mine, 0);
		assertEquals(View.VISIBLE, row(mine, 0).findViewById(R.id.operateLayout).getVisibility());
		row(mine, 0).findViewById(R.id.deleteBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> rows(mine) == 0);
		assertEquals("删除成功~", ShadowToast.getTextOfLatestToast());
		// List type 1 on the server is now empty for the asker.
		assertTrue(ApiAs.call(ApiAs.userID(email), "custom/getCustomVideoList", Arrays.asList("1", "1")).contains("\"videos\":[]"));
		assertEquals(2, ApiAs.customState(id)); // the maker keeps it

		// The recommended users' ask buttons open the request screen with that user's name and id.
		ViewGroup users = (ViewGroup) videos.findViewById(R.id.recommendUsers);
		assertTrue(users.getChildCount() > 0);
		users.getChildAt(0).findViewById(R.id.requestCustomBtn).performClick();
		Intent ask = nextStarted();
		assertEquals(RequestCustomAlarmUi.class.getName(), ask.getComponent().getClassName());
		assertEquals(text(users.getChildAt(0), R.id.name), ask.getStringExtra("userName"));
		assertTrue(ask.getIntExtra("userId", 0) > 0);
	}

	/** The maker's side of custom videos: "别人求我" lists the video made, its details, and its delete. */
	@Test
	public void customVideosMadeByMeDetailsAndDelete() throws Exception {
		int asker = otherUser("甲");
		String email = newUser("乙");
		madeFor(asker, ApiAs.userID(email));
		MainUi2 main = startLoggedIn(email);
		CustomVideosUi videos = start(new Intent(main, CustomVideosUi.class));
		// The "别人求我" pager lists the videos this user made for others.
		CustomVideoSeekMeFragmentPager pager = fragment(videos, CustomVideoSeekMeFragmentPager.class);
		final View made = pager.getView().findViewById(R.id.list);
		waitUntil(() -> rows(made) == 1);
		assertEquals("魅力值+500", text(row(made, 0), R.id.glamour));
		clickRow(made, 0);
		// The details intent is kept so its result can be handed back below.
		Intent open = nextStarted();
		CustomVideoDetailsUi details = start(open);
		final View page = fragment(details, CustomVideoDitailsFragment.class).getView();
		waitUntil(() -> text(page, R.id.content).equals("唱首歌"));
		assertEquals("甲", text(details, R.id.uname));
		// Seen by the maker, the title names the other party's requirement.
		assertEquals("Ta的要求", text(details, R.id.contentTitle));
		assertEquals("+500", text(details, R.id.tuhaovalue));
		details.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> details.isFinishing());
		// With the result returned, the list drops the deleted row.
		shadowOf(videos).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		assertEquals(0, rows(made));
		// List type 2 on the server is empty too.
		assertTrue(ApiAs.call(ApiAs.userID(email), "custom/getCustomVideoList", Arrays.asList("1", "2")).contains("\"videos\":[]"));
	}

	/** From the message tab's requests, the maker accepts by recording and publishing the video (status 2). */
	@Test
	public void answerCustomRequestByRecording() throws Exception {
		int asker = otherUser("甲");
		String email = newUser("乙");
		// ApiAs.call takes the caller's id, the path, the path values, then key and value pairs;
		// this request offers 600 coins.
		ApiAs.call(asker, "custom/askCustomRequest", Collections.<String>emptyList(), "desc", "唱首歌", "money", "600", "userID", "" + ApiAs.userID(email));
		long id = ApiAs.lastCustom();
		MainUi2 main = startLoggedIn(email);
		main.findViewById(R.id.customApplyLayout).performClick();
		CustomApplyUi apply = start(nextStarted());
		final View asked = fragment(apply, CustomApplyFragmentPager.class).getView().findViewById(R.id.list);
		waitUntil(() -> rows(asked) == 1);
		clickRow(asked, 0);
		HandleCustomVideoApplyUi handle = start(nextStarted());
		final View page = fragment(handle, CustomVideoApplyDetailsFragment.class).getView();
		waitUntil(() -> text(page, R.id.content).equals("唱首歌"));
		// The offered 600 is shown as the charm the maker would gain.
		assertEquals("接受定制可增加600魅力值", text(page, R.id.customInfo));
		assertEquals("72", text(page, R.id.days)); // hours left of the 3 days

		// Accepting opens the recorder for the answer video.
		page.findViewById(R.id.acceptCustom).performClick();
		Intent record = nextStarted();
		assertEquals(FFmpegRecorderActivity.class.getName(), record.getComponent().getClassName());
		Activity recorder = start(record);
		((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
		VideoPublishUi publish = start(nextStarted());
		// The recorder's result goes back to the request page, which then finishes.
		shadowOf(handle).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		assertTrue(handle.isFinishing()); // the request is answered once recorded; publishing goes on
		// addTheme opens a tag list; the first tag is picked.
		publish.findViewById(R.id.addTheme).performClick();
		ListView tags = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);
		((TextView) fragment(publish, VideoPublishFragment.class).getView().findViewById(R.id.content)).setText("给你唱");
		publish.findViewById(R.id.publishBtn).performClick();
		// Publishing continues in PublishingVideoUi; the request turns to state 2 once the upload
		// is done.
		assertEquals(PublishingVideoUi.class.getName(), nextStarted().getComponent().getClassName());
		waitUntil(() -> ApiAs.customState(id) == 2);
		String made = ApiAs.call(asker, "custom/getCustomVideoByRcordID", Collections.singletonList("" + id));
		// The made video carries a length of 3.
		assertTrue(made, made.contains("\"length\":3"));
	}

	/** The request states: a refusal needs a reason and gives the coins back; only an open request is answered; each state's text, for maker and asker. */
	@Test
	public void refuseCustomRequestAndItsStates() throws Exception {
		String askerEmail = newUser("甲"), email = newUser("乙");
		int asker = ApiAs.userID(askerEmail), me = ApiAs.userID(email);
		// The made request is older, so the refused one is the newest and appears first.
		long made = madeFor(asker, me);
		ApiAs.call(asker, "custom/askCustomRequest", Collections.<String>emptyList(), "desc", "跳舞", "money", "500", "userID", "" + me);
		long refused = ApiAs.lastCustom();
		MainUi2 main = startLoggedIn(email);
		CustomApplyUi apply = start(new Intent(main, CustomApplyUi.class));
		final View asked = fragment(apply, CustomApplyFragmentPager.class).getView().findViewById(R.id.list);
		waitUntil(() -> rows(asked) == 2);
		clickRow(asked, 0); // the newest: 跳舞
		Intent open = nextStarted();
		HandleCustomVideoApplyUi handle = start(open);
		View page = fragment(handle, CustomVideoApplyDetailsFragment.class).getView();
		waitUntil(() -> text(page, R.id.content).equals("跳舞"));
		page.findViewById(R.id.repulseCustom).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		((TextView) reason.findViewById(R.id.message)).setText("  ");
		reason.findViewById(R.id.ok_button).performClick();
		assertEquals("请输入拒绝理由~", ShadowToast.getTextOfLatestToast());
		assertTrue(reason.isShowing());
		((TextView) reason.findViewById(R.id.message)).setText("没空");
		reason.findViewById(R.id.ok_button).performClick();
		waitUntil(() -> handle.isFinishing());
		assertEquals("拒绝成功~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ApiAs.customState(refused));
		assertEquals(500, store.coins(asker)); // the refused 500 came back
		shadowOf(apply).receiveResult(open, Activity.RESULT_OK, shadowOf(handle).getResultIntent());
		// Handed back, the refusal drops that row from the list.
		assertEquals(1, rows(asked));

		// A request that expires while its page is open: the server takes no answer to it any more.
		ApiAs.call(asker, "custom/askCustomRequest", Collections.<String>emptyList(), "desc", "唱歌", "money", "500", "userID", "" + me);
		// The asker's coins: 1000 − 500 (made) − 500 + 500 (refused) = 500, and this request
		// spends 500 more.
		long late = ApiAs.lastCustom();
		// Opened directly as the maker (type 2) by record id.
		HandleCustomVideoApplyUi handle2 = start(new Intent(main, HandleCustomVideoApplyUi.class).putExtra("recordID", late).putExtra("type", 2));
		View page2 = fragment(handle2, CustomVideoApplyDetailsFragment.class).getView();
		waitUntil(() -> text(page2, R.id.content).equals("唱歌"));
		// ageCustom moves the request past its deadline while the page stays open.
		ApiAs.ageCustom(late, 4);
		page2.findViewById(R.id.repulseCustom).performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).setText("没空");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> "拒绝失败,请重试~".equals(ShadowToast.getTextOfLatestToast()));
		// The request is now expired (state 3), and the answer fails.
		assertEquals(3, ApiAs.customState(late));
		// Back to 500 after spending on the late request, so its 500 was refunded on expiry.
		assertEquals(500, store.coins(asker));

		// Each state as the maker (type 2) and then the asker (type 1) sees it.
		Object[][] states = { { refused, 2, "对方支付的500金币已退还", "已拒绝" }, { made, 2, "已增加500魅力值", null },
				{ late, 2, "对方支付的500金币已退还", "已过期" }, { refused, 1, "您支付的500金币已退还", "已拒绝" },
				{ made, 1, "已增加500土豪值", null }, { late, 1, "您支付的500金币已退还", "已过期" } };
		// Each row holds the record id, the viewer type, the info text, and a state title (null
		// when made); the maker's rows come first.
		for (Object[] st : states) {
			// From the fourth row on, the asker is the one logged in.
			if (st == states[3]) {
				main = startLoggedIn(askerEmail);
			}
			HandleCustomVideoApplyUi shown = start(new Intent(main, HandleCustomVideoApplyUi.class).putExtra("recordID", (Long) st[0])
					.putExtra("type", (Integer) st[1]));
			View p = fragment(shown, CustomVideoApplyDetailsFragment.class).getView();
			waitUntil(() -> text(p, R.id.customInfo).equals(st[2]));
			// A made request shows its done text in days; the others show their state in dayTitle.
			assertEquals(st[3] == null ? "已完成" : st[3], text(p, st[3] == null ? R.id.days : R.id.dayTitle));
			// The handle layout shows only for the maker, while accept stays hidden in every
			// state, since none is still open.
			assertEquals((Integer) st[1] == 2 ? View.VISIBLE : View.GONE, p.findViewById(R.id.handleLayout).getVisibility());
			assertEquals(View.GONE, p.findViewById(R.id.acceptCustom).getVisibility());
		}
	}

	/** A custom video asked by one user (500 coins, "唱首歌") and made by another; returns its record id. */
	private static long madeFor(int asker, int maker) {
		// Costs the asker 500 coins; the new request's id is read right after.
		ApiAs.call(asker, "custom/askCustomRequest", Collections.<String>emptyList(), "desc", "唱首歌", "money", "500", "userID", "" + maker);
		long id = ApiAs.lastCustom();
		// Status 2 with an image, a video and a length of 3 marks the request as made.
		ApiAs.call(maker, "custom/inspectCustomRequest", Collections.<String>emptyList(), "recordID", "" + id, "status", "2", "msg", "好的",
				"img", "a.jpg", "video", "a", "length", "3");
		return id;
	}
}
