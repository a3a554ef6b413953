/*
 * Runs the app's chat client against a raw ServerSocket and against the shared chat server, checks
 * the API server's refusal of a wrong password and its relay of chat between two users, and checks
 * that only the nearest switched-on alarm is scheduled and rings. The tests share the singleton
 * MessageMinaServer, which stopClient stops after each test, the Store inherited from AppTest, and
 * nextUser, which hands out user IDs. The first test takes Url.SERVER_PORT from the Store's chat
 * server and must start a new ChatServer there in its finally block, because later tests connect
 * to that port.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elnera.alarm.dao.MessageInfoDao;
import com.elnera.alarm.dao.MsgUserDao;
import com.elnera.alarm.http.LoginTask;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.ChatMsg;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.socket.MessageMinaServer;
import com.elnera.alarm.ui.activity.AlarmAlertActivity;
import com.elnera.alarm.util.AlarmUtils;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.MinaInitChat;
import com.elnera.standin.ChatServer;
import com.elnera.standin.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The chat socket client's rules, the stand-in servers' rules the jobs rest on, and the alarm's ring path. */
public class ChatRulesTest extends AppTest {

	/**
	 * User IDs start from 4,000,000 plus nanoTime mod 1,000,000 and go up by one per use, so a
	 * nanoTime ending in 123456 gives 4,123,456, then 4,123,457; this keeps IDs of different runs
	 * apart in the same databases.
	 */
	private static int nextUser = 4_000_000 + (int) (System.nanoTime() % 1_000_000);

	/** One end of a chat connection, as a server or another phone sees it. */
	private static class Peer {
		final Socket socket;
		final BufferedReader in;

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			// With a 15 s read timeout, readLine throws SocketTimeoutException instead of hanging
			// the test when the client never writes.
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		}

