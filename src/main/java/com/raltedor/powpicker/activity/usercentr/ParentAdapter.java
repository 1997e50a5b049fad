/*
 * Lists car brands for model selection, with letter headers mixed into the same array. A brand
 * whose id is empty is a header: it is drawn gray on light gray and cannot be clicked. The row
 * given to setSelectedPosition shows green text, and every other brand shows black.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.model.Brands;
import com.raltedor.powpicker.util.Util;

/**
 * 车型选择的品牌列表，只有名字的品牌是首字母标题
 */
public class ParentAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Each element must be a Brands, since every access casts it; a null array counts as empty.
	 */
	private Object[] brands;
	/**
	 * -1 selects no brand.
	 */
	private int selectedPosition = -1; // 选中的品牌

	public ParentAdapter(Context context, Object[] brands) {
		this.context = context;
		this.brands = brands;
		inflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * 首字母标题没有id
	 */
	private boolean isHeader(int position) {
		return Util.isStringEmpty(((Brands) brands[position]).getId());
	}

	@Override
	public int getCount() {
		return brands == null ? 0 : brands.length;
	}

	@Override
	public Object getItem(int position) {
		return brands[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabling headers stops the list from reporting clicks on them.
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_parentlist_item, null);
		}
		LinearLayout colorlayout = (LinearLayout) convertView.findViewById(R.id.colorlayout);
		TextView textview = (TextView) convertView.findViewById(R.id.textview);
		textview.setText(Util.stringProtect(((Brands) brands[position]).getName()));
		// The header style wins even at the selected position, and every branch sets both colors
		// because views are recycled.
		if (isHeader(position)) {
			colorlayout.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
			textview.setTextColor(context.getResources().getColor(R.color.gray));
		} else if (position == selectedPosition) {
			colorlayout.setBackgroundColor(context.getResources().getColor(R.color.white));
			textview.setTextColor(context.getResources().getColor(R.color.top_text_green));
		} else {
			colorlayout.setBackgroundColor(context.getResources().getColor(R.color.white));
			textview.setTextColor(Color.BLACK);
		}
		return convertView;
	}
}
