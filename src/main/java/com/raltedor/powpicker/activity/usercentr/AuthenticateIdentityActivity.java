/*
 * Lets the user submit a real name, an ID card number and a photo of the ID for identity
 * verification, and shows the current verification status. On creation, initData queries the user
 * record; identityhandler fills the fields and showIDInfo sets the status label and button.
 * Editing and photo picking are started on the parent activity with request codes 3, 5 and 6,
 * which handleActivityResult processes. A picked photo is encoded to bytes on a one-thread pool.
 * Submitting uploads those bytes through UploadImgService; imageHandler passes the returned image
 * URL to idVerify, and updateUserHandler reports the outcome and reloads the status.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.PicManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.service.download.ImageDownload;
import com.raltedor.powpicker.service.download.ImageObj;
import com.raltedor.powpicker.services.UploadImgService;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

public class AuthenticateIdentityActivity extends BaseActivity {
	
	private ImageView id_photo_img;
	private RelativeLayout name_rl;
	private RelativeLayout ID_NO_rl;
	private TextView name_valve;      //真实姓名
	private TextView ID_NO_valve;   //身份证号
	private Button authenticate_btn;   // 提交申请按钮
	private TextView authenticate_status_valve;   //认证状态文本框
	private Bitmap camerabmp = null;     //相机拍出的图片对象
	/**
	 * Encoded bytes of camerabmp, written by DataThread on the pool thread and read by the submit
	 * click on the main thread; volatile so the main thread sees the finished array. Null or empty
	 * means encoding is not done, and submission is refused with a retry toast.
	 */
	private volatile byte[] data;
	/**
	 * Set when the camera is chosen and read back when request 5 returns.
	 */
	String imageFilePath = "";
	
	/**
	 * Sent as editType to EditTextViewActivity, together with the current text as editValue;
	 * handleActivityResult reads real_name for resultCode 1 and ID_NO for resultCode 2.
	 */
	public static final int EDIT_REAL_NAME = 11;
	public static final int EDIT_ID_NO = 12;
	
	private String real_name = "";     //真实姓名内容
	private String ID_NO = "";       //身份证号内容
	/**
	 * Status code from the server as text. showIDInfo recognises 0, 1, 2 and 3; any other value,
	 * including the initial empty string, leaves the status label and button unchanged.
	 */
	private String authenticate_status = "";   //认证状态
	Context mContext;
	LoginManager loginManager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_authenticate_identity);
		mContext = this;
		loginManager = new LoginManager(mContext);
		initView();
		initData();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initView() {
		id_photo_img = (ImageView)findViewById(R.id.id_photo_img);
		id_photo_img.setOnClickListener(this);
		name_rl = (RelativeLayout)findViewById(R.id.name_rl);
		name_rl.setOnClickListener(this);
		ID_NO_rl = (RelativeLayout)findViewById(R.id.ID_NO_rl);
		ID_NO_rl.setOnClickListener(this);
		name_valve = (TextView)findViewById(R.id.name_valve);
		name_valve.setOnClickListener(this);
		ID_NO_valve = (TextView)findViewById(R.id.ID_NO_valve);
		ID_NO_valve.setOnClickListener(this);
		authenticate_btn = (Button)findViewById(R.id.authenticate_btn);
		authenticate_btn.setOnClickListener(this);
		authenticate_status_valve = (TextView)findViewById(R.id.authenticate_status_valve);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.name_rl:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType", EDIT_REAL_NAME);
			bundle.putString("editValue", name_valve.getText().toString());
			intent.putExtras(bundle);
			// Started on the parent activity, so Android delivers the result to the parent rather
			// than to this activity; request code 3 marks an edit result in handleActivityResult.
			getParent().startActivityForResult(intent, 3);
			break;
		case R.id.name_valve:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType", EDIT_REAL_NAME);
			bundle.putString("editValue", name_valve.getText().toString());
			intent.putExtras(bundle);
			getParent().startActivityForResult(intent, 3);
			
			break;
		case R.id.ID_NO_rl:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType", EDIT_ID_NO);
			bundle.putString("editValue", ID_NO_valve.getText().toString());
			intent.putExtras(bundle);
			getParent().startActivityForResult(intent, 3);
			
			break;
		case R.id.ID_NO_valve:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType", EDIT_ID_NO);
			bundle.putString("editValue", ID_NO_valve.getText().toString());
			intent.putExtras(bundle);
			getParent().startActivityForResult(intent, 3);
			break;
		case R.id.id_photo_img:
			getCamera();
			break;
		// Checks run in order: name, ID number, photo, and only the first failure is reported. A
		// shown photo is not enough on its own: data must also hold its encoded bytes, which
		// DataThread fills shortly after the photo is picked.
		case R.id.authenticate_btn:
			// 判断姓名是否为空
			if (Util.isStringEmpty(real_name)) {
				MsgTools.toast(this, "姓名不能为空", Toast.LENGTH_SHORT);
			}
			// 判断身份证号是否为空
			else if (Util.isStringEmpty(ID_NO)) {
				MsgTools.toast(this, "身份证号不能为空", Toast.LENGTH_SHORT);
			}
			// 判断是否拍照
			else if (camerabmp == null) {
				MsgTools.toast(this, "请选择身份证", Toast.LENGTH_SHORT);
			}else{
				System.out.println("data是否为空:"+(data!=null));
				System.out.println("imageHandler是否为空:"+(imageHandler!=null));
				if (data != null && data.length> 0) {
					// This progress dialog stays open across both the upload and the verification
					// call; imageHandler closes it on failure, otherwise updateUserHandler closes
					// it when idVerify answers.
					this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
					startCustomService();
					System.out.println((UploadImgService.getInstance() != null));
					UploadImgService.getInstance().upLoadIMGinBack("id.png", data, imageHandler);
				}else {
					MsgTools.toast(mContext, "图片正在转码中，请稍后重试", Toast.LENGTH_LONG);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Also called after a successful submission to refresh the shown status. Each call opens the
	 * progress dialog, which identityhandler closes on any reply.
	 */
	private void initData() {
		// 获取登录用户Iuid
		String iuid = loginManager.getIuId();
		UserCenterManager um=new UserCenterManager(this);
		this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		um.queryUserByIuId(iuid,identityhandler);
	}
	/**
	 * Copies the stored name and number into the views, then maps the status. 0 (not verified) and
	 * 2 (failed) enable the button for applying or reapplying. 1 (verifying) greys out and
	 * disables it. 3 (verified) also disables the photo and both text rows, so nothing can be
	 * edited. Because this also runs after every edit result, the status shown is the last one the
	 * server returned.
	 */
	private void showIDInfo() {
		name_valve.setText(real_name);
		ID_NO_valve.setText(ID_NO);
		if (authenticate_status.equals("0")) {
			authenticate_status_valve.setText("未认证");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_selector));
			authenticate_btn.setClickable(true);
			authenticate_btn.setText("申请认证");
		} else if (authenticate_status.equals("1")) {
			authenticate_status_valve.setText("认证中");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_gray));
			authenticate_btn.setClickable(false);
			authenticate_btn.setText("等待认证");
		}else if (authenticate_status.equals("3")) {
			authenticate_status_valve.setText("已认证");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_gray));
			authenticate_btn.setClickable(false);
			authenticate_btn.setText("已认证");
			
			id_photo_img.setClickable(false);
			name_rl.setClickable(false);
			ID_NO_rl.setClickable(false);
			name_valve.setClickable(false);
			ID_NO_valve.setClickable(false);
		} else if(authenticate_status.equals("2")){
			authenticate_status_valve.setText("认证失败");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_selector));
			authenticate_btn.setClickable(true);
			authenticate_btn.setText("重新认证");
		}
	}
	
	public void getCamera() {
		new AlertDialog.Builder(this)
		.setTitle("选择身份证")
		.setItems(R.array.photo_arry,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The camera writes the full picture to this file in the app's
							// external files directory; request 5 decodes it and then deletes it.
							imageFilePath = getExternalFilesDir(null)
							.getAbsolutePath() + "/mypicture.png";
							File imageFile = new File(imageFilePath);
							Uri imageFileUri = Uri.fromFile(imageFile);
							Intent i = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							i.putExtra(MediaStore.EXTRA_OUTPUT,
									imageFileUri);
							getParent().startActivityForResult(i, 5);
							break;
						case 1:
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							// For request 6 the chosen content URI is turned into a file path
							// through PicManager.getPath.
							getParent().startActivityForResult(intent, 6);
						}
					}
				}).show();
	}
	
	/**
	 * Inside this method, data is the Intent parameter, which shadows the byte-array field of the
	 * same name. Request 3 copies the edited name or number back and redraws. Requests 5 and 6
	 * decode the picture through PicManager with size arguments 1200 and 1200, show it over a
	 * transparent background and queue a DataThread to encode it. A cancelled camera or gallery
	 * result leaves the previous photo in place.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		PicManager picManager = new PicManager();
		if (requestCode == 3) {    // 接收EditTextViewActivity中的数据
			if (resultCode == 1) {
				real_name = (String)data.getSerializableExtra("real_name");
				showIDInfo();
			}else if (resultCode == 2) {
				ID_NO = (String)data.getSerializableExtra("ID_NO");
				showIDInfo();
			}
		}
		if (requestCode == 5) {
			if (resultCode != Activity.RESULT_CANCELED) {
				File temp = new File(imageFilePath);
				camerabmp = picManager.getBitmapFromFile(temp, 1200, 1200);
				// Only the camera's own output file is removed; the gallery file used for request
				// 6 is not deleted.
				temp.delete();
				System.out.println("camerabmp----------" + (camerabmp != null));
				id_photo_img.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				id_photo_img.setImageBitmap(camerabmp);
				//传递图片数据
				data = null;
				DataThread	thread = new DataThread();
				pool.execute(thread);
			}
		}
		if (requestCode == 6) {
			if (resultCode != Activity.RESULT_CANCELED) {
				Uri uri = data.getData();
				String path = PicManager.getPath(this, uri);
				File temp = new File(path);
				camerabmp = picManager.getBitmapFromFile(temp, 1200, 1200);
				id_photo_img.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				id_photo_img.setImageBitmap(camerabmp);
				//传递图片数据
				data = null;
				DataThread	thread = new DataThread();
				pool.execute(thread);
			}
		}
	}
	
	//线程池
	ExecutorService pool=Executors.newFixedThreadPool(1);
	/**
	 * Runs as a task on the one-thread pool rather than as its own thread, so encodings run one at
	 * a time in the order photos were picked. It reads camerabmp when it runs, so it encodes
	 * whichever bitmap is current at that moment.
	 */
	private class DataThread extends Thread{
		@Override
		public void run() {
			if (camerabmp != null) {
				data = Util.bitmapToBytes(camerabmp);
			}
		}
	}
	
	/**
	 * Handles the user query and closes the progress dialog for any reply. For what 300 it parses
	 * the JSON body; on code 000000 it takes response.isAuthentic as the status. It copies ieName,
	 * idCard and idURL only when present, so absent keys keep the earlier values. A body without
	 * code is dropped silently; 310 and 311 show a network error toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler identityhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AuthenticateIdentityActivity.this.closeNetDialog(); 
			int what=msg.what;
			Object object=msg.obj;
			switch (what) {
			case 300://正常
				try{
					ObjectMapper mapper=new ObjectMapper();
					Map<String,Object> map=mapper.readValue((String) object,Map.class);
					if(null==map||map.get("code")==null){
						return;
					}
					String code=map.get("code").toString();
					String msgStr=map.get("msg").toString();
					if("000000".equals(code)){
						Map<String,Object> info = (Map<String, Object>) map.get("response");
						authenticate_status = Util.stringProtect(info.get("isAuthentic"));
						if (info.get("ieName") != null) {
							real_name = Util.stringProtect(info.get("ieName"));
						}
						if (info.get("idCard") != null) {
							ID_NO = Util.stringProtect(info.get("idCard"));
						}
						if (info.get("idURL") != null) {
							imgUrl = Util.stringProtect(info.get("idURL"));
						}						
						showIDInfo();
					}else{
						MsgTools.toast(AuthenticateIdentityActivity.this, msgStr, Toast.LENGTH_SHORT);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 310://异常
				MsgTools.toast(AuthenticateIdentityActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311://错误
				MsgTools.toast(AuthenticateIdentityActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
		
	};
	
	private void startCustomService() {
		Intent intent = new Intent(this, UploadImgService.class);
		startService(intent);
	}
	private String imgUrl = "";
	
	/**
	 * Receives the upload result. For what 324 with code 000000, response becomes the image URL
	 * and is sent to idVerify with the entered name and number, leaving the dialog open for
	 * updateUserHandler. Any other code, a parse error or 311 closes the dialog instead.
	 * DOWNLOAD_DATA replaces camerabmp with the decoded downloaded bytes and shows them.
	 */
	@SuppressLint("HandlerLeak")
	private Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getApplication(), "imageHandler", Toast.LENGTH_SHORT).show();
			int what=msg.what;
			switch (what) {
			case 324://正常
				try{
					String result=msg.obj.toString();
					ObjectMapper mapper=new ObjectMapper();
					Map<String,Object> map=mapper.readValue(result,Map.class);
					if(null==map||map.get("code")==null){
						closeNetDialog();
						return;
					}
					String code=map.get("code").toString();
					String msgStr=map.get("msg").toString();
					if("000000".equals(code)){
                        // 获取图片地址
						imgUrl = map.get("response").toString();
						// 提交到身份验证
						UserCenterManager um=new UserCenterManager(mContext);
						um.idVerify(loginManager.getIuId(), real_name, ID_NO, imgUrl, updateUserHandler);
					}else{
						closeNetDialog();
						MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
					}
				}catch(Exception e){
					closeNetDialog();
					e.printStackTrace();
				}
				break;
			case 311://上传失败
				closeNetDialog();
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
		

			case ImageDownload.DOWNLOAD_DATA://收到图片数据
				ImageObj ob = (ImageObj)msg.obj;
				
				byte[] img = ob.getImg();
				
				camerabmp=BitmapFactory.decodeByteArray(img, 0, img.length);
				id_photo_img.setImageBitmap(camerabmp);
				System.out.println("----camerabmp---"+(camerabmp!=null));
				break;
			}
		}
	};

	/**
	 * Ends a submission by closing the dialog. On what 300 with code 000000 it confirms and calls
	 * initData, so the screen redraws with the server's new status; other codes show the server's
	 * message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler updateUserHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//隐藏进度条
			AuthenticateIdentityActivity.this.closeNetDialog();
			Toast.makeText(getApplication(), "updateUserHandler", Toast.LENGTH_SHORT).show();
			int what=msg.what;
			Object object=msg.obj;
			switch (what) {
			case 300://正常
				try{
					ObjectMapper mapper=new ObjectMapper();
					Map<String,Object> map=mapper.readValue((String) object,Map.class);
					if(null==map||map.get("code")==null){
						return;
					}
					String code=map.get("code").toString();
					String msgStr=map.get("msg").toString();
					if("000000".equals(code)){
						MsgTools.toast(mContext, "申请提交成功", Toast.LENGTH_SHORT);
						//刷新页面
						initData();
					}else{
						MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 310://异常
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311://错误
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
}
