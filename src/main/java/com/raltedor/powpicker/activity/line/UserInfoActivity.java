/*
 * Shows one user's profile, fetched by the id passed in the launching Intent. onCreate first binds
 * every view in initView and then calls initData, which shows a progress dialog and starts
 * UserCenterManager.queryUserByIuId with queryUserByIuIdHandler as the reply target. The handler
 * closes the dialog, parses the JSON reply into a Map and writes each profile field into the bound
 * views. The car and detail sections stay as the layout sets them until the more-info text is
 * tapped, which hides that text and shows both sections. initView must run before initData because
 * the handler writes to the view fields that initView fills.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.AsyncImageLoader;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 用户信息
 * 
 */
public class UserInfoActivity extends BaseActivity {

	// views
	private ImageView headImageView;
	/**
	 * Badges for real-name, car and VIP status; each gets a "yes" or "no" drawable depending on
	 * the reply.
	 */
	private ImageView authenNameImageView, authenCarImageView,
			authenVIPImageView;
	/**
	 * Icons chosen from coded reply values: sex, the three habit entries and the car colour.
	 */
	private ImageView sexImageView, smokingImageView, petImageView,
			manImageView, carColorImageView;
	private TextView userNameTextView;
	/**
	 * Text fields filled mostly verbatim from the reply; birthday, car model, car colour and
	 * relationship status are converted first.
	 */
	private TextView birthdayTextView, relaStatusTextView, campanyTextView,
			departmentTextView, QQTextView, wechatTextView, emailTextView,
			addressTextView, signatureTextView, carModelTextView,
			carColorTextView, seatNOTextView, moreInfoTextView;
	/**
	 * Sections revealed only by the more-info click in onClick.
	 */
	private LinearLayout carInfoLayout, detailInfoLayout;

	/**
	 * The activity itself, kept for the toasts and the manager built in initData.
	 */
	private Context mContext;
	private Intent intent;

	// params
	private String iuid = "";

	// handler

