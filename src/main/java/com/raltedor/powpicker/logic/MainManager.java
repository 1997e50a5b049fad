/*
 * Fills the shared Variable state at startup from an Activity: the screen pixel size on every
 * call, and the brand and model tables from LocationIDDAO only while the model list is still
 * empty.
 */
package com.raltedor.powpicker.logic;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.raltedor.powpicker.dao.LocationIDDAO;
import com.raltedor.powpicker.fusion.Variable;

/**
 * 启动时的初始化：屏幕尺寸和车型数据
 */
public class MainManager {

	public static void init(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Variable.Size.SCREEN_WIDTH = metrics.widthPixels;
		Variable.Size.SCREEN_HEIGHT = metrics.heightPixels;
		// An empty model list is the only load trigger, so if the DAO yields no models, both
		// tables are queried again on every call.
		if (Variable.allmodels.isEmpty()) {
			Variable.allbrand = new LocationIDDAO(activity).queryBrands();
			Variable.allmodels = new LocationIDDAO(activity).queryModels();
		}
	}
}
