// Stand-in for the data of the app's backend (the servers behind http/Url.java are not to be had): one
// in-memory store of users, sessions, shows and selfies with their praises and replies, follows and
// visitors, gifts, coins, custom-video requests, bills, orders and stored files, shared by ApiServer
// (HTTP API, share pages, file storage) and ChatServer (chat socket).
package com.elnera.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

	/** Coins a new user starts with: the server's own data; no call of the app adds coins. */
	public static final int START_COINS = 1000;
	/** Sender of system notices (the app takes ids up to 100000 as system ids). */
	static final int SYSTEM_ID = 10000;
	static final String BUCKET = "alarm", CHAT_BUCKET = "screech";
	/** Folder of the media host (Url.MEDIA_HOST) that holds the app's default alarm video. */
	static final String MEDIA = "video";
	static final int PAGE = 10;
	/** Received gifts come 20 a page: the app takes a first page of up to 10 as the whole list. */
	static final int GIFT_PAGE = 20;
	static final int CUSTOM_COST = 500, SECRET_PHOTO_COST = 100;
	static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;
	/** Version the server offers; a client below it is told to update. */
	static final String LATEST_VERSION = "1.0";
	/** Oldest version the server still serves; a client below it must update. */
	static final String OLDEST_VERSION = "0.5";

	// ---- records ----

	static class User {
		int id, sex, height, thirdType, coins = START_COINS, glamour, spent, exp, loginNum;
		String email = "", pwd, uname, img = "", birthday = "", toWhere = "", myHometown = "", openID, token;
		boolean changedPwd;
		long regTime, lastLogin;
		/** comments refused until this time (Long.MAX_VALUE: for good) */
		long mutedUntil;
		double lat, lon;
		final Set<Integer> follows = new LinkedHashSet<Integer>(), blackList = new LinkedHashSet<Integer>();
		/** visitor id to time of the last visit, the latest last */
		final LinkedHashMap<Integer, Long> visitors = new LinkedHashMap<Integer, Long>();
		/** private photos: key to image name */
		final LinkedHashMap<String, String> secretPhotos = new LinkedHashMap<String, String>();
		final Set<String> unlocked = new HashSet<String>();
	}

	static class Show {
		String key, img, video = "", content, tag = "";
		int userID, showType, length, readTimes;
		boolean isVideo, deleted;
		long time, readTime;
		final Set<Integer> tags = new HashSet<Integer>(), collectors = new HashSet<Integer>();
		final Set<Integer> praises = new LinkedHashSet<Integer>();
		final List<Reply> replies = new ArrayList<Reply>();
	}

	static class Reply {
		int from, to;
		String content;
		long time;
	}

	static class Gift {
		long recordID, time;
		int giftID, from, to;
	}

	static class Custom {
		long recordID, time, doneTime;
		int from, to, money, state, length;
		String desc, msg = "", img = "", video = "", key = "";
		boolean fromDeleted, toDeleted;
	}

	static class Purchase {
		int userID, money;
		String key;
		long time, expire;
	}

	// ---- data ----

	final String keyID = "AK" + rand(), key = rand(), chatKeyID = "AK" + rand(), chatKey = rand();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	final Map<String, Show> shows = new LinkedHashMap<String, Show>();
	final List<Gift> gifts = new ArrayList<Gift>();
	final Map<Long, Custom> customs = new LinkedHashMap<Long, Custom>();
	final List<Purchase> purchases = new ArrayList<Purchase>();
	/** bills: user id, type (1 income, 0 spending), value, time, text */
	final List<Object[]> bills = new ArrayList<Object[]>();
	/** orders: id to {user id, pid}; none is ever paid here */
	final Map<String, Object[]> orders = new LinkedHashMap<String, Object[]>();
	final List<String> feedback = new ArrayList<String>(), reports = new ArrayList<String>();
	/** chat frames held for users who are not connected */
	final Map<Integer, List<JSONObject>> held = new LinkedHashMap<Integer, List<JSONObject>>();
	/** stored files: "/bucket/name" to bytes */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	{
		// the default alarm video (Constant.DEAFULT_VIDEO_PATH): an MP4 file of a bare file type box
		files.put("/" + MEDIA + "/10001/video_121212.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
				0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' });
	}
	private int nextUserID = 100001;
	private long nextRecordID = 1;
	ChatServer chat;

	static String rand() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	synchronized long nextRecord() {
		return nextRecordID++;
	}

	// ---- what tests read and set up ----

	/** Makes a user as registration does; returns the new user id. */
	public synchronized int addUser(String email, String pwd, String uname, int sex) {
		User u = new User();
		u.id = nextUserID++;
		u.email = email == null ? "" : email;
		u.pwd = pwd;
		u.uname = uname;
		u.sex = sex;
		u.regTime = System.currentTimeMillis();
		users.put(u.id, u);
		return u.id;
	}

	/** A user's account as the server holds it (email, pwd, uname, sex, img, openID), or null when there is no such user. */
	public synchronized Map<String, String> account(int userID) {
		User u = users.get(userID);
		if (u == null) {
			return null;
		}
		Map<String, String> a = new LinkedHashMap<String, String>();
		a.put("email", u.email);
		a.put("pwd", u.pwd);
		a.put("uname", u.uname);
		a.put("sex", String.valueOf(u.sex));
		a.put("img", u.img);
		a.put("openID", u.openID);
		return a;
	}

	/** A stored file ("/bucket/name"), or null. */
	public byte[] file(String path) {
		return files.get(path);
	}

	/** Mutes a user's comments until the given time (Long.MAX_VALUE: for good), as the server's staff do. */
	public synchronized void mute(int userID, long until) {
		users.get(userID).mutedUntil = until;
	}

	/** Sets a user's coin balance. */
	public synchronized void setCoins(int userID, int coins) {
		users.get(userID).coins = coins;
	}

	/** Publishes an alarm video of a user (showType 2) as video/uploadshare does; returns its key. */
	public synchronized String addVideo(int userID, String videoTag, String content) {
		Show s = new Show();
		s.key = "s" + nextRecord();
		s.userID = userID;
		s.isVideo = true;
		s.showType = 2;
		s.img = "video/" + userID + "/" + s.key + ".jpg";
		s.video = "video/" + userID + "/" + s.key + ".mp4";
		s.length = 3;
		s.tag = videoTag;
		s.content = content;
		s.time = System.currentTimeMillis();
		shows.put(s.key, s);
		return s.key;
	}

	/** A user's praise of a show, as video/praise records it. */
	public synchronized void praise(String key, int userID) {
		shows.get(key).praises.add(userID);
	}

	/** Whether a show is held and not deleted. */
	public synchronized boolean hasShow(String key) {
		return show(key) != null;
	}

	/** A user's coin balance, or -1 when there is no such user. */
	public synchronized int coins(int userID) {
		User u = users.get(userID);
		return u == null ? -1 : u.coins;
	}

	/** A user's shows that are not deleted, the oldest first: key, content, img, video, showType, length, tag. */
	public synchronized List<Map<String, Object>> published(int userID) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Show s : showsOf(userID)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("key", s.key);
			m.put("content", s.content);
			m.put("img", s.img);
			m.put("video", s.video);
			m.put("showType", s.showType);
			m.put("length", s.length);
			m.put("tag", s.tag);
			list.add(m);
		}
		return list;
	}

	/** A photo show (showType 1: a selfie) of the user's, stored as publishing stores it; returns its key. */
	public synchronized String addShow(int userID, String content, int showType) {
		Show s = new Show();
		s.key = "s" + nextRecord();
		s.userID = userID;
		s.showType = showType;
		s.img = "video/" + userID + "/" + s.key + ".jpg";
		s.content = content;
		s.time = System.currentTimeMillis();
		shows.put(s.key, s);
		return s.key;
	}

	/** A user's record as the server keeps it (email, uname, img, height, birthday, toWhere, myHometown, lat, lon, exp). */
	public synchronized Map<String, Object> profile(int userID) {
		User u = users.get(userID);
		return u == null ? null : new LinkedHashMap<String, Object>(new JSONObject().fluentPut("email", u.email)
				.fluentPut("uname", u.uname).fluentPut("img", u.img).fluentPut("height", u.height)
				.fluentPut("birthday", u.birthday).fluentPut("toWhere", u.toWhere).fluentPut("myHometown", u.myHometown)
				.fluentPut("lat", u.lat).fluentPut("lon", u.lon).fluentPut("exp", u.exp));
	}

	/** The feedback received, each as "userID: content". */
	public synchronized List<String> feedback() {
		return new ArrayList<String>(feedback);
	}

	// ---- look-ups ----

	User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email.length() > 0 && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	User byOpenID(int type, String openID) {
		for (User u : users.values()) {
			if (u.thirdType == type && openID.equals(u.openID)) {
				return u;
			}
		}
		return null;
	}

	List<User> fansOf(int userID) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.follows.contains(userID)) {
				list.add(u);
			}
		}
		return list;
	}

	List<Show> showsOf(int userID) {
		List<Show> list = new ArrayList<Show>();
		for (Show s : shows.values()) {
			if (!s.deleted && s.userID == userID) {
				list.add(s);
			}
		}
		return list;
	}

	Show show(String key) {
		Show s = shows.get(key);
		return s == null || s.deleted ? null : s;
	}

	/** Takes coins for a spending, with its bill; false when the balance is short. */
	boolean spend(User u, int coins, String text) {
		if (coins < 0 || u.coins < coins) {
			return false;
		}
		u.coins -= coins;
		u.spent += coins;
		bill(u.id, 0, coins, text);
		return true;
	}

	void bill(int userID, int type, int value, String text) {
		bills.add(new Object[] { userID, type, value, System.currentTimeMillis(), text });
	}

	/** Counts a login: the daily run of logins (1 to 7, then again from 1) and its experience. */
	void countLogin(User u) {
		long now = System.currentTimeMillis();
		int today = dayNumber(now), last = u.lastLogin == 0 ? -2 : dayNumber(u.lastLogin);
		if (today != last) {
			u.loginNum = today == last + 1 ? u.loginNum % 7 + 1 : 1;
			u.exp += u.loginNum * 5;
		}
		u.lastLogin = now;
	}

	private static int dayNumber(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return (int) ((time + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / DAY);
	}

	static String time(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	// ---- notices to the chat (held for a user who is not connected) ----

	/** A 203 system notice of the given type and data. */
	void notice(int toUser, int type, JSONObject data) {
		JSONObject from = new JSONObject().fluentPut("userID", SYSTEM_ID).fluentPut("uname", "系统消息")
				.fluentPut("img", "").fluentPut("sex", 0);
		send(toUser, new JSONObject().fluentPut("msgID", 203).fluentPut("type", type)
				.fluentPut("time", System.currentTimeMillis()).fluentPut("fromUser", from).fluentPut("data", data));
	}

	/** A plain text notice (types 4, 6, 8). */
	void notice(int toUser, int type, String msg) {
		notice(toUser, type, new JSONObject().fluentPut("msg", msg));
	}

	/** Delivers a frame to the user's chat connection, or holds it for the user's next login. */
	void send(int toUser, JSONObject frame) {
		if (chat == null || !chat.deliver(toUser, frame)) {
			List<JSONObject> list = held.get(toUser);
			if (list == null) {
				held.put(toUser, list = new ArrayList<JSONObject>());
			}
			list.add(frame);
		}
	}

	/** Frames held for a user, by msgID, removed from the store. */
	List<JSONObject> takeHeld(int userID, int msgID) {
		List<JSONObject> taken = new ArrayList<JSONObject>();
		List<JSONObject> list = held.get(userID);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getIntValue("msgID") == msgID) {
					taken.add(list.remove(i--));
				}
			}
		}
		return taken;
	}

	// ---- the server's own catalogue data ----

	static final JSONArray GIFTS = JSONArray.parseArray("["
			+ "{giftID:1,name:'玫瑰',img:'rose.png',status:1,glamour:10,exchange:10},"
			+ "{giftID:2,name:'巧克力',img:'chocolate.png',status:1,glamour:50,exchange:50},"
			+ "{giftID:3,name:'钻戒',img:'ring.png',status:1,glamour:300,exchange:520},"
			+ "{giftID:4,name:'跑车',img:'car.png',status:0,glamour:1000,exchange:1314}]");

	/** Selfie tags {tagID,name,status}, grouped for the tag picker. */
	static final String[][] TAG_GROUPS = { { "风格", "清新", "性感", "可爱" }, { "场景", "自拍", "旅行", "美食" } };

	static final JSONArray VIDEO_TAGS = JSONArray.parseArray("["
			+ "{tagID:1,item_code:'wake',item_img:'',item_name:'起床'},"
			+ "{tagID:2,item_code:'funny',item_img:'',item_name:'搞笑'},"
			+ "{tagID:3,item_code:'sweet',item_img:'',item_name:'甜美'}]");

	static final JSONArray GOODS = JSONArray.parseArray("["
			+ "{pid:'c100',price:10.0,des:'100金币',discountDes:'',pname:'100金币/10元',gift:0,type:1,ishot:0},"
			+ "{pid:'c600',price:50.0,des:'600金币',discountDes:'多送100金币',pname:'600金币/50元',gift:100,type:1,ishot:1},"
			+ "{pid:'c1300',price:100.0,des:'1300金币',discountDes:'多送300金币',pname:'1300金币/100元',gift:300,type:1,ishot:0}]");

	/** Alarm-video rent: days and coins. */
	static final int[][] VIDEO_PRICES = { { 1, 10 }, { 7, 50 }, { 30, 150 } };

	static int tagID(String name) {
		int id = 1;
		for (String[] group : TAG_GROUPS) {
			for (int i = 1; i < group.length; i++, id++) {
				if (group[i].equals(name)) {
					return id;
				}
			}
		}
		return 0;
	}

	static String tagName(int tagID) {
		int id = 1;
		for (String[] group : TAG_GROUPS) {
			for (int i = 1; i < group.length; i++, id++) {
				if (id == tagID) {
					return group[i];
				}
			}
		}
		return "";
	}

	static String videoTagName(String code) {
		for (int i = 0; i < VIDEO_TAGS.size(); i++) {
			if (VIDEO_TAGS.getJSONObject(i).getString("item_code").equals(code)) {
				return VIDEO_TAGS.getJSONObject(i).getString("item_name");
			}
		}
		return "";
	}

	static JSONObject gift(int giftID) {
		for (int i = 0; i < GIFTS.size(); i++) {
			if (GIFTS.getJSONObject(i).getIntValue("giftID") == giftID) {
				return GIFTS.getJSONObject(i);
			}
		}
		return null;
	}
}
