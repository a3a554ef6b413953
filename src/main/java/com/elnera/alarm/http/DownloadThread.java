/*
 * Downloads one fixed-size block of a file with an HTTP Range request and writes it in place into
 * a local file that FileDownloader has already set to full size. The block index comes from
 * threadId, which starts at 1. downLength lets a restarted thread resume inside its block. After
 * each buffer it reports its cumulative length, persists the log and adds to the shared total
 * through the owning FileDownloader. A failure leaves downLength at -1, which the owner polls for
 * so it can replace the thread.
 */
package com.elnera.alarm.http;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpStatus;

public class DownloadThread extends Thread {
	
	private static final String TAG = "SmartDownloadThread";
	
	private int threadId = -1;
	// 缓冲区大小
	private final int BUFFER_SIZE = 8192;
	private boolean finish = false;
	// 已下载的字节数
	private int downLength;
	private FileDownloader downloader;
	// 该线程下载文件的大小 
	private int block;
	private boolean RUN = false;
	// 下载到本地后的文件 
	private File saveFile;
	// 该线程下载地址
	private URL downUrl;

	/**
	 * @param downUrl   asset download url
	 * @param saveFile  absolute path of saved file
	 * @param block     下载文件的块大小,多线程下载时是下载文件的块大小分块大小
	 * @param downLength 文件已经下载的长度,默认为0
	 * @param threadId   第线程下载的id，在进行日志保存时用到
	 */
	public DownloadThread(FileDownloader downloader,URL downUrl, File saveFile,int block, int downLength, int threadId) {

		this.downUrl = downUrl;
		this.saveFile = saveFile;
		this.block = block;
		this.downloader = downloader;
		this.threadId = threadId;
		this.downLength = downLength;
		RUN = true;
	}

	@Override
	public void run() {
		if (downLength < block) {// 下载一份文件的一个部分
			try {
				// Example: block 250, threadId 2 and downLength 100 give startPos 350 and endPos
				// 499.
				long startPos = block * (threadId - 1) + downLength;// 开始位置
				long endPos = block * threadId -1;// 结束位置
				print("startPos=" + startPos + " endPos=" + endPos + " saveFile="+saveFile.length() );
				// The last block is clamped to the file length, so a 400-byte file turns endPos
				// 499 into 399.
				if( endPos >= saveFile.length()){
					endPos = saveFile.length() - 1;
				}

				HttpURLConnection conn =
						new OkHttpClient().open(downUrl);
				conn.setRequestProperty("RANGE", "bytes=" + startPos + "-" + endPos);// 关键语句 从服务器获得指定区间的数据

				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);

				conn.connect();
				int statusCode = conn.getResponseCode();
				print("BetterThread-" +"threadId=" + threadId + " statusCode=" + statusCode );
				if (statusCode != HttpStatus.SC_OK&& statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
					throw new RuntimeException("server no response ");
				}
				BufferedInputStream in = new BufferedInputStream(conn.getInputStream(),BUFFER_SIZE);
				byte[] buffer = new byte[BUFFER_SIZE];

				Log.i("BetterThread","Thread " + this.threadId + " start download from position " + startPos);

				RandomAccessFile threadfile = new RandomAccessFile(this.saveFile, "rwd");
				// This is the bytes still wanted plus the part already done. With the example, 499
				// - 350 + 100 = 249, so the loop breaks once downLength reaches 250, the full
				// block.
				long blockSize = endPos - startPos + downLength;
				threadfile.seek(startPos);
				int offset = 0;

				// A buffer is read before RUN is checked. An interrupt from stopThread during
				// sleep throws InterruptedException, which lands in the catch.
				while ((offset = in.read(buffer, 0, BUFFER_SIZE)) != -1 && RUN ) {
					sleep(1);
					threadfile.write(buffer, 0, offset);// 写入文件
					downLength += offset;
					downloader.update(this.threadId, downLength);
					downloader.saveLogFile();
					downloader.append(offset);
					if(downLength > blockSize){
						break;
					}
				}

				threadfile.close();
				in.close();
				Log.i("BetterThread",this.threadId + " download finish");
				this.finish = true;
				conn.disconnect();
			} catch (Exception e) {
				// Marks failure and leaves finish false, so the owner restarts this block from the
				// position last recorded through update.
				this.downLength = -1;
				print("Thread " + this.threadId + ":" + e);
			}
			RUN = false;
		}
	}
	
	
	/**
	 * 停止线程
	 */
	public void stopThread(){
		 RUN = false;
		 if(this!=null&&this.isAlive()){
			 this.interrupt();
		 }
		 
	}
	/** 
	 * 打印日志
	 */
	private static void print(String msg) {
		Log.i(TAG, msg);
	}
	/**
	 *  下载是否完成 
	 */
	public boolean isFinish() {
		return finish;
	}
	
	/**
	 *  已经下载的内容大小
	 * @return 如果返回值为-1,代表下载失败 
	 */
	public long getDownLength() {
		return downLength;
	}

}
