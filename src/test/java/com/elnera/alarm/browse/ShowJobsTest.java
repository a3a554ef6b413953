/*
 * Drives the show detail screen under Robolectric. Each test creates users and shows on the server
 * through AsUser, starts the screen with open, then taps its views and checks both what the screen
 * shows and what the server now holds. Server round trips finish later, so checks of toasts,
 * labels and counts that follow a request go through waitUntil. Refusals made on the device, such
 * as an empty comment or a tap on one's own show, are asserted straight after the tap. Toasts are
 * read as ShadowToast's latest one, so each waitForToast has to follow the action that raises it.
 */
package com.elnera.alarm.browse;

import static com.elnera.alarm.browse.FeedJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elnera.alarm.AppTest;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.standin.AsUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** A show's detail screen (LimitShowBrowserUi), opened by key as the feed's ticker opens it. */
public class ShowJobsTest extends AppTest {

	/** A video selfie is downloaded from storage and played; a like, a comment and a reply reach the server. */
	@Test
	public void videoShowPlaysAndTakesALikeACommentAndAReply() throws Exception {
		// A fixed seed gives the same 150,000 random bytes on every run, so the byte-for-byte
		// comparison below proves the played file is exactly the uploaded clip.
		byte[] video = new byte[150_000];
		new Random(7).nextBytes(video);
		String bob = newUser("bob");
		String key = AsUser.publish(bob, "my clip", 1, video);
		// Bob's own comment exists before amy opens the show, so her comment later makes two rows:
		// hers at index 0 and this one at index 1.
		AsUser.call(bob, "selfie/replypost?uid=0&paramKey=" + key + "&content=hi&appID=SCREECH");
		String amy = newUser("amy");
		startLoggedIn(amy);
		final LimitShowBrowserUi ui = open(key, Constant.DETAILS_TYPE_SELFIE, AsUser.id(bob));
		// The content label filling in shows that the detail request has returned, so the taps
		// below act on a loaded show.
		waitUntil(() -> "my clip".equals(label(ui, R.id.contentText)));

		final VideoView player = (VideoView) ui.findViewById(R.id.videoView);
		waitUntil(() -> shadowOf(player).getVideoPath() != null);
		// The player is handed a local file path, so the clip must have been downloaded in full
		// before it plays.
		assertArrayEquals(video, Files.readAllBytes(new File(shadowOf(player).getVideoPath()).toPath()));

		ui.findViewById(R.id.praiseTitle).performClick();
		waitForToast(text(R.string.praise_success_title));
		// The praise label doubles as the like counter, so after the first like it reads 1.
		assertEquals("1", label(ui, R.id.praiseTitle));

		ui.findViewById(R.id.replyBtn).performClick();
		send(ui, "nice");
		waitForToast("评论发送成功~");
		// A newly sent comment is put at the top of the list.
		assertEquals("nice", label(replies(ui).getChildAt(0), R.id.contentTextView));

		// a tap on bob's comment answers him
		final ViewGroup replies = replies(ui);
		// Waiting for both rows makes sure that index 1 is bob's comment before it is tapped.
		waitUntil(() -> replies.getChildCount() == 2);
		replies.getChildAt(1).performClick();
		// Tapping a comment turns the input's hint to its author, and the next send becomes a
		// reply to him.
		assertEquals("回复bob:", ((EditText) ui.findViewById(R.id.replyEditText)).getHint().toString());
		send(ui, "thanks");
		waitForToast("回复成功~");
		// The server lists newest first: amy's reply, then her comment, then bob's comment.
		JSONArray server = JSON.parseObject(AsUser.call(amy, "selfie/queryreply/" + key + "/1/SCREECH")).getJSONArray("replys");
		assertEquals("thanks", server.getJSONObject(0).getString("content"));
		assertEquals(AsUser.id(bob), server.getJSONObject(0).getJSONObject("toUser").getIntValue("userID"));
		assertEquals("nice", server.getJSONObject(1).getString("content"));
		// A plain comment is addressed to user 0, while the reply above names bob.
		assertEquals(0, server.getJSONObject(1).getJSONObject("toUser").getIntValue("userID"));
		assertTrue(AsUser.call(amy, "video/querypraise/" + key + "/1/0/SCREECH").contains("\"userID\":" + AsUser.id(amy)));
	}

