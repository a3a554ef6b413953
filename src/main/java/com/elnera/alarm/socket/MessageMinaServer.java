/*
 * Singleton chat client that uses two threads. A dedicated connect thread opens the socket, sends
 * the login frame, publishes the output stream and then reads lines until the stream ends or
 * fails; it then closes the socket and waits before retrying. A single-thread scheduled executor
 * runs the other writes: a heartbeat on a fixed delay, and chat messages, each of which stores its
 * result in the database and tells MessageManager. The object monitor guards socket, out,
 * connectThread and liveTask, and writeLock keeps frames on the stream from interleaving. Sends
 * made before a connection exists fail and are marked failed; stopServer ends the loop by clearing
 * connectThread and waking its wait.
 */
package com.elnera.alarm.socket;

import android.content.Context;

import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.model.ChatMsg;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.MinaInitChat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 聊天socket客户端：TCP连接Url.SERVER_IP:SERVER_PORT，每帧是一行UTF-8 JSON（以\n结尾）。
 * 连上后先发登录(MinaInitChat.LOGIN)，之后定时发心跳(LIVE)；收到的每帧交给MessageManager处理；
 * 启动期间断线后自动重连，直到stopServer。
 */
public class MessageMinaServer implements IMessageServer {
	/**
	 * Milliseconds, so 10000 is 10 s for the TCP connect.
	 */
	private static final int CONNECT_TIMEOUT = 10000;// 连接超时
	/**
	 * Fixed delay: the first heartbeat comes 30 s after startServer, and each later one comes 30 s
	 * after the previous one ends.
	 */
	private static final int LIVE_INTERVAL = 30000;// 心跳间隔
	/**
	 * Pause between a disconnect and the next attempt; the notifyAll in stopServer cuts it short.
	 */
	private static final int RECONNECT_DELAY = 5000;// 断线重连间隔
	/**
	 * 消息发送状态：0成功，1失败（聊天界面对失败的消息提供重发）
	 */
	private static final int SEND_SUCCESS = 0;
	private static final int SEND_FAIL = 1;

	/**
	 * 当前是否已连上并发出登录
	 */
	public static volatile boolean isSocketConn = false;

	/**
	 * The only instance; the Context passed to getInstance is not kept.
	 */
	private static MessageMinaServer messageMinaServer;

	/**
	 * Sends and heartbeats run one at a time on this thread, never on the caller's (main) thread.
	 */
	private final ScheduledExecutorService sendExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Held only around the write and flush, not the object monitor, so stopServer can close the
	 * socket during a blocked write, and that write then fails with an IOException.
	 */
	private final Object writeLock = new Object();
	/**
	 * The running connect thread; null while stopped. A thread that is no longer this one ends.
	 */
	private Thread connectThread;
	/**
	 * Kept so that stopServer can cancel the heartbeat.
	 */
	private ScheduledFuture<?> liveTask;
	private Socket socket;
	/**
	 * Non-null only after the login frame has gone out on the current socket; write treats null as
	 * not connected.
	 */
	private OutputStream out;

	private MessageMinaServer() {
	}

	public static synchronized MessageMinaServer getInstance(Context context) {
		if (messageMinaServer == null) {
			messageMinaServer = new MessageMinaServer();
		}
		return messageMinaServer;
	}

	@Override
	public boolean isConnected() {
		return isSocketConn;
	}

