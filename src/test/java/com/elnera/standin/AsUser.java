package com.elnera.standin;

import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test side: acts as another user of the stand-in over HTTP, as the app does (email login for a session,
 * then the API call; a show's files go first by signed PUT to the show bucket), reads what the
 * stand-in holds of a user, and can empty it of shows.
 */
public final class AsUser {

	private static int seq;

	/** A show's picture: one pixel (PNG). */
	private static final byte[] PIXEL = Base64.decodeBase64(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	private AsUser() {
	}

	/** The user's id on the stand-in. */
	public static int id(String email) {
		synchronized (Servers.store) {
			return Servers.store.byEmail(email).id;
		}
	}

	/** The user's experience on the stand-in. */
	public static int exp(String email) {
		synchronized (Servers.store) {
			return Servers.store.byEmail(email).exp;
		}
	}

	/** The reports the stand-in has taken ("show <key> reason <i> by <user id>"). */
	public static List<String> reports() {
		synchronized (Servers.store) {
			return new ArrayList<String>(Servers.store.reports);
		}
	}

	/** Deletes every show on the stand-in, as their owners would. */
	public static void deleteAllShows() {
		synchronized (Servers.store) {
			for (Store.Show s : Servers.store.shows.values()) {
				s.deleted = true;
			}
		}
	}

	/** Calls an API path (after /mbm/screech/, with its query) as the user; returns the answer's body. */
	public static String call(String email, String path) throws IOException {
		String base = base();
		return body(request("GET", base + "/mbm/screech/" + path, login(base, email), null, null));
	}

	private static String base() {
		return "http://127.0.0.1:" + System.getProperty("alarm.server").split(":")[1];
	}

	private static String login(String base, String email) throws IOException {
		return cookie(request("GET", base + "/mbm/screech/user/login/2/0/" + email + "/secret1/N/N/0/0/1.0/i/m/o/1/SCREECH/N",
				null, null, null));
	}

	/**
	 * Publishes a photo (or, with video bytes, a video) of showType (1: a selfie) as the user of that
	 * email; content may carry tags as #name#. Returns the new show's key.
	 */
	public static String publish(String email, String content, int showType, byte[] video) throws IOException {
		String base = base();
		String sid = login(base, email);
		int uid = id(email);
		String key;
		String name = "screech_" + System.nanoTime() + "_" + (++seq);
		put(base, "/screech/video/" + uid + "/" + name + ".jpg", PIXEL);
		String query = "&img=" + name + ".jpg&content=" + URLEncoder.encode(content, "UTF-8") + "&showType=" + showType;
		if (video != null) {
			put(base, "/screech/video/" + uid + "/" + name + ".mp4", video);
			query += "&video=" + name + ".mp4&length=5&formatType=1&videoTag=wake";
		} else {
			query += "&formatType=0";
		}
		HttpURLConnection c = request("POST", base + "/mbm/screech/video/uploadshare?reviveState=1&appID=SCREECH" + query, sid, null, null);
		if (!body(c).contains("\"code\":0")) {
			throw new IOException("publish refused");
		}
		synchronized (Servers.store) {
			key = null;
			for (String k : Servers.store.shows.keySet()) {
				key = k;
			}
		}
		return key;
	}

	private static void put(String base, String resource, byte[] data) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = f.format(new Date());
		Store s = Servers.store;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(s.key.getBytes("UTF-8"), "HmacSHA1"));
			String sig = Base64.encodeBase64String(mac.doFinal(("PUT\n\napplication/octet-stream\n" + date + "\n" + resource).getBytes("UTF-8")));
			HttpURLConnection c = request("PUT", base + resource, null, "OSS " + s.keyID + ":" + sig + "\n" + date, data);
			if (c.getResponseCode() != 200) {
				throw new IOException("PUT " + c.getResponseCode());
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static HttpURLConnection request(String method, String url, String sid, String authAndDate, byte[] data) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (sid != null) {
			c.setRequestProperty("Cookie", "sid=" + sid);
		}
		if (authAndDate != null) {
			String[] ad = authAndDate.split("\n");
			c.setRequestProperty("Authorization", ad[0]);
			c.setRequestProperty("Date", ad[1]);
			c.setRequestProperty("Content-Type", "application/octet-stream");
		}
		if (data != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(data);
			out.close();
		}
		return c;
	}

	private static String cookie(HttpURLConnection c) throws IOException {
		body(c);
		String set = c.getHeaderField("Set-Cookie");
		return set.substring(set.indexOf('=') + 1, set.indexOf(';'));
	}

	private static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getInputStream();
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			sb.append(new String(buf, 0, n, "UTF-8"));
		}
		in.close();
		return sb.toString();
	}
}