	/** Comments come in pages of ten: a full page offers more, a short one is the last. */
	@Test
	public void commentsComeInPagesOfTen() throws Exception {
		String bob = newUser("bob");
		String key = AsUser.publish(bob, "photo", 1, null);
		// Eleven comments, c1 first and c11 last, are one more than a page holds.
		for (int i = 1; i <= 11; i++) {
			AsUser.call(bob, "selfie/replypost?uid=0&paramKey=" + key + "&content=c" + i + "&appID=SCREECH");
		}
		startLoggedIn(newUser("amy"));
		final LimitShowBrowserUi ui = open(key, Constant.DETAILS_TYPE_SELFIE, AsUser.id(bob));
		waitUntil(() -> replies(ui).getChildCount() == 10);
		// The first page holds the ten newest, from c11 down to c2.
		assertEquals("c11", label(replies(ui).getChildAt(0), R.id.contentTextView));
		View more = ui.findViewById(R.id.replyLoadMoreBtn);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitUntil(() -> replies(ui).getChildCount() == 11);
		// The second page is appended below the first, so c1 becomes the eleventh row.
		assertEquals("c1", label(replies(ui).getChildAt(10), R.id.contentTextView));
		// That page held one comment, fewer than ten, so load-more is hidden.
		assertEquals(View.GONE, more.getVisibility());
	}

	/** An empty comment is refused at once; the server's 53 (muted, for good or for a time) and 80 (blacklisted) are told. */
	@Test
	public void commentRefusals() throws Exception {
		String bob = newUser("bob");
		String key = AsUser.publish(bob, "photo", 1, null);
		String amy = newUser("amy");
		startLoggedIn(amy);
		LimitShowBrowserUi ui = open(key, Constant.DETAILS_TYPE_SELFIE, AsUser.id(bob));
		waitUntil(() -> "photo".equals(label(ui, R.id.contentText)));
		ui.findViewById(R.id.replyBtn).performClick();

		// Two spaces count as empty; the refusal comes without a server call, so the toast is
		// checked at once.
		send(ui, "  ");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

		// A mute ending at Long.MAX_VALUE gets the permanent-mute message.
		store.mute(AsUser.id(amy), Long.MAX_VALUE);
		send(ui, "one");
		waitForToast("评论失败，您被永久禁言了!");
		store.mute(AsUser.id(amy), System.currentTimeMillis() + 3_600_000L);
		send(ui, "two");
		// A mute ending an hour from now gets the timed message, whose text after the newline
		// varies, so only its prefix is checked.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("评论失败，您被禁言了!\n"));
		// An end time of 0 lifts the mute, so the next refusal can come only from the blacklist.
		store.mute(AsUser.id(amy), 0);

		AsUser.call(bob, "suggest/forbid/" + AsUser.id(amy) + "/SCREECH");
		send(ui, "three");
		waitForToast("您已经被对方加入黑名单，不能进行评论哦~");
		// None of the three refused comments reached the server: its reply list has no content
		// field at all.
		assertFalse(AsUser.call(amy, "selfie/queryreply/" + key + "/1/SCREECH").contains("\"content\""));
	}

	/** A second like is refused (44); a show deleted meanwhile says so (29) and its dialog leaves the screen. */
	@Test
	public void likedAgainAndGoneShows() throws Exception {
		String bob = newUser("bob");
		String key = AsUser.publish(bob, "photo", 1, null);
		String amy = newUser("amy");
		startLoggedIn(amy);
		// Amy likes the show through the API before opening it, so the tap below is a second like.
		AsUser.call(amy, "selfie/praise/" + key + "/" + AsUser.id(bob) + "/SCREECH");
		LimitShowBrowserUi ui = open(key, Constant.DETAILS_TYPE_SELFIE, AsUser.id(bob));
		waitUntil(() -> "photo".equals(label(ui, R.id.contentText)));
		ui.findViewById(R.id.praiseTitle).performClick();
		waitForToast(text(R.string.already_praise_title));

		AsUser.call(bob, "selfie/delShare/" + key + "/SCREECH");
		// A new screen is opened, because the first one had already loaded the show before it was
		// deleted.
		final LimitShowBrowserUi gone = open(key, Constant.DETAILS_TYPE_SELFIE, AsUser.id(bob));
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
				&& "该条数据已经不存在了哦~".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		// Pressing OK on the not-found dialog finishes the screen.
		assertTrue(gone.isFinishing());
	}

