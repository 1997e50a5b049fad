/*
 * Lets the user view and submit a car's verification details: plate number, frame number, plate
 * colour, model series, car colour, seat count and a photo of the driving licence. On creation it
 * queries the user record through UserCenterManager, and carhandler copies the reply into the
 * string fields before showCarInfo renders them. Edits happen in other activities started through
 * the parent activity with request code 4, and handleActivityResult writes the returned values
 * back and re-renders. Submitting runs as a chain of asynchronous replies: the photo bytes made by
 * DataThread are uploaded to imageHandler, which calls vehicleVerify, whose reply reaches
 * upcarhandler.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.PicManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.model.Models;
import com.raltedor.powpicker.services.UploadImgService;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

public class AuthenticateCarActivity extends BaseActivity {
	/**
	 * Scaled licence photo picked in handleActivityResult; submitting is refused while it is null,
	 * and DataThread encodes it into data.
	 */
	private Bitmap camerabmp = null;
	/**
	 * Path the camera is told to write to in getCamera option 0, read back when request 7 returns.
	 */
	protected String imageFilePath;
	/**
	 * Verification status from the server; showCarInfo maps "0" to "3" to label and button states
	 * and leaves them unchanged for any other value.
	 */
	private String isCVeh = "";
	private String icLicense = "";
	/**
	 * Frame number; when loaded from the server it is cut to its last six characters.
	 */
	private String icEngine = "";
	/**
	 * Plate colour code kept as a string; showCarInfo parses it as an int and knows codes 1 to 6.
	 */
	private String lcColorId="";
	private String brandsId="";
	private String seriesId="";
	private String carColor ="";
	/**
	 * Seat count as a string, defaulting to "4"; showCarInfo resets values outside 2 to 7 to "4".
	 */
	private String carSeat = "4";
	private String imgUrl = "";
	private Button authenticate_btn;
	private TextView authenticate_status_valve;
	
	
	private RelativeLayout licence_rl;
	private TextView licence_valve;
	
	private RelativeLayout ic_code_rl;
	private TextView ic_code_valve;
	
	private RelativeLayout licence_color_rl;
	private TextView licence_color_valve;
	private ImageView licence_color_img;
	
	private RelativeLayout car_model_rl;
	private TextView car_model_valve;
	
	private RelativeLayout car_color_rl;
	private TextView car_color_valve;
	
	private TextView seat_NO_valve;
	private ImageView minus_btn;
	private ImageView add_btn;
	
	private ImageView drivingLicenceUpload;
	
	
	/**
	 * Values sent as "editType" so the shared EditTextViewActivity knows which field it is
	 * editing.
	 */
	public  final static  int EDIT_LINCENCE = 21;
	public  final static  int EDIT_IC_CODE  = 22;
	public  final static int EDIT_SEAT_NO = 23;
	
	
	Context mContext;
	LoginManager loginManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_authenticate_car);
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
	
	
	/**
	 * Opens the progress dialog and queries the current user's record; carhandler closes the
	 * dialog on whatever message comes back.
	 */
	private void initData(){
		String iuid = loginManager.getIuId();
		UserCenterManager um = new UserCenterManager(this);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		um.queryUserByIuId(iuid, carhandler);
		
		
	}
	
	
	
	/**
	 * Registers this activity as the click listener on each tappable view, so onClick dispatches
	 * on the view id.
	 */
	private void initView(){
		authenticate_btn = (Button)findViewById(R.id.authenticar_btn);
		authenticate_btn.setOnClickListener(this);
		
		licence_rl = (RelativeLayout)findViewById(R.id.licence_rl);
		licence_rl.setOnClickListener(this);
		
		ic_code_rl = (RelativeLayout)findViewById(R.id.ic_code_rl);
		ic_code_rl.setOnClickListener(this);
		
		licence_color_rl =(RelativeLayout)findViewById(R.id.licence_color_rl);
		licence_color_rl.setOnClickListener(this);
		
		car_model_rl=(RelativeLayout)findViewById(R.id.car_model_rl);
		car_model_rl.setOnClickListener(this);
		
		car_color_rl =(RelativeLayout)findViewById(R.id.car_color_rl);
		car_color_rl.setOnClickListener(this);
		
	
		
		
		licence_valve = (TextView)findViewById(R.id.licence_valve);
		authenticate_status_valve = (TextView)findViewById(R.id.authenticate_status_valve);
		ic_code_valve = (TextView)findViewById(R.id.ic_code_valve);
		licence_color_valve = (TextView)findViewById(R.id.licence_color_valve);
		car_model_valve = (TextView)findViewById(R.id.car_model_valve);
		car_color_valve = (TextView)findViewById(R.id.car_color_valve);
		seat_NO_valve = (TextView)findViewById(R.id.seat_NO_valve);
		licence_color_img = (ImageView)findViewById(R.id.licence_color_img);
		
		minus_btn  = (ImageView)findViewById(R.id.minus_btn);
		minus_btn.setOnClickListener(this);
		add_btn = (ImageView)findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);
		
		drivingLicenceUpload = (ImageView)findViewById(R.id.photo_img);
		drivingLicenceUpload.setOnClickListener(this);
		
		
		
		
	}
	
   
	
	
	@SuppressLint("HandlerLeak")
	private Handler carhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			switch (msg.what) {
			case 300:
				try{
					String result = (String) msg.obj;
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String,Object> resultobject = mapper.readValue(
							result, Map.class);
					// A reply without a "code" entry is ignored with no toast, and a parse failure
					// is only printed.
					if (resultobject != null&&resultobject.get("code")!=null) {
						Log.e("", resultobject+"");
						String code = resultobject.get("code").toString();
						String errorMessage = resultobject.get("msg").toString();
						// "000000" marks success; any other code shows the server's "msg" text.
						if ("000000".equals(code)) {
							Map<String,Object> response = (Map<String, Object>) resultobject.get("response");
							isCVeh = Util.stringProtect(response.get("carAuthentic"));
							icLicense = Util.stringProtect(response.get("plateNumber"));
							icEngine  = Util.stringProtect(response.get("frameNumber"));
							// Keeps the last six characters, e.g. "ABC1234567" has length 10, so
							// substring(4) gives "234567"; values of six or fewer are kept whole.
							if(icEngine.length()>6){
								icEngine = icEngine.substring(icEngine.length()-6);
							}
							lcColorId = Util.stringProtect(response.get("plateColor"));
							brandsId  = Util.stringProtect(response.get("carModel"));
							seriesId  = Util.stringProtect(response.get("carSeries"));
							carColor  = Util.stringProtect(response.get("carColor"));
							// When the server sends no seat count, carSeat keeps its current value
							// ("4" at first).
							if(!Util.isStringEmpty(Util.stringProtect(response.get("carSeat")))){
								carSeat  = Util.stringProtect(response.get("carSeat"));
							}
							
							showCarInfo();
						}else{
							MsgTools.toast(AuthenticateCarActivity.this,errorMessage, Toast.LENGTH_SHORT);
						}
					
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
				
			case 310:
				MsgTools.toast(AuthenticateCarActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(AuthenticateCarActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
	
	
	/**
	 * Step two of submitting: upload reply 324 carries the picture URL, which is then sent with
	 * the car fields to vehicleVerify. On success the dialog is left open here because
	 * upcarhandler closes it; any other reply closes it here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 324:
				try{
					String result = msg.obj.toString();
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String,Object> resultobject = mapper.readValue(
							result, Map.class);
					// A reply with no "code" closes the dialog without a toast, so the user sees
					// nothing further.
					if (resultobject != null&&resultobject.get("code")!=null) {
						String code = resultobject.get("code").toString();
						String errorMessage = resultobject.get("msg").toString();
						if ("000000".equals(code)) {
							// The "response" entry is taken as the stored picture URL and passed
							// on as the last car field.
							imgUrl = resultobject.get("response").toString();
							UserCenterManager um = new UserCenterManager(AuthenticateCarActivity.this.mContext);
							um.vehicleVerify(loginManager.getIuId(), icLicense, icEngine, lcColorId, carSeat, carColor, brandsId, seriesId, imgUrl, upcarhandler);
						}else{
							closeNetDialog();
							MsgTools.toast(AuthenticateCarActivity.this.mContext,errorMessage, Toast.LENGTH_SHORT);
						}
					
					}else{
						closeNetDialog();
					}
				}catch(Exception e){
					closeNetDialog();
					e.printStackTrace();
				}
				break;
			case 311:	// a failed upload
				closeNetDialog();
				MsgTools.toast(AuthenticateCarActivity.this.mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
	
	@SuppressLint("HandlerLeak")
	private Handler upcarhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			switch (msg.what) {
			case 300:
				try{
					String result = (String) msg.obj;
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String,Object> resultobject = mapper.readValue(
							result, Map.class);
					if (resultobject != null&&resultobject.get("code")!=null) {
						Log.e("", resultobject+"");
						String code = resultobject.get("code").toString();
						String errorMessage = resultobject.get("msg").toString();
						// Success puts the screen into the same under-review state as status "1"
						// in showCarInfo and disables the button; a rejected code gives the status
						// "2" look and re-enables it.
						if ("000000".equals(code)) {
							authenticate_status_valve.setText("认证中");
							authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
							authenticate_btn.setText("等待认证");
							authenticate_btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_gray));
							authenticate_btn.setTextColor(getResources().getColor(R.color.white));
							authenticate_btn.setClickable(false);
						}else{
							MsgTools.toast(AuthenticateCarActivity.this,errorMessage, Toast.LENGTH_SHORT);
							authenticate_status_valve.setText("认证失败");
							authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
							authenticate_btn.setText("申请认证");
							authenticate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_selector));
							authenticate_btn.setTextColor(getResources().getColor(R.color.white));
							authenticate_btn.setClickable(true);
						}
					
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
				
			case 310:
				MsgTools.toast(AuthenticateCarActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(AuthenticateCarActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
	
	
	
	/**
	 * Renders every field from the current strings; it runs after the load and after each editor
	 * result, so fields may still be empty or partly filled.
	 */
	private void showCarInfo(){
		// Each status branch sets both the label and the button, with the button disabled only
		// while the request is under review ("1").
		if(isCVeh.equals("0")){
			authenticate_status_valve.setText("未认证");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setText("申请认证");
			authenticate_btn.setTextColor(getResources().getColor(R.color.white));
			authenticate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_selector));
			authenticate_btn.setClickable(true);
		}else if(isCVeh.equals("1")){
			authenticate_status_valve.setText("认证中");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setText("等待认证");
			authenticate_btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_gray));
			authenticate_btn.setTextColor(getResources().getColor(R.color.white));
			authenticate_btn.setClickable(false);
		}else if(isCVeh.equals("2")){
			authenticate_status_valve.setText("认证失败");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.dark_red));
			authenticate_btn.setText("申请认证");
			authenticate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_selector));
			authenticate_btn.setTextColor(getResources().getColor(R.color.white));
			authenticate_btn.setClickable(true);
		}else if(isCVeh.equals("3")){
			authenticate_status_valve.setText("已认证");
			authenticate_status_valve.setTextColor(getResources().getColor(R.color.top_text_green));
			authenticate_btn.setText("重新认证");
			authenticate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_selector));
			authenticate_btn.setTextColor(getResources().getColor(R.color.white));
			authenticate_btn.setClickable(true);
		}
		
		
		licence_valve.setText(icLicense);
		
		ic_code_valve.setText(icEngine);
		// Codes outside 1 to 6 leave the previous image and text in place.
		if (lcColorId != null && !lcColorId.equals("")) {
			switch (Integer.parseInt(lcColorId)) {
			case 1://黑色
				licence_color_img.setImageDrawable(getResources().getDrawable(R.drawable.black));
				licence_color_valve.setText("黑色");
				break;
			case 2://黄色
				licence_color_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow));
				licence_color_valve.setText("黄色");
				break;
			case 3://蓝色
				licence_color_img.setImageDrawable(getResources().getDrawable(R.drawable.blue));
				licence_color_valve.setText("蓝色");
				break;
			case 4://白色
				licence_color_img.setImageDrawable(getResources().getDrawable(R.drawable.white));
				licence_color_valve.setText("白色");
				break;
			case 5://绿色
				licence_color_img.setImageDrawable(getResources().getDrawable(R.drawable.green));
				licence_color_valve.setText("绿色");
				break;
			case 6://其他
				licence_color_img.setImageDrawable(getResources().getDrawable(R.drawable.other));
				licence_color_valve.setText("其他");
				break;

			default:
				break;
			}
		}
			
		
		// Car colour codes run from 1 to 10; other numbers leave the text unchanged.
		if (carColor !=null &&!"".equals(carColor)) {
			switch (Integer.parseInt(carColor)) {
			case 1://白色
				car_color_valve.setText("白色");
				break;
			case 2://灰色
				car_color_valve.setText("灰色");
				break;
			case 3://黄色
				car_color_valve.setText("黄色");
				break;
			case 4://紫色
				car_color_valve.setText("紫色");
				break;
			case 5://红色
				car_color_valve.setText("红色");
				break;
			case 6://绿色
				car_color_valve.setText("绿色");
				break;
			case 7://蓝色
				car_color_valve.setText("蓝色");
				break;
			case 8://棕色
				car_color_valve.setText("棕色");
				break;
			case 9://黑色
				car_color_valve.setText("黑色");
				break;
			case 10://其他
				car_color_valve.setText("其他");
				break;

			default:
				break;
			}
			
		}
		
		// Keeps the seat count in 2 to 7: "3" stays, "9" becomes "4", and non-numeric text such as
		// "abc" also becomes "4" through the catch.
		if(!Util.isStringEmpty(carSeat)){
			try{
				int seatNo = Integer.parseInt(carSeat);
				if(seatNo < 2 || seatNo > 7){
					carSeat = "4";
				}
				
			}catch(Exception e){
				e.printStackTrace();
				carSeat = "4";
			}
			seat_NO_valve.setText(carSeat);
		}
		
		// The model row shows the series name, not the brand; an unknown id shows an empty string.
		String seriesName = getModels(seriesId);
		car_model_valve.setText(seriesName);
		
		
		
	}
	
	
	/**
	 * Scans Variable.allmodels for an entry whose id equals the given one; with duplicate ids the
	 * last match wins, and any exception during the scan is printed and returns the name found so
	 * far, "" if none.
	 */
	public String getModels(String id) {
		String name = "";
		try {
			for (int i = 0; i < Variable.allmodels.size(); i++) {
				Models m = Variable.allmodels.get(i);
				String mid = m.getId();
				if (mid.equals(id)) {
					name = m.getDname();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return name;
	}
	

	

	/**
	 * Editors are started from the parent activity with request code 4, and handleActivityResult
	 * tells the fields apart by the result code each editor returns.
	 */
	public void onClick(View v){
		super.onClick(v);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch(v.getId()){
		case R.id.licence_rl:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType",EDIT_LINCENCE);
			bundle.putString("editValue",icLicense);
			intent.putExtras(bundle);
			this.getParent().startActivityForResult(intent, 4);
			break;
		case R.id.ic_code_rl:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType",EDIT_IC_CODE);
			bundle.putString("editValue",icEngine);
			intent.putExtras(bundle);
			this.getParent().startActivityForResult(intent, 4);
			break;
		case R.id.licence_color_rl:
			intent.setClass(this, EditLicenceColorActivity.class);
			bundle.putString("editValue", lcColorId);
			intent.putExtras(bundle);
			this.getParent().startActivityForResult(intent, 4);
			break;
		case R.id.photo_img:
			getCamera();
			break;
		case R.id.car_model_rl:
			intent.setClass(this,EditCarModelActivity.class);
			this.getParent().startActivityForResult(intent, 4);
			break;
		case R.id.car_color_rl:
			intent.setClass(this,EditCarColorActivity.class);
			bundle.putString("editValue",carColor);
			intent.putExtras(bundle);
			this.getParent().startActivityForResult(intent, 4);
			break;
		case R.id.seat_NO_rl:
			intent.setClass(this,EditTextViewActivity.class);
			bundle.putInt("editType",EDIT_SEAT_NO);
			bundle.putString("editValue", carSeat);
			intent.putExtras(bundle);
			this.getParent().startActivityForResult(intent, 4);
			break;
		case R.id.minus_btn:
			// The seat count is read back from the displayed text, so it must hold a plain
			// integer; e.g. 3 becomes 2, while 2 shows a toast and stays.
			int seat_NO = Integer.parseInt(seat_NO_valve.getText().toString().trim());
			if(seat_NO>2){
				seat_NO_valve.setText((seat_NO-1)+"");
				carSeat = (seat_NO-1)+"";
	
			}else{
				MsgTools.toast(mContext, "座位数不能小于2", Toast.LENGTH_LONG);
			}
			break;
		case R.id.add_btn:
			// Mirror of the minus button: 6 becomes 7, while 7 shows a toast and stays.
			int seat_NO2 = Integer.parseInt(seat_NO_valve.getText().toString().trim());
			if(seat_NO2<7){
				seat_NO_valve.setText((seat_NO2+1)+"");
				carSeat = (seat_NO2+1)+"";
			}else{
				MsgTools.toast(mContext, "座位数不能大于7", Toast.LENGTH_LONG);
			}
			break;
		case R.id.authenticar_btn:
			// Checks run in order: plate, frame number, plate colour, chosen photo, then the
			// encoded bytes; the first failure shows its toast and stops the submit.
			if(Util.isStringEmpty(icLicense)){
				MsgTools.toast(mContext, "车牌号不能为空", Toast.LENGTH_LONG);
			}else if(Util.isStringEmpty(icEngine)){
				MsgTools.toast(mContext, "车架号不能为空", Toast.LENGTH_LONG);
			}else if(Util.isStringEmpty(lcColorId)){
				MsgTools.toast(mContext, "车牌颜色不能为空", Toast.LENGTH_LONG);
			}else if(camerabmp == null ){
				MsgTools.toast(mContext, "请选择行驶证图片", Toast.LENGTH_LONG);
			}else if(data == null || data.length <=0){
				// the bitmap is still being converted on the background thread
				MsgTools.toast(mContext, "图片正在转码中，请稍后重试", Toast.LENGTH_LONG);
			}else{
				showNetDialog(R.string.tips_str, R.string.net_work_request_str);
				// Uploads the encoded bytes under the name "car.png"; the dialog opened above
				// stays open until imageHandler or upcarhandler closes it.
				UploadImgService.getInstance().upLoadIMGinBack("car.png", data,imageHandler);
			}
			
			break;
		}
	}
	
	
	
	/**
	 * Request 4 carries editor results keyed by result code: 1 plate (upper-cased), 2 frame
	 * number, 3 seats, 4 plate colour, 5 car colour, 6 brand and series ids; 7 is a camera shot
	 * and 8 a gallery pick.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		PicManager picManager= new PicManager();
		if (requestCode == 4) {
			if (resultCode == 1) {
				icLicense = ((String) data.getSerializableExtra("licence")).toUpperCase();
			} else if (resultCode == 2) {
				icEngine = (String) data.getSerializableExtra("ic_code");
			}else if (resultCode == 3) {
				carSeat = (String) data.getSerializableExtra("seat_NO");
			}else if(resultCode == 4){
				//颜色
				lcColorId = (String) data.getSerializableExtra("licence_color");
			}else if(resultCode == 5){
				//颜色
				carColor = (String) data.getSerializableExtra("car_color");
			}else if(resultCode == 6){
				brandsId = (String) data.getSerializableExtra("bid");
				seriesId = (String) data.getSerializableExtra("mid");
				Log.e("brandsId", brandsId);
				Log.e("seriesId", seriesId);
			}
			// Re-renders after any request 4 result, including a result code none of the branches
			// handle.
			showCarInfo();
		}else if (requestCode == 7) {
			if (resultCode != Activity.RESULT_CANCELED) {
				// The camera wrote its picture to the file named in getCamera, so the image is
				// read from that path rather than from the Intent.
				File temp = new File(imageFilePath);
				// PicManager loads the file with bounds 1200 by 1200; the bitmap is shown at once,
				// while the bytes for upload are made in the background.
				camerabmp = picManager.getBitmapFromFile(temp, 1200, 1200);
				drivingLicenceUpload.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				drivingLicenceUpload.setImageBitmap(camerabmp);
				data = null;
				// The pool has one worker, so encodings run one after another in the order they
				// were submitted.
				DataThread thread = new DataThread();
				pool.execute(thread);
				
			}
		} else if (requestCode == 8) {
			if (resultCode != Activity.RESULT_CANCELED) {
				// A gallery pick returns a content Uri, which PicManager.getPath turns into a file
				// path before loading it in the same way as a camera shot.
				Uri uri = data.getData();
				String path = PicManager.getPath(this, uri); // 得到的路径
				File temp = new File(path);
				camerabmp = picManager.getBitmapFromFile(temp, 1200, 1200);
				drivingLicenceUpload.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				drivingLicenceUpload.setImageBitmap(camerabmp);
				data = null;
				DataThread thread = new DataThread();
				pool.execute(thread);
			}
		}
	}
	
	
	/**
	 * Offers two sources from R.array.photo_arry: item 0 opens the camera writing to a fixed file
	 * on external storage (request 7), and item 1 opens an image picker (request 8).
	 */
	public void getCamera() {
		new AlertDialog.Builder(this).setTitle("选择行驶证")
				.setItems(R.array.photo_arry, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									imageFilePath =Environment.getExternalStorageDirectory()
											.getAbsolutePath()+ "/lanecar_temp_car.png";
									File imageFile = new File(imageFilePath);
									Uri imageFileUri = Uri.fromFile(imageFile);
									Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
									i.putExtra(MediaStore.EXTRA_OUTPUT,imageFileUri);
									// Started from the parent activity, like the editors, so the
									// result is routed through handleActivityResult.
									AuthenticateCarActivity.this.getParent().startActivityForResult(i,7);
									break;
								case 1:
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_PICK);
									AuthenticateCarActivity.this.getParent().startActivityForResult(intent, 8);
									break;
								default:
									break;
								}

							}
						}).show();

	}
	// 将bitmap存成byte
	private volatile byte[] data;
	/**
	 * A single worker thread, so a newer photo's encoding waits for the previous one to finish.
	 */
	ExecutorService pool = Executors.newFixedThreadPool(1);

	/**
	 * Run by the pool as a plain Runnable; it reads camerabmp when it starts, so if another photo
	 * was chosen in the meantime it encodes the newer one.
	 */
	private class DataThread extends Thread {
		@Override
		public void run() {
			if (camerabmp != null) {
				// data is volatile, so the click handler on the main thread sees the finished
				// bytes once they are assigned.
				data = Util.bitmapToBytes(camerabmp);
			}
		}
	}
	
}
