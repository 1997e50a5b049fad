/*
 * Edits the user's signature text and saves it to the server. onCreate reads the current text from
 * the "editValue" extra into a field before initView, so the input starts filled with it.
 * setListener then attaches the confirm handler, which rejects empty input and otherwise sends the
 * text under the key "sign". modifyUserInfoImplHandler closes the progress dialog on any reply,
 * then finishes the activity on code "000000" or shows a toast.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

public class EditSignatureActivity extends BaseActivity {
	
    private TextView   editValue;
    private TextView   top_confirm_btn;
    /**
     * Holds only the starting text from the intent; the text sent on confirm is read fresh from
     * the view.
     */
    private String editValueStr;
    
    
    private Context                 mContext;
    private UserCenterManager ucManager;

    //-----------------------------handle-------------------------------
    
    @SuppressLint("HandlerLeak")
    private Handler modifyUserInfoImplHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    closeNetDialog();
	    int status = msg.what;
	    Object obj = msg.obj;
	    switch (status) {

		case 300:

		    try {
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Object> map = objectMapper.readValue(
				(String) obj, Map.class);
			if (map == null || map.get("code") == null) {
			    return;
			}
			String msgCode = map.get("code").toString();
			String msgStr = Util.stringProtect(map.get("msg"));
			// Any code other than "000000" shows the server's msg and keeps the screen open for
			// another try.
			if ("000000".equals(msgCode)) {
			    MsgTools.toast(mContext, "修改成功", Toast.LENGTH_SHORT);
			    EditSignatureActivity.this.finish();
			} else {
			    MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    break;
		case 310:
		    MsgTools.toast(
			EditSignatureActivity.this,
			"网络错误",
			Toast.LENGTH_SHORT);
		    break;
		case 311:
		    MsgTools.toast(
			EditSignatureActivity.this,
			"网络错误",
			Toast.LENGTH_SHORT);
		    break;

	    }

	}

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.l_edit_textview);
	Bundle extras = new Bundle();
	extras = getIntent().getExtras();
	// Read before initView, because initView copies it into the input view.
	editValueStr = extras.getString("editValue");
	initView();
	setListener();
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
	top_confirm_btn = (TextView) findViewById(R.id.top_confirm_btn);
	top_confirm_btn.setVisibility(View.VISIBLE);
	editValue = (TextView) findViewById(R.id.input_et);
	editValue.setText(editValueStr);
	showTop("修改个性签名");
    }
    
    private void setListener(){
	// The confirm click is handled by this listener directly instead of going through onClick.
	top_confirm_btn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		LoginManager lm=new LoginManager(EditSignatureActivity.this);
		String iuid = lm.getIuId();
		// This local variable shadows the field, so the field keeps the starting text.
		String editValueStr = editValue.getText().toString();
		// Only a completely empty string is rejected; text made only of spaces passes and is sent.
		if(editValueStr==null || "".equals(editValueStr)){
		    MsgTools.toast(EditSignatureActivity.this, "修改內容不能留空", Toast.LENGTH_SHORT);
		}else{
		    updateUserInfo(iuid,"sign",editValueStr);
		}
	    }
	});
	
    }
    
    /**
     * Builds a map of the edited field and the user id, opens the progress dialog, then calls
     * updateUser with the handler that closes that dialog.
     */
    private void updateUserInfo(String iuId, String editKeyStr, String editValueStr) {
	Map<String, Object> map = new HashMap<String, Object>();
	map.put(editKeyStr, editValueStr);
	map.put("iuId", iuId);

	showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	ucManager.updateUser(map, modifyUserInfoImplHandler);
    }
    
}
