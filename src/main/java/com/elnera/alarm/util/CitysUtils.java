/*
 * Reads provinces and their cities from a bundled SQLite database. getDB copies the raw resource
 * into the app data directory on first use and opens it. Each query method opens its own
 * connection, reads every matching row into model objects, then closes the cursor and the
 * database, so no connection outlives a call.
 */
package com.elnera.alarm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.alarm.R;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.Citys;
import com.elnera.alarm.model.Province;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CitysUtils {

	private static SQLiteDatabase getDB() {
		String path = AlarmApplication.getInstance().getFilesDir().getParent()
				+ "/mbmcity.db";
		File file = new File(path);
		// The copy only happens when the file is missing, so a copy already on disk is reused and
		// later changes to the bundled resource are not picked up.
		if (!file.exists()) {
			InputStream is = AlarmApplication.getInstance().getResources()
					.openRawResource(R.raw.mbmcity);

			try {
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffers = new byte[1024];
				int count = 0;
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
				// bytes is written with its actual length.
				while ((count = is.read(buffers)) > 0) {
					fos.write(buffers, 0, count);
				}

				is.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	// 读取所有省份
	public static List<Province> getProcLst() {
		List<Province> proLst = new ArrayList<Province>();
		SQLiteDatabase sd = getDB();
		Cursor cursor = sd.query("province", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			Province pro = new Province();
			pro.id = cursor
					.getInt(cursor.getColumnIndexOrThrow("provinceid"));
			pro.name = cursor.getString(cursor
					.getColumnIndexOrThrow("provincename"));
			proLst.add(pro);
		}
		cursor.close();
		sd.close();
		return proLst;
	}

	// 读取城市信息
	public static List<Citys> getCitys(int provID) {
		List<Citys> cityLst = new ArrayList<Citys>();
		SQLiteDatabase sd = getDB();
		Cursor cursor = sd.query("city", null, "provinceid=" + provID, null,
				null, null, null);
		while (cursor.moveToNext()) {
			Citys city = new Citys();
			city.cityname = (cursor.getString(cursor
					.getColumnIndexOrThrow("cityname")));
			city.longitude = (cursor.getString(cursor
					.getColumnIndexOrThrow("longitude")));
			city.latitude = (cursor.getString(cursor
					.getColumnIndexOrThrow("latitude")));
			cityLst.add(city);
		}
		cursor.close();
		sd.close();
		return cityLst;
	}
}
