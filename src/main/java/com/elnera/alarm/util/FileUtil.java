/*
 * Builds storage paths and reads, writes, copies and deletes files for the app. The paths come
 * from storage directories that are resolved when needed. getDiskCacheDir is the base:
 * getImageCachePath and getVideoCachePath call it, and the image-name generators, the chat path,
 * the video download files and getNormalDownloadPath build on those. Missing directories are
 * created along the way. The name generators and the chat path read the logged-in user and bucket
 * names from the AlarmApplication singleton, so it must be available before they run. Reads go
 * through getFileData, which serchLocalFile or a plain path feeds; the other helpers stand alone.
 */
package com.elnera.alarm.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FileUtil {
	
	/**
	 * 获取产生文件路径
	 * @return
	 */
	public static String generateImgPath()
	{
		// Math.abs drops the sign so the id reads as plain digits; uniqueness rests on the random
		// UUID hash, not on any check of existing files.
		int imgID = 	Math.abs(UUID.randomUUID().hashCode());
		
		User user = AlarmApplication.getInstance().getLoginUser();
		String imgPath = null;
		// The bucket prefix is used only when a user is logged in and a bucket name is set: with
		// bucket "b1" and id 12345 the result is <img cache>/b1_12345.jpg, otherwise <img
		// cache>/12345.jpg.
		if(user != null && !StringUtil.isEmptyString(AlarmApplication.getInstance().getS3BucketName()))
		{
			StringBuilder path = new StringBuilder( FileUtil.getImageCachePath()
					.getAbsolutePath());
			
			path.append( File.separator)
				.append(AlarmApplication.getInstance().getS3BucketName())
				.append("_").append(imgID).append(".jpg");
			imgPath = path.toString();
		}else
		{
			StringBuilder path = new StringBuilder(FileUtil.getImageCachePath()
					.getAbsolutePath());
			
			path.append( File.separator)
			.append(imgID).append(".jpg");
			imgPath = path.toString();
		}
		
		return imgPath;
	}
	
	/**
	 * 获取产生文件路径
	 * @return
	 */
	public static String generateImgPath(int bmpWidth,int bmpHeight)
	{
		// Same naming as the no-argument generateImgPath, but the bitmap size follows a '$', so
		// bucket "b1", id 12345 and a 640 by 480 bitmap give <img cache>/b1_12345$640x480.jpg.
		int imgID = 	Math.abs(UUID.randomUUID().hashCode());
		
		User user = AlarmApplication.getInstance().getLoginUser();
		String imgPath = null;
		if(user != null && !StringUtil.isEmptyString(AlarmApplication.getInstance().getS3BucketName()))
		{
			StringBuilder path = new StringBuilder( FileUtil.getImageCachePath()
					.getAbsolutePath());
			
			path.append( File.separator)
				.append(AlarmApplication.getInstance().getS3BucketName())
				.append("_").append(imgID).append("$")
				.append(bmpWidth).append("x")
				.append(bmpHeight)
				.append(".jpg");
			imgPath = path.toString();
		}else
		{
			StringBuilder path = new StringBuilder(FileUtil.getImageCachePath()
					.getAbsolutePath());
			
			path.append( File.separator)
			.append(imgID).append("$")
			.append(bmpWidth).append("x")
			.append(bmpHeight)
			.append(".jpg");
			imgPath = path.toString();
		}
		
		return imgPath;
	}
	
	/**
	 * 获取聊天文件路径
	 * @return
	 */
	public static String getChatFilePath(String postfix)
	{
		int imgID = 	Math.abs(UUID.randomUUID().hashCode());
		StringBuilder path = new StringBuilder( FileUtil.getImageCachePath()
				.getAbsolutePath());
		
		// The postfix is appended verbatim, so callers include the dot (".jpg" gives
		// chatbucket_12345.jpg); the chat bucket prefix is used with no login check.
		path.append( File.separator)
			.append(AlarmApplication.getInstance().getS3ChatBucket())
			.append("_").append(imgID).append(postfix);
		return path.toString();
	}
	
	/**
	 * 判断是否存在SD卡
	 * @return
	 */
	public static boolean isHasSdcard(){
		String status = Environment.getExternalStorageState();
		// Only a read-write mount counts; other states, read-only mounts included, return false.
		if(status.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 递归删除文件夹下所有文件
	 * @param path
	 */
	public  static void deleteFolder(String path){
	  //如果传入的是一个文件
	  File f=new File(path);
	  // A path that is not a directory, including one that does not exist, just gets a delete
	  // attempt whose result is ignored.
	  if (!f.isDirectory()) {
	      f.delete();
	  } else {
	      if (f.isDirectory()) {
	          String[] filePath = f.list();
	          // Only files are deleted; each subdirectory is emptied recursively, but the
	          // subdirectories and path itself stay in place.
	          for (int i = 0; i < filePath.length; i++) {
	        	  File files=new File(path, filePath[i]);
	              if (!files.isDirectory()) {
	            	  files.delete();
	            	  
	              } else if (files.isDirectory()) {
	                  deleteFolder(files.getPath());
	              }
	          }
	         
	      }
	  }
	}
	
	
	/**
	 * 递归查找文件夹
	 * @param dirPath 查找路径
	 * @param fileName 文件名称
	 * @return 文件存在返回对应文件，不存在返回null
	 */
	public static File serchLocalFile(String dirPath,String fileName) {
		
		File dir;
		File ret = null;
		// A null or empty dirPath or fileName is logged and yields null without touching the disk.
		if (!(dirPath == null || "".equals(dirPath) || fileName == null || "".equals(fileName))) {
			dir = new File(dirPath);
			if (dir.exists() && dir.isDirectory()) {
				String[] files = dir.list();
				// The search is depth-first in dir.list() order: entries are checked one by one, a
				// subdirectory is searched fully before the next sibling, and the first exact name
				// match at any depth ends every loop up the call chain.
				for (String filename : files) {
					File file = new File(dirPath, filename);
					if (!file.isDirectory()) {
						if (file.getName().equals(fileName)) {
							ret = file;
							break;
						}
					} else if (file.isDirectory()) {
						ret = serchLocalFile(file.getAbsolutePath(), fileName);
						if(ret != null) break;
					}
				}
			} else {
				LogUtil.log("serchLocalFileData error：" + dirPath + "is not a dir");
			}

			// This runs in every recursive call, so one miss deep in a tree logs once for each
			// directory visited.
			if (ret == null) {
				LogUtil.log("serchLocalFile() file:" + fileName + " not found");
			}
		} else {
			LogUtil.log("serchLocalFileData params is error");
		}
		return ret;
	}


	/**
	 * 提取文本数据
	 * 
	 * @param file
	 *            utf-8
	 */
	public static byte[] getFileData(final File file) {
		byte[] ret = null;
		FileInputStream ins = null;
		if (null != file && file.exists()) {
			try {
				ins = new FileInputStream(file);
				// The whole file is held in memory, and its length is cast to int, so the array
				// size is taken from the length at this moment.
				int filelen = (int) file.length();
				ret = new byte[filelen];

				int offset = 0;
				// A read may return fewer bytes than requested, so the loop keeps reading at the
				// new offset until filelen bytes are filled.
				while (offset < filelen) {
					int readlen = ins.read(ret, offset, filelen - offset);
					offset += readlen;
				}
			} catch (Exception e) {
				// An exception after the array is allocated still returns that array, possibly
				// only partly filled; null comes back only for a missing file or a failure before
				// allocation.
				LogUtil.log("getFileData() read file exception:" + e.getMessage());
			} finally {
				if (ins != null) {
					try {
						ins.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			LogUtil.log("getFileData() file not existe");
		}

		return ret;
	}

	/**
	 * Searches path recursively for fileName and reads the first match; returns null when nothing
	 * is found or reading yields nothing.
	 */
	public static byte[] getFileDataInDir(final String path,final String fileName)
	{
		byte[] ret = null;
		final File file = serchLocalFile(path, fileName);
		if(file != null)
		{
			ret = getFileData(file);
		}
		return ret;
	}
	
	/**
	 * Reads the file at a literal path; getFileData returns null when it does not exist.
	 */
	public static byte[] getFileDataByPath(final String filePath)
	{
		byte[] ret = null;
		final File file = new File(filePath);
		ret = getFileData(file);
		return ret;
	}

	/**
	 * 文件数据写到本地文件
	 * 
	 * @param filePath
	 * @param data
	 *            utf-8
	 * @return
	 */

	public static boolean createFileByData(String filePath, byte[] data) {
		boolean ret = false;
		FileOutputStream out = null;
		File file = new File(filePath);
		if (null != file) {

			try {
				// FileOutputStream truncates an existing file, and ret turns true only once write,
				// flush and close have all completed.
				out = new FileOutputStream(file);
				out.write(data);
				out.flush();
				out.close();
				ret = true;
			} catch (Exception e) {
				LogUtil.log("createFileByData() exception:" + e.getMessage());
			}

		}

		return ret;
	}
	
	/**
	 * 删除文件
	 * @param filePath
	 */
	public static void delFile(String filePath)
	{
		// A missing file is skipped, and the result of delete is not reported.
		File file = new File(filePath);
		if(file.exists())
		{
			file.delete();
		}
	}
	
	/**
	 * 生成一张图片
	 * @param bmp
	 * @param path
	 */
	public static void createImg(Bitmap bmp, String path) {
		FileOutputStream stream = null;
		try {
			try {
				stream = new FileOutputStream(path);
				// PNG is lossless, so the quality value 100 has no effect; the bytes are PNG
				// whatever extension path carries.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
			} catch (Exception e) { 
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "createImg() 异常:" + e.getMessage());
			}
		} finally {
			// The stream is closed in finally even when compress failed; both failures are only
			// logged, so callers get no signal.
			if (stream != null)
			{
				try
				{
					stream.close();
				}catch(IOException e)
				{
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "createImg() 异常:" + e.getMessage());
					
				}
			}
				
		}
	}

	public static String getFileName(final String fullPath) {
		String retPath = fullPath;
		// Returns the text after the last separator, e.g. "/a/b/c.jpg" gives "c.jpg"; null, empty
		// or separator-free input comes back unchanged.
		if (StringUtil.isEmptyString(fullPath) == false) {
			int index = fullPath.lastIndexOf(File.separatorChar);
			if (-1 != index) {
				retPath = fullPath.substring(index + 1);
			}
		}

		return retPath;
	}
	
	/**
	 * 根据Url获取文件路径
	 * @param act
	 * @param mUri
	 * @return
	 */
	public static String getFilePath(Activity act,Uri mUri)
	{
		 String filePath = null;

	        try{
	            // File URIs carry the path directly, and other schemes are resolved through the
	            // content resolver; any exception, including a null scheme, makes the result null.
	            if(mUri.getScheme().equals("file")){
	                filePath = mUri.getPath();
	            }else{
	                filePath = getFilePathByUri(act.getContentResolver(),mUri);
	            }
	        }catch(Exception e){

	        }
	        return filePath;
	}
	
	private static String getFilePathByUri(final ContentResolver mContentResolver,final Uri mUri) throws FileNotFoundException {
        String imgPath;

        // Takes the "_data" column of the first row; getColumnIndexOrThrow throws
        // IllegalArgumentException when the provider lacks that column, and getFilePath turns that
        // into null.
        Cursor cursor = mContentResolver.query(mUri, new String[] {"_data"}, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            imgPath = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imgPath;
    }

	
	/**
	 * 通过downUrl判断视频文件是否存在
	 * @param downUrl
	 * @return
	 */
	public static boolean isVideoExist(final String downUrl)
	{
		// Checks the finished download, not its ".tmp" counterpart.
		final File file = getVideoFinishFile(downUrl);
		return file.exists();
	}
	
	/**
	 * 根据url获取准确文件
	 * @param downUrl
	 * @return
	 */
	public static File getVideoFinishFile(final String downUrl)
	{
		// The name runs from the last '/' with the slash included, and File resolves it under the
		// download directory: ".../u1/clip.mp4" gives download/clip.mp4. A URL with no '/' makes
		// substring(-1) throw StringIndexOutOfBoundsException.
		String fileName = downUrl.substring(downUrl.lastIndexOf('/'));
		return new File(getVideoDownloadPath(),fileName);
	}
	
	/**
	 * 根据url获取临时文件名
	 * @param downUrl
	 * @return
	 */
	public static File getVideoTempFile(final String downUrl)
	{
		String fileName = downUrl.substring(downUrl.lastIndexOf('/'));
		// The same name plus ".tmp" in the same directory, so the partial and finished files of
		// one URL sit side by side.
		return new File(getVideoDownloadPath(),fileName + ".tmp");
	}
	
	public static File getVideoDownloadPath()
	{
		// Created on first use under the video cache; the mkdirs result is not checked.
		File file = new File(getVideoCachePath(),"download");
		if(!file.exists())
		{
			file.mkdirs();
		}
		
		return file;
	}
	
	public static File getVideoRecordPath()
	{
		File file = new File(getVideoCachePath(),"record");
		if(!file.exists())
		{
			file.mkdirs();
		}
		
		return file;
	}
	
	public static File getVideoCachePath()
	{
		return getDiskCacheDir(AlarmApplication.getInstance(),"video");
	}
	
	public static File getImageCachePath()
	{
		return getDiskCacheDir(AlarmApplication.getInstance(),"img");
	}
	
	public static File getDiskCacheDir(Context context, final String uniqueName) {

        // For uniqueName "img" this resolves to <external
        // storage>/Android/data/<package>/cache/img; an empty or null name gives the cache root
        // itself.
        String cachePath = "/Android/data/" + context.getPackageName() + File.separator + "cache";

        if (!StringUtil.isEmptyString(uniqueName)) {
            cachePath += File.separator + uniqueName;
        }

        File mCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }

        return mCacheDir;
    }
	
	public static File getNormalDownloadPath(final String url)
	{
		int index = url.lastIndexOf(File.separatorChar);
		String fileName;
		if(-1 != index)
		{
			fileName = url.substring(index + 1);
		}else
		{
			fileName = url;
		}
		return new File(getImageCachePath().getAbsolutePath(),fileName);
	}
	
	public static String getLocalImeiUUID()
	{
		// The id lives in the first line of a hidden file under <external storage>/mbm, so the
		// same value comes back on every call while that file survives.
		String uuid = null;
		String sdcardDir = Environment.getExternalStorageDirectory()
				.toString();
		// aliarm缓存文件夹
		String alaramPath = sdcardDir + "/mbm";
		String mbmimei = alaramPath + "/.mbmimei.txt";
		File alaramFile = new File(alaramPath);
		File imeiFile = new File(mbmimei);
		if (alaramFile.exists() && imeiFile.exists()) {
			BufferedReader br;
			try {
				br = new BufferedReader(new FileReader(imeiFile));
				uuid = br.readLine();
				br.close();
				// A missing or blank stored line is replaced by a fresh random UUID, which is also
				// written back. If reading throws, whatever was read is returned unsaved; that is
				// null when readLine itself failed.
				if (uuid == null || uuid.equals(""))
				{
					uuid = UUID.randomUUID().toString();
					saveImeiUUID(uuid, alaramPath, mbmimei);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			uuid = UUID.randomUUID().toString();
			saveImeiUUID(uuid,alaramPath, mbmimei);
		}
		
		return uuid;
	}
	
	public static void saveImeiUUID(final String uuid,final String alaramPath,final String mbmimei)
	{
		File alaramFile = new File(alaramPath);
		if (!alaramFile.exists()) {
			// mkdir creates only the last level, so the external storage root must already exist.
			alaramFile.mkdir();
		}
		File imeiFile = new File(mbmimei);
		if (!imeiFile.exists()) {
			try {
				imeiFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedWriter out = null;
		try {
			// FileWriter truncates the file and the UUID is written without a newline, which
			// readLine later reads back whole.
			out = new BufferedWriter(new FileWriter(imeiFile));
			out.write(uuid);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the stream into filePath in 1 KB chunks and closes both streams, the caller's input
	 * stream included, so the caller must not reuse it.
	 */
	public static void saveFile(InputStream is, String filePath) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(filePath);
			byte[] bs = new byte[1024];
			int temp = 0;
			while ((temp = is.read(bs)) != -1) {
				os.write(bs, 0, temp);
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed copy removes the partial target, so filePath never holds a truncated result
			// from this method.
			new File(filePath).delete();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		// Returns false when the source is missing or an IOException occurs; an existing file at
		// newPath is overwritten.
		boolean bCopy = false;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
				fs.close();
				inStream.close();
				bCopy = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bCopy;
	}

}
