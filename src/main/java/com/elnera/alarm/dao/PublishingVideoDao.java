/*
 * Saves the queue of videos waiting to be published, one row per VideoPublishBean, and reads back
 * the logged-in user's rows. toValues and getAllPublishingVideos are the two halves of the mapping
 * between bean fields and columns. They list the same columns, except that only the read side
 * handles _id. Each method holds DataBaseHelper.lock, closes its connection in finally, and
 * reports database errors as -1, false or an empty list.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.VideoPublishBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 待发布视频表upload_name的DAO。
 * 发布状态video_publish_state：2 正在发布，1 发布失败（发布成功的记录被删除）。
 */
public class PublishingVideoDao {
	/** 正在发布 */
	private static final int STATE_PUBLISHING = 2;
	/** 发布失败 */
	private static final int STATE_FAILED = 1;

	private DataBaseHelper dataBaseHelper;

	private PublishingVideoDao() {
		dataBaseHelper = DataBaseHelper.getInstance();
	}

	/**
	 * The holder class is loaded on the first getInstance call, so the single instance is created
	 * at that point, once, by class initialisation.
	 */
	private static class PublishingVideoDaoHolder {
		public static PublishingVideoDao instance = new PublishingVideoDao();
	}

	public static PublishingVideoDao getInstance() {
		return PublishingVideoDaoHolder.instance;
	}

	private ContentValues toValues(VideoPublishBean bean) {
		// _id is not written, so an insert leaves the id to the table and an update keeps the
		// existing one.
		ContentValues cv = new ContentValues();
		cv.put(DataBaseHelper.VIDEO_CONTENT, bean.publish_content);
		cv.put(DataBaseHelper.VIDEO_PATH, bean.video_path);
		cv.put(DataBaseHelper.VIDEO_IMG_PATH, bean.video_img_path);
		cv.put(DataBaseHelper.VIDEO_PUBLISH_TYPE, bean.video_publish_type);
		cv.put(DataBaseHelper.VIDEO_PUBLISH_STATE, bean.video_publish_state);
		cv.put(DataBaseHelper.VIDEO_PUBLISH_TIME, bean.video_publish_time);
		cv.put(DataBaseHelper.RECORDID, bean.recordID);
		cv.put(DataBaseHelper.VIDEO_LENGTH, bean.video_length);
		cv.put(DataBaseHelper.VIDEO_UPLOAD_STATE, bean.video_upload_state);
		cv.put(DataBaseHelper.VIDEO_IMG_UPLOAD_STATE, bean.video_img_upload_state);
		cv.put(DataBaseHelper.SERVER_VIDEO_NAME, bean.server_video_name);
		cv.put(DataBaseHelper.SERVER_VIDEO_IMG_NAME, bean.server_video_img_name);
		cv.put(DataBaseHelper.LOGIN_USER_ID, bean.login_user_id);
		cv.put(DataBaseHelper.TAG_CODE, bean.tag_code);
		cv.put(DataBaseHelper.SHOWTYPE, bean.showType);
		return cv;
	}

	/**
	 * 保存一条待发布视频
	 * @return 新记录的id，失败为-1
	 */
	public long insertPublishingVideo(VideoPublishBean bean) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			long result = -1;
			try {
				db = dataBaseHelper.getWritableDatabase();
				// Returns the new row id. insert also gives -1 when the row is rejected.
				result = db.insert(DataBaseHelper.UPLOAD_TABLE_NAME, null, toValues(bean));
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}

	/**
	 * 按_id更新一条待发布视频
	 */
	public boolean updatePublishingVideo(VideoPublishBean bean) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			try {
				db = dataBaseHelper.getWritableDatabase();
				// Every column is rewritten from the bean, so it must be fully filled in, not just
				// the changed fields. The result is true only when a row with bean._id exists.
				result = db.update(DataBaseHelper.UPLOAD_TABLE_NAME, toValues(bean),
						DataBaseHelper.ID + " = ?", new String[]{String.valueOf(bean._id)}) > 0;
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}

