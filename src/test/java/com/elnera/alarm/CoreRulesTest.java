/*
 * Tests the app's core helpers directly under Robolectric: the email, password and nickname
 * validators, AlarmUtils' repeat-day bitmask and next-alarm-time arithmetic, and the three DAOs
 * over the app's SQLite database. Each DAO test first logs in a fresh user id through loginAs. The
 * assertions show that the DAOs keep rows per logged-in user, since switching the login mid-test
 * hides those rows and leaves them undeleted. Fresh ids from nextUser keep one test's rows out of
 * another's counts. The last test lowers the schema by hand and reopens it to run the upgrade
 * path.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.elnera.alarm.dao.DataBaseHelper;
import com.elnera.alarm.dao.MessageInfoDao;
import com.elnera.alarm.dao.MsgUserDao;
import com.elnera.alarm.dao.PublishingVideoDao;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.MsgUserInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.util.AlarmUtils;
import com.elnera.alarm.util.StringUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The rules of the core classes the jobs rest on: validators, alarm time arithmetic, the DAOs. */
public class CoreRulesTest extends AppTest {

	/**
	 * Each test takes ids by post-increment from here. nanoTime may be negative, so the start lies
	 * between 2,000,001 and 3,999,999, and it differs from run to run.
	 */
	private static int nextUser = 3_000_000 + (int) (System.nanoTime() % 1_000_000);

	/** Makes a new user id the logged-in user, as a login does (AlarmApplication.setUser). */
	static int loginAs(int id) {
		// A minimal User with empty vip, gift and config objects. setUser gets both the parsed
		// User and its raw JSON.
		String json = "{\"userID\":" + id + ",\"vip\":{},\"gift\":{},\"config\":{}}";
		AlarmApplication.getInstance().setUser(JSON.parseObject(json, User.class), json);
		return id;
	}

	@Test
	public void validatorsAnswerNullOrTheirMessage() {
		// isValidateEmail answers null for a valid address and otherwise a message text. Empty
		// input gets a different message than malformed input.
		assertNull(StringUtil.isValidateEmail("a.b+c@mail.example.com"));
		assertEquals("请输入邮箱", StringUtil.isValidateEmail(""));
		// Each case lacks a dotted domain, an @, or has a space or a doubled @. The bad string is
		// passed as the assertion message, so a failure names its case.
		for (String bad : new String[] { "a@b", "ab.com", "a b@c.de", "a@@b.cn" }) {
			assertEquals(bad, "邮箱格式不正确", StringUtil.isValidateEmail(bad));
		}

		EditText field = new EditText(RuntimeEnvironment.getApplication());
		// Input and expected message: empty, 5 characters (under 6), 31 characters (over 30), and
		// an inner space.
		String[][] pwds = { { "", "请输入密码" }, { "12345", "密码长度必须介于6~30位" },
				{ "1234567890123456789012345678901", "密码长度必须介于6~30位" }, { "abc def", "密码不允许有空格" } };
		for (String[] p : pwds) {
			field.setText(p[0]);
			// Clearing the error first makes the getError check prove that this call set it.
			field.setError(null);
			assertEquals(p[0], p[1], StringUtil.isValidatePwd(field));
			// The validator also puts the same message on the field as its error.
			assertEquals(p[1], String.valueOf(field.getError()));
		}
		// Only an inner space is refused; the spaces around "secret1" pass.
		field.setText(" secret1 ");
		field.setError(null);
		assertNull(StringUtil.isValidatePwd(field));
		assertNull(field.getError());

		// A nickname of only spaces counts as missing.
		field.setText("  ");
		assertEquals("请输入昵称", StringUtil.isValidateUname(field));
		field.setText("bad@");
		// The EditText overload gives the same message as the String one.
		assertEquals("邮箱格式不正确", StringUtil.isValidateEmail(field));
		field.setText("起床了");
		assertNull(StringUtil.isValidateUname(field));
	}

	@Test
	public void repeatDaysAndTheirNames() {
		// bit 0 Sunday .. bit 6 Saturday; the boolean table has Monday..Sunday at 1..7
		assertArrayEquals(new boolean[] { false, true, true, true, true, true, false, false },
				AlarmUtils.getRepeatBoolean(62));
		// 62 is bits 1..5 (Monday..Friday), so positions 1..5 are true. 65 is bits 0 and 6
		// (Sunday, Saturday), so positions 7 and 6 are true. Position 0 is never set.
		assertArrayEquals(new boolean[] { false, false, false, false, false, false, true, true },
				AlarmUtils.getRepeatBoolean(65));
		// 62 is named as workdays, 127 (all seven bits) as every day, and 0 as ringing once.
		assertEquals("工作日", AlarmUtils.getRepeatString(62, 0));
		assertEquals("每天", AlarmUtils.getRepeatString(127, 2));
		assertEquals("只响一次", AlarmUtils.getRepeatString(0, 4));
		// 0x0b sets bits 0, 1 and 3 (Sunday, Monday, Wednesday), listed Monday first and Sunday
		// last.
		assertEquals("周一 周三 周日", AlarmUtils.getRepeatString(0x0b, 4));
		// 600 reads as 10 minutes, so the argument is in seconds. 30 yields the default
		// five-minute text.
		assertEquals("默认5分钟", AlarmUtils.getNapStr(30));
		assertEquals("10分钟", AlarmUtils.getNapStr(600));
	}

