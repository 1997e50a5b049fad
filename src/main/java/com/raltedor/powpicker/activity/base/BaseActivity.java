/*
 * Shared base for the app's screens. showTop wires a title bar whose back button reaches onClick
 * and finishes the screen, so subclasses that override onClick call super.onClick first.
 * showNetDialog and closeNetDialog keep at most one progress dialog in netDialog. exit closes the
 * main group and this screen, and the remaining methods are bitmap helpers for saving a PNG,
 * loading through PicManager and choosing a power-of-two sample size.
 */
package com.raltedor.powpicker.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.logic.PicManager;
import com.raltedor.powpicker.service.http.cookie.CookieManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 界面的基类：顶部栏、网络请求对话框、退出和图片工具
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the dialog opened most recently by showNetDialog; closeNetDialog always resets it to
	 * null, so calling it twice does no harm.
	 */
	private ProgressDialog netDialog;

	/**
	 * 顶部栏(l_top_layout)：标题，返回键关闭界面
	 */
	public void showTop(String title) {
		((TextView) findViewById(R.id.top_title)).setText(title);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	public void showNetDialog(int titleRes, int msgRes) {
		// Dismisses any earlier dialog first so it is not left on screen untracked once netDialog
		// is replaced; the last two flags make the new one indeterminate and cancelable.
		closeNetDialog();
		// 嵌在ActivityGroup里的界面要用最外层的Activity显示对话框
		Activity owner = this;
		while (owner.getParent() != null) {
			owner = owner.getParent();
		}
		netDialog = ProgressDialog.show(owner, getString(titleRes), getString(msgRes), true, true);
	}

	public void closeNetDialog() {
		if (netDialog != null && netDialog.isShowing()) {
			netDialog.dismiss();
		}
		netDialog = null;
	}

	public int dip2px(Context context, float dipValue) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dip at density 0.75 gives 7.5
		// + 0.5 = 8.
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 退出应用：清除Cookie，停止定位和服务，关闭主界面
	 */
	public void exit() {
		CookieManager.getInstance().removeAllCookie();
		// Broadcast goes out before the finishes, and the main group is finished only when its
		// instance is set.
		sendBroadcast(new Intent("gsmcc_finish"));
		if (MainActivityGroup.getInstance() != null) {
			MainActivityGroup.getInstance().finish();
		}
		finish();
	}

	public void saveMyBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Quality 100 has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap getBitmapFromFile(File dst, int width, int height) {
		return new PicManager().getBitmapFromFile(dst, width, height);
	}

	/**
	 * 缩放比例：短边不小于minSideLength、像素数不超过maxNumOfPixels的2的幂
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int w = options.outWidth;
		int h = options.outHeight;
		int sample = 1;
		// Doubles while halving the short side again would keep it at or above minSideLength, or
		// while the pixel count still exceeds maxNumOfPixels; a limit of zero or less is ignored,
		// and the long cast keeps the product from overflowing. Example: 4000x3000 with
		// minSideLength 500 goes 1, 2, 4 and stops there because 3000 / 8 = 375.
		while ((minSideLength > 0 && Math.min(w, h) / (sample * 2) >= minSideLength)
				|| (maxNumOfPixels > 0 && (long) (w / sample) * (h / sample) > maxNumOfPixels)) {
			sample *= 2;
		}
		return sample;
	}
}
