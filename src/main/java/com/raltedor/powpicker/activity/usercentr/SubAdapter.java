/*
 * Lists the car models of one brand, showing each model's Dname, with brandPosition recording
 * which brand row the list belongs to.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.model.Models;
import com.raltedor.powpicker.util.Util;

/**
 * 车型选择中某个品牌的车型列表
 */
public class SubAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Each element must be a Models, since getView casts it; a null array counts as empty.
	 */
	private Object[] models;
	private int brandPosition; // 所属品牌在品牌列表中的位置

	public SubAdapter(Context context, Object[] models, int brandPosition) {
		this.models = models;
		this.brandPosition = brandPosition;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return models == null ? 0 : models.length;
	}

	@Override
	public Object getItem(int position) {
		return models[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is given; the text is set every time.
			convertView = inflater.inflate(R.layout.l_sublist_item, null);
		}
		TextView textview1 = (TextView) convertView.findViewById(R.id.textview1);
		textview1.setText(Util.stringProtect(((Models) models[position]).getDname()));
		return convertView;
	}
}