		/**
		 * Writes the text as given; the protocol is one frame per line, so callers end each frame
		 * with "\n".
		 */
		void send(String frames) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frames.getBytes("UTF-8"));
			out.flush();
		}
	}

	@After
	public void stopClient() {
		// The client is a singleton whose connect thread would otherwise go on reconnecting during
		// the next test.
		MessageMinaServer.getInstance(AlarmApplication.getInstance()).stopServer();
	}

	/** Saves the chat login the app keeps (userid, pwd) and makes that user the logged-in one. */
	private static void chatLogin(int userID, String pwd) {
		CoreRulesTest.loginAs(userID);
		// The chat client takes its userid and pwd from these settings; the first test reads the
		// pwd back out of the login frame.
		AlarmApplication.getInstance().getSettings().edit().putInt("userid", userID).putString("pwd", pwd)
				.putBoolean("isweibologin", false).commit();
	}

	/** Starts the app's chat client and returns its connect thread. */
	private static Thread startClient() {
		MessageMinaServer client = MessageMinaServer.getInstance(AlarmApplication.getInstance());
		client.stopServer();
		// Threads are snapshotted before startServer so the new connect thread is found by
		// difference; the first new thread named MessageMinaServer is returned.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		client.startServer();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().equals("MessageMinaServer")) {
				return t;
			}
		}
		throw new AssertionError("no connect thread");
	}

	/** The app's connection (its first line names userID), skipping any other client's. */
	private static Peer accept(ServerSocket server, int userID, String[] firstLine) throws IOException {
		server.setSoTimeout(15000);
		while (true) {
			// Accepts until a connection's first line names this user; others are closed, such as
			// a client left over from an earlier test or one that closed before writing (null
			// line). The trailing comma keeps 4123456 from matching 41234567. accept throws after
			// 15 s without a connection.
			Peer p = new Peer(server.accept());
			firstLine[0] = p.in.readLine();
			if (firstLine[0] != null && firstLine[0].contains("\"userID\":" + userID + ",")) {
				return p;
			}
			p.socket.close();
		}
	}

	private static String frame202(int from, String text) {
		// A msgID 202 frame of type 1 from user `from`, without the line end; callers add "\n".
		JSONObject fromUser = new JSONObject().fluentPut("userID", from).fluentPut("uname", "u" + from).fluentPut("sex", 1);
		return new JSONObject().fluentPut("msgID", 202).fluentPut("type", 1).fluentPut("time", System.currentTimeMillis())
				.fluentPut("fromUser", fromUser).fluentPut("data", new JSONObject().fluentPut("msg", text)).toJSONString();
	}

	/** A text message as the chat screen saves and sends it. */
	private static ChatMsg textMessage(int to, String text) {
		ChatMessageInfo info = new ChatMessageInfo();
		info.toUserId = String.valueOf(to);
		info.setMsg(text);
		info.setMsgType(1);
		info.setFrom("OUT");
		info.setDate("2024-05-01 10:00:00");
		info.setSendState(2);
		// The row id returned by insertMsg becomes the message's id, which stored() searches for;
		// sendState starts at 2, and the tests expect 0 once sent and 1 once the send failed.
		info.setId((int) MessageInfoDao.getInstance().insertMsg(info));
		ChatMsg msg = new ChatMsg();
		msg.setMsg(info);
		msg.setJsonMsg(ExpressionUtil.returnSendMsg(to, 1, info, 0));
		return msg;
	}

	private static Callable<Boolean> stored(final int keyID, final int id, final int sendState) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Looks at the first 100 messages with keyID; an id not among them gives false, so
				// waitUntil keeps polling.
				for (ChatMessageInfo m : MessageInfoDao.getInstance().getMsgAll(keyID, 0, 100, false)) {
					if (m.getId() == id) {
						return m.getSendState() == sendState;
					}
				}
				return false;
			}
		};
	}

	private static Callable<Boolean> unread(final int from, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MsgUserDao.getInstance().getUnReadCountByID(from, 0) == count;
			}
		};
	}

	@Test
	public void socketClientLogsInFirstFramesLinesAndReconnectsUntilStopped() throws Exception {
		final int me = nextUser++;
		chatLogin(me, "pw1");
		// the chat port is the stand-in's: this test takes it over and gives it back
		Field chatField = Store.class.getDeclaredField("chat");
		chatField.setAccessible(true);
		((ChatServer) chatField.get(store)).stop();
		ServerSocket server = new ServerSocket();
		try {
			server.setReuseAddress(true);
			// the stand-in's listening socket is let go once its accept thread has woken up
			for (int tries = 0; !server.isBound(); tries++) {
				try {
					server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Url.SERVER_PORT));
				} catch (IOException e) {
					if (tries == 50) {
						throw e;
					}
					Thread.sleep(50);
				}
			}
			final MessageMinaServer client = MessageMinaServer.getInstance(AlarmApplication.getInstance());
			Thread connect = startClient();

			String[] first = new String[1];
			Peer peer = accept(server, me, first);
			assertEquals(MinaInitChat.LOGIN, first[0]);
			JSONObject login = JSON.parseObject(first[0]);
			assertEquals(201, login.getIntValue("msgID"));
			assertEquals("pw1", login.getJSONObject("data").getString("pwd"));
			waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return client.isConnected();
				}
			});

			// frames are lines, however the bytes arrive: two in one write, one split inside a character
			String first777 = frame202(777, "早上好");
			// The blank line between the two frames must yield no message, since each sender is
			// expected to have exactly one unread.
			byte[] bytes = (first777 + "\n\n" + frame202(778, "second") + "\n").getBytes("UTF-8");
			// split is the UTF-8 byte count of the first frame up to its first CJK character, plus
			// one, so the first write ends one byte into that three-byte character and the client
			// must join bytes across reads before decoding.
			int split = first777.substring(0, first777.indexOf('早')).getBytes("UTF-8").length + 1;
			OutputStream out = peer.socket.getOutputStream();
			out.write(bytes, 0, split);
			out.flush();
			// The pause makes it likely that the two halves reach the client as separate reads.
			Thread.sleep(100);
			out.write(bytes, split, bytes.length - split);
			out.flush();
			waitUntil(unread(777, 1));
			waitUntil(unread(778, 1));
			assertEquals("早上好", MessageInfoDao.getInstance().getLastMsgByKeyID(777).getMsg());

			// a send is one line, and its outcome is stored: sent, or failed while there is no connection
			ChatMsg sent = textMessage(777, "两行\n第二行");
			client.sendMessage(sent);
			// The text holds a newline, yet the frame arrives as one line, so the newline travels
			// escaped inside the JSON and data.msg parses back with it.
			JSONObject frame = JSON.parseObject(peer.in.readLine());
			assertEquals(202, frame.getIntValue("msgID"));
			assertEquals(777, frame.getIntValue("toUserID"));
			assertEquals(me, frame.getJSONObject("fromUser").getIntValue("userID"));
			assertEquals("两行\n第二行", frame.getJSONObject("data").getString("msg"));
			waitUntil(stored(777, sent.getMsg().getId(), 0));

			// After the peer closes, isConnected must turn false before the next send, which is
			// then stored with sendState 1.
			peer.socket.close();
			waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !client.isConnected();
				}
			});
			ChatMsg failed = textMessage(777, "断线了");
			client.sendMessage(failed);
			waitUntil(stored(777, failed.getMsg().getId(), 1));

			// the dropped client comes back by itself and logs in first again
			peer = accept(server, me, first);
			assertEquals(MinaInitChat.LOGIN, first[0]);

			// logged in elsewhere (201, result 3): the client stops and connects no more
			peer.send("{\"msgID\":201,\"result\":3}\n");
			assertNull(peer.in.readLine());
			connect.join(5000);
			assertFalse(connect.isAlive());
			assertFalse(MessageMinaServer.isSocketConn);
		} finally {
			// Runs on failure too, so the port goes back to a fresh ChatServer for the other
			// tests.
			MessageMinaServer.getInstance(AlarmApplication.getInstance()).stopServer();
			server.close();
			new ChatServer(store).start(Url.SERVER_PORT);
		}
	}

	@Test
	public void standInsRefuseAWrongPasswordAndRelayChatBetweenUsers() throws Exception {
		String emailA = "a" + System.nanoTime() + "@test.example";
		int a = store.addUser(emailA, "secret1", "甲", 1);
		int b = store.addUser("b" + System.nanoTime() + "@test.example", "secret1", "乙", 2);

		// the API server: the app's login with another password is refused with code 12
		assertFalse("a login of an earlier test is still pending", LoginTask.isLogining());
		AlarmApplication.getInstance().setLoginEmail(emailA);
		AlarmApplication.getInstance().setLoginPwd("secret2");
		// Both slots stay -1 until the callback runs; the expected result is isOver false (0) with
		// code 12.
		final int[] answer = { -1, -1 };
		LoginTask.getInstance().runTask(new LoginTask.LoginCallBack() {
			@Override
			public void execLoginCb(boolean isOver, int resultCode) {
				answer[0] = isOver ? 1 : 0;
				answer[1] = resultCode;
			}
		});
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] >= 0;
			}
		});
		assertEquals(0, answer[0]);
		assertEquals(12, answer[1]);

		// the chat server: the app logged in as A, another phone as B; a message each way arrives
		chatLogin(a, "secret1");
		startClient();
		Peer phoneB = new Peer(new Socket(InetAddress.getLoopbackAddress(), Url.SERVER_PORT));
		// Phone B speaks the protocol by hand: a 201 login line, answered with result 0 when
		// accepted.
		phoneB.send("{\"msgID\":201,\"type\":1,\"data\":{\"userID\":" + b + ",\"pwd\":\"secret1\"}}\n");
		assertEquals(0, JSON.parseObject(phoneB.in.readLine()).getIntValue("result"));
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MessageMinaServer.getInstance(AlarmApplication.getInstance()).isConnected();
			}
		});

		MessageMinaServer.getInstance(AlarmApplication.getInstance()).sendMessage(textMessage(b, "你好乙"));
		JSONObject got = JSON.parseObject(phoneB.in.readLine());
		assertEquals(202, got.getIntValue("msgID"));
		assertEquals(a, got.getJSONObject("fromUser").getIntValue("userID"));
		assertEquals("你好乙", got.getJSONObject("data").getString("msg"));

		phoneB.send("{\"msgID\":202,\"toUserID\":" + a + ",\"type\":1,\"isPay\":0,\"data\":{\"msg\":\"你好甲\"}}\n");
		waitUntil(unread(b, 1));
		// the message row is written after the unread count: both messages with B are stored
		waitUntil(() -> MessageInfoDao.getInstance().getMsgAll(b, 0, 20, false).size() == 2);
		List<String> texts = new ArrayList<String>();
		for (ChatMessageInfo m : MessageInfoDao.getInstance().getMsgAll(b, 0, 20, false)) {
			texts.add(m.getMsg());
		}
		assertTrue(texts.toString(), texts.contains("你好甲"));
		phoneB.socket.close();
	}

	private static ClockInfo alarm(int user, int inSecs, boolean on, int type, String label) {
		Calendar at = AlarmUtils.getTimeAfterInSecs(inSecs);
		// Milliseconds are zeroed so the scheduled trigger time can be compared with
		// calendar.getTimeInMillis() exactly.
		at.set(Calendar.MILLISECOND, 0);
		MyVideoInfo video = new MyVideoInfo("", "", "", new User(), 0L, 0L, 0L, 0, 30, 0, false, 0L, "");
		return new ClockInfo(user, at, on, label, "", false, 300, type, 0, 1, false, "v.mp4", "v.jpg", video);
	}

	@Test
	public void theNextSwitchedOnAlarmRingsWithItsClockInfo() {
		int me = nextUser++;
		CoreRulesTest.loginAs(me);
		AlarmApplication.getInstance().getSettings().edit().putInt("userid", me).commit();
		ClockService clocks = ClockService.getInstance();
		// the shared default alarm (user 100) is switched off for this test and restored after
		List<ClockInfo> others = clocks.getAlarmList(true, me);
		ContentValues off = new ContentValues();
		off.put("isOn", 0);
		for (ClockInfo c : others) {
			clocks.updateClockInfo(off, c.id);
		}
		try {
			ClockInfo next = alarm(me, 3600, true, 1, "next");
			// Of the four, the one at 600 s is off and the snooze lies 300 s in the past, and 7200
			// s is later than 3600 s, so exactly one alarm is scheduled, at next's time.
			ClockInfo[] all = { alarm(me, 600, false, 1, "off"), alarm(me, 7200, true, 1, "later"), next,
					alarm(me, -300, true, 2, "past snooze") };
			for (ClockInfo c : all) {
				clocks.insertAlarm(clocks.getContentValuesFromAlarm(c));
			}
			AlarmUtils.setLatestAlarm();

			ShadowAlarmManager alarms = shadowOf((AlarmManager) AlarmApplication.getInstance()
					.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
			assertEquals(1, alarms.getScheduledAlarms().size());
			assertEquals(next.calendar.getTimeInMillis(), scheduled.triggerAtTime);
			// Firing sends the alarm's PendingIntent; the ring screen's ClockInfo extra carries
			// the database id, above 0, which next itself, built before insertion, lacks.
			alarms.fireAlarm(scheduled);
			Intent ring = nextStarted();
			assertEquals(AlarmAlertActivity.class.getName(), ring.getComponent().getClassName());
			assertEquals("next", ((ClockInfo) ring.getSerializableExtra("alarm")).label);
			assertTrue(((ClockInfo) ring.getSerializableExtra("alarm")).id > 0);

			// nothing switched on: the schedule is cancelled
			for (ClockInfo c : clocks.getAlarmList(true, me)) {
				clocks.updateClockInfo(off, c.id);
			}
			AlarmUtils.setLatestAlarm();
			assertTrue(alarms.getScheduledAlarms().isEmpty());
		} finally {
			// Only this user's alarms are deleted; the others get their saved switch state back.
			for (ClockInfo c : clocks.getAlarmList(true, me)) {
				if (c.userID == me) {
					clocks.delAlarm(c.id);
				}
			}
			ContentValues on = new ContentValues();
			for (ClockInfo c : others) {
				on.put("isOn", c.isOn ? 1 : 0);
				clocks.updateClockInfo(on, c.id);
			}
		}
	}
}
