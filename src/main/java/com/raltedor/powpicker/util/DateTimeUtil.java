/*
 * Formats dates into fixed SimpleDateFormat patterns and compares or shifts date strings; each
 * formatter logs any exception and returns an empty string in its place.
 */
package com.raltedor.powpicker.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtil {
	
	/**
	 * Both inputs are 14-digit yyyyMMddHHmmss text. A string that fails to parse leaves its
	 * calendar at the moment it was created, and a failure on time1 skips parsing time2, so bad
	 * input compares roughly as now.
	 */
	public static String compareTime(String time1, String time2) {		
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar c1 = Calendar.getInstance();  
	    Calendar c2 = Calendar.getInstance();
		
        try {  
            c1.setTime(df.parse(time1));  
            c2.setTime(df.parse(time2));  
        } catch (ParseException e) {  
            System.err.println("格式不正");  
        }  
        
        int result = c1.compareTo(c2);  
        
        String state = "2"; // 两者相等
        if(result<0){ 
        	state = "1"; // c1小于c2  
        }else if(result==0){
        	state = "2"; // c1等于c2
        }else{  
        	state = "3"; // c1大于c2  
        }

		return state;
	}
	
	public static String formateYyyyMMdd(Date date) {
		String dateTimeStr = "";
		try { 
		  SimpleDateFormat format = new SimpleDateFormat(
		    "yyyy年MM月dd");
		  dateTimeStr = format.format(date);
		} catch (Exception ex) {
			Log.e("DateTimeUtil", "---formateYyyyMMdd error---");
			ex.printStackTrace();
		}
		
		return dateTimeStr;
	}
	
	public static String formateHHmm(Date date) {
		String dateTimeStr = "";
		try { 
		  SimpleDateFormat format = new SimpleDateFormat(
		    "HH时mm");
		  dateTimeStr = format.format(date);
		} catch (Exception ex) {
			Log.e("DateTimeUtil", "---formateHHmm error---");
			ex.printStackTrace();
		}
		
		return dateTimeStr;
	}
	
	public static String formateDateYyyyMMddHHmm(Date date) {
		String dateTimeStr = "";
		try {
		  SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
		  dateTimeStr = f.format(date);
		} catch (Exception ex) {
			Log.e("DateTimeUtil", "---formateDateYyyyMMddHHmm error---");
			ex.printStackTrace();
		}

		return dateTimeStr;
	}
	
	public static String formateDateYyyyMM(Date date){
		String dateTimeStr = "";
		try {
		  SimpleDateFormat f = new SimpleDateFormat("yyyy-MM");
		  dateTimeStr = f.format(date);
		}catch (Exception ex) {
			Log.e("DateTimeUtil", "---formateDateYyyyMMddHHmm error---");
			ex.printStackTrace();
		}
		
		return dateTimeStr;
	}
	
	/**
	 * Parses yyyyMM text as the first day of that month, adds icreaseNum days and returns the
	 * resulting month as yyyyMM. From the first of a 30-day month, 31 days lands on the second of
	 * the next month, so that next month is returned. A parse failure returns an empty string.
	 */
	public static String getIncreaseDT(String stringDate,int icreaseNum)
	{
		String retStringDT="";
		try{
			Calendar localDate = new GregorianCalendar();
			SimpleDateFormat myFmt1=new SimpleDateFormat("yyyyMM");
			Date date=null;
				date=myFmt1.parse(stringDate);
				localDate.setTime(date);
				localDate.add(Calendar.DAY_OF_MONTH,icreaseNum);
				String curyear=""+localDate.get(Calendar.YEAR);
				
				String curmonth=""+(localDate.get(Calendar.MONTH)+1);
				String curday=""+localDate.get(Calendar.DAY_OF_MONTH);
				if(curmonth.length()==1)
					curmonth="0"+curmonth;
				if(curday.length()==1)
					curday="0"+curday;
				retStringDT=curyear+curmonth;
		}catch(Exception e)
		{  
		}
		return retStringDT;
	}		
}
