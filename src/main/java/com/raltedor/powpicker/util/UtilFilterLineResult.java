/*
 * Keeps a map search suggestion only when its city and keyword are both non-null and non-empty,
 * returning null otherwise, and logs the city, keyword and district of each suggestion checked.
 */
package com.raltedor.powpicker.util;

import android.util.Log;

import com.baidu.mapapi.search.sug.SuggestionResult;

public class UtilFilterLineResult {
	public static SuggestionResult.SuggestionInfo getResultFilter(SuggestionResult.SuggestionInfo resInfos){
		  Log.e("***getResultFilter**",resInfos.city+":"+resInfos.key+":"+resInfos.district);
		  if(resInfos.city == null || resInfos.city.equals("") 
				  || resInfos.key == null || resInfos.key.equals("")){
			  return null;
		  }else{
			  return resInfos;
		  }
	}
}
