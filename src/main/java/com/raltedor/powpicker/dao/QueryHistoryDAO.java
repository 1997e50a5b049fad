/*
 * Stores route queries in the queryHistory table of history.db, a file that is also used for the
 * search history table. Each query is a start and end place with province, city, city id, address
 * and coordinates. The constructor opens or creates the file and the table, and the other methods
 * then run on that open handle. close must be called once the caller is done with it. A record is
 * identified by its start and end addresses together: delete, the lookup query and isExist all
 * match on that pair.
 */
package com.raltedor.powpicker.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.raltedor.powpicker.model.QueryHistory;

import java.util.ArrayList;
import java.util.List;

public class QueryHistoryDAO {
	/**
	 * Opened once in the constructor and held open until close is called.
	 */
	private SQLiteDatabase sqlitedb;
	private String TABLE_NAME = "queryHistory";
	public QueryHistoryDAO(){
		sqlitedb = SQLiteDatabase.openOrCreateDatabase("/data/data/com.raltedor.powpicker/history.db", null);
		
		try {
			
			// IF NOT EXISTS lets each new instance run this on a file that already has the table.
			// The logtime default is the local time as text.
			sqlitedb.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME
					+ "(startaddress TEXT,startcity TEXT,startcityid TEXT,startprovince TEXT,startlatitude TEXT,startlongitude TEXT,endprovince TEXT,endcity TEXT,endcityid TEXT,endaddress TEXT,endlatitude TEXT,endlongitude TEXT,logtime TIMESTAMP default (datetime('now', 'localtime')))");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public List<QueryHistory> query() {
		Cursor c;
		
		List<QueryHistory> list=new ArrayList<QueryHistory>();
		try {
			// Lists the newest rows first when logtime holds the 'YYYY-MM-DD HH:MM:SS' text form,
			// which sorts in time order.
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME +" ORDER BY logtime DESC", null);
			
			while (c.moveToNext()) {
				
				QueryHistory qh = new QueryHistory();
				qh.setStartAddress(c.getString(c.getColumnIndex("startaddress")));
				qh.setStartCity(c.getString(c.getColumnIndex("startcity")));
				qh.setStartProvince(c.getString(c.getColumnIndex("startprovince")));
				qh.setStartLatitude(c.getString(c.getColumnIndex("startlatitude")));
				qh.setStartLongitude(c.getString(c.getColumnIndex("startlongitude")));
				qh.setEndAddress(c.getString(c.getColumnIndex("endaddress")));
				qh.setEndCity(c.getString(c.getColumnIndex("endcity")));
				qh.setEndProvince(c.getString(c.getColumnIndex("endprovince")));
				qh.setEndLatitude(c.getString(c.getColumnIndex("endlatitude")));
				qh.setEndLongitude(c.getString(c.getColumnIndex("endlongitude")));
				qh.setLogTime(c.getString(c.getColumnIndex("logtime")));
				qh.setStartCityId(c.getString(c.getColumnIndex("startcityid")));
				qh.setEndCityId(c.getString(c.getColumnIndex("endcityid")));
				list.add(qh);
			}
			c.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If an exception is caught partway, the rows read before it are still returned.
		return list;
	}

	/**
	 * Column names and array values pair up by position, so the two lists must change together.
	 * Because logtime is named, the table default does not apply, and the row keeps whatever
	 * getLogTime returns, null included.
	 */
	public void insert(QueryHistory sh) {
		try {
			sqlitedb.execSQL(
					"INSERT INTO "
							+ TABLE_NAME
							+ "(startaddress, startprovince, startcity, startlatitude, startlongitude,endaddress, endprovince, endcity, endlatitude,endlongitude,logtime,startcityid,endcityid) VALUES"
							+ "(?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { sh.getStartAddress(), sh.getStartProvince(),
							sh.getStartCity(), sh.getStartLatitude(),
							sh.getStartLongitude(), sh.getEndAddress(),
							sh.getEndProvince(), sh.getEndCity(),
							sh.getEndLatitude(), sh.getEndLongitude(),
							sh.getLogTime(),sh.getStartCityId(),sh.getEndCityId()});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every row that has both addresses, so duplicate records are deleted together.
	 */
	public void delete(String startAddress,String endaddress) {
		try {
			sqlitedb.execSQL("DELETE FROM " + TABLE_NAME
					+ " WHERE startaddress=? and endaddress=?", new Object[] {
					startAddress,endaddress });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the first row the cursor yields whose start and end addresses both equal the
	 * arguments, or null when none do.
	 */
	public QueryHistory query(String startAddress,String endaddress){
		Cursor c;
		QueryHistory qh=null;
		try {
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("startaddress")).equals(startAddress)&&c.getString(c.getColumnIndex("endaddress")).equals(endaddress)){
					qh = new QueryHistory();
					qh.setStartAddress(c.getString(c.getColumnIndex("startaddress")));
					qh.setStartCity(c.getString(c.getColumnIndex("startcity")));
					qh.setStartProvince(c.getString(c.getColumnIndex("startprovince")));
					qh.setStartLatitude(c.getString(c.getColumnIndex("startlatitude")));
					qh.setStartLongitude(c.getString(c.getColumnIndex("startlongitude")));
					qh.setEndAddress(c.getString(c.getColumnIndex("endaddress")));
					qh.setEndCity(c.getString(c.getColumnIndex("endcity")));
					qh.setEndProvince(c.getString(c.getColumnIndex("endprovince")));
					qh.setEndLatitude(c.getString(c.getColumnIndex("endlatitude")));
					qh.setEndLongitude(c.getString(c.getColumnIndex("endlongitude")));
					qh.setLogTime(c.getString(c.getColumnIndex("logtime")));
					qh.setStartCityId(c.getString(c.getColumnIndex("startcityid")));
					qh.setEndCityId(c.getString(c.getColumnIndex("endcityid")));
					break;
				}
				
			}
			c.close();
			
		
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return qh;
	}
	
	/**
	 * Reads only the two address columns and becomes true at the first row matching both.
	 */
	public boolean isExist(String startaddress,String endaddress){
		boolean judge = false;
		Cursor c;
		try {
			c = sqlitedb.rawQuery("SELECT startaddress,endaddress FROM " +  TABLE_NAME
					, null);
			
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("startaddress")).equals(startaddress)&&c.getString(c.getColumnIndex("endaddress")).equals(endaddress)){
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
	
	/**
	 * Ends the handle opened in the constructor; the instance cannot run queries afterwards.
	 */
	public void close() {
		sqlitedb.close();
	}
}