	@Test
	public void nextTimesAreTheFirstOnesAfterNow() {
		// Milliseconds in a day.
		long day = 24 * 3600_000L;
		Calendar now = Calendar.getInstance();

		// a time of day still to come today or tomorrow; one just passed rolls to tomorrow
		Calendar passed = (Calendar) now.clone();
		passed.set(Calendar.SECOND, 0);
		passed.set(Calendar.MILLISECOND, 0);
		// One minute before now, on a whole second, so the time of day has already passed. The
		// expected result is the same hour and minute tomorrow.
		passed.add(Calendar.MINUTE, -1);
		Calendar expected = (Calendar) passed.clone();
		expected.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(expected.getTime(), AlarmUtils.getLatestTimeInDayAt(passed.get(Calendar.HOUR_OF_DAY),
				passed.get(Calendar.MINUTE)).getTime());
		// only today's weekday selected and its time passed: the same day next week
		int todayBit = 1 << (passed.get(Calendar.DAY_OF_WEEK) - 1);
		// expected is already tomorrow, so six more days lands exactly a week after passed, on the
		// same weekday. todayBit maps DAY_OF_WEEK 1 (Sunday) to bit 0.
		expected.add(Calendar.DAY_OF_MONTH, 6);
		assertEquals(expected.getTime(), AlarmUtils.getLatestRepeatTime(passed, todayBit).getTime());

		// each single weekday at 07:30:20 falls on that weekday, after now and within a week:
		// seven different days, and Monday..Friday together give the first of their five
		Calendar at = AlarmUtils.getTimeAt(2020, 1, 1, 7, 30, 20);
		// times gathers the seven single-day results to prove they are distinct. workdays keeps
		// the earliest of bits 1..5.
		List<Long> times = new ArrayList<Long>();
		long workdays = Long.MAX_VALUE;
		for (int bit = 0; bit < 7; bit++) {
			// The 2020 date in at does not hold the result back: only its time of day and the
			// weekday bit matter.
			Calendar next = AlarmUtils.getLatestRepeatTime(at, 1 << bit);
			long ahead = next.getTimeInMillis() - System.currentTimeMillis();
			// Allows up to a full week ahead plus an hour of slack.
			assertTrue(ahead > 0 && ahead <= 7 * day + 3600_000L);
			// Calendar numbers Sunday as 1, so bit b falls on day b + 1.
			assertEquals(bit + 1, next.get(Calendar.DAY_OF_WEEK));
			assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, next.get(Calendar.MINUTE));
			assertEquals(20, next.get(Calendar.SECOND));
			assertFalse(times.contains(next.getTimeInMillis()));
			times.add(next.getTimeInMillis());
			if (bit >= 1 && bit <= 5) {
				workdays = Math.min(workdays, next.getTimeInMillis());
			}
		}
		// A mask of several days gives the earliest of its single-day times. 62 gives the first
		// workday, and 127 the earliest of all seven.
		assertEquals(workdays, AlarmUtils.getLatestRepeatTime(at, 62).getTimeInMillis());
		assertEquals(Collections.min(times).longValue(), AlarmUtils.getLatestRepeatTime(at, 127).getTimeInMillis());

