/*
 * Opens and versions one SQLite file for the app as a lazily created singleton. On first open it
 * creates tables for messages, system messages, the login user, encounters, file downloads,
 * message users, alarms and uploads, and it inserts one default alarm. onUpgrade brings older
 * files forward step by step. The public static lock is the monitor that ClockDao and DownloadDao
 * synchronize on around every database call. getSql and closeDBConnection are helpers that read a
 * table's CREATE statement and close handles without throwing.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.util.AlarmUtils;
import com.elnera.alarm.util.LogUtil;

import java.util.Calendar;

/**
 * 数据库辅助类，新表在的，字段添加的统统写在这个里面,注，添加表的时候，也要修改版本号(dbname 修改也无所谓)
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * 数据库名称，（只需要改动这里数据库就可以废弃原来的数据，而新建新的数据库）
     */
    private static final String DATABASE_NAME = "alarm.db";
    /**
     * 版本号，业务逻辑改动此变量
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * 方便统一加锁
     */
    public static byte[] lock = new byte[1];

    public static boolean NEED_TO_UPGRADE_VERSION_7_DATA = false;

    /**
     *唯一ID(主键，自增长)
     */
    public static final String ID = "id";

    public static final String VIDEO_PATH = "video_path";

    public static final String VIDEO_IMG_PATH = "video_img_path";

    /**
     * 视频上传状态(1-成功,0-失败)
     */
    public static final String VIDEO_UPLOAD_STATE = "video_upload_state";

    /**
     * 图片上传的状态(1-成功,0-失败)
     */
    public static final String VIDEO_IMG_UPLOAD_STATE = "video_img_upload_state";

    /**
     *	视频内容
     */
    public static final String VIDEO_CONTENT = "publish_content";
    /**
     * 表名
     */
    public static final String UPLOAD_TABLE_NAME = "upload_name";

    /**
     * 发布视频的时间
     */
    public static final String VIDEO_PUBLISH_TIME = "video_publish_time";

    public static final String RECORDID ="recordID";

    /**
     * 发布的类型（普通、草稿、私信）
     */
    public static final String VIDEO_PUBLISH_TYPE = "video_publish_type";
    /**
     * 发布资源的状态（正在，完成、失败）
     */
    public static final String VIDEO_PUBLISH_STATE = "video_publish_state";
    
    /**
     * 是否显示视频视频  showtype 1显示 2不显示
     */
    public static final String SHOWTYPE = "showtype";

    /**
     * 上传到服务器上的视频名称
     */
    public static final String SERVER_VIDEO_NAME = "server_video_name";

    /**
     * 上传到服务器上的视频缩影图名称
     */
    public static final String SERVER_VIDEO_IMG_NAME = "server_video_img_name";
    /**
     * 视频的长度
     */
    public static final String VIDEO_LENGTH = "video_length";
    /***
     * 用来标志是那个模块拍摄的视频（2拍闹钟、3消息）
     */
    public static final String TAG_CODE = "tag_code";
    /**
     * 登录用户的userid;
     */
    public static final String LOGIN_USER_ID = "login_user_id";

    public static final String FILE_DOWNLOAD_INFO_TABLE_NAME="FileDownloadTable";

    /**
     * Holds one row per download thread, with the threadId, the URL and the fileLength value that
     * DownloadDao writes. DownloadDao finds a row by its url together with its threadId.
     */
    private static final String FILE_DOWNLOAD_INFO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+FILE_DOWNLOAD_INFO_TABLE_NAME
            +" (_id INTEGER PRIMARY KEY,threadId INTEGER,url TEXT,fileLength INTEGER);";
    public static final String FILE_DOWNLOAD_INFO_THREAD_ID="threadId";
    public static final String FILE_DOWNLOAD_INFO_URL="url";
    public static final String FILE_DOWNLOAD_INFO_LENGTH="fileLength";
    private static final String MSG_USER_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS msgUser (_id INTEGER PRIMARY KEY autoincrement,keyID INTEGER DEFAULT 0,"+
                    "currentUserID INTEGER,unReadMsgCount INTEGER,lastMsgTime LONG,lastMsg varchar(200));";

    public static final String TABLE_ID="_id";

    /**
     * This statement runs both in onCreate and in the version-3 step of onUpgrade, so a change
     * here affects new and upgraded files alike. Some column names are written literally and must
     * match their constants; for example, publish_content is VIDEO_CONTENT and video_path is
     * VIDEO_PATH.
     */
    private static final String UPLOAD_PROGRESS_SQ ="create table if not exists "+UPLOAD_TABLE_NAME+" (id integer " +
            "primary key " +
            "autoincrement," +
            "publish_content varchar(200),video_path varchar(50)," +
            "video_img_path varchar(50)," +
            "video_publish_type integer," +
            "video_publish_state integer," +
            "video_publish_time varchar(30),"+
            RECORDID +" integer," +
            VIDEO_LENGTH +" integer," +
            VIDEO_IMG_UPLOAD_STATE +" integer default 0,"+
            SERVER_VIDEO_NAME + " varchar(30)," +
            SERVER_VIDEO_IMG_NAME + " varchar(30),"+
    	    TAG_CODE + " varchar(10),"+
            LOGIN_USER_ID +" integer," +
    	    SHOWTYPE + " integer," +
    	    VIDEO_UPLOAD_STATE +" integer default 0);";

    private static DataBaseHelper helper;
    
    /**
     * Only the name and version are set here. The file is opened, and onCreate or onUpgrade runs,
     * when getReadableDatabase or getWritableDatabase is first called.
     */
    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Uses the AlarmApplication instance as the context, so callers need no Context of their own.
     */
    public static DataBaseHelper getInstance() {
        if (helper == null) {
            helper = new DataBaseHelper(AlarmApplication.getInstance());
        }

        return helper;
    }

    /**
     * Runs once, when the file does not yet exist. Each statement uses IF NOT EXISTS, so a table
     * that is already there is left untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL("CREATE TABLE IF NOT EXISTS messages"
    			+ "(id integer primary key autoincrement,"
    			+ "fromuser varchar(200), "
    			+ "msg varchar(3000),"
    			+ "date varchar(30),"
    			+ "froms varchar(30),"
    			+ "msgType integer,"
    			+ "msgID integer, "
    			+ "mark varchar(50),"
    			+ "sendFileState integer,"
    			+ "sendState integer,"
    			+ "currentUserid varchar(30), "
    			+ "recommendUser varchar(1024), "
    			+ "relDataJsonStr varchar(200),"
    			+ "toUserId varchar(30),"
    			+ "img varchar(100),"
    			+ "voice varchar(100),"
    			+ "giftID integer,"
    			+ "video varchar(200),"
    			+ "length integer);");
    	db.execSQL("CREATE TABLE IF NOT EXISTS systemmessages"
    			+ "(id integer primary key autoincrement,"
    			+ "msgID integer, "
    			+ "date varchar(30),"
    			+ "type integer,"
    			+ "title varchar(200),"
    			+ "img varchar(200),"
    			+ "link varchar(200),"
    			+ "msg varchar(3000),"
    			+ "currency integer,"
    			+ "sysID integer,"
    			+ "userInfo  varchar(200),"
    			+ "state  integer,"
    			+ "recordID  varchar(100),"
    			+ "currentUserid varchar(30),"
    			+ "val  varchar(200))");
    	db.execSQL("CREATE TABLE IF NOT EXISTS loginUser"
    			+ "(id integer primary key autoincrement,"
    			+ "userid integer,"
    			+ "uname varchar(50),"
    			+ "img varchar(100),"
    			+ "age integer,"
    			+ "sex char(1),"
    			+ "height integer,"
    			+ "regTime varchar(100),"
    			+ "loginTime varchar(100),"
    			+ "email varchar(100),"
    			+ "pwd varchar(50),"
    			+ "birthday varchar(100),"
    			+ "currency integer,"
    			+ "checkEmail varchar(100),"
    			+ "timeNow number,"
    			+ "logoutTime number,"
    			+ "consumeCurrency integer,"
    			+ "glamour integer,"
    			+ "videoState integer,"
    			+ "customVideoCount integer,"
    			+ "paidVideoCount integer,"
    			+ "videoCount integer,"
    			+ "fansCount integer,"
    			+ "isFirstCharge integer,"
    			+ "followCount integer,"
    			+ "isChangePwd integer,"
    			+ "jsonStr TEXT);");
    	db.execSQL("CREATE TABLE IF NOT EXISTS encounter"
    			+ "(id integer primary key autoincrement,"
    			+ "userid integer,"
    			+ "uname varchar(50),"
    			+ "age integer,"
    			+ "sex char(1),"
    			+ "img varchar(100))");
    	// Both statements are shared constants, so the same table definitions can be reused
    	// elsewhere in this class.
    	db.execSQL(FILE_DOWNLOAD_INFO_TABLE_CREATE);
    	db.execSQL(MSG_USER_TABLE_CREATE);
        
        //闹钟表的建立
        String req = "CREATE TABLE IF NOT EXISTS clockInfos("
            + "clockID INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "userID integer,"
            + "year INTEGER,"
            + "month INTEGER,"
            + "day INTEGER,"
            + "hour INTEGER,"
            + "minute INTEGER, "
            + "second INTEGER,"
            + "isOn INTEGER,"
            + "label TEXT,"
            + "ringtone TEXT, "
            + "vibrate INTEGER,"
            + "delayInSecs INTEGER,"
            + "type INTEGER,"
            + "repeat INTEGER,"
            + "category INTEGER,"
            + "shakeToDelay INTEGER, "
            + "videoUrl varchar(100), "
            + "imgUrl varchar(100), "
            + "videoInfo TEXT);";
        // clockInfos must exist before the next line inserts the default alarm into it.
        db.execSQL(req);
        // Writes through the db handed to onCreate. Asking the helper for a database while it is
        // still opening one would re-enter the opening.
        insertDefaultAlarm(db);
        db.execSQL(UPLOAD_PROGRESS_SQ);
        
    }

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each check tests oldVersion alone, so the steps add up. A version 1 database runs the
        // first two in order. Step 3 creates the upload table with showtype already present, so
        // step 4 adds the showtype column only to an upload table created at version 3.
        if(newVersion > oldVersion){
        	// Files created by onCreate at this version already have recordID in systemmessages,
        	// so this step only reaches files created at version 1.
        	if(oldVersion < 2){
        		db.execSQL("alter table systemmessages add column recordID varchar(100) ");
        	}
        	if(oldVersion < 3){
        		db.execSQL(UPLOAD_PROGRESS_SQ);
        	}
        	if(oldVersion == 3){
        		db.execSQL("alter table  "+ UPLOAD_TABLE_NAME +" add column "+ SHOWTYPE+" integer");
        	}
        }
    }

    /**
     * 首次建立数据库时插入一个默认的闹钟
     * @param db
     */
    private void insertDefaultAlarm(SQLiteDatabase db) {
    	//默认的闹钟时间
        Calendar calendar = AlarmUtils.getLatestTimeInDayAt(8, 30);
        //默认的闹钟视频信息
        MyVideoInfo myVideoInfo = new MyVideoInfo("", "", "", new User(),0l,0l,0l,0,30,0,false,0l,"");
        //将闹钟信息添加到表中
        ContentValues values = ClockService.getInstance().getContentValuesFromAlarm(getDefaultAlarm(calendar,myVideoInfo));
        // Uses the db that onCreate passed in, so the default row is written in the same step that
        // builds the table.
        db.insert("clockInfos", null, values);
    }
    
    /**
     * 默认闹钟信息，数据库创建时使用
     * @param calendar	时间 
     * @param videoInfo	闹钟视频资源信息
     * @return
     */
    private ClockInfo getDefaultAlarm(Calendar calendar, MyVideoInfo videoInfo){
    	// The video and image URLs are taken from the fields of the videoInfo that is also passed,
    	// so the alarm's URL fields and its stored JSON begin with the same values.
    	ClockInfo clockInfo = new ClockInfo(100,calendar, true, "","",false, 5 * 60,
    			0,62,
    			0,false,videoInfo.video,videoInfo.img,videoInfo);
    	return clockInfo;
    }

    /**
     * Returns the CREATE statement text of the named table from sqlite_master, or null if no such
     * table exists. It also returns null when the query throws, because that exception is
     * swallowed.
     */
    public String getSql(SQLiteDatabase database, String tableName){
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select sql from sqlite_master where tbl_name=? and type=?", new String[]{tableName, "table"});
            // Only the first row matters: it returns straight away, and the finally block still
            // closes the cursor.
            while(cursor.moveToNext()){
                return cursor.getString(0);
            }
        }catch(Exception e){

        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Either argument may be null. The cursor is closed before the database, and an error while
     * closing is logged and printed instead of being passed to the caller.
     */
    public void closeDBConnection(Cursor cursor, SQLiteDatabase db){
        try{
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        } catch (Exception e){
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "Create Sqlite DBConnection is error");
            e.printStackTrace();
        }
    }

}
