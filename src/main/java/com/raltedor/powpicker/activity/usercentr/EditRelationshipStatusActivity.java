/*
 * Lets the user pick one of ten relationship-status options and saves the choice to the server.
 * onCreate builds the view lists, reads the current status from the intent extras and checks the
 * matching button. Each row or button click stores a zero-based index in selectedId and redraws
 * the check marks through setImage. The confirm button sends selectedId plus one under the key
 * "maritialStatus" via UserCenterManager. updateUserHandler then receives the reply, closes the
 * progress dialog, and either finishes the activity or shows a toast.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * 感情状态编辑
 * 
 */

public class EditRelationshipStatusActivity extends BaseActivity {

    private TextView top_Confirm_Btn;
    /**
     * Zero-based index of the checked option, 0 to 9; the value sent to the server is this plus
     * one.
     */
    private int      selectedId   = 0;
    /**
     * The ten check images, kept in row order so that a list index equals selectedId; setImage
     * relies on this order.
     */
    private ArrayList<ImageView> editValue   = new ArrayList<ImageView>();
    /**
     * Row layouts in the same order as editValue, used only to register click listeners, so a tap
     * on a row or on its image selects the same option.
     */
    private ArrayList<RelativeLayout> clickValue = new ArrayList<RelativeLayout>();
    /**
     * Status as a one-based string; "1" is the fallback when the intent carries no value, which
     * makes selectedId 0.
     */
    private String   maritialStatus   = "1";
    
    private Context                 mContext;
    private UserCenterManager       ucManager;
    