		// the toast's "time until": at most two units, a started minute counts whole, none left is 0
		assertEquals("1天2小时", AlarmUtils.getIntervalTimeString(AlarmUtils.getTimeAfterInSecs(26 * 3600 + 1800), 2));
		assertEquals("2小时", AlarmUtils.getIntervalTimeString(AlarmUtils.getTimeAfterInSecs(2 * 3600), 2));
		// 20 seconds still counts as a whole minute.
		assertEquals("1分钟", AlarmUtils.getIntervalTimeString(AlarmUtils.getTimeAfterInSecs(20), 2));
		// A moment already past shows 0 minutes.
		assertEquals("0分钟", AlarmUtils.getIntervalTimeString(AlarmUtils.getTimeAfterInSecs(-60), 2));
	}

	/**
	 * sec sets the seconds of a fixed date, so date order follows sec. The text "m" + sec
	 * identifies the message, and the sender's id equals toUserId.
	 */
	private static ChatMessageInfo message(String toUserId, int sec, int type) {
		ChatMessageInfo m = new ChatMessageInfo();
		m.toUserId = toUserId;
		m.setDate(String.format("2024-05-01 10:00:%02d", sec));
		m.setMsg("m" + sec);
		m.setMsgType(type);
		m.setFrom("IN");
		m.fromUser = new BaseUserInfo();
		m.fromUser.setUserID(Integer.parseInt(toUserId));
		return m;
	}

	private static List<String> texts(List<ChatMessageInfo> list) {
		List<String> texts = new ArrayList<String>();
		for (ChatMessageInfo m : list) {
			texts.add(m.getMsg());
		}
		return texts;
	}

	@Test
	public void chatMessagesPageFromTheNewestAndStayWithTheirUser() {
		// Only me is logged in; other is kept for the switch below.
		int me = loginAs(nextUser++), other = nextUser++;
		MessageInfoDao dao = MessageInfoDao.getInstance();
		List<ChatMessageInfo> list = new ArrayList<ChatMessageInfo>();
		// 26 messages, sec 25 down to 0, added newest first. Even seconds get type 1 and odd
		// seconds type 2, 13 of each.
		for (int sec = 25; sec >= 0; sec--) {
			list.add(message("77", sec, sec % 2 == 0 ? 1 : 2));
		}
		assertTrue(dao.saveMsgList(list));
		// A newer message to user 78 must not appear in any query for 77.
		dao.insertMsg(message("78", 30, 1));

		// the chat screen's pages: the newest 20 first, then the older ones, each oldest-first
		List<ChatMessageInfo> page1 = dao.getMsgAll(77, 0, 20, false);
		// Offset 0 with count 20 takes the 20 newest, m6..m25, returned oldest first.
		assertEquals(20, page1.size());
		assertEquals("m6", page1.get(0).getMsg());
		assertEquals("m25", page1.get(19).getMsg());
		// Offset 20 gives the six left over, m0..m5. list.subList(20, 26) holds m5..m0, so the
		// page is compared reversed.
		assertEquals(texts(list.subList(20, 26)), reversed(texts(dao.getMsgAll(77, 20, 20, false))));
		// With the last argument true the first row is m0, the oldest.
		assertEquals("m0", dao.getMsgAll(77, 0, 20, true).get(0).getMsg());
		// The 13 odd seconds are type 2.
		assertEquals(13, dao.getMsgAllByType(77, 2).size());
		assertEquals("m25", dao.getLastMsgByKeyID(77).getMsg());

		long id = page1.get(0).getId();
		// The state is stored from the string "3" and read back as the int 3.
		dao.updateSendFileState(id, "3");
		assertEquals(3, dao.getSendFileState(id));

		// another account on the same phone sees and deletes none of it
		loginAs(other);
		// Under another login the same conversation reads empty.
		assertTrue(dao.getMsgAll(77, 0, 20, false).isEmpty());
		// This delete runs under the other login, so all 26 messages are still there for me.
		dao.delMsgByToUserID("77");
		loginAs(me);
		assertEquals(26, dao.getMsgAll(77, 0, 50, false).size());

		MsgUserInfo conversation = new MsgUserInfo();
		conversation.keyID = 77;
		// delMsgByUserList goes by each entry's keyID. Deleting 77's messages leaves 78's single
		// message.
		dao.delMsgByUserList(Collections.singletonList(conversation));
		assertTrue(dao.getMsgAll(77, 0, 20, false).isEmpty());
		assertEquals(1, dao.getMsgAll(78, 0, 20, false).size());
	}

	/**
	 * Reverses in place and returns the same list.
	 */
	private static List<String> reversed(List<String> list) {
		Collections.reverse(list);
		return list;
	}

	@Test
	public void conversationsCountUnreadPerUser() {
		int me = loginAs(nextUser++);
		MsgUserDao dao = MsgUserDao.getInstance();
		// Two unread messages for 5, then addNewMsg sets the last text "c" without raising the
		// count, and one unread for 6: 3 in all.
		dao.addUnReadMsgCount(5, "a");
		dao.addUnReadMsgCount(5, "b");
		dao.addNewMsg(5, "c");
		dao.addUnReadMsgCount(6, "x");
		// The second argument is what comes back for an unknown user, as 99 shows.
		assertEquals(2, dao.getUnReadCountByID(5, -1));
		assertEquals("c", dao.getMsgUserInfoByID(5).lastMsgStr);
		assertEquals(3, dao.getAllUnReadCount());
		assertEquals(-1, dao.getUnReadCountByID(99, -1));
		assertNull(dao.getMsgUserInfoByID(99));

		// Only user 5 is zeroed; the one unread for 6 stays.
		dao.setReadState(5);
		assertEquals(0, dao.getUnReadCountByID(5, -1));
		assertEquals(1, dao.getAllUnReadCount());

		loginAs(nextUser++);
		// A new account has no conversations.
		assertEquals(0, dao.getAllUnReadCount());
		assertTrue(dao.getAllMsgUser().isEmpty());
		// Run under the new login, this delete leaves me's two conversations in place.
		dao.deleteMsgUserByType();

		loginAs(me);
		assertEquals(2, dao.getAllMsgUser().size());
		MsgUserInfo six = dao.getMsgUserInfoByID(6);
		// Deleting conversation 6 takes its unread count with it, so the total reaches 0.
		dao.deleteMsgUser(Collections.singletonList(six));
		assertEquals(0, dao.getAllUnReadCount());
		assertEquals(1, dao.getAllMsgUser().size());
	}

	/**
	 * Inserts through the DAO and keeps the returned row id in _id for later updates and deletes.
	 */
	private static VideoPublishBean upload(int user, int state, String content) {
		VideoPublishBean bean = new VideoPublishBean();
		bean.login_user_id = user;
		bean.video_publish_state = state;
		bean.publish_content = content;
		bean.video_path = "/v/" + content + ".mp4";
		bean._id = PublishingVideoDao.getInstance().insertPublishingVideo(bean);
		return bean;
	}

	@Test
	public void uploadsInProgressTurnFailedWhenPublishingStops() {
		int me = loginAs(nextUser++);
		PublishingVideoDao dao = PublishingVideoDao.getInstance();
		// State 2 is still publishing. Two rows belong to me and one to me + 1, which must not be
		// listed for me.
		VideoPublishBean first = upload(me, 2, "first");
		VideoPublishBean second = upload(me, 2, "second");
		upload(me + 1, 2, "someone else's");
		assertTrue(first._id > 0);

		List<VideoPublishBean> mine = dao.getAllPublishingVideos();
		assertEquals(2, mine.size());
		// The newest insert comes first.
		assertEquals("second", mine.get(0).publish_content);
		assertEquals("/v/first.mp4", mine.get(1).video_path);

		// the app's exit: what was still publishing is now failed, to be retried by hand
		assertTrue(dao.updateAllPubishVideo());
		for (VideoPublishBean bean : dao.getAllPublishingVideos()) {
			assertEquals(1, bean.video_publish_state);
		}
		second.video_publish_state = 2;
		// updatePublishingVideo writes the bean back by its _id; second stays first in the list.
		assertTrue(dao.updatePublishingVideo(second));
		assertEquals(2, dao.getAllPublishingVideos().get(0).video_publish_state);

		assertTrue(dao.deletePubishingVideoByID(first._id));
		// The row is already gone, so a second delete returns false.
		assertFalse(dao.deletePubishingVideoByID(first._id));
		assertEquals(1, dao.getAllPublishingVideos().size());
		// Switching to me + 1 brings up its own row.
		loginAs(me + 1);
		assertEquals("someone else's", dao.getAllPublishingVideos().get(0).publish_content);
	}

	@Test
	public void olderDatabasesOpenUpgraded() {
		// a version 2 database (no upload table) and a version 1 one (nor recordID) open at the current version
		DataBaseHelper helper = DataBaseHelper.getInstance();
		// Works from the current version down to 2 and then to 1.
		for (int version = 2; version >= 1; version--) {
			SQLiteDatabase db = helper.getWritableDatabase();
			int current = db.getVersion();
			// Dropping the upload table (and for version 1 also the recordID column) and lowering
			// the stored version make the next open run the upgrade from that version.
			db.execSQL("drop table " + DataBaseHelper.UPLOAD_TABLE_NAME);
			if (version == 1) {
				db.execSQL("alter table systemmessages drop column " + DataBaseHelper.RECORDID);
			}
			db.setVersion(version);
			// Closing makes the next getWritableDatabase reopen the file and run the upgrade.
			helper.close();

			db = helper.getWritableDatabase();
			assertEquals(current, db.getVersion());
			String count = "select count(*) from pragma_table_info(?) where name = ?";
			assertEquals(1, DatabaseUtils.longForQuery(db, count,
					new String[] { DataBaseHelper.UPLOAD_TABLE_NAME, DataBaseHelper.SHOWTYPE }));
			assertEquals(1, DatabaseUtils.longForQuery(db, count, new String[] { "systemmessages", DataBaseHelper.RECORDID }));
			helper.close();
		}
		// After both upgrades, an insert into the rebuilt table still gets a positive id.
		assertTrue(upload(loginAs(nextUser++), 2, "upgraded")._id > 0);
	}
}
