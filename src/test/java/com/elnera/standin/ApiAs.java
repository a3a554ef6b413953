package com.elnera.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For tests: makes another user's doings on the stand-in server (a gift sent, a custom video asked)
 * through the API's own handling of that call, as if that user's app had made it. Answers as JSON text.
 */
public final class ApiAs {

	private ApiAs() {
	}

	/** The API's answer to a call by the given user: route ("gift/giveGift"), path segments, then query pairs. */
	public static String call(int userID, String route, List<String> args, String... query) {
		Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i + 1 < query.length; i += 2) {
			q.put(query[i], new ArrayList<String>(Arrays.asList(query[i + 1])));
		}
		Api.Req r = new Api.Req(args, q);
		synchronized (Servers.store) {
			r.me = Servers.store.users.get(userID);
			return new Api(Servers.store, null).call(route, r).toJSONString();
		}
	}

	/** The id of the user with this email, or 0. */
	public static int userID(String email) {
		synchronized (Servers.store) {
			Store.User u = Servers.store.byEmail(email);
			return u == null ? 0 : u.id;
		}
	}

	/** Runs the given work while the API server answers no call (each call waits for the store until then). */
	public static void whileServerWaits(Runnable work) {
		synchronized (Servers.store) {
			work.run();
		}
	}

	/** How many orders the user has made (none is ever paid here). */
	public static int orders(int userID) {
		synchronized (Servers.store) {
			int n = 0;
			for (Object[] o : Servers.store.orders.values()) {
				n += (Integer) o[0] == userID ? 1 : 0;
			}
			return n;
		}
	}

	/** The id of the newest custom-video request. */
	public static long lastCustom() {
		synchronized (Servers.store) {
			long id = 0;
			for (long recordID : Servers.store.customs.keySet()) {
				id = recordID;
			}
			return id;
		}
	}

	/** Makes a custom-video request as old as if it had been asked the given days earlier. */
	public static void ageCustom(long recordID, int days) {
		synchronized (Servers.store) {
			Servers.store.customs.get(recordID).time -= days * Store.DAY;
		}
	}

	/** The state of a custom-video request (0 open, 1 refused, 2 made, 3 expired), or -1. */
	public static int customState(long recordID) {
		synchronized (Servers.store) {
			Store.Custom c = Servers.store.customs.get(recordID);
			return c == null ? -1 : c.state;
		}
	}
}
