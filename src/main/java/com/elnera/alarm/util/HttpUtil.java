/*
 * Adds signed authorization headers to HTTP requests for stored files and builds their download
 * URLs. Both addAliyunHttpAuth overloads get the bucket from the URL through Utils.getBucketName.
 * They use the chat key pair when the bucket is the chat bucket and the account credentials
 * otherwise, then sign a GET for a resource path with a GMT date. Authorization and Date headers
 * carry that same date. Both must run before the connection connects, since HttpURLConnection
 * rejects request properties after that. getFileDownloadUrl prefixes the storage base URL to the
 * path that getResoureString builds.
 */
package com.elnera.alarm.util;

import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.model.AlarmApplication;

import java.net.HttpURLConnection;
import java.util.Date;

public class HttpUtil {
	
	public static void addAliyunHttpAuth(final HttpURLConnection  conn)
	{
		String urlStr = conn.getURL().toString();
		// The query string is dropped so only path segments feed the signed resource.
		int index = urlStr.lastIndexOf("?");
		if(-1 != index)
		{
			urlStr = urlStr.substring(0, index);
		}
		
		String[] segmentStr = urlStr.split("/");
		if(segmentStr != null)
		{
			int len = segmentStr.length;
			if(len >= 2)
			{
				// For ".../u1/clip.mp4?t=1" this gives userName "u1", fileName "clip.mp4" and
				// resource "/<bucket>/video/u1/clip.mp4"; the "video" folder is fixed.
				String userName = segmentStr[len-2];
				String fileName = segmentStr[len-1];		//视频文件名称
				String bucketName = Utils.getBucketName(urlStr);
				String colName = "video";
				String resource = "/"+bucketName+"/"+colName+"/"+userName+"/"+fileName;
				String requestDate = Utils.getGMTDate(new Date());
				String authorization ="";
				if(!bucketName.equals(AlarmApplication.getInstance().getS3ChatBucket()))
					authorization = Utils.generateAuthorization(AlarmApplication.getInstance().getS3Account(), AlarmApplication.getInstance().getS3Pwd(), RestfulHelper.RequestMethod.GET.toString(),"", "", requestDate, "", resource);
				else
					authorization=Utils.generateAuthorization(AlarmApplication.getInstance().getS3ChatKeyID(), AlarmApplication.getInstance().getS3ChatKey(), RestfulHelper.RequestMethod.GET.toString(),"", "", requestDate, "", resource);
				
				// An empty signature or date skips its header instead of sending a blank value.
				if(!StringUtil.isEmptyString(authorization))
					conn.addRequestProperty("Authorization", authorization);
				
				if(!StringUtil.isEmptyString(requestDate))
					conn.addRequestProperty("Date", requestDate);
			}
		}
	}
	
	public static void addAliyunHttpAuth(final HttpURLConnection  conn,final String resource)
	{
		String urlStr = conn.getURL().toString();
		int index = urlStr.lastIndexOf("?");
		if(-1 != index)
		{
			urlStr = urlStr.substring(0, index);
		}
		
		String[] segmentStr = urlStr.split("/");
		if(segmentStr != null)
		{
			int len = segmentStr.length;
			if(len >= 2)
			{

				// Here the caller supplies the resource; the URL only selects the key pair and
				// must split into at least two segments.
				String bucketName = Utils.getBucketName(urlStr);
				String requestDate = Utils.getGMTDate(new Date());
				String authorization ="";
				if(!bucketName.equals(AlarmApplication.getInstance().getS3ChatBucket()))
					authorization = Utils.generateAuthorization(AlarmApplication.getInstance().getS3Account(), AlarmApplication.getInstance().getS3Pwd(), RestfulHelper.RequestMethod.GET.toString(),"", "", requestDate, "", resource);
				else
					authorization=Utils.generateAuthorization(AlarmApplication.getInstance().getS3ChatKeyID(), AlarmApplication.getInstance().getS3ChatKey(), RestfulHelper.RequestMethod.GET.toString(),"", "", requestDate, "", resource);
				
				if(!StringUtil.isEmptyString(authorization))
					conn.addRequestProperty("Authorization", authorization);
				
				if(!StringUtil.isEmptyString(requestDate))
					conn.addRequestProperty("Date", requestDate);
			}
		}
	}
	
	/**
	 * 获取文件下载路径
	 * @param url
	 * @return
	 */
	public static String getFileDownloadUrl(final String url)
	{
		String ret = "";
		String[] segmentStr = url.split("/");
		if(segmentStr != null)
		{
			int len = segmentStr.length;
			// A URL without '/' splits into one segment and yields "".
			if(len <= 1)
				ret = "";
			else
			{
				String bucketName = Utils.getBucketName(url);
				String resourceName=getResoureString(url);
				ret = AlarmApplication.getInstance().getS3Url() + resourceName;
				
				// Chat bucket URLs also pass the second-last segment as x-user, e.g. "u1/a.jpg"
				// gives <base>/<bucket>/u1/a.jpg?x-user=u1.
				if(bucketName.equals(AlarmApplication.getInstance().getS3ChatBucket()))
				{
					String userName = segmentStr[len-2];
    				ret += "?x-user=" + userName;
				}
				
			}
		}		
		return ret;
	}
	
	public static String getResoureString(final String url)
	{
		String ret = "";
		String[] segmentStr = url.split("/");
		if(segmentStr != null)
		{
			int len = segmentStr.length;
			if(len <= 1)
				ret = "";
			else
			{
				String bucketName = Utils.getBucketName(url);
				// The whole URL is appended after the bucket, e.g. "u1/a.jpg" becomes
				// "/<bucket>/u1/a.jpg".
				ret = "/"+bucketName+"/"+url;
			}
		}		
		return ret;
	}

}
