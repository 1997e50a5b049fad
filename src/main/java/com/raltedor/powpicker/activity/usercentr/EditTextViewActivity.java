/*
 * Edits one text field chosen by the "editType" extra, starting from the "editValue" extra.
 * initView sets the screen title and the input limits for that type. The confirm button then
 * either sends the value to the server or returns it to the calling activity. Profile fields go
 * through updateUserInfo to UserCenterManager, whose reply arrives on updateUserHandler; that
 * handler closes the progress dialog and finishes the screen only on success. Identity, car and
 * line fields are put in the result Intent and the screen finishes at once.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.PublicLineActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.UtilEmail;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 修改个人信息 Activity
 */

public class EditTextViewActivity extends BaseActivity {
	private Context mContext;
	private UserCenterManager ucManager;
	private TextView top_confirm_btn;
	private TextView editValue;// 需要修改的内容
	/**
	 * Read from the "editType" extra. It picks both the title and the save path; getInt gives 0
	 * when the extra is absent.
	 */
	private int edit_Type;// 编辑的类型
	/**
	 * The starting text from the "editValue" extra. The click handler reads the live input into a
	 * local of the same name instead of this field.
	 */
	private String editValueStr;// 编辑前所要显示的内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_edit_textview);
		Bundle data = new Bundle();
		data = getIntent().getExtras();
		edit_Type = data.getInt("editType");
		editValueStr = data.getString("editValue");
		mContext = this;
		ucManager = new UserCenterManager(mContext);
		initView();
		setListener();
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
		// 修改项
		editValue = (TextView) findViewById(R.id.input_et);
		editValue.setText(editValueStr);
		// The case constants come from three different activities but share one switch, so Java
		// requires them all to be distinct values.
		switch (edit_Type) {
		case UserBaseInfoActivity.Edit_NickName:
			showTop("昵称");
			break;
		case UserBaseInfoActivity.Edit_QQ:
			editValue.setInputType(InputType.TYPE_CLASS_NUMBER);
			showTop("QQ");
			break;
		case UserBaseInfoActivity.Edit_Weixin:
			// Only ASCII letters, digits and underscore can be typed for this field.
			editValue.setKeyListener(DigitsKeyListener
					.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_1234567890"));
			showTop("微信");
			break;
		case UserBaseInfoActivity.Edit_Email:
			showTop("邮箱");
			break;
		case UserBaseInfoActivity.Edit_Address:
			showTop("地址");
			break;
		case UserBaseInfoActivity.Edit_Sign:
			showTop("个性签名");
			break;
		case UserBaseInfoActivity.Edit_Company:
			showTop("公司名称");
			break;
		case UserBaseInfoActivity.Edit_Department:
			showTop("部门/职位");
			break;

		case AuthenticateIdentityActivity.EDIT_REAL_NAME:
			showTop("真实姓名");
			
			break;
		case AuthenticateIdentityActivity.EDIT_ID_NO:
			showTop("身份证号码");
			
			
			break;
		case AuthenticateCarActivity.EDIT_LINCENCE:
			showTop("车牌号码");
			break;
		case AuthenticateCarActivity.EDIT_IC_CODE:
			showTop("车架号后六位");
			break;
		case AuthenticateCarActivity.EDIT_SEAT_NO:
			showTop("车辆座位数");
			editValue.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Numeric input capped at two characters, so 99 is the largest seat count that can be
			// entered.
			InputFilter[] filters = { new InputFilter.LengthFilter(2) };
			
		       editValue.setFilters(filters);
			break;
		case PublicLineActivity.EDIT_LINE_DES:// 线路描述
			showTop("线路描述");

			break;

		default:
			break;
		}
	}

