package com.elnera.standin;

/**
 * The stand-in servers of a test JVM, started once on free loopback ports before the first app starts,
 * with the app's setting alarm.server pointing at them. This package stays outside Robolectric's
 * sandbox (AppTestRunner), so tests and servers share this one Store.
 */
public final class Servers {

	public static final Store store = new Store();

	static {
		try {
			int chat = new ChatServer(store).start(0);
			int http = new ApiServer(store).start(0);
			System.setProperty("alarm.server", "127.0.0.1:" + http + ":" + chat);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Servers() {
	}

	public static void start() {
	}
}
