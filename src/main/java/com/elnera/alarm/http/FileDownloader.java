/*
 * Coordinates a multi-threaded ranged download of one URL into a local file. The constructor
 * resolves the URL, reads its content length and splits it into equal blocks, one per
 * DownloadThread. download sets the file to full size, starts the threads and then polls them,
 * restarting failed ones and reporting progress until none is left unfinished. Threads call back
 * into update, saveLogFile and append. Per-thread positions therefore live in a concurrent map,
 * while the running total and persistence are synchronized, with progress stored through
 * DownloadDao under the URL.
 */
package com.elnera.alarm.http;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.elnera.alarm.dao.DownloadDao;
import com.elnera.alarm.util.HttpUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

public class FileDownloader {
	private static final String TAG = "FileDownloader";
	/** How many failed threads one download replaces before it gives up. */
	private static final int MAX_RETRIES = 5;
	private Context context;
	private DownloadDao downLoadDao;
	// 已下载文件长度 
	private int downloadSize = 0;
	// 原始文件长度 
	private int fileSize = 0;
	// 下载线程 
	private DownloadThread[] threads;
	// 本地保存文件 
	private File saveFile;
	// 下载文件的一部分
	private int block;

	private String downloadUrl;
	
	// 缓存各线程下载的长度，<线程ID, 下载长度>
	private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();
	// 线程数 
	private int threadNum = 4;

	/**
	 * 获取线程数
	 */
	public int getThreadSize() {
		return threads !=null? threads.length : threadNum;
	}

	/** 
	 * 获取文件大小
	 */
	public int getFileSize() {
		return fileSize;
	}
	/** 
	 * 累计已下载大小
	 * @param size 
	 */
	protected synchronized void append(int size) {
		downloadSize += size;
	}
	/**
	 * 更新指定线程最后下载的位置
	 * @param threadId 线程id
	 * @param pos 最后下载的位置
	 */
	protected void update(int threadId, int pos) {
		this.data.put(threadId, pos);
	}
	/**
	 * 保存记录文件
	 */
	protected synchronized void saveLogFile() {
		// Runs after every buffer any thread writes and stores the whole position map under the
		// URL. It is synchronized so threads persist one at a time.
		this.downLoadDao.updateDownloadFileInfo(downloadUrl,this.data);
	}


