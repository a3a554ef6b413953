// Stand-in for the app's chat socket server (Url.SERVER_IP:SERVER_PORT, not to be had): TCP on
// loopback, one UTF-8 JSON object a line. It takes the 201 login (userID with pwd, or with the
// third-party token, checked against the Store's users), tells an earlier connection of the same user
// that it was logged in elsewhere (201, result 3), relays 202 chat messages stamped with time and the
// sender, holds messages and notices for users who are not connected and hands them over at their
// next login (type -1, offlineData), sends the 203 notices the API records, answers the 0 keep-alive.
package com.elnera.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnera.standin.Store.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {

	private final Store store;
	private final Map<Integer, Conn> online = new ConcurrentHashMap<Integer, Conn>();
	private final List<Conn> conns = new ArrayList<Conn>();
	private ServerSocket server;

	public ChatServer(Store store) {
		this.store = store;
		store.chat = this;
	}

	/** Starts on 127.0.0.1 (port 0: a free one) and returns the bound port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("standin-chat") {
			@Override
			public void run() {
				try {
					while (true) {
						Conn c = new Conn(server.accept());
						synchronized (conns) {
							conns.add(c);
						}
						Thread t = new Thread(c, "standin-chat-conn");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		synchronized (conns) {
			for (Conn c : new ArrayList<Conn>(conns)) {
				c.close();
			}
		}
	}

	/** Writes a frame to the user's connection; false when the user is not connected. */
	boolean deliver(int userID, JSONObject frame) {
		Conn c = online.get(userID);
		return c != null && c.write(frame);
	}

	/** Writes a frame to every connected user but one (shown at once, never held). */
	void broadcast(JSONObject frame, int except) {
		for (Map.Entry<Integer, Conn> e : online.entrySet()) {
			if (e.getKey() != except) {
				e.getValue().write(frame);
			}
		}
	}

	private class Conn implements Runnable {
		private final Socket socket;
		private OutputStream out;
		private int userID;

		Conn(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					if (line.trim().length() == 0) {
						continue;
					}
					JSONObject m;
					try {
						m = JSON.parseObject(line);
					} catch (RuntimeException e) {
						continue;
					}
					int msgID = m.getIntValue("msgID");
					if (msgID == 0) {
						write(new JSONObject().fluentPut("msgID", 0));
					} else if (msgID == 201) {
						login(m);
					} else if (msgID == 202 && userID != 0) {
						relay(m);
					}
				}
			} catch (IOException e) {
				// the peer went away
			} finally {
				close();
			}
		}

		/** type 1: data.userID and data.pwd; type 2: data.userID and data.token. */
		private void login(JSONObject m) {
			JSONObject data = m.getJSONObject("data");
			int id = data == null ? 0 : data.getIntValue("userID");
			synchronized (store) {
				User u = store.users.get(id);
				boolean ok = u != null && (m.getIntValue("type") == 2 ? data.getString("token") != null
						&& data.getString("token").equals(u.token) : data.getString("pwd") != null && data.getString("pwd").equals(u.pwd));
				if (!ok) {
					write(new JSONObject().fluentPut("msgID", 201).fluentPut("result", 1));
					close();
					return;
				}
				userID = id;
				Conn old = online.put(id, this);
				if (old != null && old != this) {
					old.write(new JSONObject().fluentPut("msgID", 201).fluentPut("result", 3));
					old.close();
				}
				write(new JSONObject().fluentPut("msgID", 201).fluentPut("result", 0));
				for (int msgID : new int[] { 202, 203 }) {
					List<JSONObject> held = store.takeHeld(id, msgID);
					if (!held.isEmpty()) {
						write(new JSONObject().fluentPut("msgID", msgID).fluentPut("type", -1)
								.fluentPut("offlineData", new JSONArray(new ArrayList<Object>(held))));
					}
				}
			}
		}

		/** To data.toUserID, unless the receiver has blacklisted the sender. */
		private void relay(JSONObject m) {
			synchronized (store) {
				User from = store.users.get(userID), to = store.users.get(m.getIntValue("toUserID"));
				if (from == null || to == null || to.blackList.contains(from.id)) {
					return;
				}
				JSONObject fromUser = new JSONObject().fluentPut("userID", from.id).fluentPut("uname", from.uname)
						.fluentPut("img", from.img).fluentPut("sex", from.sex);
				store.send(to.id, new JSONObject().fluentPut("msgID", 202).fluentPut("type", m.getIntValue("type"))
						.fluentPut("isPay", m.getIntValue("isPay")).fluentPut("time", System.currentTimeMillis())
						.fluentPut("fromUser", fromUser).fluentPut("data", m.get("data")));
			}
		}

		synchronized boolean write(JSONObject frame) {
			try {
				if (out == null) {
					return false;
				}
				out.write((frame.toJSONString() + "\n").getBytes("UTF-8"));
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			if (userID != 0) {
				online.remove(userID, this);
			}
			synchronized (conns) {
				conns.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
