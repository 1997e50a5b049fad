/*
 * Shows the about screen: links to the common-questions and feedback screens, the installed
 * version name, a remembered latest version, and an update offer. On creation it posts a
 * configuration request through Volley. SaveVersionInfo parses the reply into the private
 * versioninfo preferences (msg, url, version). readNewVersion, checkVersion and the update dialog
 * read those values later. checkVersion runs right after the request is queued, while the reply is
 * still in flight, so that first check compares against whatever an earlier visit stored.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {
	private RequestQueue mQueue=null;
	private Context mContext;
	private RelativeLayout normalProblem;  //常见问题列表项
	private RelativeLayout feedback;  //意见反馈列表项
	private RelativeLayout versionDetection;  //版本检测列表项
	private TextView versionLogo;    //版本名称
	private TextView currentVersion;  //当前版本号
	private TextView latestVersion;  //最新版本号
	private Main app;
	private static int tempUpdata = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_about_us_layout);
		// The queue must exist before getVersionInfo, which adds its request to it.
		mQueue=Volley.newRequestQueue(this);
		mContext = this;
		getVersionInfo();
		checkVersion();
		showTop("关于我们");
		initView();
		// getVersionName can throw NameNotFoundException; catching it here lets the screen open
		// even without the version texts.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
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

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.normal_problem_rl){
			Intent intent = new Intent(mContext, NormalProblemActivity.class);
			startActivity(intent);
		}
		if (v.getId() == R.id.feedback_rl) {
			Intent intent = new Intent(mContext, FeedbackActivity.class);
			startActivity(intent);
		}
		// Only re-runs the comparison against the stored values; no new request is sent, so the
		// outcome changes only after a reply has been saved by SaveVersionInfo.
		if (v.getId() == R.id.version_detection_rl) {
			checkVersion();
		}
	}

	private void initView(){
		normalProblem = (RelativeLayout) findViewById(R.id.normal_problem_rl);
		normalProblem.setOnClickListener(this);
		feedback = (RelativeLayout) findViewById(R.id.feedback_rl);
		feedback.setOnClickListener(this);
		versionDetection = (RelativeLayout) findViewById(R.id.version_detection_rl);
		versionDetection.setOnClickListener(this);
		versionLogo = (TextView) findViewById(R.id.version_logo);
		currentVersion = (TextView) findViewById(R.id.current_version_txt);
		latestVersion = (TextView) findViewById(R.id.latest_version_txt);
	}
	
	private void initData() throws Exception{
		new LoginManager(mContext);
		currentVersion.setText("v"+getVersionName());
		latestVersion.setText("v"+readNewVersion());
		versionLogo.setText("该版本名称:"+getVersionName());
	}

	//检测版本
	private void checkVersion() {
		// 获取packagmanager的实例
		PackageManager packageManager = getPackageManager();
		readNewVersion();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			int appVersion = packInfo.versionCode;
			// Example: installed versionCode 5 and stored "7" gives 5 < 7, so the update dialog
			// opens. With nothing stored, readNewVersion returns "5", 5 < 5 is false, and the
			// up-to-date toast shows.
			int versionLast = Integer.parseInt(readNewVersion());
			if (appVersion < versionLast) {
				Log.e("download-+++++", "开始更新");
				showDownLoad();
			} else {
				Toast.makeText(getApplicationContext(), "这个是最新版本", Toast.LENGTH_SHORT).show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	//获取当前版本号
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
		String version = packInfo.versionName;
		return version;
	}

	/**
	 * Falls back to the installed versionCode as text when no version is stored, or when an empty
	 * one was saved after an unsuccessful reply, so a missing value counts as up to date.
	 */
	private String readNewVersion() {
		String version = "";
		SharedPreferences sp = getSharedPreferences("versioninfo",Context.MODE_PRIVATE);
		if (!sp.getString("version", "").equals("")) {
			version = sp.getString("version", "");
		} else {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo;
			try {
				packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				version = packInfo.versionCode + "";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	//获取版本 更新版本号
	private void getVersionInfo() {
		// The body is empty; the request parameter travels in the query string, where %7B%7D is
		// the URL-encoded empty JSON object {}.
		String url = "http://api.example/app/Invoke?function=systemConfiguration&request=%7B%7D";
		StringRequest request = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e("--msg--", response);
						SaveVersionInfo(response);
					}
				}, null);
		mQueue.add(request);
	}

	/**
	 * When msg is not SUCCESS, all three keys are still written, as empty strings, which clears
	 * earlier values so readNewVersion falls back to the installed versionCode. A reply that is
	 * not JSON, or that lacks msg or the response.version fields, throws before commit and leaves
	 * the stored values unchanged.
	 */
	private void SaveVersionInfo(final String msg) {
		SharedPreferences sp = getSharedPreferences("versioninfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		String msg2 = "";
		String url = "";
		String version = "";
		try {
			JSONObject data = new JSONObject(msg);
			if (data.getString("msg").equals("SUCCESS")) {
				JSONObject jsonVersion = data.getJSONObject("response")
						.getJSONObject("version");
				msg2 = data.getString("msg");
				url = jsonVersion.getString("downurl");
				version = jsonVersion.getString("version");
				Log.e("-SaveVersionInfo---", msg2 + url + version);
			}
			editor.putString("msg", msg2);
			editor.putString("url", url);
			editor.putString("version", version);
			latestVersion.setText(version);
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//弹出的下载对话框
	private void showDownLoad() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("版本更新").setMessage("更新到最新版本")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 获取下载地址
						SharedPreferences sp = getSharedPreferences("versioninfo",Context.MODE_PRIVATE);
						String updateUrl = sp.getString("url", "");
						Uri uri = Uri.parse(updateUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		build.create().show();
	}
	
}
