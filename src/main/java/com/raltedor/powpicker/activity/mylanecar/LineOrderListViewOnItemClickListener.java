/*
 * Opens an order screen for a tapped carpool row. With the list constructor and type 0, it reads
 * the tapped row from the caller's list, which it keeps by reference, and sends that row's id and
 * accountid to PassengerOrderListActivity. With the carpoolId constructor and type 1, it sends
 * that fixed id to DriverOrderListActivity. Any other type ignores taps.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineOrderListViewOnItemClickListener implements
		AdapterView.OnItemClickListener {
	private Activity activity;
	private List<Map<String, Object>> temListData = new ArrayList<Map<String, Object>>();

	private String carpoolId;
	private int idType;

	public LineOrderListViewOnItemClickListener(Activity activity,
			String carpoolId, int type) {
		this.activity = activity;
		this.carpoolId = carpoolId;
		this.idType = type;
	}

	public LineOrderListViewOnItemClickListener(Activity activity,
			List<Map<String, Object>> temList, int type) {
		this.activity = activity;
		this.temListData = temList;
		this.idType = type;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is ignored, and position n reads list index n - 1, so position 1 opens the
		// first row.
		if (position != 0) {
			if (idType == 0) {
				Map<String, Object> map = temListData.get(position - 1);
				if (map != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("carpoolId", map.get("id").toString());
					bundle.putString("ownerIuid", map.get("accountid")
							.toString());
					intent.putExtras(bundle);
					intent.setClass(activity,
							com.raltedor.powpicker.activity.mylanecar.PassengerOrderListActivity.class);
					activity.startActivity(intent);
				}
			} else if (idType == 1) {
				Intent intent = new Intent(activity,
						com.raltedor.powpicker.activity.mylanecar.DriverOrderListActivity.class);
				intent.putExtra("carpoolId", carpoolId);
				activity.startActivity(intent);
			}
		}

	}
}