	/**
	 * Deletes by row id and returns true only when a row was removed, so an unknown id gives
	 * false.
	 */
	public boolean deletePubishingVideoByID(long id) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			try {
				db = dataBaseHelper.getWritableDatabase();
				result = db.delete(DataBaseHelper.UPLOAD_TABLE_NAME, DataBaseHelper.ID + " = ?",
						new String[]{String.valueOf(id)}) > 0;
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}

	/**
	 * 发布任务全部停止时（退出应用），正在发布的视频都改为发布失败，以便重新发布
	 */
	public boolean updateAllPubishVideo() {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			try {
				db = dataBaseHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(DataBaseHelper.VIDEO_PUBLISH_STATE, STATE_FAILED);
				// Applies to the rows of every user, not only the logged-in one.
				db.update(DataBaseHelper.UPLOAD_TABLE_NAME, cv, DataBaseHelper.VIDEO_PUBLISH_STATE + " = ?",
						new String[]{String.valueOf(STATE_PUBLISHING)});
				// Returns true even when no row was in the publishing state; false comes only
				// after an exception.
				result = true;
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}

	/**
	 * 当前登录用户的全部待发布视频，最新的在前
	 */
	public List<VideoPublishBean> getAllPublishingVideos() {
		synchronized (DataBaseHelper.lock) {
			List<VideoPublishBean> list = new ArrayList<VideoPublishBean>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				// Read inside the try, so a missing login user gives an empty list.
				String userID = String.valueOf(AlarmApplication.getInstance().getLoginUser().getUserID());
				db = dataBaseHelper.getReadableDatabase();
				cursor = db.query(DataBaseHelper.UPLOAD_TABLE_NAME, null, DataBaseHelper.LOGIN_USER_ID + " = ?",
						new String[]{userID}, null, null, DataBaseHelper.ID + " desc");
				while (cursor.moveToNext()) {
					VideoPublishBean bean = new VideoPublishBean();
					// Columns are looked up by name, so their order in the table does not matter.
					bean._id = cursor.getLong(cursor.getColumnIndex(DataBaseHelper.ID));
					bean.publish_content = cursor.getString(cursor.getColumnIndex(DataBaseHelper.VIDEO_CONTENT));
					bean.video_path = cursor.getString(cursor.getColumnIndex(DataBaseHelper.VIDEO_PATH));
					bean.video_img_path = cursor.getString(cursor.getColumnIndex(DataBaseHelper.VIDEO_IMG_PATH));
					bean.video_publish_type = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.VIDEO_PUBLISH_TYPE));
					bean.video_publish_state = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.VIDEO_PUBLISH_STATE));
					bean.video_publish_time = cursor.getString(cursor.getColumnIndex(DataBaseHelper.VIDEO_PUBLISH_TIME));
					bean.recordID = cursor.getLong(cursor.getColumnIndex(DataBaseHelper.RECORDID));
					bean.video_length = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.VIDEO_LENGTH));
					bean.video_upload_state = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.VIDEO_UPLOAD_STATE));
					bean.video_img_upload_state = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.VIDEO_IMG_UPLOAD_STATE));
					bean.server_video_name = cursor.getString(cursor.getColumnIndex(DataBaseHelper.SERVER_VIDEO_NAME));
					bean.server_video_img_name = cursor.getString(cursor.getColumnIndex(DataBaseHelper.SERVER_VIDEO_IMG_NAME));
					bean.login_user_id = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.LOGIN_USER_ID));
					bean.tag_code = cursor.getString(cursor.getColumnIndex(DataBaseHelper.TAG_CODE));
					bean.showType = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.SHOWTYPE));
					list.add(bean);
				}
			} catch (Exception ex) {ex.printStackTrace();}
			finally {dataBaseHelper.closeDBConnection(cursor, db);}
			return list;
		}
	}
}