    @SuppressLint("HandlerLeak")
    private Handler updateUserHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    // closeNetDialog runs before the switch, so the dialog opened by updateUserInfo is
	    // dismissed for every message, including a what value the switch ignores.
	    closeNetDialog();
	    int status = msg.what;
	    Object obj = msg.obj;
	    switch (status) {

		// For what 300, obj is read as a JSON string and parsed into a map. A code of "000000"
		// shows the success toast and closes the screen; any other code shows the server's msg
		// text.
		case 300:
		    try {
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Object> map = objectMapper.readValue(
				(String) obj, Map.class);
			// A reply without a code returns with no toast and leaves the screen open.
			if (map == null || map.get("code") == null) {
			    return;
			}
			String msgCode = map.get("code").toString();
			String msgStr = Util.stringProtect(map.get("msg"));
			if ("000000".equals(msgCode)) {
			    MsgTools.toast(mContext, "修改成功", Toast.LENGTH_SHORT);
			    EditRelationshipStatusActivity.this.finish();
			} else {
			    MsgTools.toast(
				mContext,
				msgStr,
				Toast.LENGTH_SHORT);
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    break;
		// Both 310 and 311 give the same network-error toast and keep the screen open, so the user
		// can confirm again.
		case 310:
		    MsgTools.toast(
			EditRelationshipStatusActivity.this,
			"网络错误",
			Toast.LENGTH_SHORT);
		    break;
		case 311:
		    MsgTools.toast(
			EditRelationshipStatusActivity.this,
			"网络错误",
			Toast.LENGTH_SHORT);
		    break;

	    }

	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.l_edit_relationshipstatus);
	// initView must run before setImage, because setImage reads the ImageViews that initView adds
	// to editValue.
	initView();
	Bundle extras = new Bundle();
	extras = getIntent().getExtras();
	// The extra is used only when it is non-empty; otherwise the default "1" stays.
	maritialStatus = Util.isStringEmpty(extras.getString("maritialStatus")) ? maritialStatus : extras.getString("maritialStatus");
	// Converts the one-based status to a list index; for example, a stored "3" gives selectedId 2,
	// so the third button is checked.
	selectedId = Integer.parseInt(maritialStatus) - 1;
	setImage(selectedId);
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

    @Override
    public void onClick(View v) {
	super.onClick(v);
	switch (v.getId()) {
	    // Each row and its button share one pair of cases and set the same index; for example,
	    // relationship4_rl and relationship_button4 both select index 3.
	    case R.id.relationship1_rl:
		selectedId = 0;
		setImage(selectedId);
		break; 
	    case R.id.relationship_button1:
		selectedId = 0;
		setImage(selectedId);
		break;
	    case R.id.relationship2_rl:
		selectedId = 1;
		setImage(selectedId);
		break;
	    case R.id.relationship_button2:
		selectedId = 1;
		setImage(selectedId);
		break;
	    case R.id.relationship3_rl:
		selectedId = 2;
		setImage(selectedId);
		break;
	    case R.id.relationship_button3:
		selectedId = 2;
		setImage(selectedId);
		break;
	    case R.id.relationship4_rl:
		selectedId = 3;
		setImage(selectedId);
		break;
	    case R.id.relationship_button4:
		selectedId = 3;
		setImage(selectedId);
		break;
	    case R.id.relationship5_rl:
		selectedId = 4;
		setImage(selectedId);
		break;
	    case R.id.relationship_button5:
		selectedId = 4;
		setImage(selectedId);
		break;
	    case R.id.relationship6_rl:
		selectedId = 5;
		setImage(selectedId);
		break;
	    case R.id.relationship_button6:
		selectedId = 5;
		setImage(selectedId);
		break;
	    case R.id.relationship7_rl:
		selectedId = 6;
		setImage(selectedId);
		break;
	    case R.id.relationship_button7:
		selectedId = 6;
		setImage(selectedId);
		break;
	    case R.id.relationship8_rl:
		selectedId = 7;
		setImage(selectedId);
		break;
	    case R.id.relationship_button8:
		selectedId = 7;
		setImage(selectedId);
		break;
	    case R.id.relationship9_rl:
		selectedId = 8;
		setImage(selectedId);
		break;
	    case R.id.relationship_button9:
		selectedId = 8;
		setImage(selectedId);
		break;
	    case R.id.relationship10_rl:
		selectedId = 9;
		setImage(selectedId);
		break;
	    case R.id.relationship_button10:
		selectedId = 9;
		setImage(selectedId);
		break;
	    case R.id.top_confirm_btn:
		// The user id is read from LoginManager when confirm is pressed, and the index is turned
		// back to one-based, so selectedId 4 sends "5".
		LoginManager lm=new LoginManager(this);
		String iuid = lm.getIuId();
		updateUserInfo(iuid,"maritialStatus",(selectedId+1)+"");
		break;
	    default:
		break;
	}
    }

    /**
     * Walks all ten images, checks only the one at id and unchecks the rest, so a single option
     * looks selected; an id outside 0 to 9 leaves every image unchecked.
     */
    private void setImage(int id) {
	for (int i = 0; i <10; i++) {
	    if(i==id){
		editValue.get(i).setImageResource(R.drawable.button_checked);
	    }else{
		editValue.get(i).setImageResource(R.drawable.button_unchecked);
	    }
	}
    }

    private void initView() {
	top_Confirm_Btn =(TextView) findViewById(R.id.top_confirm_btn);
	top_Confirm_Btn.setVisibility(View.VISIBLE);
	top_Confirm_Btn.setOnClickListener(this);
	showTop("感情状况");
	// Calling add with an index equal to the current size appends, so positions 0 to 9 line up
	// with button1 to button10.
	editValue.add(0, (ImageView) findViewById(R.id.relationship_button1));
	editValue.get(0).setOnClickListener(this);
	editValue.add(1, (ImageView) findViewById(R.id.relationship_button2));
	editValue.get(1).setOnClickListener(this);
	editValue.add(2, (ImageView) findViewById(R.id.relationship_button3));
	editValue.get(2).setOnClickListener(this);
	editValue.add(3, (ImageView) findViewById(R.id.relationship_button4));
	editValue.get(3).setOnClickListener(this);
	editValue.add(4, (ImageView) findViewById(R.id.relationship_button5));
	editValue.get(4).setOnClickListener(this);
	editValue.add(5, (ImageView) findViewById(R.id.relationship_button6));
	editValue.get(5).setOnClickListener(this);
	editValue.add(6, (ImageView) findViewById(R.id.relationship_button7));
	editValue.get(6).setOnClickListener(this);
	editValue.add(7, (ImageView) findViewById(R.id.relationship_button8));
	editValue.get(7).setOnClickListener(this);
	editValue.add(8, (ImageView) findViewById(R.id.relationship_button9));
	editValue.get(8).setOnClickListener(this);
	editValue.add(9, (ImageView) findViewById(R.id.relationship_button10));
	editValue.get(9).setOnClickListener(this);
	
	
	clickValue.add(0, (RelativeLayout) findViewById(R.id.relationship1_rl));
	clickValue.get(0).setOnClickListener(this);
	clickValue.add(1, (RelativeLayout) findViewById(R.id.relationship2_rl));
	clickValue.get(1).setOnClickListener(this);
	clickValue.add(2, (RelativeLayout) findViewById(R.id.relationship3_rl));
	clickValue.get(2).setOnClickListener(this);
	clickValue.add(3, (RelativeLayout) findViewById(R.id.relationship4_rl));
	clickValue.get(3).setOnClickListener(this);
	clickValue.add(4, (RelativeLayout) findViewById(R.id.relationship5_rl));
	clickValue.get(4).setOnClickListener(this);
	clickValue.add(5, (RelativeLayout) findViewById(R.id.relationship6_rl));
	clickValue.get(5).setOnClickListener(this);
	clickValue.add(6, (RelativeLayout) findViewById(R.id.relationship7_rl));
	clickValue.get(6).setOnClickListener(this);
	clickValue.add(7, (RelativeLayout) findViewById(R.id.relationship8_rl));
	clickValue.get(7).setOnClickListener(this);
	clickValue.add(8, (RelativeLayout) findViewById(R.id.relationship9_rl));
	clickValue.get(8).setOnClickListener(this);
	clickValue.add(9, (RelativeLayout) findViewById(R.id.relationship10_rl));
	clickValue.get(9).setOnClickListener(this);
	
    }
    
    /**
     * Builds a two-entry map of the edited field and the user id, shows the progress dialog, then
     * hands the map and updateUserHandler to UserCenterManager; the reply arrives in
     * handleMessage, which closes the dialog.
     */
    private void updateUserInfo(String iuId, String editKeyStr, String editValueStr) {
	Map<String, Object> map = new HashMap<String, Object>();
	map.put(editKeyStr, editValueStr);
	map.put("iuId", iuId);

	showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	ucManager.updateUser(map, updateUserHandler);
    }
    

}
