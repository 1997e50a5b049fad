/*
 * Builds two picker dialogs on one shared layout, with the wheels R.id.country and R.id.city and a
 * hidden third wheel. The area dialog loads provinces, refills the city wheel whenever the
 * province changes, and on OK hands callback.prepare a dash-joined string. The month dialog fills
 * a year range around the current year and a 1 to 12 month wheel. createDialog supplies the common
 * title and cancel button, and setValues resets a wheel to a new list of names starting at index
 * 0.
 */
package com.raltedor.powpicker.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.dao.LocationIDDAO;
import com.raltedor.powpicker.model.Callable;
import com.raltedor.powpicker.model.City;
import com.raltedor.powpicker.model.Province;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 滚轮选择对话框：地区（省、市）和月份
 */
public class WheelDialog {

	/**
	 * 选择省、市。确定后回调 "省-市--城市id"（第三段是区县，数据库里没有，为空）
	 */
	public static void showAreaDialog(final Context context, final Callable callback) {
		// LocationIDDAO每查一次就关闭数据库，所以每次查询都新建一个
		final List<Province> provinces = new LocationIDDAO(context).queryProvinces();
		// With no provinces the dialog is never shown and callback is never called.
		if (provinces.isEmpty()) {
			return;
		}
		final Dialog dialog = createDialog(context, "选择地区");
		final NumberPicker country = (NumberPicker) dialog.findViewById(R.id.country);
		final NumberPicker city = (NumberPicker) dialog.findViewById(R.id.city);
		String[] names = new String[provinces.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = provinces.get(i).getName();
		}
		setValues(country, names);
		// Shared by the change listener and the OK button. loadCities clears and refills this same
		// list, so both always see the current province's cities.
		final List<City> cities = new ArrayList<City>();
		// Province 0 is loaded first because setValues leaves the province wheel at index 0.
		loadCities(context, city, provinces.get(0), cities);

		// 换了省份就重新载入它的城市
		country.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Wheel values are indexes 0..n-1, so newVal indexes provinces directly.
				loadCities(context, city, provinces.get(newVal), cities);
			}
		});

		dialog.findViewById(R.id.button_area_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Province province = provinces.get(country.getValue());
				dialog.dismiss();
				// A province with no cities shows one blank entry; OK then closes the dialog
				// without calling back.
				if (cities.isEmpty()) {
					return;
				}
				City c = cities.get(city.getValue());
				// For province "A" and city "B" with id 12, this produces "A-B--12".
				callback.prepare(province.getName() + "-" + c.getName() + "-" + "" + "-" + c.getId());
			}
		});
		dialog.show();
	}

	/**
	 * 选择年、月，从传入的年、月开始。确定后回调 "yyyy-M-1"（月份不补0）
	 */
	public static void showMonthDialog(Context context, String year, String month, final Callable callback) {
		final Dialog dialog = createDialog(context, "选择月份");
		final NumberPicker yearPicker = (NumberPicker) dialog.findViewById(R.id.country);
		final NumberPicker monthPicker = (NumberPicker) dialog.findViewById(R.id.city);

		// 可选今年和前两年
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		// A null or non-numeric year falls back to the current year, because s.trim() or parseInt
		// throws and toInt returns the default.
		int y = toInt(year, nowYear);
		// The range always spans nowYear-2..nowYear and widens to include y; passing nowYear-5,
		// for example, lowers the minimum to nowYear-5.
		yearPicker.setMinValue(Math.min(y, nowYear - 2));
		yearPicker.setMaxValue(Math.max(y, nowYear));
		yearPicker.setValue(y);
		yearPicker.setWrapSelectorWheel(false);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		// An unparseable month gives 1.
		monthPicker.setValue(toInt(month, 1));

		dialog.findViewById(R.id.button_area_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Month 3 gives the chosen year, then "-3-1".
				callback.prepare(yearPicker.getValue() + "-" + monthPicker.getValue() + "-1");
			}
		});
		dialog.show();
	}

	/**
	 * 对话框的共同部分：标题、隐藏第三个滚轮、取消按钮
	 */
	private static Dialog createDialog(Context context, String title) {
		final Dialog dialog = new Dialog(context);
		// The title bar is removed before setContentView, as Android requires; the title goes in
		// the layout's own TextView instead.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.country_layout);
		((TextView) dialog.findViewById(R.id.country_name)).setText(title);
		// Both dialogs use only two wheels, so the third is hidden.
		dialog.findViewById(R.id.ccity).setVisibility(View.GONE);
		dialog.findViewById(R.id.button_area_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * 载入一个省的城市到cities和滚轮
	 */
	private static void loadCities(Context context, NumberPicker picker, Province province, List<City> cities) {
		// Filled in place rather than replaced, so the list object captured by showAreaDialog's
		// listeners stays valid.
		cities.clear();
		cities.addAll(new LocationIDDAO(context).queryCities(province.getId()));
		String[] names = new String[cities.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cities.get(i).getName();
		}
		setValues(picker, names);
	}

	private static void setValues(NumberPicker picker, String[] values) {
		// An empty list becomes one blank entry, since the range 0..length-1 needs at least one
		// value.
		if (values.length == 0) {
			values = new String[] { "" };
		}
		// 先清掉旧的显示值，否则改小范围时会越界
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		// Resetting to 0 keeps the value a valid index, for example after going from a province
		// with 10 cities at index 8 to one with 3.
		picker.setValue(0);
		// Without wrapping, the first and last entries do not loop into each other.
		picker.setWrapSelectorWheel(false);
	}

	/**
	 * Any failure, including a null s, returns def.
	 */
	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