	/**
	 * Follow and unfollow (a show of someone already followed starts as followed); gift, custom request and
	 * chat go to their screens; on one's own photo show, none of them.
	 */
	@Test
	public void followGiftCustomAndChatButNotOnOnesOwnPhoto() throws Exception {
		String bob = newUser("bob");
		int bobID = AsUser.id(bob);
		String key = AsUser.publish(bob, "bob's", 1, null);
		String amy = newUser("amy");
		String mine = AsUser.publish(amy, "amy's", 1, null);
		startLoggedIn(amy);
		AsUser.call(amy, "user/addfriend/" + bobID + "/SCREECH");
		final LimitShowBrowserUi ui = open(key, Constant.DETAILS_TYPE_SELFIE, bobID);
		waitUntil(() -> "bob's".equals(label(ui, R.id.contentText)));

		// Amy followed bob before opening, so the button starts with the unfollow label.
		assertEquals("取消关注", label(ui, R.id.attention));
		// cancelling the unfollow (its button, or back) leaves the button as it was
		ui.findViewById(R.id.attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertEquals("取消关注", label(ui, R.id.attention));
		assertTrue(ui.findViewById(R.id.attention).isClickable());
		ui.findViewById(R.id.attention).performClick();
		// Back dismisses the confirm dialog like cancel; this case waits until the label and
		// clickability settle.
		ShadowDialog.getLatestDialog().onBackPressed();
		waitUntil(() -> "取消关注".equals(label(ui, R.id.attention)) && ui.findViewById(R.id.attention).isClickable());
		ui.findViewById(R.id.attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> "关注".equals(label(ui, R.id.attention)));
		// A concernState of 0 confirms that the unfollow reached the server.
		assertTrue(AsUser.call(amy, "user/getUser/" + bobID + "/SCREECH").contains("\"concernState\":0"));
		// Following asks for no confirmation, unlike unfollowing.
		ui.findViewById(R.id.attention).performClick();
		waitForToast(text(R.string.add_attention_success_title));
		assertEquals("取消关注", label(ui, R.id.attention));
		assertTrue(AsUser.call(amy, "user/getUser/" + bobID + "/SCREECH").contains("\"concernState\":1"));

		// praiseBtn leads to the gift screen and giftBtn to the custom request screen. Each passes
		// bob's ID under its own extra key: userID, userId and keyID.
		ui.findViewById(R.id.praiseBtn).performClick();
		Intent next = nextStarted();
		assertEquals(BuyGiftUi.class.getName(), next.getComponent().getClassName());
		assertEquals(bobID, next.getIntExtra("userID", 0));
		ui.findViewById(R.id.giftBtn).performClick();
		next = nextStarted();
		assertEquals(RequestCustomAlarmUi.class.getName(), next.getComponent().getClassName());
		assertEquals(bobID, next.getIntExtra("userId", 0));
		ui.findViewById(R.id.messageTa).performClick();
		next = nextStarted();
		assertEquals(MessageUi.class.getName(), next.getComponent().getClassName());
		assertEquals(bobID, next.getIntExtra("keyID", 0));

		final LimitShowBrowserUi own = open(mine, Constant.DETAILS_TYPE_SELFIE, AsUser.id(amy));
		waitUntil(() -> "amy's".equals(label(own, R.id.contentText)));
		final ImageView photo = (ImageView) own.findViewById(R.id.contentImage);
		// the photo (one pixel) comes from storage
		waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 1);
		own.findViewById(R.id.attention).performClick();
		// On one's own show, each of the four buttons is refused with a toast before any request,
		// so the toasts are asserted at once.
		assertEquals("自己不能关注自己哦~", ShadowToast.getTextOfLatestToast());
		own.findViewById(R.id.praiseBtn).performClick();
		assertEquals(text(R.string.self_cannot_givegift_self_hint_title), ShadowToast.getTextOfLatestToast());
		own.findViewById(R.id.giftBtn).performClick();
		assertEquals(text(R.string.self_cannot_custom_self_hint_title), ShadowToast.getTextOfLatestToast());
		own.findViewById(R.id.messageTa).performClick();
		assertEquals(text(R.string.self_cannot_message_self_hint_title), ShadowToast.getTextOfLatestToast());
		// No screen was started by the taps on the own show.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** An alarm video is favoured and unfavoured, reported with a reason, and shared for the task reward. */
	@Test
	public void favouriteReportAndShare() throws Exception {
		String bob = newUser("bob");
		String key = AsUser.publish(bob, "alarm clip", 0, new byte[] { 1, 2, 3, 4 });
		String amy = newUser("amy");
		startLoggedIn(amy);
		final LimitShowBrowserUi ui = open(key, Constant.DETAILS_TYPE_ALARM_VIDEO, AsUser.id(bob));
		waitUntil(() -> "alarm clip".equals(label(ui, R.id.contentText)));

		ui.findViewById(R.id.favorite).performClick();
		waitForToast(text(R.string.favorite_success));
		// collected returns raw JSON text, so this is a substring match on the key.
		assertTrue(collected(amy).contains(key));
		ui.findViewById(R.id.favorite).performClick();
		waitForToast(text(R.string.de_favorite_success));
		assertFalse(collected(amy).contains(key));

		ui.findViewById(R.id.baseEnter).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the menu leads to the list of six reasons; picking index 2 is recorded
		// on the server as reason 2.
		shadowOf(choose).clickOnItem(0);
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, reasons.getListView().getAdapter().getCount());
		shadowOf(reasons).clickOnItem(2);
		waitForToast("举报成功");
		assertTrue(AsUser.reports().contains("show " + key + " reason 2 by " + AsUser.id(amy)));

		// Experience is read before sharing so that the reward shows as a difference of exactly
		// 10.
		int exp = AsUser.exp(amy);
		ui.findViewById(R.id.forward).performClick();
		waitForToast("分享成功");
		waitUntil(() -> AsUser.exp(amy) == exp + 10);
	}

