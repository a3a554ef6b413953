/*
 * Serves image URIs that the base downloader routes to getStreamFromOtherSource. HttpUtil turns
 * the URI into a download URL, auth headers for the resource are added, and up to five 3xx
 * redirects are followed. The body is returned in a 32 KB buffer, wrapped with the reported
 * content length.
 */
package com.nostra13.universalimageloader.core.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.elnera.alarm.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MbmImageDownloader extends BaseImageDownloader {

	public MbmImageDownloader(Context context) {
		super(context);
	}

	public MbmImageDownloader(Context context, int connectTimeout,
			int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri,
			Object extra) throws IOException {
		String url = HttpUtil.getFileDownloadUrl(imageUri);
		HttpURLConnection conn = createConnection(url, extra);
		HttpUtil.addAliyunHttpAuth(conn,HttpUtil.getResoureString(imageUri));
		int redirectCount = 0;
		// After five redirects the loop stops, and the last connection's stream is read without
		// checking its status code.
		while (conn.getResponseCode() / 100 == 3
				&& redirectCount < 5) {
			// Only the first connection gets the HttpUtil auth headers; each redirect target is
			// opened with a plain createConnection.
			conn = createConnection(conn.getHeaderField("Location"), extra);
			redirectCount++;
		}
		return new ContentLengthInputStream(new BufferedInputStream(
				conn.getInputStream(), 32768), conn.getContentLength());
	}
}
