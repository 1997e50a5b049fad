/*
 * Presents a two-level car picker: a brand list grouped under letter headers, and a model list for
 * the tapped brand. Brands come from the letter-keyed map Variable.allbrand. Models are filtered
 * out of Variable.allmodels by brand id through getModels, which getBrands also uses to drop
 * brands that have no models. Tapping a brand rebuilds the model list and reveals it with its
 * divider; tapping a model returns its bid and mid under result code 6 and finishes.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.model.Brands;
import com.raltedor.powpicker.model.Models;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.MyListView;

import java.util.ArrayList;
import java.util.Map;

public class EditCarModelActivity extends BaseActivity {
	private MyListView listView;
	private MyListView subListView;
	private ParentAdapter myAdapter;
	private SubAdapter subAdapter;
	private String bid = "";
	/**
	 * Shared by the listeners: brands holds header and brand rows in display order, models holds
	 * the rows of the model list last built, and taps index into them by position.
	 */
	Object[] brands = null;
	Object[] models = null;
	private ImageView carmodel_divider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.l_edit_carmodel);

		brands = getBrands(Variable.allbrand).toArray();
		// When the first letter with brands adds its header at index 0, index 1 is the first real
		// brand, whose models fill the array before any tap.
		models = getModels(((Brands) brands[1]).getId()).toArray();
		
		init();
		this.showTop("车型选择");
		myAdapter = new ParentAdapter(getApplicationContext(), brands);
		listView.setAdapter(myAdapter);
		// 品牌点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				myAdapter.setSelectedPosition(arg2);
				// Tells the list to redraw so the adapter's new selected position is shown.
				myAdapter.notifyDataSetInvalidated();
				bid = ((Brands) brands[arg2]).getId();
				// An empty id leaves models and the model list's visibility as they were.
				if (!Util.isStringEmpty(bid)) {
					models = getModels(bid).toArray();
					subListView.setVisibility(View.VISIBLE);
					carmodel_divider.setVisibility(View.VISIBLE);
				}
				if(models.length > 0){
					subAdapter = new SubAdapter(getApplicationContext(), models, arg2);
					subListView.setAdapter(subAdapter);
					
					subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
							Intent it = new Intent();
							// Here arg2 is the tapped model row, shadowing the brand position of
							// the outer listener.
							it.putExtra("bid", ((Models) models[arg2]).getBid());
							it.putExtra("mid",((Models) models[arg2]).getId());
							setResult(6, it);
							finish();
						}
					});
				}
			}
		});
	}

	/**
	 * 百度统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {

		super.onPause();
		StatService.onPause(this);
	}

	private void init() {
		listView = (MyListView) findViewById(R.id.listView);
		subListView = (MyListView) findViewById(R.id.subListView);
		carmodel_divider = (ImageView) findViewById(R.id.carmodel_divider);
		subListView.setVisibility(View.GONE);
		carmodel_divider.setVisibility(View.GONE);
	}

	/**
	 * Selects the first brand row and fills the model list from the current models; a tapped model
	 * then only shows a toast with its id and bid.
	 */
	private void selectDefult() {
		myAdapter.setSelectedPosition(0);
		myAdapter.notifyDataSetInvalidated();
		subAdapter = new SubAdapter(getApplicationContext(), models, 0);
		subListView.setAdapter(subAdapter);
		bid = ((Brands) brands[1]).getId();
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				MsgTools.toast(getApplicationContext(),((Models) models[arg2]).getId()
						+ "bid=" + bid, 0);
			}
		});
	}

	/**
	 * 获得品牌列表，有首字母和空数据
	 * 
	 * @param m
	 *            品牌列表，A，B，C，D，E.....
	 * @return 有首字母和空数据
	 */
	public ArrayList<Brands> getBrands(Map m) {
		ArrayList<Brands> bds = new ArrayList<Brands>();
		String alphatableb[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
				"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
				"V", "W", "X", "Y", "Z" };
		// The catch sits outside the letter loop, so a letter missing from the map ends the scan
		// there and returns the rows gathered so far.
		try {
			for (int j = 0; j < alphatableb.length; j++) {
				ArrayList<Brands> al = (ArrayList<Brands>) m
						.get(alphatableb[j]);
				// A header is a Brands with only its name set, added for every letter with a
				// non-empty list, even when none of its brands pass the model check below.
				if (al.size() > 0) {
					Brands a = new Brands();
					a.setName(alphatableb[j]);
					bds.add(a);
				}
				for (int i = 0; i < al.size(); i++) {
					Brands br = al.get(i);
					// Each brand triggers a full scan of Variable.allmodels, so building the list
					// takes brands times models comparisons.
					ArrayList<Models> tempModels = getModels(br.getId());
					if (tempModels.size() > 0) {
						bds.add(br);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bds;
	}

	/**
	 * 获取某品牌对应的数据集合
	 * 
	 * @param id
	 *            品牌ID
	 * @return 某品牌对应的数据集合
	 */
	public ArrayList<Models> getModels(String id) {
		ArrayList<Models> models = new ArrayList<Models>();
		try {
			// Keeps the models whose bid equals id; an exception ends the scan and returns the
			// matches collected so far.
			for (int i = 0; i < Variable.allmodels.size(); i++) {
				Models m = Variable.allmodels.get(i);
				String bid = m.getBid();
				if (bid.equals(id)) {
					models.add(m);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return models;
	}
}
