/*
 * Opens the line detail screen for a tapped list row, passing that row's "id" value, run through
 * Util.stringProtect, as the "carpoolId" extra.
 */
package com.raltedor.powpicker.activity.line;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.raltedor.powpicker.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListViewOnItemClickListener  implements AdapterView.OnItemClickListener{

	private Activity activity;
	private List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();
	
	public ListViewOnItemClickListener(Activity activity,List<Map<String, Object>> list){
		this.activity = activity;
		listData=list;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map;
		// This is an exact class match, so subclasses of SearchLineResultActivity take the
		// unshifted branch; a position of 0 here would look up index -1.
		if(activity.getClass().equals(SearchLineResultActivity.class)){
			// list positions on this screen are offset by one
			map=listData.get(position -1);
		}else{
			map=listData.get(position);
		}
		// A null row map starts nothing.
		if(map!=null){
			Intent intent = new Intent();
			intent.putExtra("carpoolId", Util.stringProtect(map.get("id")));
			intent.setClass(activity, LineDetailActivity.class);
			activity.startActivity(intent);
		}
	}

}
