/*
 * Checks RestfulHelper and the async tasks built on it against two loopback servers. One server's
 * backlog is filled, so a connect to it times out. The other is a JDK HttpServer that records each
 * request into seen and answers by path: /login sets a session cookie, /stale answers code 4 and
 * /gone answers 500. RestfulHelper.get and post must carry the cookie from /login. Task callbacks
 * store results in a shared array indexed by request flag, which the test polls, so each flag has
 * to be distinct.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.elnera.alarm.http.MbmAsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.TagAsyncTask;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.TagModel;
import com.elnera.alarm.ui.adapter.AllShowAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * RestfulHelper against a local HTTP server, and how its failures reach MbmAsyncTask's callers: BaseFragment
 * shows the network error bar for null, which a connect timeout ("") must not raise.
 */
public class HttpRulesTest extends AppTest {

	/** What the server saw of each request: "METHOD path?query cookie=... body=n". */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Starts a GET MbmAsyncTask whose callback stores its result at results[flag]; a null result
	 * is stored as the string "null", so a null delivered by the task can be told apart from no
	 * answer yet.
	 */
	private static MbmAsyncTask request(int flag, String url, final Object[] results) {
		MbmAsyncTask task = new MbmAsyncTask(flag, RestfulHelper.RequestMethod.GET, new MbmAsyncTask.MbmAsyncTaskCb() {
			@Override
			public void preRequest() {
			}

			@Override
			public void handleNetWorkData(String result, int requestFlag, String flagStr) {
				results[requestFlag] = result == null ? "null" : result;
			}
		});
		// The thread pool lets the hanging connect and the later requests run side by side instead
		// of waiting in the serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		return task;
	}

	@Test
	public void oneClientKeepsTheSessionAndItsFailuresReachTheCallback() throws Exception {
		// Slots for flags 0 to 4.
		final Object[] results = new Object[5];
		// a server whose backlog is full: a connect to it is never answered and times out (30 s)
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<Socket> queued = new ArrayList<Socket>();
		// Connects are made until one times out after 300 ms, which means the queue is full; the
		// queued sockets stay open so it stays full, and they are closed in the finally block.
		while (true) {
			Socket s = new Socket();
			try {
				s.connect(silent.getLocalSocketAddress(), 300);
				queued.add(s);
			} catch (SocketTimeoutException e) {
				s.close();
				break;
			}
		}
		// Flag 0 starts now and hangs; its result is checked after the other requests.
		request(0, "http://127.0.0.1:" + silent.getLocalPort() + "/mbm/x", results);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				int body = 0;
				// The whole body is read to count its bytes, so body=0 shows that a POST whose
				// data is in the query sends no body.
				while (in.read() >= 0) {
					body++;
				}
				String path = ex.getRequestURI().getPath();
				seen.add(ex.getRequestMethod() + " " + path + "?" + ex.getRequestURI().getRawQuery() + " cookie="
						+ ex.getRequestHeaders().getFirst("Cookie") + " body=" + body);
				if (path.equals("/login")) {
					ex.getResponseHeaders().add("Set-Cookie", "SID=s1; Path=/");
				}
				byte[] out = (path.equals("/stale") ? "{\"code\":4}" : "{\"code\":0}").getBytes("UTF-8");
				ex.sendResponseHeaders(path.equals("/gone") ? 500 : 200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// This first GET gets the SID=s1 cookie, which the two later requests must send.
			assertEquals("{\"code\":0}", RestfulHelper.get(base + "/login?email=a"));
			RestfulHelper.post(base + "/save?a=1&b=%E4%BD%A0");
			RestfulHelper.get(base + "/list/2");
			// The query stays percent-encoded on the POST's request line.
			assertEquals("POST /save?a=1&b=%E4%BD%A0", seen.get(1).substring(0, seen.get(1).indexOf(" cookie")));
			assertTrue(seen.get(1), seen.get(1).matches(".*cookie=(.*; )?SID=s1(;.*)? body=0"));
			// A URI without a query has a null raw query, recorded as "?null"; the regexes allow
			// other cookies around SID=s1.
			assertTrue(seen.get(2), seen.get(2).matches("GET /list/2\\?null cookie=(.*; )?SID=s1(;.*)? body=0"));

			// /gone answers 500, and the callback receives null, recorded as "null".
			request(1, base + "/gone", results);
			waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return results[1] != null;
				}
			});
			assertEquals("null", results[1]);

			// The loop idles the main looper so that callbacks posted there run, for up to 60 s; a
			// connect timeout must deliver "" rather than null.
			long end = System.nanoTime() + 60_000_000_000L;
			while (results[0] == null && System.nanoTime() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertEquals("", results[0]);

			// a lost session whose login fails (the saved password no longer holds) still reaches the
			// callers, also those whose timeout comes while that login runs
			saveLogin(newUser("amy"));
			// The saved password no longer matches the saved user, so any login with it fails.
			AlarmApplication.getInstance().setLoginPwd("changed1");
			request(2, base + "/stale", results);
			request(3, base + "/stale", results);
			// The TagAsyncTask callback stores its result as given, so a null here would leave the
			// wait below waiting.
			new TagAsyncTask(4, RestfulHelper.RequestMethod.GET, new TagAsyncTask.MbmAsyncTaskCb() {
				@Override
				public void preRequest() {
				}

				@Override
				public void handleNetWorkData(String result, int requestFlag, String flagStr, AllShowAdapter.ViewHolder viewHolder, TagModel tagModel) {
					results[requestFlag] = result;
				}
			}, "", null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base + "/stale");
			// All three callers must get the /stale body even though the login fails.
			waitUntil(() -> results[2] != null && results[3] != null && results[4] != null);
			assertEquals("{\"code\":4}", results[2]);
			assertEquals("{\"code\":4}", results[3]);
			assertEquals("{\"code\":4}", results[4]);
		} finally {
			// The HTTP server, the queued sockets and the silent socket are all released, whatever
			// the outcome.
			server.stop(0);
			for (Socket s : queued) {
				s.close();
			}
			silent.close();
		}
	}
}