	@SuppressLint("HandlerLeak")
	Handler queryUserByIuIdHandler = new Handler() {
		// The message's what picks the outcome: 300 carries the reply body as a String in obj, 310
		// and 311 both show the same network-error toast, and any other code is ignored. The
		// progress dialog is closed first, whatever the code, so it never stays on screen.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();

			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				String json = (String) object;

				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// Jackson turns the whole reply into a Map; a reply without a "code" entry
					// leaves the screen unchanged and shows nothing.
					Map<String, Object> map = objectMapper
							.readValue(json, Map.class);
					if (map != null && map.get("code") != null) {

						String code = map.get("code").toString();
						// "msg" is read before the code is checked, so a reply with a code but no
						// msg throws here and lands in the catch below without filling anything.
						String message = map.get("msg").toString();

						// Only "000000" counts as success; any other code shows the server's msg
						// instead.
						if ("000000".equals(code)) {

							// Every profile field below is read from this nested "response" map.
							Map<String, Object> response = (Map<String, Object>) map
									.get("response");

							String imgAddress = (String) response
									.get("imgAddress");

							if (!Util.isStringEmpty(imgAddress)) {
								// The full image URL is the server image prefix followed by the
								// relative imgAddress from the reply.
								String imgUrlTemString = new StringBuilder(
										String.valueOf(Variable.SERVER_IMAGE_URL))
										.append(imgAddress).toString();
								AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
								// A non-null return is shown at once; on null the default head is
								// set below, and the callback can replace it later with the loaded
								// drawable, or the default again if loading gave null.
								Drawable cacheImage = asyncImageLoader
										.loadDrawable(imgUrlTemString,
												new AsyncImageLoader.ImageCallback() {
													@Override
													public void imageLoaded(
															Drawable imageDrawable,
															String imgUrlTemString) {
														Log.d("------------url------------",
																imgUrlTemString);
														if (imageDrawable != null) {
															headImageView
																	.setImageDrawable(imageDrawable);
														} else {
															headImageView
																	.setImageResource(R.drawable.def_head);
														}

													}
												});
								if (cacheImage == null) {
									headImageView
											.setImageResource(R.drawable.def_head);
								} else {
									headImageView
											.setImageDrawable(cacheImage);
								}

							} else {
								headImageView
										.setImageResource(R.drawable.def_head);
							}

							// 用户名
							String nickName = Util.stringProtect(response
									.get("nickName"));
							userNameTextView.setText(nickName);
							// 是否认证User
							String isCertifiedRealName = Util.stringProtect(response
									.get("isAuthentic"));
							// Only the value "3" counts as certified; empty or any other value
							// shows the not-certified badge.
							if (isCertifiedRealName.equals("3")) {
								authenNameImageView
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.authenticate_name));
							} else {
								authenNameImageView
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.authenticate_name_no));
							}
							//是否认证车
							String isCertifiedVeh=Util.stringProtect(response.get("carAuthentic"));
							// Same rule as the name badge: car certification needs exactly "3".
							if (isCertifiedVeh.equals("3")) {
								authenCarImageView
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.authenticate_car));
							} else {
								authenCarImageView
								.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.authenticate_car_no));
							}
							//是否VIP
							String isVip = Util.stringProtect(response.get("vipStatus"));
							// VIP needs exactly "1"; anything else shows the non-VIP badge.
							if (isVip.equals("1")) {
								authenVIPImageView
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.authenticate_vip));
							} else {
								authenVIPImageView
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.authenticate_vip_no));
							}
							// 性别
							String ieSex = Util.stringProtect(response
									.get("ieSex"));
							// "1" shows the male icon; every other value, empty included, shows
							// the female icon.
							if (ieSex.equals("1")) {
								sexImageView.setImageDrawable(getResources().getDrawable(R.drawable.male));
							} else {
								sexImageView.setImageDrawable(getResources().getDrawable(R.drawable.female));
							}
							//生日
							String birthday = Util.stringProtect(response.get("birthday"));
							// The birthday arrives as epoch milliseconds in text, e.g. "0" formats
							// to 1970.01.01 in a UTC+8 zone; a non-numeric value throws, and the
							// catch leaves every later field unfilled.
							if(birthday.length()>0){
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
								birthday = simpleDateFormat.format(new Date(Long.parseLong(birthday)));
							}
							birthdayTextView.setText(birthday);
							//QQ
							String qq = Util.stringProtect(response.get("qq"));
							QQTextView.setText(qq);
							//微信
							String weixin = Util.stringProtect(response.get("weixin"));
							wechatTextView.setText(weixin);
							//邮箱
							String email = Util.stringProtect(response.get("email"));
							emailTextView.setText(email);
							//地址
							String ieAddress = Util.stringProtect(response.get("ieAddress"));
							addressTextView.setText(ieAddress);
							//个性签名
							String sign = Util.stringProtect(response.get("sign"));
							signatureTextView.setText(sign);
							
							//汽车型号
							String brandsId = Util.stringProtect(response.get("carModel"));
							String seriesId = Util.stringProtect(response.get("carSeries"));
							// The four checks cover every empty/non-empty combination once:
							// neither gives "无", one gives that one, and both are joined with no
							// separator, e.g. "A" and "B" give "AB".
							if(brandsId.length()==0&&seriesId.length()==0){
								carModelTextView.setText("无");
							}
							if(brandsId.length()==0&&seriesId.length()>0){
								carModelTextView.setText(seriesId);
							}
							if(brandsId.length()>0&&seriesId.length()==0){
								carModelTextView.setText(brandsId);
							}
							if(brandsId.length()>0&&seriesId.length()>0){
								carModelTextView.setText(brandsId + seriesId);
							}
							
							//车颜色
							String carColor = Util.stringProtect(response.get("carColor"));
							
							// Codes "1" to "10" each set a colour icon and label; any other value
							// leaves both views as the layout defines them.
							if(carColor.equals("1")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.white_car));
								carColorTextView.setText("白色");
							}
							if(carColor.equals("2")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.gray_car));
								carColorTextView.setText("灰色");
							}
							if(carColor.equals("3")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.yellow_car));
								carColorTextView.setText("黄色");
							}
							if(carColor.equals("4")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.purple_car));
								carColorTextView.setText("紫色");
							}
							if(carColor.equals("5")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.red_car));
								carColorTextView.setText("红色");
							}
							if(carColor.equals("6")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.green_car));
								carColorTextView.setText("绿色");
							}
							if(carColor.equals("7")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.blue_car));
								carColorTextView.setText("蓝色");
							}
							if(carColor.equals("8")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.brown_car));
								carColorTextView.setText("棕色");
							}
							if(carColor.equals("9")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.black_car));
								carColorTextView.setText("黑色");
							}
							if(carColor.equals("10")){
								carColorImageView.setImageDrawable(getResources().getDrawable(R.drawable.other_car));
								carColorTextView.setText("其他");
							}
							//乘客
							String carSeat = Util.stringProtect(response.get("carSeat"));
							seatNOTextView.setText(carSeat);
							//生活习惯
							ArrayList<String> habits = new ArrayList<String>();
							// habit is optional; without it the three habit icons keep their
							// layout images.
							Object habitObject = response.get("habit");
							if (habitObject != null) {
								// The list is read by position 0, 1 and 2, so it needs at least
								// three entries; a shorter list throws and the catch skips
								// relationship status, company and department.
								List<Integer> habitParams = (List<Integer>) response
										.get("habit");
								//吸烟
								String smoke = ""
										+ String.valueOf(habitParams.get(0));
								// Entry 0 equal to 1 shows the no-smoking icon; any other value
								// shows the smoking icon.
								if (smoke.equals("1")) {
									smokingImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.smoking_no));
								} else {
									smokingImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.smoking));
								}
								//宠物
								String pet = ""
										+ String.valueOf(habitParams.get(1));
								// Entry 1 equal to 4 shows the no-pet icon; any other value shows
								// the pet icon.
								if (pet.equals("4")) {
									petImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.pet_no));
								} else {
									petImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.pet));
								}
								//乘客性别
								String sex = ""
										+ String.valueOf(habitParams.get(2));
								// endsWith rather than equals, so 17 would also pick the woman
								// icon just as 7 does; a value ending in 8 picks man, any other
								// value picks the mixed icon.
								if (sex.endsWith("7")) {
									manImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.woman));
								} else if(sex.endsWith("8")){
									manImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.man));
								}else {
									manImageView
											.setImageDrawable(getResources()
													.getDrawable(
															R.drawable.man_and_woman));
								}
							}
							//感情状态
							String marryType = Util.stringProtect(response.get("maritialStatus"));
							// Codes "1" to "10" map to relationship labels; any other value leaves
							// the text as the layout has it.
							if(marryType.equals("1")){
								relaStatusTextView.setText("单身");
							}
							if(marryType.equals("2")){
								relaStatusTextView.setText("求交往");
							}
							if(marryType.equals("3")){
								relaStatusTextView.setText("暗恋中");
							}
							if(marryType.equals("4")){
								relaStatusTextView.setText("暧昧中");
							}
							if(marryType.equals("5")){
								relaStatusTextView.setText("恋爱中");
							}
							if(marryType.equals("6")){
								relaStatusTextView.setText("订婚");
							}
							if(marryType.equals("7")){
								relaStatusTextView.setText("已婚");
							}
							if(marryType.equals("8")){
								relaStatusTextView.setText("分居");
							}
							if(marryType.equals("9")){
								relaStatusTextView.setText("离异");
							}
							if(marryType.equals("10")){
								relaStatusTextView.setText("丧偶");
							}
							//公司
							String company = Util.stringProtect(response.get("company"));
							campanyTextView.setText(company);
							//公司部门或岗位
							String departmentPosition = Util.stringProtect(response.get("department"));
							departmentTextView.setText(departmentPosition);

						} else {
							// Shows the server's own msg text for a non-success code.
							MsgTools.toast(mContext, message, Toast.LENGTH_SHORT);
						}

					}

				} catch (Exception e) {
					// Any parse, cast or format failure only prints the trace; views filled before
					// the failure keep their new values and the rest keep the layout's.
					e.printStackTrace();
				}

				break;
			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The layout must be set before initView looks up views, and initView must finish before
	 * initData starts the request whose handler writes to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_userinfo);

		mContext = this;

		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the Baidu Mobile Stats SDK can count this page's
		// visible time.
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
		switch (v.getId()) {
		case R.id.more_info_btn:
			moreInfoTextView.setVisibility(View.GONE);
			carInfoLayout.setVisibility(View.VISIBLE);
			detailInfoLayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	private void initData() {
		// The "iuid" extra is passed to the query as it is, null included when the extra is
		// missing.
		intent = getIntent();
		iuid = intent.getStringExtra("iuid");

		UserCenterManager um = new UserCenterManager(mContext);
		// The dialog is shown before the request starts so that the handler's closeNetDialog
		// always has one to dismiss.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		um.queryUserByIuId(iuid, queryUserByIuIdHandler);

	}

	private void initView() {
		// Sets the title bar text through the base class, then binds every view the handler and
		// onClick write to.
		showTop("用户信息");

		headImageView = (ImageView) findViewById(R.id.head_img);
		authenNameImageView = (ImageView) findViewById(R.id.authenticate_name_img);
		authenCarImageView = (ImageView) findViewById(R.id.authenticate_car_img);
		authenVIPImageView = (ImageView) findViewById(R.id.authenticate_vip_img);
		sexImageView = (ImageView) findViewById(R.id.sex_img);
		smokingImageView = (ImageView) findViewById(R.id.smoking_img);
		petImageView = (ImageView) findViewById(R.id.pet_img);
		manImageView = (ImageView) findViewById(R.id.man_img);
		carColorImageView = (ImageView) findViewById(R.id.car_color_img);

		userNameTextView = (TextView) findViewById(R.id.user_name);
		birthdayTextView = (TextView) findViewById(R.id.birth_date_value);
		relaStatusTextView = (TextView) findViewById(R.id.relationship_status_value);
		campanyTextView = (TextView) findViewById(R.id.company_name_value);
		departmentTextView = (TextView) findViewById(R.id.department_value);
		QQTextView = (TextView) findViewById(R.id.QQ_value);
		wechatTextView = (TextView) findViewById(R.id.wechat_value);
		emailTextView = (TextView) findViewById(R.id.email_value);
		addressTextView = (TextView) findViewById(R.id.address_value);
		signatureTextView = (TextView) findViewById(R.id.signature_value);

		carModelTextView = (TextView) findViewById(R.id.car_model_value);
		carColorTextView = (TextView) findViewById(R.id.car_color_value);
		seatNOTextView = (TextView) findViewById(R.id.seat_NO_value);

		moreInfoTextView = (TextView) findViewById(R.id.more_info_btn);
		carInfoLayout = (LinearLayout) findViewById(R.id.car_info_rl);
		detailInfoLayout = (LinearLayout) findViewById(R.id.detail_info_rl);

		// The activity is the listener, so clicks reach onClick above.
		moreInfoTextView.setOnClickListener(this);
	}

}
