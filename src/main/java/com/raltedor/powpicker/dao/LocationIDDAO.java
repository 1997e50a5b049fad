/*
 * Looks up cities, provinces, car brands and car models in an SQLite file. The constructor copies
 * this file from a raw resource into the app's data folder. Each query reads one table through the
 * shared sqlitedb handle and maps its rows onto model objects. Every query method closes that
 * handle before it returns, so an instance answers one query and the next query needs a new
 * instance.
 */
package com.raltedor.powpicker.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.model.Brands;
import com.raltedor.powpicker.model.City;
import com.raltedor.powpicker.model.Models;
import com.raltedor.powpicker.model.Province;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationIDDAO {
	private SQLiteDatabase sqlitedb;
	private String TABLE_NAME = "CITY";
	private String TABLE_NAME1="PROVINCE";
	/**
	 * url and dbName together give the path that the copy is written to and later opened from.
	 */
	private String url="/data/data/com.raltedor.powpicker";
	private String dbName="baopinche.db";

	// Copies the bundled database out of the raw resources on first use, then opens it
	public LocationIDDAO(Context con){
		try{
			File fp=new File(url);
			if(!fp.exists()){
				fp.mkdir();
			}
			File f=new File(url,dbName);
			// The bundled copy is written only when the file is absent. It is written to a temporary
			// file first and renamed when whole, so a partly written copy is replaced next time.
			if(!f.exists()){
				InputStream is=con.getResources().openRawResource(R.raw.baopinche);
				File tmp=new File(url,dbName+".tmp");
				FileOutputStream fos=new FileOutputStream(tmp);
				// Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
				// loop.
				byte[] bb =new byte[8192];
				int count=0;
				while((count=is.read(bb))>0){
					fos.write(bb,0,count);
				}
				fos.flush();
				fos.close();
				is.close();
				tmp.renameTo(f);
			}
		
			// Opened read-write without localized collators, so the file needs no android_metadata
			// locale table.
			sqlitedb = SQLiteDatabase.openDatabase(url+"/"+dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	/**
	 * Returns the first CITY row whose CNAME exactly equals name, or null when none does. The
	 * whole table is read and compared in Java rather than filtered in SQL.
	 */
	public City query(String name){
		Cursor c;
		City city=null;
		try {
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			Log.e("---Cursor----", "" + (c != null));
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("CNAME")).equals(name)){
					city=new City();
					Log.e("**Find Cityid:*",c.getString(c.getColumnIndex("CITYID")));
					city.setId(c.getString(c.getColumnIndex("CITYID")));
					city.setPid(c.getString(c.getColumnIndex("PROVINCEID")));
					city.setName(c.getString(c.getColumnIndex("CNAME")));
					Log.e("单例数据查询","成功");
					break;
				}
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The shared handle is closed even when no row matched or a SQLException was caught, which
		// ends this instance's use.
		sqlitedb.close();
		return city;

	}
	/**
	 * Runs the same full scan as query but matches on CITYID, returning null for an unknown id.
	 */
	public City qureyName(String id){
		Cursor c;
		City city=null;
		try {
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("CITYID")).equals(id)){
					city=new City();
					city.setId(c.getString(c.getColumnIndex("CITYID")));
					city.setPid(c.getString(c.getColumnIndex("PROVINCEID")));
					city.setName(c.getString(c.getColumnIndex("CNAME")));
					break;
				}
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		sqlitedb.close();
		return city;

	}
	/**
	 * Scans PROVINCE for the first row whose PROVINCEID equals id, and returns null when none
	 * does.
	 */
	public Province qureyPName(String id){
		Cursor c;
		Province province=null;
		try {
			c = sqlitedb.rawQuery("SELECT * FROM " + TABLE_NAME1, null);
			while (c.moveToNext()) {
				if(c.getString(c.getColumnIndex("PROVINCEID")).equals(id)){
					province=new Province();
					province.setId(c.getString(c.getColumnIndex("PROVINCEID")));
					province.setName(c.getString(c.getColumnIndex("PROVINCENAME")));
					break;
				}
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		sqlitedb.close();
		return province;

	}
	/**
	 * All provinces in table order.
	 */
	public List<Province> queryProvinces(){
		List<Province> provinces=new ArrayList<Province>();
		// Columns are read by position, so index 0 is PROVINCEID and index 1 is PROVINCENAME,
		// following the select list.
		Cursor c=sqlitedb.rawQuery("SELECT PROVINCEID, PROVINCENAME FROM " + TABLE_NAME1, null);
		while (c.moveToNext()) {
			Province province=new Province();
			province.setId(c.getString(0));
			province.setName(c.getString(1));
			provinces.add(province);
		}
		c.close();
		sqlitedb.close();
		return provinces;
	}
	/**
	 * The cities of one province in table order.
	 */
	public List<City> queryCities(String provinceId){
		List<City> cities=new ArrayList<City>();
		// The province id is bound as a parameter; an id with no cities yields an empty list.
		Cursor c=sqlitedb.rawQuery("SELECT CITYID, PROVINCEID, CNAME FROM " + TABLE_NAME + " WHERE PROVINCEID = ?", new String[]{provinceId});
		while (c.moveToNext()) {
			City city=new City();
			city.setId(c.getString(0));
			city.setPid(c.getString(1));
			city.setName(c.getString(2));
			cities.add(city);
		}
		c.close();
		sqlitedb.close();
		return cities;
	}
	/**
	 * Car brands by initial letter: every letter A-Z is a key, with an empty list when no brand
	 * starts with it.
	 */
	public Map<String, ArrayList<Brands>> queryBrands(){
		Map<String, ArrayList<Brands>> brands=new HashMap<String, ArrayList<Brands>>();
		// Puts in all 26 letter keys before reading rows; a brand whose LETTER is "B" is then
		// appended to the list under "B".
		for (char letter = 'A'; letter <= 'Z'; letter++) {
			brands.put(String.valueOf(letter), new ArrayList<Brands>());
		}
		Cursor c=sqlitedb.rawQuery("SELECT ID, NAME, LETTER FROM BRAND", null);
		while (c.moveToNext()) {
			Brands brand=new Brands();
			brand.setId(c.getString(0));
			brand.setName(c.getString(1));
			// LETTER must be one of the 26 uppercase keys made above, since only those have a list
			// to append to.
			brands.get(c.getString(2)).add(brand);
		}
		c.close();
		sqlitedb.close();
		return brands;
	}
	/**
	 * All car models.
	 */
	public List<Models> queryModels(){
		List<Models> models=new ArrayList<Models>();
		// BID is kept on each model through setBid, beside its display name from DNAME.
		Cursor c=sqlitedb.rawQuery("SELECT ID, BID, DNAME FROM MODEL", null);
		while (c.moveToNext()) {
			Models model=new Models();
			model.setId(c.getString(0));
			model.setBid(c.getString(1));
			model.setDname(c.getString(2));
			models.add(model);
		}
		c.close();
		sqlitedb.close();
		return models;
	}
}
