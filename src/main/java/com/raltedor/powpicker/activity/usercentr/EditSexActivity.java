/*
 * Lets the user choose between two sex options and saves the choice to the server. onCreate binds
 * the two rows, the two check images and the confirm button, then marks the image that matches the
 * "editValue" extra. Each click stores "1" or "2" in sex and swaps the check marks. Confirm sends
 * sex under the key "ieSex", together with the user id, through UserCenterManager.
 * modifyUserInfoImplHandler then closes the progress dialog and either finishes the activity or
 * shows a toast.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * 修改性别
 * 
 */

public class EditSexActivity extends BaseActivity {
    private RelativeLayout im_female_rl;
    private RelativeLayout im_male_rl;
    private TextView top_confirm_btn;
    /**
     * Holds "1" or "2" after any click; confirm sends whatever this holds at that moment.
     */
    private String        sex         = "1";
    /**
     * Check image for the value "1"; flow2_btn is the image for "2".
     */
    private ImageView     flow1_btn;
    private ImageView     flow2_btn;

    private Context                 mContext;
    private UserCenterManager ucManager;

//-----------------------------handle-------------------------------
    
    @SuppressLint("HandlerLeak")
    private Handler modifyUserInfoImplHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    // 关闭提示框
	    closeNetDialog();
	    int status = msg.what;
	    Object obj = msg.obj;
	    // For what 300, obj is parsed as JSON and the screen finishes on code "000000"; any other
	    // code toasts the server's msg. For 310 and 311 the network-error toast is shown.
	    switch (status) {
		case 300:
		    try {
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Object> map = objectMapper.readValue(
				(String) obj, Map.class);
			// Without a code the handler returns silently and the screen stays open.
			if (map == null || map.get("code") == null) {
			    return;
			}
			String msgCode = map.get("code").toString();
			String msgStr = Util.stringProtect(map.get("msg"));
			if ("000000".equals(msgCode)) {
			    MsgTools.toast(mContext, "修改成功", Toast.LENGTH_SHORT);
			    EditSexActivity.this.finish();
			} else {
			    MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    break;
		case 310:
		    MsgTools.toast(
			EditSexActivity.this,
			"网络错误",
			Toast.LENGTH_SHORT);
		    break;
		case 311:
		    MsgTools.toast(
			EditSexActivity.this,
			"网络错误",
			Toast.LENGTH_SHORT);
		    break;

	    }

	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.l_edit_sex);
	initView();
	Bundle extras = new Bundle();
	extras = getIntent().getExtras();
	// sex is overwritten by the extra, so the field's default "1" is not what the screen starts
	// with.
	sex = extras.getString("editValue");
	showTop("性别");
	// Only "1" and "2" change the images. Any other value leaves both images as the layout set
	// them, and that value is still what confirm sends if the user taps nothing.
	if (sex.equals("1")) {
	    flow1_btn.setImageDrawable(this.getResources().getDrawable(
		    R.drawable.button_checked));
	    flow2_btn.setImageDrawable(this.getResources().getDrawable(
		    R.drawable.button_unchecked));
	}
	if (sex.equals("2")) {
	    flow1_btn.setImageDrawable(this.getResources().getDrawable(
		    R.drawable.button_unchecked));
	    flow2_btn.setImageDrawable(this.getResources().getDrawable(
		    R.drawable.button_checked));
	}
	mContext = this;
	ucManager = new UserCenterManager(mContext);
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
    
    private void initView() {
	im_female_rl = (RelativeLayout) findViewById(R.id.im_female_rl);
	im_female_rl.setOnClickListener(this);
	im_male_rl = (RelativeLayout) findViewById(R.id.im_male_rl);
	im_male_rl.setOnClickListener(this);
	flow1_btn = (ImageView) findViewById(R.id.flow1_btn);
	flow1_btn.setOnClickListener(this);
	flow2_btn = (ImageView) findViewById(R.id.flow2_btn);
	flow2_btn.setOnClickListener(this);
	top_confirm_btn = (TextView) findViewById(R.id.top_confirm_btn);
	top_confirm_btn.setVisibility(View.VISIBLE);
	top_confirm_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
	super.onClick(v);
	switch (v.getId()) {
	    // Each image pairs with a row: flow1_btn and im_male_rl set "1", and flow2_btn and
	    // im_female_rl set "2". Every case updates both images, so only one looks checked.
	    case R.id.flow1_btn:
		flow1_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_checked));
		flow2_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_unchecked));
		sex = "1";
		break;
	    case R.id.flow2_btn:
		flow1_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_unchecked));
		flow2_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_checked));
		sex = "2";
		break;
	    case R.id.im_male_rl:
		flow1_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_checked));
		flow2_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_unchecked));
		sex = "1";
		break;
	    case R.id.im_female_rl:
		flow1_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_unchecked));
		flow2_btn.setImageDrawable(this.getResources().getDrawable(
			R.drawable.button_checked));
		sex = "2";
		break;
	    case R.id.top_confirm_btn:
		
		// The user id is fetched when confirm is pressed, not at startup.
		LoginManager lm=new LoginManager(this);
		String iuid = lm.getIuId();
		
		updateUserInfo(iuid, "ieSex",sex);
		
		break;
	    default:
		break;
	}
    }
    
    /**
     * Puts the user id and the edited field into a map, opens the progress dialog, then starts the
     * request with modifyUserInfoImplHandler as the reply target; that handler closes the dialog.
     */
    private void updateUserInfo(String iuId, String editKeyStr, String editValueStr) {
	Map<String, Object> map = new HashMap<String, Object>();
	map.put("iuId", iuId);
	map.put(editKeyStr, editValueStr);

	showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	ucManager.updateUser(map, modifyUserInfoImplHandler);
    }
}
