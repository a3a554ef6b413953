/*
 * Caches user profiles in the SQLite table "encounter" and keeps the logged-in user's full record
 * in "loginUser". Every method holds DataBaseHelper.lock and releases its connection through
 * closeDBConnection, so calls run one at a time with other DAOs that share the lock. The list and
 * single save methods replace a user by deleting rows with that userid and then inserting, inside
 * a transaction, so each userid they write ends up with one row. saveUserIsNoExist instead inserts
 * only when no row with that userid exists. Exceptions are caught and printed, and the methods
 * report them as false, null, an empty list or an empty string.
 */
package com.elnera.alarm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserConfig;
import com.elnera.alarm.model.UserGiftInfo;
import com.elnera.alarm.model.UserVipInfo;
import com.elnera.alarm.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class UserDao {
	private DataBaseHelper dataBaseHelper;
	
	private static UserDao userDao = null;
	private UserDao(){
		dataBaseHelper = DataBaseHelper.getInstance();
	}
	public static UserDao getInstance(){
		if(userDao == null){
			userDao = new UserDao();
		}
		return userDao;
	}
	
	/**保存用户列表
	 * @param userList
	 * @return
	 */
	public boolean saveUserList(List<BaseUserInfo> userList){
		// Replaces each non-null user in one transaction. It returns true only if at least one
		// user was written and the commit was reached, so an empty list gives false and an
		// exception rolls back the whole batch.
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();//<开始事务>
				for(BaseUserInfo user:userList){
					if(user != null){
						// Deleting before inserting makes the insert act as a replace, so repeated
						// saves of one userid do not pile up rows.
						db.execSQL("delete from encounter where userid = ? "
								,new Object[]{user.getUserID()});
						db.execSQL("insert into encounter"
								+"(userid,uname,img,age,sex) values(?,?,?,?,?)"
								,new Object[]{user.getUserID(),user.getUname(),user.getImg(),user.getAge(),user.getSex()});
						result = true;
					}
				}
				db.setTransactionSuccessful();//<事务提交>
				db.endTransaction();//<结束事务>
			}catch(Exception ex){ex.printStackTrace();result = false;}
			finally{if(db != null && db.inTransaction()){db.endTransaction();}dataBaseHelper.closeDBConnection(null, db);}
			return result;
		}
	}
	
	/**
	 * Works like saveUserList but accepts lists of any BaseUserInfo subtype. A null or empty list
	 * returns false without opening the database, and the outcome is logged.
	 */
	public boolean saveBaseUserList(List<? extends BaseUserInfo> encounterList){
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			if(encounterList != null && encounterList.size() > 0){
				try {
					db = dataBaseHelper.getWritableDatabase();
					db.beginTransaction();// <开始事务>
					for (BaseUserInfo encounter : encounterList) {
						if (encounter != null) {
							db.execSQL("delete from encounter where "
									+ "userid = ? ",
									new Object[] { encounter.getUserID() });
							db.execSQL("insert into encounter"
									+ "(userid,"
									+ "uname,"
									+ "img,"
									+ "age,"
									+ "sex) values(?,?,?,?,?)",
									new Object[] { encounter.getUserID(),encounter.getUname(), encounter.getImg(), encounter.getAge(), encounter.getSex() });
							result = true;
						}
					}
					db.setTransactionSuccessful();// <事务提交>
					db.endTransaction();// <结束事务>
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存第一页用户数据到数据库成功");
				} catch (Exception ex) {
					ex.printStackTrace();
					result = false;
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存第一页用户数据到数据库失败");
				} finally {
					// Reached with an open transaction only after an exception; ending it without
					// a success mark discards this batch.
					if (db != null && db.inTransaction()) {
						db.endTransaction();
					}
					dataBaseHelper.closeDBConnection(null, db);
				}
			}
			return result;
		}
	}
	
	
	/**保存用户
	 * @param user
	 * @return
	 */
	public boolean saveUser(BaseUserInfo user){
		// Replaces one user in a transaction. It returns true after the commit and false on any
		// exception, including a null user.
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction();//<开始事务>
				db.execSQL("delete from encounter where userid = ? "
						,new Object[]{user.getUserID()});
				db.execSQL("insert into encounter"
						+"(userid,uname,img,age,sex) values(?,?,?,?,?)"
						,new Object[]{user.getUserID(),user.getUname(),user.getImg(),user.getAge(),user.getSex()});
				db.setTransactionSuccessful();//<事务提交>
				db.endTransaction();//<结束事务>
			}catch(Exception ex){ex.printStackTrace();return false;}
			finally{if(db != null && db.inTransaction()){db.endTransaction();}dataBaseHelper.closeDBConnection(null, db);}
			return true;
		}
	}
	
	/**保存用户，如果存在则不保存
	 * @param user
	 * @return
	 */
	public boolean saveUserIsNoExist(BaseUserInfo user){
		// Counts the rows with this userid and inserts only when the count is zero. It returns
		// true whether a row was added or already existed, and false only when an exception is
		// thrown.
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try{
				db = dataBaseHelper.getWritableDatabase();
				String sql = "SELECT count(*) FROM encounter WHERE userid=?";
				// Appending "" turns the int id into the String that rawQuery's bind arguments
				// need.
				Cursor cursor = db.rawQuery(sql, new String[]{user.getUserID() + ""});
				cursor.moveToNext();
				if(cursor.getInt(0) <= 0){
					ContentValues cv = new ContentValues();
					cv.put("userid", user.getUserID());
					cv.put("uname", user.getUname());
					cv.put("img", user.getImg());
					cv.put("age", user.getAge());
					cv.put("sex", user.getSex());
					db.insert("encounter", null, cv);
				}
			}catch(Exception ex){ex.printStackTrace();return false;}
			finally{dataBaseHelper.closeDBConnection(null, db);}
			return true;
		}
	}
	
	/**根据userID获取User
	 * @param userID
	 * @return
	 */
	public BaseUserInfo getUserByUserID(int userID){
		// A userID of zero or less returns null without a query. If no row matches the result is
		// null; if several match, the loop keeps the last one.
		synchronized (DataBaseHelper.lock) {
			BaseUserInfo userEncounter = null;
			if(userID <= 0){
				return userEncounter;
			}
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = dataBaseHelper.getReadableDatabase();
				String sql = "select * from encounter where userid = ? ";
				cursor = db.rawQuery(sql, new String[]{userID+""});
				while(cursor.moveToNext()){
					userEncounter = new BaseUserInfo();
					userEncounter.setUserID(cursor.getInt(cursor.getColumnIndex("userid")));
					userEncounter.setUname(cursor.getString(cursor.getColumnIndex("uname")));
					userEncounter.setImg(cursor.getString(cursor.getColumnIndex("img")));
					userEncounter.setAge(cursor.getInt(cursor.getColumnIndex("age")));
					userEncounter.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
				}
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(cursor, db);}
			return userEncounter;
		}
	}
	
	/**根据userIDs获取所有消息用户
	 * @param userIDs
	 * @return
	 */
	public List<BaseUserInfo> getAllMessageUser(String userIDs){
		// userIDs is a comma-separated list; for example "3, 7,9" becomes ["3","7","9"] with
		// placeholders "?,?,?". Rows come back in SQLite's order, not the input order, and ids
		// with no row are simply absent. Each entry is built as a User but typed as BaseUserInfo.
		synchronized (DataBaseHelper.lock) {
			List<BaseUserInfo> userList = new ArrayList<BaseUserInfo>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = dataBaseHelper.getReadableDatabase();
				// bind each id as a parameter instead of concatenating the list into the SQL
				String[] idArr = userIDs.split(",");
				StringBuilder placeholders = new StringBuilder();
				for(int i = 0; i < idArr.length; i++){
					idArr[i] = idArr[i].trim();
					placeholders.append(i == 0 ? "?" : ",?");
				}
				cursor = db.rawQuery("select * from encounter where userid in ("+placeholders+")", idArr);
				while(cursor.moveToNext()){
					User userEncounter = new User();
					userEncounter.setUserID(cursor.getInt(cursor.getColumnIndex("userid")));
					userEncounter.setUname(cursor.getString(cursor.getColumnIndex("uname")));
					userEncounter.setImg(cursor.getString(cursor.getColumnIndex("img")));
					userEncounter.setAge(cursor.getInt(cursor.getColumnIndex("age")));
					userEncounter.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
					userList.add(userEncounter);
				}
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(cursor, db);}
			return userList;
		}
	}
	
	/**得到没有保存数据库的用户id字符串
	 * @param userIDs
	 * @return
	 */
	public String getNotInUser(String userIDs){
		// Returns the ids from userIDs that have no encounter row, joined with '-'. This method
		// splits on '-', while getAllMessageUser splits on ','. For example, with stored ids 3 and
		// 9, the input "3-5-9-12" returns "5-12", and it returns "" when every id is stored.
		synchronized (DataBaseHelper.lock) {
			String result = "";
			SQLiteDatabase db = null;
			Cursor cursor = null;
			List<String> ids = new ArrayList<String>();
			try{
				db = dataBaseHelper.getReadableDatabase();
				cursor = db.rawQuery("select userid from encounter ", null);
				while(cursor.moveToNext()){
					// Ids are collected as text, so contains matches exact strings: "5" matches a
					// stored 5, but " 5" does not.
					ids.add(cursor.getString(0));
				}
				String[] arr = userIDs.split("-");
				for(String userID:arr){
					boolean isNoExist = ids.contains(userID)?false:true;
					if(isNoExist){
						result += userID + "-";
					}
				}
				if(result.length() > 0){
					// Drops the trailing '-' left by the loop.
					result = result.substring(0, result.length()-1);
				}
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(cursor, db);}
			return result;
		}
	}
	
	
	/**保存登陆用户
	 * @param user
	 * @param jsonStr
	 * @return
	 */
	public boolean saveLoginUser(User user,String jsonStr){
		// Empties loginUser before inserting, so the table holds only the latest login user. A
		// null user returns false without touching the database. getVip, getGift and getConfig
		// must return non-null objects, or the exception gives false. The delete and insert run
		// outside a transaction, so a failed insert leaves the table empty.
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			boolean result = false;
			if(user != null){
				try{
					db = dataBaseHelper.getWritableDatabase();
					db.delete("loginUser", null, null);
					db.execSQL("insert into loginUser"
							+"("
							+"userid,"
							+"uname,"
							+"img,"
							+"age,"
							+"sex,"
							+"height,"
							+"regTime,"
							+"loginTime,"
							+"email,"
							+"pwd,"
							+"birthday,"
							+"currency,"
							+"checkEmail,"
							+"timeNow,"
							+"logoutTime,"
							+"consumeCurrency,"
							+"glamour,"
							+"videoState,"
							
							+"customVideoCount,"
							+"paidVideoCount,"
							+"videoCount,"
							
							+"fansCount,"
							+"followCount,"
							
							+"isChangePwd,"
							+"jsonStr"
							+") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
							,new Object[]{
								user.getUserID(),
								user.getUname(),
								user.getImg(),
								user.getAge(),
								user.getSex(),
								user.getHeight(),
								user.getRegTime(),
								user.getLoginTime(),
								user.getEmail(),
								user.getPwd(),
								user.getBirthday(),
								user.getVip().getCurrency(),
								user.getCheckEmail(),
								user.getTimeNow(),
								user.getLogoutTime(),
								user.getGift().getConsumeCurrency(),
								user.getGift().getGlamour(),
								user.getVideoState(),
								
								user.getCustomVideoCount(),
								user.getPaidVideoCount(),
								user.getVideoCount(),
								
								user.getFansCount(),
								user.getFollowCount(),
								
								user.getConfig().getIsChangePwd(),
								jsonStr
								});
					result = true;
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存登陆用户数据到数据库成功");
				}catch(Exception ex){ex.printStackTrace();result = false;LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存登陆用户数据到数据库失败");}
				finally{dataBaseHelper.closeDBConnection(null, db);}
			}
			return result;
		}
	}
	
	/**
	 * Returns true once every row of loginUser is deleted, and false if an exception is thrown.
	 */
	public boolean deleteLoginUser(){
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = null;
			try{
				db = dataBaseHelper.getWritableDatabase();
				db.delete("loginUser", null, null);
			}catch(Exception ex){ex.printStackTrace();return false;}
			finally{dataBaseHelper.closeDBConnection(null, db);}
			return true;
		}
	}
	
	
	/**获得登陆用户
	 * @return
	 */
	public User getLoginUser(){
		// Returns null when loginUser has no row, and the last row read otherwise. The flat
		// columns are rebuilt into nested UserVipInfo, UserConfig and UserGiftInfo objects, and
		// jsonStr is returned unparsed.
		synchronized (DataBaseHelper.lock) {
			User userEncounter = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = dataBaseHelper.getReadableDatabase();
				cursor = db.rawQuery("select * from loginUser", null);
				while(cursor.moveToNext()){
					userEncounter = new User();
					userEncounter.setUserID(cursor.getInt(cursor.getColumnIndex("userid")));
					userEncounter.setUname(cursor.getString(cursor.getColumnIndex("uname")));
					userEncounter.setImg(cursor.getString(cursor.getColumnIndex("img")));
					userEncounter.setAge(cursor.getInt(cursor.getColumnIndex("age")));
					userEncounter.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
					userEncounter.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
					userEncounter.setRegTime(cursor.getInt(cursor.getColumnIndex("regTime")));
					userEncounter.setLoginTime(cursor.getInt(cursor.getColumnIndex("loginTime")));
					userEncounter.setEmail(cursor.getString(cursor.getColumnIndex("email")));
					userEncounter.setPwd(cursor.getString(cursor.getColumnIndex("pwd")));
					userEncounter.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
					
					userEncounter.setCustomVideoCount(cursor.getInt(cursor.getColumnIndex("customVideoCount")));
					userEncounter.setPaidVideoCount(cursor.getInt(cursor.getColumnIndex("paidVideoCount")));
					userEncounter.setVideoCount(cursor.getInt(cursor.getColumnIndex("videoCount")));
					userEncounter.setFansCount(cursor.getInt(cursor.getColumnIndex("fansCount")));
					userEncounter.setFollowCount(cursor.getInt(cursor.getColumnIndex("followCount")));
					
					userEncounter.setVideoState(cursor.getInt(cursor.getColumnIndex("videoState")));
					UserVipInfo userVipInfo = new UserVipInfo();
					userVipInfo.setCurrency(cursor.getInt(cursor.getColumnIndex("currency")));
					userVipInfo.setIsFirstCharge(cursor.getInt(cursor.getColumnIndex("isFirstCharge")));
					userEncounter.setVip(userVipInfo);
					
					userEncounter.setCheckEmail(cursor.getString(cursor.getColumnIndex("checkEmail")));
					UserConfig userConfig = new UserConfig();
					userConfig.setIsChangePwd(cursor.getInt(cursor.getColumnIndex("isChangePwd")));
					userEncounter.setConfig(userConfig);
					UserGiftInfo userGiftInfo = new UserGiftInfo();
					userGiftInfo.setConsumeCurrency(cursor.getInt(cursor.getColumnIndex("consumeCurrency")));
					userGiftInfo.setGlamour(cursor.getInt(cursor.getColumnIndex("glamour")));
					userEncounter.setGift(userGiftInfo);
					userEncounter.setJsonStr(cursor.getString(cursor.getColumnIndex("jsonStr")));
					
				}
			}catch(Exception ex){ex.printStackTrace();}
			finally{dataBaseHelper.closeDBConnection(cursor, db);}
			return userEncounter;
		}
	}
}
