/*
 * Shows the signed-in user's detail profile: carpool habits as three icons, relationship status,
 * company and department, with each row opening an edit screen. onCreate creates the manager and
 * binds the views. Every onResume reloads by sending the stored iuid to
 * UserCenterManager.queryUserByIuId under a progress dialog, and ucDetailhandler receives the
 * reply on the main thread. The handler parses the JSON, fills the views and stores the habit
 * codes and status in fields. onClick later passes those fields to the editors, so the editors see
 * whatever the last reply held, or null before any reply arrived.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

// 详细信息的页面
public class UserDetailInfoActivity extends BaseActivity{

	private Context mContext;
	
	/**
	 * Created once in onCreate and reused for every reload.
	 */
	private UserCenterManager ucManager;
	private RelativeLayout carpool_habit_rl,relationship_status_rl,company_name_rl,department_rl;
	/**
	 * Re-read from LoginManager on every load, so a changed login is picked up on the next resume.
	 */
	private String iuid = "";
	private TextView relationship_status_valve,company_name_valve,department_valve;
	private ImageView smoking_img, pet_img,sex_img;
	private String maritialStatus; // 婚姻状况 (1:单身; 2:求交往;3:暗恋中;4:曖昧中;5:恋爱中;6:訂婚;7:已婚;8:分居;9:离异:10:丧偶)
	/**
	 * The habit codes are kept as strings because onClick forwards them unchanged as the extras
	 * smoke, pet and sex.
	 */
	private String smokeHabit;			//	吸烟习惯
	private String petHabit;			//	宠物习惯
	private String sexHabit;			// 	性别习惯
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_detailinfo);
		showTop("详细信息");
		mContext = this;
		ucManager = new UserCenterManager(mContext);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Loading here rather than in onCreate makes the screen query again after an edit screen
		// closes, so saved changes show up.
		initData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	
	private void initView(){
		relationship_status_rl = (RelativeLayout)findViewById(R.id.relationship_status_rl);// 情感状态
		// The activity itself is the listener, so each row's click arrives in onClick below.
		relationship_status_rl.setOnClickListener(this);
		carpool_habit_rl = (RelativeLayout)findViewById(R.id.carpool_habit_rl);	// 搭车习惯
		carpool_habit_rl.setOnClickListener(this);
		company_name_rl = (RelativeLayout)findViewById(R.id.company_name_rl);
		company_name_rl.setOnClickListener(this);
		department_rl = (RelativeLayout)findViewById(R.id.department_rl);
		department_rl.setOnClickListener(this);
		
		smoking_img = (ImageView)findViewById(R.id.smoking_img);
		pet_img = (ImageView)findViewById(R.id.pet_img);
		sex_img = (ImageView)findViewById(R.id.sex_img);
		
		relationship_status_valve = (TextView)findViewById(R.id.relationship_status_valve);
		company_name_valve = (TextView)findViewById(R.id.company_name_valve);
		department_valve = (TextView)findViewById(R.id.department_valve);
	}
	
	private void initData(){
		// 详情信息加载
		LoginManager lm = new LoginManager(this);
		iuid = lm.getIuId();
		// The dialog stays up until ucDetailhandler calls closeNetDialog, which it does first for
		// every message code.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		ucManager.queryUserByIuId(iuid, ucDetailhandler);
	}
	
	@Override
	public void onClick(View v) {
		// BaseActivity's handling runs first; after that only the four row ids below are acted on,
		// and other ids do nothing here.
		super.onClick(v);		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.carpool_habit_rl:	// 搭车习惯，跳转编辑页面
			intent.setClass(this, EditCarpooHabitActivity.class);
			bundle.putString("smoke", smokeHabit);	// 吸烟习惯
			bundle.putString("pet", petHabit);	// 养宠习惯
			bundle.putString("sex", sexHabit);	// 性别
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.relationship_status_rl:
			intent.setClass(this, EditRelationshipStatusActivity.class);
			bundle.putString("maritialStatus", maritialStatus);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.company_name_rl:
			intent.setClass(this, EditTextViewActivity.class);
			// Company and department share one text editor: the editType constant from
			// UserBaseInfoActivity tells it which field, and editValue is the text currently on
			// screen rather than a stored copy.
			bundle.putInt("editType", UserBaseInfoActivity.Edit_Company);
			bundle.putString("editValue", company_name_valve.getText().toString());
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.department_rl:
			intent.setClass(this, EditTextViewActivity.class);
			bundle.putInt("editType", UserBaseInfoActivity.Edit_Department);
			bundle.putString("editValue", department_valve.getText().toString());
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}
	
	
@SuppressLint("HandlerLeak")
private Handler ucDetailhandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			final Object object = msg.obj;
			switch (what) {
			// Code 300 carries the response body as a JSON string in msg.obj; codes 310 and 311
			// both get the same network-error toast.
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					// Parsed into a plain Map, so nested objects become Maps and JSON arrays
					// become Lists, which the casts below rely on.
					Map<String, Object> map = mapper.readValue(
							(String) object, Map.class);
					if (map != null && map.get("code") != null) {
						
						String code = map.get("code").toString();
						// A reply that has a code but no msg field throws here and is swallowed by
						// the catch, leaving the screen unchanged.
						String msgStr = map.get("msg").toString();
						// Only the code 000000 updates the screen; any other code shows the
						// server's msg as a toast.
						if ("000000".equals(code)) {
							Map<String,Object> infoMap = (Map<String, Object>) map.get("response");
							Log.e("DetailInfo is",""+infoMap);
							List<Integer> uInfoList = new ArrayList<Integer>();			
							
								// habit is read as a list of at least three numbers: smoke at
								// index 0, pet at index 1 and sex at index 2. A shorter list
								// throws, and the catch then skips everything after it, including
								// status, company and department.
								if(infoMap.get("habit") != null){
									uInfoList = (List<Integer>) infoMap.get("habit");
									// 吸烟
									smokeHabit = "" + String.valueOf(uInfoList.get(0));
									// Example: habit [1, 4, 7] gives the smoking_no, pet_no and
									// woman icons; any other smoke or pet value shows the plain
									// smoking or pet icon.
									if (smokeHabit.equals("1")) {
										smoking_img.setImageDrawable(getResources().getDrawable(R.drawable.smoking_no));
									}else{
										smoking_img.setImageDrawable(getResources().getDrawable(R.drawable.smoking));
									}
									// 养宠
									petHabit =  "" + String.valueOf(uInfoList.get(1));
									if (petHabit.equals("4")) {
										pet_img.setImageDrawable(getResources().getDrawable(R.drawable.pet_no));
									}else{
										pet_img.setImageDrawable(getResources().getDrawable(R.drawable.pet));
									}
									// 性别
									sexHabit = "" + String.valueOf(uInfoList.get(2));
									// Matching uses only the last character, so a value ending in
									// 7 picks woman, one ending in 8 picks man, and anything else
									// picks the combined icon.
									if(sexHabit.endsWith("7")){
										sex_img.setImageDrawable(getResources().getDrawable(R.drawable.woman));
									}else if(sexHabit.endsWith("8")){
										sex_img.setImageDrawable(getResources().getDrawable(R.drawable.man));
									}else{
										sex_img.setImageDrawable(getResources().getDrawable(R.drawable.man_and_woman));
									}
								}
								
								// The status string is also kept in the field so the relationship
								// editor receives the raw code.
								maritialStatus = Util.stringProtect(infoMap.get("maritialStatus"));
								// A status never set (missing or empty) matches no case. A
								// non-numeric value throws here, and the catch then skips
								// company and department. A number outside 1 to 10 leaves the
								// previous text in place.
								switch (Util.isStringEmpty(maritialStatus) ? 0 : Integer.parseInt(maritialStatus)){
								case 1:	// 单身
									relationship_status_valve.setText("单身");
									break;
								case 2:	// 求交往
									relationship_status_valve.setText("求交往");
									break;
								case 3:	// 暗恋中
									relationship_status_valve.setText("暗恋中");
									break;
								case 4:	// 暧昧中
									relationship_status_valve.setText("暧昧中");
									break;
								case 5: // 恋爱中
									relationship_status_valve.setText("恋爱中");
									break;
								case 6: // 订婚
									relationship_status_valve.setText("订婚");
									break;
								case 7: // 已婚
									relationship_status_valve.setText("已婚");
									break;
								case 8: // 分居
									relationship_status_valve.setText("分居");
									break;
								case 9:	// 离异
									relationship_status_valve.setText("离异");
									break;
								case 10: // 丧偶
									relationship_status_valve.setText("丧偶");
									break;
								}	
							
							// Company and department are filled even when habit is absent, because
							// they sit outside the habit block.
							String company = Util.stringProtect(infoMap.get("company"));
							company_name_valve.setText(company);
							String departmentPosition = Util.stringProtect(infoMap.get("department"));
							department_valve.setText(departmentPosition);
						}else{
							MsgTools.toast(UserDetailInfoActivity.this, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(UserDetailInfoActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(UserDetailInfoActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};	
	
}
