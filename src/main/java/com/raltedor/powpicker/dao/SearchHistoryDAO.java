/*
 * Keeps searched places in the searchHistory table of history.db, the same file that holds route
 * queries. Each place is an address with its city, city id, province and coordinates. The
 * constructor opens or creates the file and the table, the other methods work on that handle, and
 * close releases it. The address alone identifies a record for delete, the lookup query and
 * isExist.
 */
package com.raltedor.powpicker.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.raltedor.powpicker.model.SearchHistory;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDAO {
	private SQLiteDatabase sqlitedb;
	private String TABLE_NAME = "searchHistory";
	public SearchHistoryDAO(){
		sqlitedb = SQLiteDatabase.openOrCreateDatabase("/data/data/com.raltedor.powpicker/history.db", null);
		try {
			// The table is created only when it is absent, so every instance can safely run this.
			sqlitedb.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME
					+ "(address TEXT,city TEXT,cityid TEXT,province TEXT,longitude TEXT,latitude TEXT,logtime TIMESTAMP default (datetime('now', 'localtime')))");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public List<SearchHistory> query() {
		Cursor c;
		List<SearchHistory> list=new ArrayList<SearchHistory>();
		try {
			// Newest searches come first, because insert leaves logtime to the column default,
			// whose local time text sorts in time order.
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME +" ORDER BY logtime DESC", null);
			while (c.moveToNext()) {
				SearchHistory sh = new SearchHistory();
				sh.setAddress(c.getString(c.getColumnIndex("address")));
				sh.setProvince(c.getString(c.getColumnIndex("province")));
				sh.setLatitude(c.getString(c.getColumnIndex("latitude")));
				sh.setCity(c.getString(c.getColumnIndex("city")));
				sh.setCityId(c.getString(c.getColumnIndex("cityid")));
				sh.setLongitude(c.getString(c.getColumnIndex("longitude")));
				sh.setLogTime(c.getString(c.getColumnIndex("logtime")));
				list.add(sh);
			}
			c.close();
			// A caught exception still returns the rows read before it.
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public void insert(SearchHistory sh) {
		try {
			// logtime is left out, so SQLite fills it with the current local time. The six names
			// and six values pair up by position.
			sqlitedb
					.execSQL(
							"INSERT INTO "
									+ TABLE_NAME
									+ "(address, province, city,latitude, longitude,cityid) VALUES"
									+ "(?,?,?,?,?,?)",
							new Object[] { sh.getAddress(), sh.getProvince(),
									sh.getCity(), sh.getLatitude(),
									sh.getLongitude(),sh.getCityId()});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	public void delete(String address) {
		try {
			// Removes every row with that address, duplicates included.
			sqlitedb.execSQL("DELETE FROM " + TABLE_NAME +  " WHERE address = ?", new Object[]{address});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the first row whose address equals the argument, or null when none does.
	 */
	public SearchHistory query(String address){
		Cursor c;
		SearchHistory sh=null;
		try {
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("address")).equals(address)){
					sh=new SearchHistory();
					sh.setAddress(c.getString(c.getColumnIndex("address")));
					sh.setLatitude(c.getString(c.getColumnIndex("latitude")));
					sh.setLongitude(c.getString(c.getColumnIndex("longitude")));
					sh.setProvince(c.getString(c.getColumnIndex("province")));
					sh.setCity(c.getString(c.getColumnIndex("city")));
					sh.setCityId(c.getString(c.getColumnIndex("cityid")));
					sh.setLogTime(c.getString(c.getColumnIndex("logtime")));
					break;
				}
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sh;
	}
	
	/**
	 * Reads only the address column and stops at the first match.
	 */
	public boolean isExist(String address){
		boolean judge = false;
		Cursor c;
		try {
			c = sqlitedb.rawQuery("SELECT address FROM " + TABLE_NAME,null);
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("address")).equals(address)){
					judge = true;
					break;
				}
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return judge;
	}
	
	public void close() {
		sqlitedb.close();
	}
}
