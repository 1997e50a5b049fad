/*
 * Supplies the three cells of the bottom tab grid. Each cell is an inflated item whose text view
 * background shows the tab's icon, switched to the highlighted icon for the position last passed
 * to setSeclection. The length of the textViews array sets the cell count.
 */
package com.raltedor.powpicker.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltedor.powpicker.R;

/**
 * activitygroup的tab页的适配器
 * 
 */
public class TabAdapter extends BaseAdapter {

	private TextView[] textViews;
	/**
	 * Selected tab position. -1 means no tab is highlighted until setSeclection is called.
	 */
	private int clickTemp = -1;
	private LayoutInflater mInflater;
	private Context context;

	public TabAdapter(Context context, int width, int height) {
		this.context = context;
		textViews = new TextView[3];
		mInflater = LayoutInflater.from(context);
		for (int i = 0; i < textViews.length; i++) {
			textViews[i] = new TextView(context);
		}
	}

	@Override
	public int getCount() {
		return textViews.length;
	}

	@Override
	public Object getItem(int position) {
		return textViews[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSeclection(int position) {
		clickTemp = position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Recycled cells reuse their holder, so the background is reset below for every position
		// rather than kept from the previous use.
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.l_activitygroup_item, null);
			holder.textView = (TextView) convertView.findViewById(R.id.menu_textView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

			if (position == 0) {
				holder.textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.home_1));
			}
			if (position == 1) {
				holder.textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.my_lanecar_1));
			}
			if (position == 2) {
				holder.textView.setBackgroundDrawable(context.getResources().getDrawable( R.drawable.exchange_1));
			}
			
			// 选中的tab显示高亮图标
			if (clickTemp == position){
				if (position == 0) {
					holder.textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.home));
				}
				if (position == 1) {
					holder.textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.my_lanecar));
				}
			
		
				if (position == 2) {
					holder.textView.setBackgroundDrawable(context.getResources().getDrawable( R.drawable.exchange));
				}
					
		}
		
		return convertView;
	}

	public void setFocus(int selectedID) {
		switch (selectedID) {
		default:
			break;
		}
	}

	private class Holder {
		TextView textView;

	}
}
