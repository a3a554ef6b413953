/*
 * Sends GET and POST requests through one shared HttpClient and returns each response body as a
 * UTF-8 string. getClient builds the client on first use with a pooled connection manager that
 * knows only the "http" scheme, a cookie store that lasts for the client's lifetime, and the same
 * timeout for connect and read. execute runs both request kinds, and any non-200 status or I/O
 * failure becomes a plain Exception with the original as its cause. deinit closes the client and
 * clears it, so the next request builds a new client with an empty cookie store.
 */
package com.elnera.alarm.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * HTTP请求工具类。所有请求共用一个客户端，服务器的session cookie在请求之间保留；
 * POST的参数都在URL的查询串中，不带请求体。
 */
public class RestfulHelper {

	public enum RequestMethod {
		GET, POST
	}

	/**
	 * Milliseconds, so 30 * 1000 = 30000, or 30 s; getClient uses it for both the connect timeout
	 * and the socket read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * 连接超时时抛出ConnectTimeoutException。自己抛出是因为Android自带的ConnectTimeoutException
	 * 只有(String)构造器，httpclient内部用的构造器在Android上不存在。
	 */
	private static final ConnectionSocketFactory PLAIN_SOCKET_FACTORY = new PlainConnectionSocketFactory() {
		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			try {
				return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			} catch (SocketTimeoutException e) {
				ConnectTimeoutException timeout = new ConnectTimeoutException("Connect to " + host + " timed out");
				timeout.initCause(e);
				throw timeout;
			}
		}
	};

	/**
	 * Created lazily and guarded by the class lock, which both getClient and deinit take.
	 */
	private static CloseableHttpClient client;

	/**
	 * 只注册http：httpclient的https工厂与Android自带的org.apache.http.conn.ssl类冲突，服务器接口都是http
	 */
	private static synchronized CloseableHttpClient getClient() {
		if (client == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT).build();
			client = HttpClients.custom()
					.setConnectionManager(new PoolingHttpClientConnectionManager(
							RegistryBuilder.<ConnectionSocketFactory>create()
									.register("http", PLAIN_SOCKET_FACTORY).build()))
					.setDefaultCookieStore(new BasicCookieStore())
					.setDefaultRequestConfig(config).build();
		}
		return client;
	}

	/**
	 * GET请求，返回响应内容
	 */
	public static String get(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	/**
	 * POST请求（参数在url中），返回响应内容
	 */
	public static String post(String url) throws Exception {
		return execute(new HttpPost(url));
	}

	/**
	 * 失败时抛出的异常以原异常为cause（连接超时为ConnectTimeoutException）
	 */
	private static String execute(HttpUriRequest request) throws Exception {
		try {
			HttpResponse response = getClient().execute(request);
			// The whole body is read into a string before the status is checked, so error replies
			// are read in full as well.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			// Only exactly 200 counts as success; a 204 or 302, for example, throws with a message
			// of the form "HTTP 302 " followed by the request URI.
			if (status != 200) {
				throw new IOException("HTTP " + status + " " + request.getURI());
			}
			return body;
		} catch (IOException e) {
			// Covers the connect-timeout exception from the socket factory and the non-200
			// IOException above, keeping the message and the cause; RuntimeExceptions pass through
			// without being wrapped.
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * 关闭客户端，释放连接和session
	 */
	public static synchronized void deinit() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The field is cleared even when close throws, so the next request always starts a new
			// client and drops the old session cookies.
			client = null;
		}
	}
}