	/**
	 * 关闭下载线程
	 */
	public void stopThreads(){
		// After each thread is signalled, the array is dropped. A download loop still polling then
		// finds no threads and treats the download as finished.
		if(threads !=null)
		{
			try{
				for (DownloadThread th : threads) {
					if(th !=null){
						th.stopThread();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			threads = null;
		}
		
	}

	/**
	 *下载线程
	 */
	private void initThreads() {
		// Stops any threads this FileDownloader started earlier.
		stopThreads();
		threads = new DownloadThread[threadNum];
	}

	/** 构造器 */
	public FileDownloader(String url, String absoluteSavefilePath) {
		try {
			if(false == StringUtil.isHttpUrl(url)){
				this.downloadUrl = HttpUtil.getFileDownloadUrl(url);
			}else {
				this.downloadUrl = url;
			}
			this.downLoadDao = DownloadDao.getInstance();
			saveFile = new File(absoluteSavefilePath);
			// An empty file name returns early, leaving no thread array and fileSize at 0.
			if(StringUtil.isEmptyString(saveFile.getName())){
				return;
			}
			if (!saveFile.getParentFile().exists()){
				saveFile.getParentFile().mkdirs();
			}
			initThreads();
			LogUtil.i("test","downloadUrl="  + downloadUrl);

			URL urlNew = new URL(downloadUrl);
			OkHttpClient okHttpClient= new OkHttpClient();
			HttpURLConnection conn = okHttpClient.open(urlNew);
			conn.connect();
			// Only 200 with a positive Content-Length is accepted, since the size drives blocks
			// and preallocation. Any failure is rethrown as a RuntimeException carrying the
			// original message.
			if (conn.getResponseCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("server no response ");
			}
			this.fileSize = conn.getContentLength();
			print("fileSize=" + fileSize );
			if (this.fileSize <= 0) {
				throw new RuntimeException("Unkown file size ");
			}
			if( StringUtil.isEmptyString(absoluteSavefilePath)) {
				throw new RuntimeException("no file name");
			}

			Map<Integer, Integer> logdata = new HashMap<Integer, Integer>();

			if (logdata.size() > 0) {
				for (Map.Entry<Integer, Integer> entry : logdata.entrySet())
					data.put(entry.getKey(), entry.getValue());
			}
			// Ceiling division: fileSize 1001 over 4 threads gives block 251, so the last block is
			// shorter and DownloadThread clamps it to the file end.
			this.block = (this.fileSize % this.threads.length) == 0 ? this.fileSize/ this.threads.length : this.fileSize / this.threads.length + 1;

			if (this.data.size() == this.threads.length) {// 下面计算所有线程已经下载的数据长度
				for (int i = 0; i < this.threads.length; i++) {
					 this.downloadSize += this.data.get(i + 1);
				}
				print("已经下载的长度" + this.downloadSize);
			}

		} catch (Exception e) {
			print(e.toString());
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * 获取Http响应头字段
	 * @param http
	 * @return
	 */
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
		// Reads fields by index until getHeaderField returns null. A status line exposed at index
		// 0 has a null key, which printResponseHeader prints without a prefix.
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (int i = 0;; i++) {
			String mine = http.getHeaderField(i);
			if (mine == null) break;
			header.put(http.getHeaderFieldKey(i), mine);
		}
		return header;
	}
	/**
	 * 打印Http头字段
	 * @param http
	 */
	public static void printResponseHeader(HttpURLConnection http){
		Map<String, String> header = getHttpResponseHeader(http);
		for(Map.Entry<String, String> entry : header.entrySet()){
			String key = entry.getKey()!=null ? entry.getKey()+ ":" : "";
			print(key+ entry.getValue());
		}
	}
	/** 
	 * 打印日志
	 */
	private static void print(String msg) {

		LogUtil.i(TAG, msg);
	}

	private String getFileName(HttpResponse response) {

		// Takes the text after the last '/', so a URL ending in /files/a.zip gives a.zip. A URL
		// ending in '/' gives an empty name and falls through to the Content-Disposition filename,
		// then to a random UUID with .apk.
		String filename = this.downloadUrl.substring(this.downloadUrl.lastIndexOf('/') + 1);

		// 如果获取不到文件名称
		if (filename == null || "".equals(filename.trim())) {
			// 通过Content-Disposition获取文件名
			Header  header = response.getFirstHeader("Content-Disposition");
			if (header != null) {
				HeaderElement[] values = header.getElements();
				if (values.length == 1) {
					NameValuePair param = values[0].getParameterByName("filename");
					if (param != null) {
						try {
							filename = param.getValue();
							return filename;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
		if (filename == null || "".equals(filename.trim())) {
			filename = UUID.randomUUID() + ".apk";
		}

		return filename;

	}
	
	
	/**
	 *  开始下载文件 
	 * @param listener  监听下载数量的变化,如果不需要了解实时下载的数量,可以设置为null 
	 * @return  已下载文件大小 
	 * @throws Exception
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		try {
			// Sizing must happen before any thread starts, because each thread clamps its end
			// position to the file's current length.
			RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
			if (fileSize > 0)
				randOut.setLength(fileSize);
			randOut.close();
			URL url = new URL(this.downloadUrl);

			// A map that does not hold one entry per thread is reset, so every block starts from
			// 0.
			if (this.data.size() != this.threads.length) {
				this.data.clear();
				for (int i = 0; i < this.threads.length; i++) {
					this.data.put(i + 1, 0);// 初始化每条线程已经下载的数据长度为0
				}
			}

			for (int i = 0; i < this.threads.length; i++) {//开启线程进行下载
				int downLength = this.data.get(i + 1);
				// Blocks that are already complete are left null, and the wait loop skips them.
				if (downLength < block && this.downloadSize  < this.fileSize) {// 该线程未完成下载时,继续下载
					this.threads[i] = new DownloadThread(this,url, saveFile,block,this.data.get(i + 1), i + 1);
					this.threads[i].setPriority(7);
					this.threads[i].start();
				} else {
					this.threads[i] = null;
				}
			}

			this.downLoadDao.saveDownloadFileInfo(downloadUrl,data); // 先在数据库中保存一条记录，之后的进度才能通过 update 持久化
			boolean isFinish = false;
			int retries = 0;
			// Polls every 200 ms. A pass keeps isFinish true only if no non-null thread is
			// unfinished, and the listener hears every pass, including the last.
			while (isFinish == false) {// 循环判断所有线程是否完成下载
				Thread.sleep(200);
				isFinish = true;
				if(this.threads != null){
					for (int i = 0; i < this.threads.length; i++) {
						if (this.threads[i] != null && !this.threads[i].isFinish()) {// 如果发现线程未完成下载
							isFinish = false;// 设置标志为下载没有完成
							if (this.threads[i].getDownLength() == -1) {// 如果下载失败,再重新下载
								// A failed thread is replaced by one that resumes from its last
								// recorded position, at most MAX_RETRIES times per download.
								if (++retries > MAX_RETRIES) {
									throw new Exception("download failed " + retries + " times");
								}
								// retries is shared by all threads, so the sixth failure in any
								// mix throws. The replacement resumes from the position last
								// stored through update.
								this.threads[i] = new DownloadThread(this,url, saveFile,block, this.data.get(i + 1), i + 1);
								this.threads[i].setPriority(7);
								this.threads[i].start();
							}
						}
					}
				}

				if (listener != null)
					listener.onDownloadSize(isFinish,this.downloadSize);
			}

			// Once the loop ends, the stored progress record for the URL is removed.
			this.downLoadDao.deleteDownloadFileInfo(this.downloadUrl);
		} catch (Exception e) {
			// Any failure stops the remaining threads and rethrows with the original message.
			print(e.toString());
			this.stopThreads();
			throw new Exception(e.toString());
		}
		return this.downloadSize;
	}
}