	@Override
	public synchronized void startServer() {
		// A second call while the client runs does nothing; after stopServer, a new thread and a
		// new heartbeat task are created.
		if (connectThread != null) {
			return;
		}
		connectThread = new Thread("MessageMinaServer") {
			@Override
			public void run() {
				// The thread passes itself so the loop can tell when stopServer or a restart has
				// replaced it.
				connectLoop(this);
			}
		};
		connectThread.start();
		// The heartbeat runs on the send executor, so it queues behind pending chat messages
		// instead of writing at the same moment.
		liveTask = sendExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					write(MinaInitChat.LIVE);
				} catch (IOException e) {
					// 未连接时不发心跳，重连由连接线程负责
				}
			}
		}, LIVE_INTERVAL, LIVE_INTERVAL, TimeUnit.MILLISECONDS);
	}

	/**
	 * May run on the connect thread itself (MessageManager stops on login result 3).
	 */
	@Override
	public synchronized void stopServer() {
		// Clearing this first makes the connect loop return at its next check; after a quick
		// restart, the old thread sees that it is no longer current and ends.
		connectThread = null;
		if (liveTask != null) {
			// cancel(false) lets a heartbeat that is already running finish; if the socket is gone
			// by then, its write simply fails.
			liveTask.cancel(false);
			liveTask = null;
		}
		// Closing the socket makes a blocked connect or readLine throw, so the connect thread
		// reaches its exit check.
		closeSocket();
		// Wakes the connect thread from wait(RECONNECT_DELAY) so it sees at once that it was
		// stopped.
		notifyAll();
	}

	@Override
	public void sendMessage(Object msg) {
		// Any argument that is not a ChatMsg throws ClassCastException on the caller's thread.
		sendMessage((ChatMsg) msg);
	}

	/**
	 * 发送一条聊天消息，之后更新其发送状态并刷新聊天界面
	 */
	public void sendMessage(final ChatMsg chatMsg) {
		// Only queues the work and returns at once; the result arrives later through the database
		// and MessageManager.
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Success means only that the bytes were written and flushed; no reply from the
				// server is awaited.
				int sendState = SEND_SUCCESS;
				try {
					write(chatMsg.getJsonMsg());
				} catch (IOException e) {
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "消息发送失败:" + e.getMessage());
					sendState = SEND_FAIL;
				}
				// The result goes to the in-memory message, then to the database row found by
				// local id, and then to the chat screen, in that order.
				ChatMessageInfo messageInfo = chatMsg.getMsg();
				messageInfo.setSendState(sendState);
				MessageInfoService.getInstance().updateSendState(String.valueOf(messageInfo.getId()),
						String.valueOf(sendState));
				MessageManager.getInstance().refreshSendResultMsg(chatMsg);
			}
		});
	}

	private void connectLoop(Thread self) {
		while (true) {
			// Each attempt uses a new Socket, because a closed Java socket cannot be connected
			// again.
			Socket s = new Socket();
			// The socket is registered only while this thread is current, so stopServer can close
			// it even while connect is still blocking.
			synchronized (this) {
				if (connectThread != self) {
					return;
				}
				socket = s;
			}
			try {
				s.connect(new InetSocketAddress(Url.SERVER_IP, Url.SERVER_PORT), CONNECT_TIMEOUT);
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				OutputStream os = s.getOutputStream();
				// 登录帧最先发出，之后才让心跳和聊天消息使用该连接
				MinaInitChat.init();
				// Written straight to os, not through write(), because out is still null;
				// heartbeats and chat sends therefore fail instead of reaching the server before
				// the login frame.
				writeFrame(os, MinaInitChat.LOGIN);
				synchronized (this) {
					// Only closeSocket changes socket from another thread, and it closes the
					// socket first; continue skips the cleanup below and goes back to the top
					// check, which ends the thread after a stop.
					if (socket != s) {
						continue;
					}
					out = os;
					// isSocketConn is volatile, so other threads can read it without taking the
					// lock.
					isSocketConn = true;
				}
				String frame;
				// readLine returns null when the server closes the stream, which leads to the
				// reconnect path; empty lines are skipped.
				while ((frame = reader.readLine()) != null) {
					if (frame.length() > 0) {
						try {
							// Frames are handled on this thread, so slow handling delays the next
							// read; if the handler calls stopServer, the next readLine throws and
							// the loop exits at its check.
							MessageManager.getInstance().handleReceiveMsg(frame);
						} catch (RuntimeException e) {
							// 一帧处理出错不影响连接，如同MINA的exceptionCaught
							LogUtil.log(LogUtil.LOG_ENUM.ERROR, "消息处理异常:" + e);
						}
					}
				}
			} catch (IOException e) {
				// A connect timeout, a read failure and a socket closed by stopServer all end up
				// here.
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "socket断开:" + e.getMessage());
			}
			synchronized (this) {
				// The socket is closed only if it is still this attempt's socket; after
				// stopServer, it is already closed and null.
				if (socket == s) {
					closeSocket();
				}
				// After a stop, the thread returns at once instead of waiting to reconnect.
				if (connectThread != self) {
					return;
				}
				try {
					// wait releases the monitor so stopServer can run; a spurious wakeup only
					// makes the retry come sooner.
					wait(RECONNECT_DELAY);
				} catch (InterruptedException e) {
					// An interrupt ends the loop.
					return;
				}
			}
		}
	}

	/**
	 * 在当前连接上写出一帧，未连接时抛IOException
	 */
	private void write(String frame) throws IOException {
		OutputStream os;
		synchronized (this) {
			// out is read under the lock but written outside it, so a slow write never holds the
			// monitor.
			os = out;
		}
		if (os == null) {
			throw new IOException("socket未连接");
		}
		writeFrame(os, frame);
	}

	/**
	 * 一帧 = 一行UTF-8 JSON
	 */
	private void writeFrame(OutputStream os, String frame) throws IOException {
		synchronized (writeLock) {
			// Each frame is its text plus "\n", encoded as UTF-8 and flushed at once; the text
			// must not contain a newline, or the frame would end early.
			os.write((frame + "\n").getBytes("UTF-8"));
			os.flush();
		}
	}

	/**
	 * Caller holds this object's lock.
	 */
	private void closeSocket() {
		// The flag and out are cleared first, so new writes fail straight away with "not
		// connected".
		isSocketConn = false;
		out = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared even when close throws, so the next close does nothing.
			socket = null;
		}
	}
}
