/*
 * Keeps the progress of a multi-threaded file download in FileDownloadTable, with one row per URL
 * and thread ID. saveDownloadFileInfo inserts the starting rows, updateDownloadFileInfo rewrites
 * each thread's length, getDownloadFileInfo reads them back as a threadId-to-length map, and
 * deleteDownloadFileInfo clears the URL once the download ends. Each call holds
 * DataBaseHelper.lock, and none of them closes the database handle.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载文件的数据库信息
 */
public class DownloadDao {

	private DataBaseHelper dbHelper;
	
	private static DownloadDao downloadDao;
	
	private DownloadDao(){
		dbHelper = DataBaseHelper.getInstance();
	}
	
	public static DownloadDao getInstance(){
		if(downloadDao == null){
			downloadDao = new DownloadDao();
		}
		return downloadDao;
	}
	
	/**
	 * 获取文件下载信息
	 */
	public Map<Integer,Integer> getDownloadFileInfo(String url){
		// Reading under the lock keeps this query from overlapping the transactions below.
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			Cursor cursor=db.rawQuery("select threadId, fileLength from "
					 + DataBaseHelper.FILE_DOWNLOAD_INFO_TABLE_NAME + " where url=?", new String[]{url});
			
			Map<Integer,Integer> data=new HashMap<Integer, Integer>();
			try{
				while(cursor.moveToNext()){
					// A URL with no rows gives an empty map. If two rows share a threadId, the one
					// read later replaces the earlier value.
					data.put(cursor.getInt(0), cursor.getInt(1));
				}
				return data;
			}
			catch(Exception e){
				e.printStackTrace();
				return data;
			}
			finally{
				// Runs after either return, so the cursor is closed on both paths.
				cursor.close();
			}
		}
	}
	
	/**
	 * 保存 下载的具体信息
	 */
	public void saveDownloadFileInfo(String url,Map<Integer,Integer> map){
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db=dbHelper.getWritableDatabase();
			// All rows for the URL commit together. If an insert throws, the exception is caught
			// before setTransactionSuccessful, and endTransaction rolls every row back.
			db.beginTransaction();
			try{
				for(Map.Entry<Integer, Integer> entry : map.entrySet()){
					ContentValues cv=new ContentValues();
					cv.put("threadId", entry.getKey());
					cv.put("fileLength", entry.getValue());
					cv.put("url", url);
					// Existing rows are not checked, so saving the same URL twice keeps duplicate
					// rows.
					db.insert(DataBaseHelper.FILE_DOWNLOAD_INFO_TABLE_NAME, null, cv);
				}
				db.setTransactionSuccessful();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				db.endTransaction();
			}
		}
	}
	
	/**
	 * 实时更新每条线程已经下载的文件长度
	 */
	public void updateDownloadFileInfo(String url, Map<Integer,Integer> map){
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db=dbHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				 for(Map.Entry<Integer, Integer> entry : map.entrySet()){
					 ContentValues cv=new ContentValues();
					 cv.put("fileLength", entry.getValue());
					 // This only changes rows that saveDownloadFileInfo has already inserted; a
					 // thread without a row is not added. The threadId is bound as text.
					 db.update(DataBaseHelper.FILE_DOWNLOAD_INFO_TABLE_NAME, cv, "url=? and threadId=?", new  String[]{url,String.valueOf(entry.getKey())});
				 }
				db.setTransactionSuccessful();
			}
			finally{
				// With no catch here, an exception skips setTransactionSuccessful, so the whole
				// batch is rolled back and the exception reaches the caller.
				db.endTransaction();
			}
		}
		
	}
	
	/**
	 * 当文件下载完成后，删除对应的下载记录
	 * @param url
	 */
	public void deleteDownloadFileInfo(String url){
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db=dbHelper.getWritableDatabase();
			// Removes every thread's row for the URL at once.
			db.delete(DataBaseHelper.FILE_DOWNLOAD_INFO_TABLE_NAME, "url = ?", new String[]{url});
		}
	}
}