	private void setListener() {
		top_confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginManager lm = new LoginManager(EditTextViewActivity.this);
				String iuid = lm.getIuId();
				Intent data = new Intent();
				// The text is not trimmed, so only a zero-length value reaches the "cannot be
				// empty" toast.
				String editValueStr = editValue.getText().toString();
				if (editValueStr != null && !"".equals(editValueStr)) {
					String editKeyStr;
					// The first eight cases send one profile field to the server, and the screen
					// stays open until the handler reports success. The remaining cases return the
					// value through setResult and finish immediately, with no network call.
					switch (edit_Type) {
					case UserBaseInfoActivity.Edit_NickName:// 昵称
						editKeyStr = "nickName";
						updateUserInfo(iuid, editKeyStr, editValueStr);
						break;
					case UserBaseInfoActivity.Edit_QQ:// QQ号
						// Accepts 6 to 12 characters inclusive: "12345" is rejected and
						// "123456789012" is accepted.
						if (editValueStr.length() > 12
								|| editValueStr.length() < 6) {
							MsgTools.toast(EditTextViewActivity.this, "QQ位数不正确",
									Toast.LENGTH_SHORT);
						} else {

							editKeyStr = "qq";
							updateUserInfo(iuid, editKeyStr, editValueStr);
						}
						break;
					case UserBaseInfoActivity.Edit_Weixin:// 微信
						editKeyStr = "weixin";
						updateUserInfo(iuid, editKeyStr, editValueStr);
						break;
					case UserBaseInfoActivity.Edit_Email:// 邮箱
						if (UtilEmail.checkEmail(editValueStr)) {
							editKeyStr = "email";
							updateUserInfo(iuid, editKeyStr, editValueStr);
						} else {
							MsgTools.toast(EditTextViewActivity.this, "邮箱格式不正确",
									Toast.LENGTH_SHORT);
						}
						break;
					case UserBaseInfoActivity.Edit_Address:// 地址
						editKeyStr = "ieAddress";
						updateUserInfo(iuid, editKeyStr, editValueStr);
						break;
					case UserBaseInfoActivity.Edit_Sign:// 个性签名
						editKeyStr = "sign";
						updateUserInfo(iuid, editKeyStr, editValueStr);
						break;
					case UserBaseInfoActivity.Edit_Company:// 公司名称
						editKeyStr = "company";
						updateUserInfo(iuid, editKeyStr, editValueStr);
						break;
					case UserBaseInfoActivity.Edit_Department:// 部门/职位
						editKeyStr = "department";
						updateUserInfo(iuid, editKeyStr, editValueStr);
						break;
					case AuthenticateIdentityActivity.EDIT_REAL_NAME:// 真实姓名
						data.putExtra("real_name", editValueStr);
						// Result codes repeat across callers (1 for real name and for licence), so
						// each caller tells the field apart by its own request and extra key.
						setResult(1, data);
						EditTextViewActivity.this.finish();
						break;
					case AuthenticateIdentityActivity.EDIT_ID_NO:// 身份证号码
						// Requires exactly 18 characters: 17 digits, then a digit or X/x. The
						// value is upper-cased so that "…123x" is returned as "…123X" with result
						// code 2.
						if (!editValueStr.matches("^[0-9]{17}[Xx0-9]$")) {
							MsgTools.toast(mContext, "身份证号不符规则，请重新输入",
									Toast.LENGTH_LONG);
						} else {
							data.putExtra("ID_NO", editValueStr.toUpperCase());
							setResult(2, data);
							EditTextViewActivity.this.finish();
						}
						break;
					case AuthenticateCarActivity.EDIT_LINCENCE:// 车牌号码
						data.putExtra("licence", editValueStr);
						setResult(1, data);
						EditTextViewActivity.this.finish();
						break;
					case AuthenticateCarActivity.EDIT_IC_CODE:// 车架号后六位
						data.putExtra("ic_code", editValueStr);
						setResult(2, data);
						EditTextViewActivity.this.finish();
						break;
					case AuthenticateCarActivity.EDIT_SEAT_NO:// 车辆座位数
						data.putExtra("seat_NO", editValueStr);
						setResult(3, data);
						EditTextViewActivity.this.finish();
						break;
					case PublicLineActivity.EDIT_LINE_DES:// 线路描述
						data.putExtra("line_dec", editValueStr);
						setResult(3, data);
						EditTextViewActivity.this.finish();
						break;
					default:
						break;
					}
				} else {
					MsgTools.toast(EditTextViewActivity.this, "修改内容不能留空",
							Toast.LENGTH_SHORT);
				}

			}
		});
	}

	/**
	 * 修改用户信息
	 * 
	 * @param iuId
	 * @param editKeyStr
	 * @param editValueStr
	 */
	private void updateUserInfo(String iuId, String editKeyStr,
			String editValueStr) {
		// The map holds only the one changed field plus "iuId", so each save sends a single field.
		Map<String, Object> user = new HashMap<String, Object>();
		user.put(editKeyStr, editValueStr);
		user.put("iuId", iuId);
		// The dialog opened here is closed at the start of handleMessage, whatever the message
		// code.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		ucManager.updateUser(user, updateUserHandler);
	}

	// 更新数据(编辑信息)
	@SuppressLint("HandlerLeak")
	private Handler updateUserHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int code = msg.what;
			Object object = msg.obj;
			switch (code) {
			// The reply string is parsed as a JSON map. When "code" is "000000" a success toast
			// shows and the activity finishes; any other code shows the server's "msg" and keeps
			// the screen open. Parse failures are only printed.
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> result = mapper.readValue(
							(String) object, Map.class);
					if (result != null) {
						if (result.get("code") != null) {
							String code_ = result.get("code").toString();
							String msgStr = result.get("msg").toString();
							if ("000000".equals(code_)) {
								MsgTools.toast(mContext, "修改成功",
										Toast.LENGTH_SHORT);
								EditTextViewActivity.this.finish();
							} else {
								MsgTools.toast(mContext, msgStr,
										Toast.LENGTH_SHORT);
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Codes 310 and 311 show the same network-error toast and leave the input as it was.
			case 310:
				MsgTools.toast(EditTextViewActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(EditTextViewActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			}

		};
	};
}
