package com.elnera.alarm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elnera.alarm.R;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.NewDynamicInfo;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.socket.MessageMinaServer;
import com.elnera.alarm.socket.MessageServer;
import com.elnera.alarm.ui.activity.CustomApplyUi;
import com.elnera.alarm.ui.activity.CustomVideosUi;
import com.elnera.alarm.ui.activity.HandleCustomVideoApplyUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.activity.NewDynamicUi;
import com.elnera.alarm.ui.activity.NewReplyUi;
import com.elnera.alarm.ui.activity.ReplyLimitShowUi;
import com.elnera.alarm.ui.activity.SysNoticeMsgUi;
import com.elnera.alarm.ui.activity.WelcomeUi;
import com.elnera.alarm.ui.view.MyMediaPlayer;
import com.elnera.standin.ApiAs;
import com.elnera.standin.SocialPeek;
import com.qd.recorder.FFmpegRecorderActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The message tab, chat, blocking, system notices, new dynamics and replies. */
public class MessagingJobsTest extends SocialTest {

	private ServiceController<MessageServer> chatService;
	private ActivityController<MainUi2> mainController;

	/** The system stops the chat service (and its socket) when the app is gone. */
	@After
	public void stopChatService() {
		if (chatService != null) {
			chatService.destroy();
		}
	}

