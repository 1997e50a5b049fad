/*
 * Lists address suggestions, showing each entry's key followed by two spaces and its district when
 * one is present, and highlights the row given to setSelectedPosition.
 */
package com.raltedor.powpicker.activity.line;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.util.Util;

import java.util.List;

/**
 * 地址联想列表
 */
public class LenovoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<SuggestionResult.SuggestionInfo> list;
	/**
	 * -1 matches no position, so no row is highlighted until one is set.
	 */
	private int selectedPosition = -1; // 选中的行

	public LenovoAdapter(Context context, List<SuggestionResult.SuggestionInfo> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int position) {
		// Does not redraw by itself; the new highlight appears the next time rows are bound.
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_associate_item, null);
		}
		TextView associate_text = (TextView) convertView.findViewById(R.id.associate_text);
		SuggestionResult.SuggestionInfo info = list.get(position);
		String text = Util.stringProtect(info.key);
		if (!Util.isStringEmpty(info.district)) {
			text = text + "  " + info.district;
		}
		associate_text.setText(text);
		// Both branches set the background because a recycled view may still carry the highlight
		// of the row it showed before.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}
}
