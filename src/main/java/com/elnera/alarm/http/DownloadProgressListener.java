/*
 * Callback that receives the running downloaded byte total and a completion flag.
 */
package com.elnera.alarm.http;

public interface DownloadProgressListener {
	public void onDownloadSize(boolean isFinish,int size);
}