	/** Starts the app logged in, then runs the chat service it asked for until its socket is logged in. */
	private MainUi2 startConnected(String email) throws Exception {
		skipGuide();
		saveLogin(email);
		Robolectric.buildActivity(WelcomeUi.class).setup();
		mainController = Robolectric.buildActivity(MainUi2.class, nextStarted()).setup();
		MainUi2 main = mainController.get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageServer.class.getName(), service.getComponent().getClassName());
		chatService = Robolectric.buildService(MessageServer.class, service).create().startCommand(0, 1);
		waitUntil(() -> MessageMinaServer.isSocketConn && SocialPeek.online(myID()));
		return main;
	}

	/** Waits (running the app) for the next frame of this msgID that the other user's client gets. */
	private static String receive(SocialPeek.Client peer, int msgID) {
		String[] frame = new String[1];
		waitUntil(() -> (frame[0] = peer.poll(msgID)) != null);
		return frame[0];
	}

	/** The other user's chat client, logged in. */
	private static SocialPeek.Client peer(int userID) throws Exception {
		SocialPeek.Client peer = new SocialPeek.Client(userID, "secret1");
		receive(peer, 201);
		return peer;
	}

	private static String msgOf(String frame) {
		return JSON.parseObject(frame).getJSONObject("data").getString("msg");
	}

	private static MessageInfoService msgs() {
		return MessageInfoService.getInstance();
	}

	/** A 202 text message as a chat client sends it. */
	private static String text(int to, String msg) {
		return new JSONObject().fluentPut("msgID", 202).fluentPut("toUserID", to).fluentPut("type", 1)
				.fluentPut("isPay", 0).fluentPut("data", new JSONObject().fluentPut("msg", msg)).toJSONString();
	}

	/** 24: a message from another user shows as a conversation with its unread count and on MainUi2's badge; it and the custom applies open; replies to my show and likes count as new replies and new dynamics until their screens open. */
	@Test
	public void messageTab() throws Exception {
		int peerID = otherUser("小红");
		MainUi2 main = startConnected(newUser("我"));
		try (SocialPeek.Client peer = peer(peerID)) {
			peer.send(text(myID(), "你好"));
			peer.send(text(myID(), "在吗"));
		}
		ListView list = (ListView) main.findViewById(R.id.msgUserListView);
		waitUntil(() -> list.getAdapter().getCount() == 1 && "2".equals(text(row(list, 0), R.id.unReadCount)));
		assertEquals("小红", text(row(list, 0), R.id.name));
		assertEquals("在吗", text(row(list, 0), R.id.lastMsg));
		TextView badge = (TextView) main.findViewById(R.id.msg_count);
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

		click(list, 0);
		Intent chat = started(MessageUi.class);
		assertEquals(peerID, chat.getIntExtra("keyID", 0));
		main.findViewById(R.id.customApplyLayout).performClick();
		started(CustomApplyUi.class);
		mainController.pause().resume();
		waitUntil(() -> badge.getVisibility() == View.GONE && row(list, 0).findViewById(R.id.unReadCount).getVisibility() == View.GONE);

		String key = SocialPeek.addShow(myID());
		ApiAs.call(peerID, "selfie/replypost", Collections.<String>emptyList(), "paramKey", key, "content", "好看");
		ApiAs.call(peerID, "selfie/replypost", Collections.<String>emptyList(), "paramKey", key, "content", "真好看");
		ApiAs.call(peerID, "selfie/praise", Collections.singletonList(key));
		// the badge: 3 unread notices, 2 new replies, 1 new dynamic
		waitUntil(() -> "2".equals(text(main, R.id.newReplyCount)) && "1".equals(text(main, R.id.newDynamicCount))
				&& "6".equals(badge.getText().toString()));
		main.findViewById(R.id.newReplyLayout).performClick();
		started(NewReplyUi.class);
		mainController.pause().resume();
		waitUntil(() -> main.findViewById(R.id.newReplyCount).getVisibility() == View.GONE && "4".equals(badge.getText().toString()));
		main.findViewById(R.id.newDynamicLayout).performClick();
		started(NewDynamicUi.class);
		mainController.pause().resume();
		waitUntil(() -> main.findViewById(R.id.newDynamicCount).getVisibility() == View.GONE && "3".equals(badge.getText().toString()));
	}

	/** Opens the chat with a user the app's way: the user's homepage, then its chat button. */
	private static MessageUi openChat(Activity from, int userID) {
		homePage(from, userID).findViewById(R.id.messageTa).performClick();
		return start(started(MessageUi.class));
	}

	/** The chat's rows (its list's items after the header). */
	private static List<String> chatTexts(MessageUi chat) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		List<String> texts = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			texts.add(text(row(list, i), R.id.contentTextView));
		}
		return texts;
	}

	private static void send(MessageUi chat, String text) {
		((EditText) chat.findViewById(R.id.message)).setText(text);
		chat.findViewById(R.id.rightBtn).performClick();
	}

	/** 25: text goes over the app's socket to the other user; the other's reply shows on the open chat; both are stored. */
	@Test
	public void chatBothWays() throws Exception {
		int peerID = otherUser("小红");
		MainUi2 main = startConnected(newUser("我"));
		MessageUi chat = openChat(main, peerID);
		try (SocialPeek.Client peer = peer(peerID)) {
			send(chat, "你好");
			JSONObject got = JSON.parseObject(receive(peer, 202));
			assertEquals("你好", got.getJSONObject("data").getString("msg"));
			assertEquals(myID(), got.getJSONObject("fromUser").getIntValue("userID"));

			peer.send(text(myID(), "收到"));
			waitUntil(() -> chatTexts(chat).equals(Arrays.asList("你好", "收到")));
		}
		List<ChatMessageInfo> stored = msgs().getMsgAll(peerID, 0, 20, false);
		assertEquals(2, stored.size());
		assertEquals("OUT", stored.get(0).getFrom());
		assertEquals("IN", stored.get(1).getFrom());
		assertEquals(0, msgs().countUnReadMsg());
	}

	private static int faceSpans(MessageUi chat, int item) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		CharSequence t = ((TextView) row(list, list.getHeaderViewsCount() + item).findViewById(R.id.contentTextView)).getText();
		return ((Spanned) t).getSpans(0, t.length(), ImageSpan.class).length;
	}

	/** 25: text is 1-250 characters; faces go in from the panel (the second group at once) and show as pictures, as iOS emoji do. */
	@Test
	public void chatTextAndFaces() throws Exception {
		int peerID = otherUser("小红");
		MainUi2 main = startConnected(newUser("我"));
		MessageUi chat = openChat(main, peerID);
		try (SocialPeek.Client peer = peer(peerID)) {
			send(chat, "   ");
			assertEquals("输入的范围只能是0-250个字", ShadowToast.getTextOfLatestToast());
			char[] big = new char[251];
			Arrays.fill(big, '长');
			send(chat, new String(big));
			assertEquals(0, chatTexts(chat).size());
			send(chat, new String(big, 0, 250));
			assertEquals(250, msgOf(receive(peer, 202)).length());

			chat.findViewById(R.id.switch_keyboard_btn).performClick();
			GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.ScrollLayoutTest)).getChildAt(0);
			faces.performItemClick(null, 0, 0);
			assertEquals("[白眼]", ((EditText) chat.findViewById(R.id.message)).getText().toString());
			chat.findViewById(R.id.rightBtn).performClick();
			assertEquals("[白眼]", msgOf(receive(peer, 202)));
			((RadioGroup) chat.findViewById(R.id.bottomFaceTabGroup)).check(R.id.secondFaceTab);
			((GridView) ((ViewGroup) chat.findViewById(R.id.ScrollLayoutTest)).getChildAt(0)).performItemClick(null, 0, 0);
			assertEquals("[表情-美羊-冷酷]", msgOf(receive(peer, 202)));

			peer.send(text(myID(), "[e]1f339[/e]"));
			waitUntil(() -> chatTexts(chat).size() == 4);
		}
		assertEquals(1, faceSpans(chat, 1));
		assertEquals(1, faceSpans(chat, 3));
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** 25: voice (too short refused), a photo from the gallery and a recorded video go to storage, then to the other user. */
	@Test
	@Config(shadows = WritingMediaRecorder.class)
	public void chatVoicePhotoVideo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		int peerID = otherUser("小红");
		MainUi2 main = startConnected(newUser("我"));
		MessageUi chat = openChat(main, peerID);
		try (SocialPeek.Client peer = peer(peerID)) {
			chat.findViewById(R.id.rightBtn).performClick();
			View hold = chat.findViewById(R.id.chat_torecord_btn);
			touch(hold, MotionEvent.ACTION_DOWN);
			touch(hold, MotionEvent.ACTION_UP);
			assertEquals("录音时间太短，请重录", ShadowToast.getTextOfLatestToast());
			touch(hold, MotionEvent.ACTION_DOWN);
			Thread.sleep(1100); // the recorder times the recording by the clock
			touch(hold, MotionEvent.ACTION_UP);
			JSONObject voice = JSON.parseObject(receive(peer, 202)).getJSONObject("data");
			assertEquals(4, voice.getIntValue("length"));
			assertTrue(SocialPeek.hasFile("/screech/chat/" + myID() + "/" + voice.getString("voice")));
			// a tap on the voice plays it, a second stops it, a third plays it again
			View bubble = chatRow(chat, 0).findViewById(R.id.outLayout);
			bubble.performClick();
			assertTrue(MyMediaPlayer.getInstence().isPlaying());
			bubble.performClick();
			assertFalse(MyMediaPlayer.getInstence().isPlaying());
			bubble.performClick();
			assertTrue(MyMediaPlayer.getInstence().isPlaying());

			chat.findViewById(R.id.chat_pic_btn).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.picView).performClick();
			Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
			Photos.writeJpeg(picked.getPath());
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			JSONObject photo = JSON.parseObject(receive(peer, 202));
			assertEquals(2, photo.getIntValue("type"));
			assertTrue(SocialPeek.hasFile("/screech/chat/" + myID() + "/" + photo.getJSONObject("data").getString("img")));

			chat.findViewById(R.id.videoBtn).performClick();
			Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			FFmpegRecorderActivity recorder = Robolectric.buildActivity(FFmpegRecorderActivity.class, record).setup().get();
			((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
			shadowOf(chat).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
			JSONObject video = JSON.parseObject(receive(peer, 202));
			assertEquals(12, video.getIntValue("type"));
			assertTrue(SocialPeek.hasFile("/screech/" + video.getJSONObject("data").getString("video")));
			assertTrue(SocialPeek.hasFile("/screech/" + video.getJSONObject("data").getString("img")));
		}
		assertEquals(3, msgs().getMsgAll(peerID, 0, 20, false).size());
	}

	private static View chatRow(MessageUi chat, int item) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		return row(list, list.getHeaderViewsCount() + item);
	}

	/** Long-presses a chat row and picks an item of its menu (copy / delete). */
	private static void longPressPick(MessageUi chat, int item, String pick) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		int position = list.getHeaderViewsCount() + item;
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(pick));
	}

	/** 25: a message sent while the socket is down is marked failed and resent from its row; copy and delete from the long-press menu. */
	@Test
	public void chatResendCopyDelete() throws Exception {
		int peerID = otherUser("小红");
		MainUi2 main = startConnected(newUser("我"));
		MessageUi chat = openChat(main, peerID);
		chatService.destroy();
		send(chat, "重要的话");
		waitUntil(() -> chatRow(chat, 0).findViewById(R.id.sendPicError).getVisibility() == View.VISIBLE);
		assertEquals(1, msgs().getMsgAll(peerID, 0, 20, false).get(0).getSendState());

		chatService = Robolectric.buildService(MessageServer.class).create().startCommand(0, 2);
		waitUntil(() -> MessageMinaServer.isSocketConn && SocialPeek.online(myID()));
		try (SocialPeek.Client peer = peer(peerID)) {
			chatRow(chat, 0).findViewById(R.id.sendPicError).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
			assertEquals("重要的话", msgOf(receive(peer, 202)));
		}
		waitUntil(() -> chatRow(chat, 0).findViewById(R.id.sendPicError).getVisibility() == View.GONE);
		assertEquals(0, msgs().getMsgAll(peerID, 0, 20, false).get(0).getSendState());

		longPressPick(chat, 0, "复制");
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("重要的话", clipboard.getText().toString());
		longPressPick(chat, 0, "删除");
		assertEquals(0, chatTexts(chat).size());
		assertEquals(0, msgs().getMsgAll(peerID, 0, 20, false).size());
	}

	/** 25: the chat shows the last 20 stored messages, older ones on a pull down; the keyboard opening scrolls to the last. */
	@Test
	public void chatHistoryAndKeyboard() throws Exception {
		int peerID = otherUser("小红");
		MainUi2 main = startConnected(newUser("我"));
		try (SocialPeek.Client peer = peer(peerID)) {
			for (int i = 0; i < 25; i++) {
				peer.send(text(myID(), "m" + i));
			}
			waitUntil(() -> msgs().countUnReadMsgByToUserID(String.valueOf(peerID)) == 25);
		}
		MessageUi chat = openChat(main, peerID);
		waitUntil(() -> chatTexts(chat).size() == 20);
		assertEquals("m5", chatTexts(chat).get(0));
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		Gestures.pullDown(list);
		waitUntil(() -> chatTexts(chat).size() == 25);
		assertEquals("m0", chatTexts(chat).get(0));

		list.setSelection(0);
		View mainView = chat.findViewById(R.id.mainView);
		Gestures.relayout(mainView, mainView.getWidth(), mainView.getHeight() / 2);
		Gestures.relayout(list, list.getWidth(), list.getHeight());
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
	}

	private static void pickItem(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** 26: block the other user from the chat (kept on the server and in the user's blackList), unblock on a later chat, report with a reason. */
	@Test
	public void blockAndReportFromChat() throws Exception {
		int peerID = otherUser("骚扰者");
		MainUi2 main = startConnected(newUser("我"));
		MessageUi chat = openChat(main, peerID);
		chat.findViewById(R.id.baseEnter).performClick();
		pickItem(0);
		waitUntil(() -> SocialPeek.blackList(myID()).contains(peerID));
		chat.finish();

		MessageUi again = openChat(main, peerID);
		again.findViewById(R.id.baseEnter).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("对方在你的黑名单中，是否移出？", text(ask.getWindow().getDecorView(), R.id.message));
		ask.findViewById(R.id.ok_button).performClick();
		waitUntil(() -> SocialPeek.blackList(myID()).isEmpty());

		again.findViewById(R.id.baseEnter).performClick();
		pickItem(1);
		pickItem(2);
		waitUntil(() -> SocialPeek.blackList(myID()).contains(peerID));
		assertEquals("user " + peerID + " type 3 by " + myID(), SocialPeek.reports().get(SocialPeek.reports().size() - 1));
	}

	/** 26: the blackList comes with the login: a user blocked on the server shows as blocked in the chat. */
	@Test
	public void blackListFromLogin() throws Exception {
		int peerID = otherUser("骚扰者");
		String email = newUser("我");
		SocialPeek.block(email, peerID);
		openChat(startConnected(email), peerID).findViewById(R.id.baseEnter).performClick();
		assertEquals("对方在你的黑名单中，是否移出？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
	}

	/** The system notice of this type in the open notices list, as a tap on its row. */
	private static void clickNotice(ListView list, int type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SystemNoticeMessageInfo && ((SystemNoticeMessageInfo) item).type == type) {
				click(list, i);
				return;
			}
		}
		throw new AssertionError("no notice of type " + type);
	}

	/** 27: 203 notices are stored as the system conversation; its screen lists them, type 5 and 3 open their screens, a live one joins the open list. */
	@Test
	public void systemNotices() throws Exception {
		MainUi2 main = startConnected(newUser("我"));
		SocialPeek.notice(myID(), 5, "{userID:1,uname:'小红',img:'',sex:2,msg:'小红向你求定制',recordID:'77'}");
		SocialPeek.notice(myID(), 3, "{state:1,val:'',userID:1,uname:'小红',img:'',sex:2,msg:'定制视频完成了',recordID:'78'}");
		SocialPeek.notice(myID(), 8, "{msg:'小红评论了你的晒美图'}");
		ListView conversations = (ListView) main.findViewById(R.id.msgUserListView);
		waitUntil(() -> conversations.getAdapter().getCount() == 1 && "3".equals(text(row(conversations, 0), R.id.unReadCount)));
		assertEquals("1", text(main.findViewById(R.id.customApplyLayout), R.id.customApplyCount));

		click(conversations, 0);
		Intent open = started(SysNoticeMsgUi.class);
		SysNoticeMsgUi notices = start(open);
		ListView list = (ListView) notices.findViewById(R.id.formclient_listview);
		waitUntil(() -> items(list) == 3);
		clickNotice(list, 5);
		Intent apply = started(HandleCustomVideoApplyUi.class);
		assertEquals(77L, apply.getLongExtra("recordID", 0));
		clickNotice(list, 3);
		started(CustomVideosUi.class);

		SocialPeek.notice(myID(), 4, "{msg:'小红送给你玫瑰'}");
		waitUntil(() -> items(list) == 4);
		assertEquals(0, msgs().countUnReadMsg());
	}

	/** Taps the first item of the list whose model passes the test. */
	private static void clickItem(ListView list, java.util.function.Predicate<Object> which) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) != null && which.test(list.getAdapter().getItem(i))) {
				click(list, i);
				return;
			}
		}
		throw new AssertionError("no such item");
	}

	/** 28: new dynamics (GET_NEW_DYNAMIC_LIST) from the message tab: a followed user's show opens it, a gift opens the giver's page. */
	@Test
	public void newDynamics() throws Exception {
		int star = otherUser("明星");
		int giver = otherUser("送礼人");
		String key = SocialPeek.addShow(star);
		MainUi2 main = startConnected(newUser("我"));
		SocialPeek.follow(myID(), star);
		SocialPeek.addGift(giver, myID(), 1);
		main.findViewById(R.id.newDynamicLayout).performClick();
		NewDynamicUi ui = start(started(NewDynamicUi.class));
		ListView list = (ListView) ui.findViewById(R.id.listView);
		waitUntil(() -> items(list) == 2);
		clickItem(list, item -> ((NewDynamicInfo) item).type == 2);
		Intent show = started(LimitShowBrowserUi.class);
		assertEquals(key, show.getStringExtra("key"));
		clickItem(list, item -> ((NewDynamicInfo) item).type == 4);
		Intent page = started(HomePageUi.class);
		assertEquals(giver, page.getIntExtra("userID", 0));
	}

	/** 29: new replies (GET_NEW_REPLY_LIST) from the message tab; answering one in ReplyLimitShowUi, where an empty reply is refused. */
	@Test
	public void newRepliesAndAnswer() throws Exception {
		int fan = otherUser("粉丝");
		MainUi2 main = startConnected(newUser("我"));
		String key = SocialPeek.addShow(myID());
		SocialPeek.addReply(key, fan, 0, "好看");
		main.findViewById(R.id.newReplyLayout).performClick();
		NewReplyUi ui = start(started(NewReplyUi.class));
		ListView list = (ListView) ui.findViewById(R.id.listView);
		waitUntil(() -> items(list) == 1);
		click(list, list.getHeaderViewsCount());
		pickItem(1);
		started(LimitShowBrowserUi.class);
		click(list, list.getHeaderViewsCount());
		pickItem(0);
		ReplyLimitShowUi reply = start(started(ReplyLimitShowUi.class));
		reply.findViewById(R.id.baseEnter).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.editText)).setText("谢谢");
		reply.findViewById(R.id.baseEnter).performClick();
		waitUntil(reply::isFinishing);
		assertEquals("回复发送成功~", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(fan + ">0:好看", myID() + ">" + fan + ":谢谢"), SocialPeek.replies(key));
	}

	/** Routing: the open chat's sender goes to its screen, others count unread; a batch held while offline is split the same way; a login elsewhere stops the socket and asks to log in again. */
	@Test
	public void routingAndUnreadCounts() throws Exception {
		int a = otherUser("甲"), b = otherUser("乙");
		MainUi2 main = startConnected(newUser("我"));
		MessageUi chat = openChat(main, a);
		try (SocialPeek.Client peerA = peer(a); SocialPeek.Client peerB = peer(b)) {
			peerB.send(text(myID(), "乙1"));
			peerA.send(text(myID(), "甲1"));
			waitUntil(() -> chatTexts(chat).equals(Arrays.asList("甲1")));
			waitUntil(() -> msgs().countUnReadMsg() == 1);

			chatService.destroy();
			waitUntil(() -> !SocialPeek.online(myID()));
			peerB.send(text(myID(), "乙2"));
			peerA.send(text(myID(), "甲2"));
			chatService = Robolectric.buildService(MessageServer.class).create().startCommand(0, 2);
			waitUntil(() -> chatTexts(chat).equals(Arrays.asList("甲1", "甲2")));
			waitUntil(() -> msgs().countUnReadMsgByToUserID(String.valueOf(b)) == 2);
		}
		try (SocialPeek.Client elsewhere = peer(myID())) {
			waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.message) != null
					&& chat.getString(R.string.relogin).equals(text(d.getWindow().getDecorView(), R.id.message))));
			assertFalse(MessageMinaServer.isSocketConn);
		}
	}
}
