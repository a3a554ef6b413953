// Stand-in for the app's backend HTTP API (not to be had): does the work of each call the app makes
// (http/Url.java paths) over the Store and answers in the JSON the app's parsers read: an integer
// "code" with the payload keys beside it, items keyed as the app's model beans. Also the small web
// pages the app opens (share host) and the billing answers, which are always "unpaid".
package com.elnera.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnera.alarm.util.Encrypt;
import com.elnera.standin.Store.Custom;
import com.elnera.standin.Store.Gift;
import com.elnera.standin.Store.Purchase;
import com.elnera.standin.Store.Reply;
import com.elnera.standin.Store.Show;
import com.elnera.standin.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Api {

	/** One call: the path segments after the route, the query, and the caller's session. */
	static class Req {
		final List<String> args;
		final Map<String, List<String>> query;
		User me;
		String sid, newSid;

		Req(List<String> args, Map<String, List<String>> query) {
			this.args = args;
			this.query = query;
		}

		String arg(int i) {
			return i < args.size() ? args.get(i) : "";
		}

		int intArg(int i) {
			return toInt(arg(i));
		}

		String q(String name) {
			List<String> values = query.get(name);
			return values == null || values.isEmpty() ? "" : values.get(0).trim();
		}

		int qInt(String name) {
			return toInt(q(name));
		}
	}

	private final Store store;
	private final ApiServer server;

	Api(Store store, ApiServer server) {
		this.store = store;
		this.server = server;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JSONObject code(int code) {
		return new JSONObject().fluentPut("code", code);
	}

	static JSONObject ok() {
		return code(0);
	}

	/** Answers a call (caller holds the store's lock); null for a path the API does not have. */
	JSONObject call(String route, Req r) {
		switch (route) {
		case "user/login":
			return login(r);
		case "user/reg":
			return register(r);
		case "user/logout":
			if (r.sid != null) {
				store.sessions.remove(r.sid);
			}
			return ok();
		case "suggest/sendMailByEmail":
			return store.byEmail(r.arg(0)) == null ? code(11) : ok();
		case "version":
			return ok().fluentPut("version", version(r.arg(0)));
		}
		// every other call is made by a logged-in user: no session, code 4 (the app logs in again)
		if (r.me == null) {
			return code(4);
		}
		if (route.startsWith("custom/")) {
			expireCustoms();
		}
		User me = r.me;
		switch (route) {
		// ---- A. account and app ----
		case "user/addsina":
			if (me.openID == null) {
				me.thirdType = 1;
				me.openID = r.arg(0);
			}
			return ok();
		case "suggest/bindemail": {
			String email = r.arg(0), pwd = r.arg(1);
			if (email.isEmpty() || pwd.isEmpty()) {
				return code(3);
			}
			User other = store.byEmail(email);
			if (other != null && other != me) {
				return code(10);
			}
			me.email = email;
			me.pwd = pwd;
			me.changedPwd = true;
			return ok();
		}
		case "suggest/updatePwd":
			if (!r.arg(0).equals(me.pwd)) {
				return code(12);
			}
			if (r.arg(1).isEmpty()) {
				return code(3);
			}
			me.pwd = r.arg(1);
			me.changedPwd = true;
			return ok();
		case "user/s3":
			return ok().fluentPut("s3Info", s3Info());
		case "user/local":
			setLocation(me, r.arg(0), r.arg(1));
			return ok();
		case "suggest/submit":
			if (r.q("content").isEmpty()) {
				return code(3);
			}
			store.feedback.add(me.id + ": " + r.q("content"));
			return ok();

		// ---- B. users, profile and relations ----
		case "user/getUser":
			return getUser(me, r.intArg(0));
		case "user/upbase":
			return updateUser(me, r);
		case "user/addSecretPhoto":
			if (r.q("img").isEmpty()) {
				return code(3);
			}
			me.secretPhotos.put("p" + store.nextRecord(), r.q("img"));
			return ok();
		case "user/browseSecretPhoto":
			return unlockPhoto(me, r.q("key"));
		case "user/addfriend": {
			User u = store.users.get(r.intArg(0));
			if (u == me) {
				return code(91);
			}
			if (u == null) {
				return code(11);
			}
			return me.follows.add(u.id) ? ok() : code(84);
		}
		case "user/delfriend":
			for (String id : r.arg(0).split(",")) {
				me.follows.remove(toInt(id));
			}
			return ok();
		case "user/batchFriend": {
			List<String> ids = r.query.get("uid");
			for (String id : ids == null ? new ArrayList<String>() : ids) {
				if (toInt(id) != me.id && store.users.containsKey(toInt(id))) {
					me.follows.add(toInt(id));
				}
			}
			return ok();
		}
		case "user/getVisitorOrFans":
			return relations(me, r.intArg(0), r.intArg(1), r.intArg(2));
		case "suggest/forbid":
			me.blackList.add(r.intArg(0));
			return ok();
		case "suggest/recover":
			me.blackList.remove(r.intArg(0));
			return ok();
		case "suggest/reporttype":
			me.blackList.add(r.intArg(0));
			store.reports.add("user " + r.intArg(0) + " type " + r.intArg(1) + " by " + me.id);
			return ok();

		// ---- C and D. shows (videos) and selfies ----
		case "video/uploadshare":
			return publish(me, r);
		case "video/browseshare":
		case "selfie/getSelfieInfo": {
			Show s = store.show(r.arg(0));
			if (s == null) {
				return code(29);
			}
			s.readTimes++;
			s.readTime = System.currentTimeMillis();
			return show(s, me).fluentPut("userID", s.userID).fluentPut("code", 0);
		}
		case "video/praise":
		case "selfie/praise":
			return praise(me, r.arg(0));
		case "video/queryreply":
		case "selfie/queryreply": {
			Show s = store.show(r.arg(0));
			if (s == null) {
				return code(29);
			}
			List<Reply> list = new ArrayList<Reply>(s.replies);
			Collections.reverse(list);
			JSONArray replys = new JSONArray();
			for (Reply rp : page(list, r.intArg(1))) {
				replys.add(reply(s, rp));
			}
			return ok().fluentPut("replys", replys);
		}
		case "video/querypraise": {
			Show s = store.show(r.arg(0));
			if (s == null) {
				return code(29);
			}
			List<Integer> ids = new ArrayList<Integer>(s.praises);
			Collections.reverse(ids);
			JSONArray users = new JSONArray();
			for (Integer id : page(ids, r.intArg(1))) {
				users.add(base(store.users.get(id)));
			}
			return ok().fluentPut("praiseUsers", users);
		}
		case "video/replypost":
		case "selfie/replypost":
			return sendReply(me, r);
		case "video/report":
			if (store.show(r.arg(0)) == null) {
				return code(47);
			}
			store.reports.add("show " + r.arg(0) + " reason " + r.arg(1) + " by " + me.id);
			return ok();
		case "video/userreply":
			return newReplies(me, r.intArg(0));
		case "video/getDynamicNewsList":
			return dynamics(me, r.intArg(1));
		case "video/getVideoList":
			return myVideos(me, r.intArg(0), r.intArg(1));
		case "video/getCollectVideoList": {
			List<Show> list = new ArrayList<Show>();
			for (Show s : store.shows.values()) {
				if (!s.deleted && s.collectors.contains(me.id)) {
					list.add(s);
				}
			}
			return recommend(ok().fluentPut("videos", myVideos(page(list, r.intArg(0)))), me);
		}
		case "video/getIssusVideoList": {
			int userID = r.intArg(1);
			List<Show> list = new ArrayList<Show>();
			for (Show s : newest(store.showsOf(userID))) {
				if (s.isVideo) {
					list.add(s);
				}
			}
			if (r.intArg(2) == 2) {
				JSONArray videos = new JSONArray();
				for (Show s : page(list, r.intArg(0))) {
					videos.add(published(s));
				}
				return ok().fluentPut("videos", videos);
			}
			List<Show> videos = new ArrayList<Show>();
			for (Show s : hot(store.shows.values())) {
				if (s.isVideo && s.userID != userID) {
					videos.add(s);
				}
			}
			return ok().fluentPut("videos", shows(page(list, r.intArg(0)), me))
					.fluentPut("grooms", shows(r.intArg(0) <= 1 ? top(videos, 6, null, false) : videos.subList(0, 0), me));
		}
		case "video/delvideo":
			return deleteVideo(me, r.arg(0), r.intArg(1));
		case "video/getTopVideo": {
			String tag = r.arg(1);
			List<Show> list = new ArrayList<Show>();
			for (Show s : alarmVideos()) {
				if (tag.isEmpty() || tag.equals(s.tag)) {
					list.add(s);
				}
			}
			return ok().fluentPut("videos", shows(page(r.intArg(2) == 1 ? hot(list) : newest(list), r.intArg(0)), me));
		}
		case "video/querysharetype": {
			List<Show> list = alarmVideos();
			return ok().fluentPut("videos", shows(page(r.intArg(1) == 1 ? hot(list) : newest(list), r.intArg(0)), me));
		}
		case "video/addCollectVideo":
		case "video/delCollectVideo": {
			Show s = store.show(r.arg(0));
			if (s == null) {
				return code(29);
			}
			if (route.equals("video/addCollectVideo")) {
				s.collectors.add(me.id);
			} else {
				s.collectors.remove(me.id);
			}
			return ok();
		}
		case "video/rank":
			return rank(r.intArg(0));
		case "video/getExpValue": {
			me.exp += r.qInt("type") == 2 ? 10 : 2;
			User owner = store.users.get(r.qInt("ownerID"));
			if (r.qInt("type") == 1 && owner != null && owner != me) {
				owner.exp += 1;
			}
			return ok();
		}
		case "selfie/getSelfieList":
			return ok().fluentPut("videos", shows(page(newest(selfies()), r.intArg(0)), me));
		case "selfie/getShareTagList":
			return ok().fluentPut("shareTags", tagModels());
		case "selfie/getSelfListBytagID": {
			int tagID = r.intArg(1);
			List<Show> list = new ArrayList<Show>();
			for (Show s : newest(selfies())) {
				if (s.tags.contains(tagID)) {
					list.add(s);
				}
			}
			JSONArray videos = shows(page(list, r.intArg(0)), me);
			return ok().fluentPut("videos", videos).fluentPut("videoTags", videos);
		}
		case "selfie/getIssusShareList": {
			int userID = r.intArg(1);
			List<Show> list = new ArrayList<Show>(), others = new ArrayList<Show>();
			for (Show s : newest(selfies())) {
				(s.userID == userID ? list : others).add(s);
			}
			JSONObject answer = ok().fluentPut("videos", shows(page(list, r.intArg(0)), me));
			if (r.intArg(2) == 1) {
				answer.put("grooms", shows(r.intArg(0) <= 1 ? top(hot(others), 6, null, false) : others.subList(0, 0), me));
			}
			return answer;
		}
		case "selfie/delShare":
			return deleteVideo(me, r.arg(0), 3);

		// ---- E. custom-video requests ----
		case "custom/askCustomRequest":
			return askCustom(me, r);
		case "custom/inspectCustomRequest":
			return inspectCustom(me, r);
		case "custom/getCustomVideoList":
			return customVideos(me, r.intArg(0), r.intArg(1));
		case "custom/getCustomVideoByRcordID": {
			Custom c = store.customs.get((long) r.intArg(0));
			if (c == null || c.state != 2 || (c.from != me.id && c.to != me.id)) {
				return code(6);
			}
			return ok().fluentPut("video", customVideo(c, me).fluentPut("content", c.desc).fluentPut("reply", c.msg));
		}
		case "custom/getCustomRequestList": {
			int type = r.intArg(1);
			List<Custom> list = new ArrayList<Custom>();
			for (Custom c : store.customs.values()) {
				if (type == 1 ? c.from == me.id : c.to == me.id) {
					list.add(0, c);
				}
			}
			JSONArray events = new JSONArray();
			for (Custom c : page(list, r.intArg(0))) {
				events.add(customRequest(c, me));
			}
			return ok().fluentPut("customEventList", events);
		}
		case "custom/getCustomRequestByRcordID": {
			Custom c = store.customs.get((long) r.intArg(0));
			if (c == null || (c.from != me.id && c.to != me.id)) {
				return code(6);
			}
			return ok().fluentPut("customEvent", customRequest(c, me).fluentPut("content", c.desc).fluentPut("reply", c.msg));
		}

		// ---- F. coins, goods, bills and gifts ----
		case "user/vip":
			return ok().fluentPut("vip", vip(me));
		case "user/goods":
			return ok().fluentPut("goods", Store.GOODS);
		case "vip/orderandroid":
			return order(me, r.arg(0));
		case "vip/validate":
			// Alipay's result is not verified here (no merchant key): unpaid
			return code(1);
		case "vip/card":
			// no card is charged here: an unknown order, or the payment failed
			return code(1).fluentPut("result", store.orders.containsKey(r.q("orderId")) ? 10076 : 11111);
		case "video/getIncomeLogList":
			return bills(me, r.arg(0), r.intArg(1));
		case "video/getScreechDaysMappingCostList": {
			JSONArray costs = new JSONArray();
			for (int[] p : Store.VIDEO_PRICES) {
				costs.add(new JSONObject().fluentPut("days", p[0]).fluentPut("money", p[1]));
			}
			return ok().fluentPut("costToDays", costs);
		}
		case "video/buyShareClock":
			return buyVideo(me, r.arg(0), r.intArg(1));
		case "gift/giveGift":
			return giveGift(me, r.intArg(0), r.intArg(1));
		case "gift/getUserGift": {
			List<Gift> list = new ArrayList<Gift>();
			for (Gift g : store.gifts) {
				if (g.to == r.intArg(0)) {
					list.add(0, g);
				}
			}
			JSONArray gifts = new JSONArray();
			for (Gift g : page(list, r.intArg(1), Store.GIFT_PAGE)) {
				gifts.add(new JSONObject().fluentPut("recordID", g.recordID).fluentPut("giftID", g.giftID)
						.fluentPut("type", 1).fluentPut("key", "").fluentPut("user", base(store.users.get(g.from)))
						.fluentPut("createTime", g.time).fluentPut("useStatus", 0).fluentPut("toUserID", g.to));
			}
			return ok().fluentPut("gifts", gifts);
		}
		case "gift/getUserGiftStat": {
			Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
			for (Gift g : store.gifts) {
				if (g.to == r.intArg(0)) {
					counts.put(g.giftID, counts.containsKey(g.giftID) ? counts.get(g.giftID) + 1 : 1);
				}
			}
			JSONArray gifts = new JSONArray();
			for (Map.Entry<Integer, Integer> e : page(new ArrayList<Map.Entry<Integer, Integer>>(counts.entrySet()), r.intArg(1))) {
				gifts.add(new JSONObject().fluentPut("giftID", e.getKey()).fluentPut("count", e.getValue())
						.fluentPut("exchange", Store.gift(e.getKey()).getIntValue("exchange")));
			}
			return ok().fluentPut("gifts", gifts);
		}
		default:
			return null;
		}
	}

	// ---- A. login and registration ----

	private JSONObject login(Req r) {
		int type = r.intArg(0);
		User u;
		if (type == 2 || type == 3) {
			u = type == 2 ? store.byEmail(r.arg(2)) : store.users.get(r.intArg(1));
			if (u == null) {
				return code(11);
			}
			if (!r.arg(3).equals(u.pwd)) {
				return code(12);
			}
		} else if (type == 1 || type == 4 || type == 5) {
			u = store.byOpenID(type, r.arg(4));
			if (u == null) {
				return code(11);
			}
			if (!r.arg(5).equals(u.token)) {
				return code(28);
			}
		} else {
			return code(3);
		}
		setLocation(u, r.arg(6), r.arg(7));
		return loginAnswer(r, u, r.arg(8));
	}

	/** v1: one-key registration with email and password; v2: a third-party account (type, openID, token). */
	private JSONObject register(Req r) {
		String uname = r.q("uname");
		User u;
		if (r.arg(0).equals("v2")) {
			int type = r.qInt("type");
			String openID = r.q("openID"), token = r.q("token");
			if (uname.isEmpty() || openID.isEmpty() || token.isEmpty()) {
				return code(3);
			}
			u = store.byOpenID(type, openID);
			if (u == null) {
				// the app logs such a user in again by uid and this password
				u = store.users.get(store.addUser("", Store.rand().substring(0, 12), uname, r.qInt("sex")));
				u.thirdType = type;
				u.openID = openID;
				u.img = r.q("img");
			}
			u.token = token;
		} else {
			String email = r.q("email"), pwd = r.q("pwd");
			if (uname.isEmpty() || email.isEmpty() || pwd.isEmpty()) {
				return code(3);
			}
			if (store.byEmail(email) != null) {
				return code(10);
			}
			u = store.users.get(store.addUser(email, pwd, uname, r.qInt("sex")));
			// registered with an email and a password: the email is bound, as suggest/bindemail leaves it
			u.changedPwd = true;
		}
		setLocation(u, r.q("lat"), r.q("lon"));
		if (u.lastLogin == 0) {
			store.notice(u.id, 2, new JSONObject().fluentPut("currency", Store.START_COINS)
					.fluentPut("msg", "欢迎加入，您的账户有" + Store.START_COINS + "金币").fluentPut("flag", 1));
		}
		return loginAnswer(r, u, r.q("version"));
	}

	private JSONObject loginAnswer(Req r, User u, String clientVersion) {
		boolean first = u.lastLogin == 0;
		store.countLogin(u);
		r.newSid = Store.rand();
		store.sessions.put(r.newSid, u.id);
		return ok().fluentPut("user", user(u, u)).fluentPut("sysConfig", sysConfig())
				.fluentPut("timeNow", System.currentTimeMillis()).fluentPut("versionInfo", version(clientVersion))
				.fluentPut("isFistLogin", first ? 1 : 0);
	}

	private JSONObject s3Info() {
		String url = server.base();
		return new JSONObject().fluentPut("keyID", Encrypt.encode(store.keyID)).fluentPut("key", Encrypt.encode(store.key))
				.fluentPut("bucket", Encrypt.encode(Store.BUCKET)).fluentPut("url", Encrypt.encode(url))
				.fluentPut("scrKeyID", Encrypt.encode(store.chatKeyID)).fluentPut("scrKey", Encrypt.encode(store.chatKey))
				.fluentPut("scrBucket", Encrypt.encode(Store.CHAT_BUCKET)).fluentPut("scrUrl", Encrypt.encode(url));
	}

	private JSONObject sysConfig() {
		JSONArray shareTags = new JSONArray(), sharetags = new JSONArray(), rewards = new JSONArray();
		int id = 1;
		for (String[] group : Store.TAG_GROUPS) {
			JSONArray nodes = new JSONArray();
			for (int i = 1; i < group.length; i++, id++) {
				nodes.add(new JSONObject().fluentPut("tagId", id).fluentPut("name", group[i]).fluentPut("img", ""));
				sharetags.add(new JSONObject().fluentPut("tagID", id).fluentPut("name", group[i]).fluentPut("status", 1));
			}
			shareTags.add(new JSONObject().fluentPut("name", group[0]).fluentPut("childNodes", nodes));
		}
		for (int day = 1; day <= 7; day++) {
			rewards.add(new JSONObject().fluentPut("content", "经验+" + day * 5));
		}
		return new JSONObject().fluentPut("s3Info", s3Info()).fluentPut("gifts", Store.GIFTS)
				.fluentPut("videoCustomCost", Store.CUSTOM_COST).fluentPut("secretPhotoCost", Store.SECRET_PHOTO_COST)
				.fluentPut("scrVideoLength", 9).fluentPut("scrCustomVideoLength", 60).fluentPut("videoTags", Store.VIDEO_TAGS)
				.fluentPut("shareTags", shareTags).fluentPut("sharetags", sharetags).fluentPut("loginReward", rewards)
				.fluentPut("rankingBanner", new JSONObject().fluentPut("img", "").fluentPut("url", server.base() + "/info/ranking.html"));
	}

	/** upType 0: up to date; 1: a newer version is offered; 2: the client is too old, an update is forced. */
	private JSONObject version(String client) {
		boolean older = compareVersions(client, Store.LATEST_VERSION) < 0;
		int upType = compareVersions(client, Store.OLDEST_VERSION) < 0 ? 2 : older ? 1 : 0;
		return new JSONObject().fluentPut("upType", upType).fluentPut("url", server.base() + "/app/download")
				.fluentPut("version", Store.LATEST_VERSION).fluentPut("des", older ? "新版本" + Store.LATEST_VERSION : "已是最新版本");
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = toInt(i < x.length ? x[i] : "0") - toInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static void setLocation(User u, String lat, String lon) {
		try {
			u.lat = Double.parseDouble(lat.replace(',', '.'));
			u.lon = Double.parseDouble(lon.replace(',', '.'));
		} catch (NumberFormatException e) {
			// no position sent
		}
	}

	// ---- B. users ----

	private JSONObject getUser(User me, int userID) {
		User u = store.users.get(userID);
		if (u == null) {
			return code(11);
		}
		if (u != me) {
			u.visitors.remove(me.id);
			u.visitors.put(me.id, System.currentTimeMillis());
		}
		return ok().fluentPut("user", user(u, me)).fluentPut("concernState", me.follows.contains(u.id) ? 1 : 0);
	}

	private JSONObject updateUser(User me, Req r) {
		if (!r.q("img").isEmpty()) {
			me.img = r.q("img");
		}
		if (!r.q("uname").isEmpty()) {
			me.uname = r.q("uname");
		}
		if (!r.q("height").isEmpty()) {
			me.height = r.qInt("height");
		}
		if (!r.q("birthday").isEmpty()) {
			me.birthday = r.q("birthday");
		}
		if (!r.q("toWhere").isEmpty()) {
			me.toWhere = r.q("toWhere");
		}
		if (!r.q("myHometown").isEmpty()) {
			me.myHometown = r.q("myHometown");
		}
		return ok();
	}

	private JSONObject unlockPhoto(User me, String key) {
		for (User owner : store.users.values()) {
			if (owner.secretPhotos.containsKey(key)) {
				if (owner == me || me.unlocked.contains(key)) {
					return ok();
				}
				if (!store.spend(me, Store.SECRET_PHOTO_COST, "解锁" + owner.uname + "的私密照片")) {
					return code(25);
				}
				me.unlocked.add(key);
				return ok();
			}
		}
		return code(3);
	}

	/** type 1: fans, 2: follows, 3: visitors; grooms: users to follow. */
	private JSONObject relations(User me, int userID, int type, int page) {
		User u = store.users.get(userID);
		if (u == null) {
			return code(11);
		}
		JSONArray users = new JSONArray();
		if (type == 3) {
			List<Integer> ids = new ArrayList<Integer>(u.visitors.keySet());
			Collections.reverse(ids);
			for (Integer id : page(ids, page)) {
				users.add(relation(store.users.get(id), me, u.visitors.get(id)));
			}
		} else {
			List<User> list = new ArrayList<User>();
			if (type == 1) {
				list = store.fansOf(userID);
			} else {
				for (Integer id : u.follows) {
					list.add(store.users.get(id));
				}
			}
			for (User x : page(list, page)) {
				users.add(relation(x, me, 0));
			}
		}
		JSONArray grooms = new JSONArray();
		for (User x : recommended(me, 10)) {
			grooms.add(relation(x, me, 0));
		}
		return ok().fluentPut("users", users).fluentPut("grooms", grooms);
	}

	/** Users the caller does not follow yet, those with the most fans first. */
	private List<User> recommended(User me, int max) {
		List<User> list = new ArrayList<User>();
		for (User u : store.users.values()) {
			if (u != me && !me.follows.contains(u.id)) {
				list.add(u);
			}
		}
		final Map<Integer, Integer> fans = new LinkedHashMap<Integer, Integer>();
		for (User u : list) {
			fans.put(u.id, store.fansOf(u.id).size());
		}
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return fans.get(b.id) - fans.get(a.id);
			}
		});
		return list.subList(0, Math.min(max, list.size()));
	}

	private JSONObject rank(final int type) {
		List<User> list = new ArrayList<User>();
		long now = System.currentTimeMillis();
		for (User u : store.users.values()) {
			if (type != 2 || now - u.regTime < 7 * Store.DAY) {
				list.add(u);
			}
		}
		final Map<Integer, Integer> value = new LinkedHashMap<Integer, Integer>();
		for (User u : list) {
			value.put(u.id, type == 3 || type == 2 ? u.glamour : type == 5 ? u.spent : store.fansOf(u.id).size());
		}
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return value.get(b.id) - value.get(a.id);
			}
		});
		JSONArray users = new JSONArray();
		for (User u : list.subList(0, Math.min(50, list.size()))) {
			users.add(base(u).fluentPut("rank", value.get(u.id)));
		}
		return ok().fluentPut("users", users);
	}

	// ---- C, D. shows ----

	private static final Pattern TAG = Pattern.compile("#([^#]+)#");

	/** formatType 0: a photo (img); 1: a video (img is its cover, video, length, videoTag). */
	private JSONObject publish(User me, Req r) {
		if (r.q("img").isEmpty() || (r.qInt("formatType") == 1 && r.q("video").isEmpty())) {
			return code(3);
		}
		Show s = new Show();
		s.key = "s" + store.nextRecord();
		s.userID = me.id;
		s.isVideo = r.qInt("formatType") == 1;
		s.showType = r.qInt("showType");
		s.img = "video/" + me.id + "/" + r.q("img");
		if (s.isVideo) {
			s.video = "video/" + me.id + "/" + r.q("video");
			s.length = r.qInt("length");
			s.tag = r.q("videoTag");
		}
		s.content = r.q("content");
		Matcher m = TAG.matcher(s.content);
		while (m.find()) {
			if (Store.tagID(m.group(1)) > 0) {
				s.tags.add(Store.tagID(m.group(1)));
			}
		}
		s.time = System.currentTimeMillis();
		store.shows.put(s.key, s);
		if (s.showType == 1 && store.chat != null) {
			JSONObject flow = new JSONObject().fluentPut("msg", me.uname + "发布了新的晒美图").fluentPut("key", s.key)
					.fluentPut("userId", me.id).fluentPut("showType", s.showType);
			store.chat.broadcast(new JSONObject().fluentPut("msgID", 203).fluentPut("type", -3)
					.fluentPut("flowData", new JSONArray().fluentAdd(flow)), me.id);
		}
		return ok();
	}

	private JSONObject praise(User me, String key) {
		Show s = store.show(key);
		if (s == null) {
			return code(47);
		}
		if (!s.praises.add(me.id)) {
			return code(44);
		}
		if (s.userID != me.id) {
			store.notice(s.userID, 6, me.uname + "赞了你的晒美图");
		}
		return ok();
	}

	/** uid: the user answered (0: a comment on the show). */
	private JSONObject sendReply(User me, Req r) {
		Show s = store.show(r.q("paramKey"));
		if (s == null) {
			return code(47);
		}
		if (r.q("content").isEmpty()) {
			return code(3);
		}
		long now = System.currentTimeMillis();
		if (me.mutedUntil > now) {
			// expireTimes: seconds left, 0 for good
			return code(53).fluentPut("expireTimes", me.mutedUntil == Long.MAX_VALUE ? 0 : (int) ((me.mutedUntil - now) / 1000));
		}
		User owner = store.users.get(s.userID), to = store.users.get(r.qInt("uid"));
		if (owner.blackList.contains(me.id) || (to != null && to.blackList.contains(me.id))) {
			return code(80);
		}
		Reply rp = new Reply();
		rp.from = me.id;
		rp.to = to == null ? 0 : to.id;
		rp.content = r.q("content");
		rp.time = System.currentTimeMillis();
		s.replies.add(rp);
		if (owner != me) {
			store.notice(owner.id, 8, me.uname + "评论了你的晒美图：" + rp.content);
		}
		if (to != null && to != me && to != owner) {
			store.notice(to.id, 8, me.uname + "回复了你：" + rp.content);
		}
		return ok();
	}

	/** Replies by others on the caller's shows or to the caller, the newest first. */
	private JSONObject newReplies(User me, int page) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Show s : store.shows.values()) {
			for (Reply rp : s.replies) {
				if (!s.deleted && rp.from != me.id && (s.userID == me.id || rp.to == me.id)) {
					list.add(reply(s, rp));
				}
			}
		}
		sortByTime(list, "createTime");
		return ok().fluentPut("replys", page(list, page));
	}

	/** Shows of the users the caller follows (type 2) and gifts the caller got (type 4), the newest first. */
	private JSONObject dynamics(User me, int page) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Show s : store.shows.values()) {
			if (!s.deleted && me.follows.contains(s.userID)) {
				list.add(new JSONObject().fluentPut("type", 2).fluentPut("desc", "发布了新的晒美图").fluentPut("img", s.img)
						.fluentPut("createTime", s.time).fluentPut("key", s.key).fluentPut("showType", s.showType)
						.fluentPut("state", 1).fluentPut("publishType", s.isVideo ? 1 : 0).fluentPut("user", base(store.users.get(s.userID))));
			}
		}
		for (Gift g : store.gifts) {
			if (g.to == me.id) {
				list.add(new JSONObject().fluentPut("type", 4).fluentPut("desc", "送给你" + Store.gift(g.giftID).getString("name"))
						.fluentPut("createTime", g.time).fluentPut("giftID", g.giftID).fluentPut("state", 1)
						.fluentPut("user", base(store.users.get(g.from))));
			}
		}
		sortByTime(list, "createTime");
		return ok().fluentPut("scrDynamics", page(list, page));
	}

	/** type 1: rented alarm videos; 2: custom videos made for the caller; 3: the caller's videos. */
	private JSONObject myVideos(User me, int page, int type) {
		JSONArray videos = new JSONArray();
		if (type == 1) {
			List<Purchase> list = new ArrayList<Purchase>();
			for (Purchase p : store.purchases) {
				if (p.userID == me.id && store.shows.containsKey(p.key)) {
					list.add(0, p);
				}
			}
			for (Purchase p : page(list, page)) {
				videos.add(myVideo(store.shows.get(p.key)).fluentPut("createTime", p.time).fluentPut("expiredTime", p.expire)
						.fluentPut("isExpire", p.expire < System.currentTimeMillis()).fluentPut("currency", p.money));
			}
		} else if (type == 2) {
			List<Custom> list = new ArrayList<Custom>();
			for (Custom c : store.customs.values()) {
				if (c.from == me.id && c.state == 2 && !c.fromDeleted) {
					list.add(0, c);
				}
			}
			for (Custom c : page(list, page)) {
				videos.add(customVideo(c, me));
			}
		} else {
			List<Show> list = new ArrayList<Show>();
			for (Show s : newest(store.showsOf(me.id))) {
				if (s.isVideo) {
					list.add(s);
				}
			}
			videos = myVideos(page(list, page));
		}
		return recommend(ok().fluentPut("videos", videos), me);
	}

	/** Adds the users ("user") and alarm videos ("grooms") the alarm-video lists recommend. */
	private JSONObject recommend(JSONObject answer, User me) {
		JSONArray users = new JSONArray();
		for (User u : recommended(me, 6)) {
			users.add(base(u));
		}
		return answer.fluentPut("user", users).fluentPut("grooms", myVideos(top(hot(alarmVideos()), 6, me, true)));
	}

	/** type 3: a show of the caller's; otherwise the caller's side of a custom video. */
	private JSONObject deleteVideo(User me, String key, int type) {
		if (type == 3) {
			Show s = store.show(key);
			if (s == null) {
				return code(29);
			}
			if (s.userID != me.id) {
				return code(6);
			}
			s.deleted = true;
			return ok();
		}
		for (Custom c : store.customs.values()) {
			if (c.key.length() > 0 && c.key.equals(key) && (c.from == me.id || c.to == me.id)) {
				if (c.from == me.id) {
					c.fromDeleted = true;
				} else {
					c.toDeleted = true;
				}
				return ok();
			}
		}
		return code(29);
	}

	private List<Show> selfies() {
		List<Show> list = new ArrayList<Show>();
		for (Show s : store.shows.values()) {
			if (!s.deleted && s.showType == 1) {
				list.add(s);
			}
		}
		return list;
	}

	private List<Show> alarmVideos() {
		List<Show> list = new ArrayList<Show>();
		for (Show s : store.shows.values()) {
			if (!s.deleted && s.isVideo && s.showType != 1) {
				list.add(s);
			}
		}
		return list;
	}

	private JSONArray tagModels() {
		JSONArray tags = new JSONArray();
		List<Show> list = newest(selfies());
		for (int id = 1; Store.tagName(id).length() > 0; id++) {
			String img = "";
			for (Show s : list) {
				if (s.tags.contains(id)) {
					img = s.img;
					break;
				}
			}
			tags.add(new JSONObject().fluentPut("tagId", id).fluentPut("name", Store.tagName(id)).fluentPut("img", img));
		}
		return tags;
	}

	/** The newest first (shows are kept in the order they were published). */
	private static List<Show> newest(java.util.Collection<Show> shows) {
		List<Show> list = new ArrayList<Show>(shows);
		Collections.reverse(list);
		return list;
	}

	/** The most praised first, then the most read, then the newest. */
	private static List<Show> hot(java.util.Collection<Show> shows) {
		List<Show> list = newest(shows);
		Collections.sort(list, new Comparator<Show>() {
			@Override
			public int compare(Show a, Show b) {
				int d = b.praises.size() - a.praises.size();
				return d != 0 ? d : b.readTimes - a.readTimes;
			}
		});
		return list;
	}

	/** The first max shows, leaving out (when set) those the user has or has collected. */
	private static List<Show> top(List<Show> list, int max, User not, boolean notCollected) {
		List<Show> top = new ArrayList<Show>();
		for (Show s : list) {
			if (top.size() < max && (not == null || (s.userID != not.id && !(notCollected && s.collectors.contains(not.id))))) {
				top.add(s);
			}
		}
		return top;
	}

	// ---- E. custom-video requests ----

	private JSONObject askCustom(User me, Req r) {
		User to = store.users.get(r.qInt("userID"));
		if (to == null) {
			return code(11);
		}
		int money = r.qInt("money");
		if (to == me || money < Store.CUSTOM_COST || r.q("desc").isEmpty()) {
			return code(3);
		}
		if (to.blackList.contains(me.id)) {
			return code(80);
		}
		if (!store.spend(me, money, "向" + to.uname + "求定制视频")) {
			return code(25);
		}
		Custom c = new Custom();
		c.recordID = store.nextRecord();
		c.from = me.id;
		c.to = to.id;
		c.money = money;
		c.desc = r.q("desc");
		c.time = System.currentTimeMillis();
		store.customs.put(c.recordID, c);
		store.notice(to.id, 5, userData(me).fluentPut("msg", me.uname + "向你求定制视频：" + c.desc).fluentPut("recordID", c.recordID));
		return ok().fluentPut("delCurrency", money);
	}

	/** status 1: refused (the coins go back); 2: accepted with the video made (img, video, length). */
	private JSONObject inspectCustom(User me, Req r) {
		Custom c = store.customs.get((long) r.qInt("recordID"));
		int status = r.qInt("status");
		if (c == null || c.to != me.id || c.state != 0 || (status != 1 && status != 2)) {
			return code(6);
		}
		if (status == 2 && r.q("video").isEmpty()) {
			return code(3);
		}
		User asker = store.users.get(c.from);
		c.msg = r.q("msg");
		c.doneTime = System.currentTimeMillis();
		if (status == 1) {
			refund(c, asker, "定制被拒绝，退还金币");
		} else {
			c.img = "video/" + me.id + "/" + r.q("img");
			c.video = "video/" + me.id + "/" + r.q("video");
			c.length = r.qInt("length");
			c.key = "c" + c.recordID;
			me.glamour += c.money;
			store.bill(me.id, 1, c.money, "为" + asker.uname + "定制视频，魅力+" + c.money);
		}
		c.state = status;
		store.notice(asker.id, 3, userData(me).fluentPut("state", status).fluentPut("val", String.valueOf(c.money))
				.fluentPut("msg", me.uname + (status == 2 ? "完成了你的定制视频" : "拒绝了你的定制：" + c.msg))
				.fluentPut("recordID", c.recordID));
		return ok();
	}

	/** Requests left unanswered for 3 days expire and their coins go back. */
	private void expireCustoms() {
		long now = System.currentTimeMillis();
		for (Custom c : store.customs.values()) {
			if (c.state == 0 && now > c.time + 3 * Store.DAY) {
				c.state = 3;
				refund(c, store.users.get(c.from), "定制已过期，退还金币");
			}
		}
	}

	private void refund(Custom c, User asker, String text) {
		asker.coins += c.money;
		asker.spent -= c.money;
		store.bill(asker.id, 1, c.money, text);
	}

	/** kind 1: videos made for the caller; 2: videos the caller made. */
	private JSONObject customVideos(User me, int page, int kind) {
		List<Custom> list = new ArrayList<Custom>();
		for (Custom c : store.customs.values()) {
			if (c.state == 2 && (kind == 1 ? c.from == me.id && !c.fromDeleted : c.to == me.id && !c.toDeleted)) {
				list.add(0, c);
			}
		}
		JSONArray videos = new JSONArray(), users = new JSONArray();
		for (Custom c : page(list, page)) {
			videos.add(customVideo(c, me));
		}
		for (User u : recommended(me, 6)) {
			users.add(base(u));
		}
		return ok().fluentPut("videos", videos).fluentPut("user", users);
	}

	private JSONObject customVideo(Custom c, User me) {
		return new JSONObject().fluentPut("img", c.img).fluentPut("video", c.video).fluentPut("key", c.key)
				.fluentPut("user", base(store.users.get(c.from == me.id ? c.to : c.from))).fluentPut("now", System.currentTimeMillis())
				.fluentPut("tagName", "").fluentPut("createTime", c.doneTime).fluentPut("expiredTime", 0).fluentPut("state", 1)
				.fluentPut("isExpire", false).fluentPut("currency", c.money).fluentPut("length", c.length)
				.fluentPut("glamour", c.money).fluentPut("consumeCurrency", c.money).fluentPut("recordID", c.recordID);
	}

	private JSONObject customRequest(Custom c, User me) {
		return new JSONObject().fluentPut("img", c.img).fluentPut("video", c.video).fluentPut("key", c.key)
				.fluentPut("user", base(store.users.get(c.from == me.id ? c.to : c.from))).fluentPut("now", System.currentTimeMillis())
				.fluentPut("tagName", "").fluentPut("recordID", c.recordID).fluentPut("consumeCurrency", c.money)
				.fluentPut("createTime", c.time).fluentPut("expiredTime", c.time + 3 * Store.DAY).fluentPut("state", c.state)
				.fluentPut("glamour", c.money).fluentPut("currency", c.money);
	}

	// ---- F. coins ----

	/** An order is made; it is never paid here (no billing is to be had). */
	private JSONObject order(User me, String pid) {
		for (int i = 0; i < Store.GOODS.size(); i++) {
			if (Store.GOODS.getJSONObject(i).getString("pid").equals(pid)) {
				String orderID = "o" + store.nextRecord();
				store.orders.put(orderID, new Object[] { me.id, pid });
				String base = server.base();
				return ok().fluentPut("callback", base + "/mbm/vip/notify").fluentPut("orderID", orderID)
						.fluentPut("signdata", "").fluentPut("validateurl", base + "/mbm/vip/validate")
						.fluentPut("rechargeCardUrl", base + "/mbm/vip/card");
			}
		}
		return code(3);
	}

	/** type "Y": income, "N": spending; page 1 also carries the totals. */
	private JSONObject bills(User me, String type, int page) {
		int kind = type.equals("Y") ? 1 : 0, total = 0;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object[] b : store.bills) {
			if ((Integer) b[0] == me.id && (Integer) b[1] == kind) {
				total += (Integer) b[2];
				list.add(0, new JSONObject().fluentPut("desc", b[4]).fluentPut("value", b[2]).fluentPut("type", kind)
						.fluentPut("time", Store.time((Long) b[3])));
			}
		}
		JSONObject answer = ok().fluentPut("incomes", page(list, page));
		if (page <= 1) {
			answer.fluentPut("incomeOrPay", total).fluentPut("glamour", me.glamour).fluentPut("consumeCurrency", me.spent);
		}
		return answer;
	}

	private JSONObject buyVideo(User me, String key, int days) {
		Show s = store.show(key);
		if (s == null) {
			return code(29);
		}
		int money = -1;
		for (int[] p : Store.VIDEO_PRICES) {
			if (p[0] == days) {
				money = p[1];
			}
		}
		if (money < 0) {
			return code(3);
		}
		if (!store.spend(me, money, "租用闹钟视频" + days + "天")) {
			return code(25);
		}
		Purchase p = new Purchase();
		p.userID = me.id;
		p.key = key;
		p.money = money;
		p.time = System.currentTimeMillis();
		p.expire = p.time + days * Store.DAY;
		store.purchases.add(p);
		return ok().fluentPut("delCurrency", money).fluentPut("video", myVideo(s).fluentPut("createTime", p.time)
				.fluentPut("expiredTime", p.expire).fluentPut("currency", money));
	}

	private JSONObject giveGift(User me, int userID, int giftID) {
		User to = store.users.get(userID);
		JSONObject gift = Store.gift(giftID);
		if (to == null) {
			return code(11);
		}
		if (to == me || gift == null || gift.getIntValue("status") != 1) {
			return code(3);
		}
		int price = gift.getIntValue("exchange");
		if (!store.spend(me, price, "送给" + to.uname + gift.getString("name"))) {
			return code(25);
		}
		Gift g = new Gift();
		g.recordID = store.nextRecord();
		g.giftID = giftID;
		g.from = me.id;
		g.to = to.id;
		g.time = System.currentTimeMillis();
		store.gifts.add(g);
		to.glamour += gift.getIntValue("glamour");
		store.bill(to.id, 1, gift.getIntValue("glamour"), me.uname + "送的" + gift.getString("name") + "，魅力+" + gift.getIntValue("glamour"));
		store.notice(to.id, 4, me.uname + "送给你" + gift.getString("name"));
		return ok().fluentPut("consumeCurrency", price);
	}

	private static JSONObject vip(User u) {
		return new JSONObject().fluentPut("currency", u.coins).fluentPut("isFirstCharge", 1);
	}

	// ---- JSON of the app's model beans ----

	/** BaseUserInfo */
	JSONObject base(User u) {
		return new JSONObject().fluentPut("userID", u.id).fluentPut("uname", u.uname).fluentPut("img", u.img)
				.fluentPut("sex", u.sex).fluentPut("age", age(u)).fluentPut("level", u.exp / 100 + 1);
	}

	/** the user fields of custom-video notices */
	private JSONObject userData(User u) {
		return new JSONObject().fluentPut("userID", u.id).fluentPut("uname", u.uname).fluentPut("img", u.img).fluentPut("sex", u.sex);
	}

	private static int age(User u) {
		if (u.birthday.length() < 4) {
			return 0;
		}
		java.util.Calendar now = java.util.Calendar.getInstance();
		int born = toInt(u.birthday.substring(0, 4));
		return born > 0 ? now.get(java.util.Calendar.YEAR) - born : 0;
	}

	/** UserGiftInfo */
	private JSONObject giftInfo(User u) {
		int count = 0;
		for (Gift g : store.gifts) {
			if (g.to == u.id) {
				count++;
			}
		}
		return new JSONObject().fluentPut("giftNum", count).fluentPut("glamour", u.glamour).fluentPut("consumeCurrency", u.spent);
	}

	/** RelationShipUser */
	private JSONObject relation(User u, User viewer, long time) {
		return base(u).fluentPut("time", time).fluentPut("fansCount", store.fansOf(u.id).size())
				.fluentPut("videoCount", store.showsOf(u.id).size()).fluentPut("concernState", viewer.follows.contains(u.id) ? 1 : 0)
				.fluentPut("gift", giftInfo(u));
	}

	/** User, as its owner (with account, password and blacklist) or another user sees it. */
	private JSONObject user(User u, User viewer) {
		JSONArray visitors = new JSONArray(), gifts = new JSONArray(), photos = new JSONArray();
		List<Integer> ids = new ArrayList<Integer>(u.visitors.keySet());
		Collections.reverse(ids);
		for (Integer id : ids.subList(0, Math.min(6, ids.size()))) {
			visitors.add(relation(store.users.get(id), viewer, u.visitors.get(id)));
		}
		for (int i = store.gifts.size() - 1; i >= 0 && gifts.size() < 4; i--) {
			if (store.gifts.get(i).to == u.id) {
				gifts.add(store.gifts.get(i).giftID);
			}
		}
		for (Map.Entry<String, String> p : u.secretPhotos.entrySet()) {
			boolean open = u == viewer || viewer.unlocked.contains(p.getKey());
			photos.add(new JSONObject().fluentPut("img", p.getValue()).fluentPut("key", p.getKey()).fluentPut("pay", open ? 0 : 1));
		}
		int paid = 0, custom = 0;
		for (Purchase p : store.purchases) {
			paid += p.userID == u.id ? 1 : 0;
		}
		for (Custom c : store.customs.values()) {
			custom += c.from == u.id && c.state == 2 ? 1 : 0;
		}
		JSONObject j = base(u).fluentPut("height", u.height).fluentPut("birthday", u.birthday).fluentPut("toWhere", u.toWhere)
				.fluentPut("myHometown", u.myHometown).fluentPut("userType", 1).fluentPut("fansCount", store.fansOf(u.id).size())
				.fluentPut("followCount", u.follows.size()).fluentPut("visitor", visitors).fluentPut("videoCount", store.showsOf(u.id).size())
				.fluentPut("paidVideoCount", paid).fluentPut("customVideoCount", custom).fluentPut("videoState", 0)
				.fluentPut("regTime", (int) (u.regTime / 1000)).fluentPut("loginTime", (int) (u.lastLogin / 1000))
				.fluentPut("loginNum", u.loginNum).fluentPut("timeNow", System.currentTimeMillis())
				.fluentPut("concernState", viewer.follows.contains(u.id) ? 1 : 0).fluentPut("gift", giftInfo(u)).fluentPut("gifts", gifts)
				.fluentPut("experience", u.exp % 100).fluentPut("upExperience", 100).fluentPut("secretPhoto", photos);
		if (u == viewer) {
			j.fluentPut("email", u.email).fluentPut("pwd", u.pwd).fluentPut("checkEmail", u.email).fluentPut("vip", vip(u))
					.fluentPut("config", new JSONObject().fluentPut("isChangePwd", u.changedPwd ? 1 : 0))
					.fluentPut("blackList", new JSONArray(new ArrayList<Object>(u.blackList)));
		}
		return j;
	}

	/** LimitShowInfo */
	private JSONObject show(Show s, User viewer) {
		return new JSONObject().fluentPut("key", s.key).fluentPut("img", s.img).fluentPut("video", s.video)
				.fluentPut("content", s.content).fluentPut("type", s.isVideo ? 2 : 1).fluentPut("showType", s.showType)
				.fluentPut("createTime", s.time).fluentPut("readTimes", s.readTimes).fluentPut("readTime", s.readTime)
				.fluentPut("reviveState", 1).fluentPut("state", 1).fluentPut("url", server.base() + "/share/" + s.key)
				.fluentPut("praiseCount", s.praises.size()).fluentPut("replyCount", s.replies.size()).fluentPut("imgHeight", 0)
				.fluentPut("user", base(store.users.get(s.userID))).fluentPut("publishType", s.isVideo ? 1 : 0).fluentPut("isShare", 1)
				.fluentPut("level", 1).fluentPut("tag", s.tag).fluentPut("tagName", tagName(s))
				.fluentPut("isPraise", s.praises.contains(viewer.id) ? 1 : 0)
				.fluentPut("concernState", viewer.follows.contains(s.userID) ? 1 : 0)
				.fluentPut("collectState", s.collectors.contains(viewer.id) ? 1 : 0).fluentPut("activityUrl", "")
				// noRights 0 is read by the app as "level too low" (blurred, upgrade page); every show here is level 1, open to all
				.fluentPut("isActivity", 0).fluentPut("noRights", 1);
	}

	private JSONArray shows(List<Show> list, User viewer) {
		JSONArray array = new JSONArray();
		for (Show s : list) {
			array.add(show(s, viewer));
		}
		return array;
	}

	private static String tagName(Show s) {
		if (s.isVideo && s.tag.length() > 0) {
			return Store.videoTagName(s.tag);
		}
		return s.tags.isEmpty() ? "" : Store.tagName(s.tags.iterator().next());
	}

	/** MyVideoInfo */
	private JSONObject myVideo(Show s) {
		return new JSONObject().fluentPut("img", s.img).fluentPut("video", s.video).fluentPut("key", s.key)
				.fluentPut("user", base(store.users.get(s.userID))).fluentPut("now", System.currentTimeMillis())
				.fluentPut("tagName", tagName(s)).fluentPut("createTime", s.time).fluentPut("expiredTime", 0)
				.fluentPut("state", 1).fluentPut("isExpire", false).fluentPut("currency", 0).fluentPut("length", s.length);
	}

	private JSONArray myVideos(List<Show> list) {
		JSONArray array = new JSONArray();
		for (Show s : list) {
			array.add(myVideo(s));
		}
		return array;
	}

	/** AlreadyPulishVideoInfo (state 0, normal: no one reviews videos here) */
	private JSONObject published(Show s) {
		int paid = 0;
		for (Purchase p : store.purchases) {
			paid += p.key.equals(s.key) ? 1 : 0;
		}
		return new JSONObject().fluentPut("key", s.key).fluentPut("length", s.length).fluentPut("content", s.content)
				.fluentPut("praiseCount", s.praises.size()).fluentPut("replyCount", s.replies.size()).fluentPut("paidCount", paid)
				.fluentPut("collectCount", s.collectors.size()).fluentPut("glamourCount", 0).fluentPut("readTimes", s.readTimes)
				.fluentPut("state", 0).fluentPut("reviveState", 1).fluentPut("createTime", s.time).fluentPut("tagName", tagName(s))
				.fluentPut("video", s.video).fluentPut("img", s.img);
	}

	/** LimitShowReplyInfo (toUser is always there: userID 0 when the reply answers no one) */
	private JSONObject reply(Show s, Reply rp) {
		User to = store.users.get(rp.to);
		return new JSONObject().fluentPut("content", rp.content).fluentPut("createTime", rp.time).fluentPut("img", s.img)
				.fluentPut("key", s.key).fluentPut("user", base(store.users.get(rp.from)))
				.fluentPut("toUser", to == null ? new JSONObject().fluentPut("userID", 0) : base(to))
				.fluentPut("userID", s.userID).fluentPut("showType", s.showType).fluentPut("publishType", s.isVideo ? 1 : 0);
	}

	// ---- helpers ----

	/** Page n (from 1) of PAGE items. */
	static <T> List<T> page(List<T> list, int page) {
		return page(list, page, Store.PAGE);
	}

	static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.max(0, page - 1) * size;
		return from >= list.size() ? new ArrayList<T>() : new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
	}

	/** The newest first; of equal times, the one added later first. */
	private static void sortByTime(List<JSONObject> list, final String key) {
		Collections.reverse(list);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.getLongValue(key), a.getLongValue(key));
			}
		});
	}

	// ---- web pages opened in the app's WebView (share host) ----

	private static final Map<String, String[]> INFO = new LinkedHashMap<String, String[]>();

	static {
		INFO.put("sm_private.html", new String[] { "隐私条款", "我们只在本服务内保存您提供的资料，不提供给他人。" });
		INFO.put("sm_info.html", new String[] { "使用说明", "用短视频做闹铃，晒出你的美图和视频，和朋友互动。" });
		INFO.put("levelup.html", new String[] { "如何提升等级", "每天登录、观看闹铃视频和分享都能获得经验，每100经验升一级。" });
		INFO.put("gUserInfo.html", new String[] { "如何成为美女用户", "美女认证暂未开放。" });
		INFO.put("ranking.html", new String[] { "排行榜说明", "魅力榜按收到的魅力值，土豪榜按花费的金币，粉丝榜按粉丝数，新人榜为7天内注册的用户。" });
	}

	/** A page for a share-host path, or null when there is none. */
	String page(String path, Map<String, List<String>> query) {
		synchronized (store) {
			if (path.equals("/user/mobileUserLogin.do")) {
				User u = store.byEmail(first(query, "email"));
				if (u == null || !first(query, "password").equals(u.pwd)) {
					return html("魅力商城", "登录失败：邮箱或密码不正确。");
				}
				return html("魅力商城", u.uname + "：魅力值 " + u.glamour + "，金币 " + u.coins + "。");
			}
			if (path.equals("/app/config/server/22")) {
				return html("玩法说明", "选一段喜欢的视频做闹铃，到点就用它叫醒你。");
			}
			if (path.equals("/app/download")) {
				return html("下载", "当前版本 " + Store.LATEST_VERSION + "。");
			}
			if (path.startsWith("/share/")) {
				Show s = store.show(path.substring("/share/".length()));
				if (s == null) {
					return html("晒美图", "该条数据已经不存在了。");
				}
				return html("晒美图", store.users.get(s.userID).uname + "：" + s.content)
						.replace("</body>", "<img src=\"" + server.base() + "/" + Store.CHAT_BUCKET + "/" + escape(s.img) + "\"/></body>");
			}
			if (path.startsWith("/info/") && INFO.containsKey(path.substring("/info/".length()))) {
				String[] page = INFO.get(path.substring("/info/".length()));
				return html(page[0], page[1]);
			}
			return null;
		}
	}

	private static String first(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static String html(String title, String text) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body><h3>" + escape(title)
				+ "</h3><p>" + escape(text) + "</p></body></html>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
