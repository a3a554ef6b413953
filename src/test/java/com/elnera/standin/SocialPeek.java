package com.elnera.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** What the social and messaging tests read of the stand-in's data, and a second chat client. */
public final class SocialPeek {

	private SocialPeek() {
	}

	public static boolean follows(int userID, int other) {
		synchronized (Servers.store) {
			return Servers.store.users.get(userID).follows.contains(other);
		}
	}

	public static void follow(int userID, int other) {
		synchronized (Servers.store) {
			Servers.store.users.get(userID).follows.add(other);
		}
	}

	/** Blacklists other for the user of this email, on the server. */
	public static void block(String email, int other) {
		synchronized (Servers.store) {
			Servers.store.byEmail(email).blackList.add(other);
		}
	}

	public static List<Integer> blackList(int userID) {
		synchronized (Servers.store) {
			return new ArrayList<Integer>(Servers.store.users.get(userID).blackList);
		}
	}

	public static List<String> reports() {
		synchronized (Servers.store) {
			return new ArrayList<String>(Servers.store.reports);
		}
	}

	public static String img(int userID) {
		synchronized (Servers.store) {
			return Servers.store.users.get(userID).img;
		}
	}

	public static List<String> secretPhotos(int userID) {
		synchronized (Servers.store) {
			return new ArrayList<String>(Servers.store.users.get(userID).secretPhotos.values());
		}
	}

	/** A private photo of a user, stored as the storage and UPLOAD_PRIVATE_PHOTO_URL would hold it. */
	public static void addSecretPhoto(int userID, String img, byte[] jpeg) {
		synchronized (Servers.store) {
			Servers.store.files.put("/" + Store.BUCKET + "/" + userID + "/" + img, jpeg);
			Servers.store.users.get(userID).secretPhotos.put("p" + Servers.store.nextRecord(), img);
		}
	}

	public static void setCoins(int userID, int coins) {
		synchronized (Servers.store) {
			Servers.store.users.get(userID).coins = coins;
		}
	}

	/** A photo show of a user (as published), with its key. */
	public static String addShow(int userID) {
		synchronized (Servers.store) {
			Store.Show s = new Store.Show();
			s.key = "s" + Servers.store.nextRecord();
			s.userID = userID;
			s.img = "video/" + userID + "/a.jpg";
			s.content = "晒美";
			s.showType = 1;
			s.time = System.currentTimeMillis();
			Servers.store.shows.put(s.key, s);
			return s.key;
		}
	}

	/** A reply on a show (to: the user answered, 0 for the show), as posted. */
	public static void addReply(String key, int from, int to, String content) {
		synchronized (Servers.store) {
			Store.Reply rp = new Store.Reply();
			rp.from = from;
			rp.to = to;
			rp.content = content;
			rp.time = System.currentTimeMillis();
			Servers.store.shows.get(key).replies.add(rp);
		}
	}

	/** A show's replies as "from>to:content". */
	public static List<String> replies(String key) {
		synchronized (Servers.store) {
			List<String> list = new ArrayList<String>();
			for (Store.Reply rp : Servers.store.shows.get(key).replies) {
				list.add(rp.from + ">" + rp.to + ":" + rp.content);
			}
			return list;
		}
	}

	/** A gift given, as GET gift/giveGift records it. */
	public static void addGift(int from, int to, int giftID) {
		synchronized (Servers.store) {
			Store.Gift g = new Store.Gift();
			g.recordID = Servers.store.nextRecord();
			g.giftID = giftID;
			g.from = from;
			g.to = to;
			g.time = System.currentTimeMillis();
			Servers.store.gifts.add(g);
		}
	}

	public static boolean hasFile(String path) {
		return Servers.store.files.containsKey(path);
	}

	/** Whether the user's chat connection is logged in at the stand-in chat server (probed with a keep-alive frame). */
	public static boolean online(int userID) {
		return Servers.store.chat.deliver(userID, new JSONObject().fluentPut("msgID", 0));
	}

	/** Sends a 203 notice (data as JSON text) to a user as the server's own work does (held while the user is away). */
	public static void notice(int userID, int type, String data) {
		synchronized (Servers.store) {
			Servers.store.notice(userID, type, JSON.parseObject(data));
		}
	}

	/**
	 * A second chat client: logs in as a user over the chat protocol and collects the frames it gets.
	 * Frames pass as JSON text (the sandbox has its own copy of the JSON classes).
	 */
	public static class Client implements AutoCloseable {
		private final Socket socket;
		private final OutputStream out;
		private final Queue<JSONObject> frames = new ConcurrentLinkedQueue<JSONObject>();

		public Client(int userID, String pwd) throws IOException {
			socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("alarm.server").split(":")[2]));
			out = socket.getOutputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						for (String line; (line = in.readLine()) != null;) {
							frames.add(JSON.parseObject(line));
						}
					} catch (IOException e) {
						// closed
					}
				}
			};
			t.setDaemon(true);
			t.start();
			send(new JSONObject().fluentPut("msgID", 201).fluentPut("type", 1)
					.fluentPut("data", new JSONObject().fluentPut("userID", userID).fluentPut("pwd", pwd)).toJSONString());
		}

		public void send(String frame) throws IOException {
			out.write((frame + "\n").getBytes("UTF-8"));
			out.flush();
		}

		/** The first frame received with this msgID, taken from those received, or null when none is there yet. */
		public String poll(int msgID) {
			for (JSONObject f : frames) {
				if (f.getIntValue("msgID") == msgID && frames.remove(f)) {
					return f.toJSONString();
				}
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