	// ---- helpers ----

	/** Opens a show by key as the feed's ticker does. */
	private static LimitShowBrowserUi open(String key, int type, int userID) {
		// The screen reads the show's key, its type (selfie or alarm video) and the owner's ID
		// from these three extras.
		Bundle extras = new Bundle();
		extras.putString("key", key);
		extras.putInt("type", type);
		extras.putInt("userID", userID);
		return start(new Intent(RuntimeEnvironment.getApplication(), LimitShowBrowserUi.class).putExtras(extras));
	}

	/**
	 * Searches the whole window from its decor view, including views outside the content layout.
	 */
	private static String label(Activity a, int id) {
		return FeedJobsTest.label(a.getWindow().getDecorView(), id);
	}

	private static String label(View v, int id) {
		return FeedJobsTest.label(v, id);
	}

	/** The videos the user has favoured, as the server keeps them. */
	private static String collected(String email) throws Exception {
		// Returns the server's videos field as unparsed JSON text.
		return JSON.parseObject(AsUser.call(email, "video/getCollectVideoList/1/SCREECH")).getString("videos");
	}

	private static ViewGroup replies(LimitShowBrowserUi ui) {
		return (ViewGroup) ui.findViewById(R.id.replyContentLayout);
	}

	private static void send(LimitShowBrowserUi ui, String comment) {
		((EditText) ui.findViewById(R.id.replyEditText)).setText(comment);
		ui.findViewById(R.id.replySendBtn).performClick();
	}

	private static void waitForToast(final String text) {
		// Compares the whole text of the latest toast, so an earlier toast with the same text
		// would also satisfy the wait.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
