/*
 * Update prompt shown as a dialog-sized activity; the launcher passes the download URL, a
 * description, a version name and an isCompatible flag as extras. onCreate sizes the window, fills
 * the two texts and wires the two buttons according to the flag. The OK button opens the URL in a
 * browser when one was given and then closes. When isCompatible is true the second button reads 退出
 * and calls exit(); otherwise it reads "update later", records the current time under updateTime
 * in shared preferences and closes. A single back press is swallowed, so one of the buttons has to
 * be used.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.Util;

public class VersionActivity extends BaseActivity {

	private TextView textAppVersion = null;
	private TextView textVersionDes = null;
	private Button btnOk = null;
	private Button btnCancle = null;
	private String msgContent = null;
	/**
	 * Filled from getBooleanExtra, which yields false when the extra is absent, so a missing flag
	 * takes the "update later" branch.
	 */
	private Boolean isCompatible;
	private String versionNameString;
	private String urlString;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =this;
		setContentView(R.layout.l_upload_dialog);
		// 弹窗宽度设为屏幕宽度的0.9倍
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = (int) (d.getWidth() * 0.9);
		getWindow().setAttributes(p);
		// 初始化界面
		textAppVersion = (TextView) findViewById(R.id.app_version);
		textVersionDes = (TextView) findViewById(R.id.app_version_content);
		btnOk = (Button) findViewById(R.id.button1);
		btnCancle = (Button) findViewById(R.id.button2);
		Intent launchIntent = getIntent();
		urlString = launchIntent.getStringExtra("newUrl");
		msgContent = launchIntent.getStringExtra("des");
		isCompatible = launchIntent.getBooleanExtra("isCompatible", false);
		versionNameString = launchIntent.getStringExtra("versionName");
		textVersionDes.setText(msgContent);
		textAppVersion.setText(versionNameString);
		if (isCompatible.equals(true)) {
			btnCancle.setText("退出");
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null or empty newUrl skips the browser and just closes the dialog.
					if (urlString != null && !"".equals(urlString)) {
						downloadFileByBrowser();						
					}
					finish();
				}
			});
			btnCancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					exit();
				}
			});
		}else{
			btnCancle.setText(R.string.update_later);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (urlString != null && !"".equals(urlString)) {
						downloadFileByBrowser();						
					}
					finish();
				}
			});
			btnCancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleUpdateLater();
					finish();
				}
			});
		}
	}
	/** 用浏览器打开下载链接   */
	private void downloadFileByBrowser() {
		Uri u = Uri.parse(urlString);
		// ACTION_VIEW hands the URL to whichever app handles it; this method does no downloading
		// itself.
		Intent it = new Intent(android.content.Intent.ACTION_VIEW,u);
		startActivity(it);
	}
	// 屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is consumed; repeated events from a held key still reach the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void handleUpdateLater() {						
		// This method only writes the timestamp under this key; it does not read it back.
		String timeFlag = "updateTime";
		String timeNow = Util.getDate("yyy-MM-dd HH:mm:ss");
		SharePreferencesSettings.setStringValue(mContext, timeFlag, timeNow);
		
	}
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
	
	

}
