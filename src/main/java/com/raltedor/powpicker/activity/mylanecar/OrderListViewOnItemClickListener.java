/*
 * For type 0, it sends the map it was given and the tapped position to
 * PassengerOrderDetailActivity; any other type ignores taps. The map is cast to Serializable for
 * the Bundle, so its runtime type must be serializable or the tap throws.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OrderListViewOnItemClickListener implements AdapterView.OnItemClickListener {

	private Activity activity;
	private Map<String, Object> temMap = new HashMap<String, Object>();

	private int type;

	public OrderListViewOnItemClickListener(Activity activity,
			Map<String, Object> temMap, int type) {
		this.activity = activity;
		this.temMap = temMap;
		this.type = type;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (type == 0) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("temMap", (Serializable) temMap);
			bundle.putInt("position", position);
			intent.putExtras(bundle);
			intent.setClass(activity,
					com.raltedor.powpicker.activity.mylanecar.PassengerOrderDetailActivity.class);
			activity.startActivity(intent);
		}
	}

}
