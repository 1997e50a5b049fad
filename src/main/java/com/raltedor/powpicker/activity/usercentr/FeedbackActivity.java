/*
 * Collects feedback text and submits it through UserCenterManager.advice along with the logged-in
 * user's iuId. A text watcher keeps a remaining-character counter current as the user types. The
 * send button checks for non-blank content, opens a progress dialog and waits for adviceHandler,
 * which closes the dialog and finishes the screen on a "000000" reply code.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 意见反馈
 */

public class FeedbackActivity extends BaseActivity {

	private EditText contentText;
	private TextView countTextView;
	private Button submitButton;
	/**
	 * The remaining-character figure shown in the counter. It starts at 200 and is recomputed
	 * after every text change.
	 */
	private int count = 200;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_feedback_layout);
		mContext = this;
		initView();
	}

	private void initView() {
		showTop("意见反馈");
		contentText = (EditText) findViewById(R.id.feedback_content);

		ETListen(contentText);// 监听
		countTextView = (TextView) findViewById(R.id.text_counter);
		countTextView.setText(count + "");
		submitButton = (Button) findViewById(R.id.send_feedback);
		// The listener is the activity itself, so clicks land in onClick below. That method calls
		// super first so the base class can still handle its own views.
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.send_feedback:
			if (contentText.getText().toString().trim() == null
					|| contentText.getText().toString().trim().equals("")) {
				MsgTools.toast(mContext, "意见反馈不能为空", Toast.LENGTH_SHORT);
			} else {
				advice();
			}
			break;
		}
	};

	/** 意见反馈 */
	private void advice() {
		UserCenterManager ucm = new UserCenterManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// Sends the trimmed content with the user's iuId; the reply is delivered to adviceHandler.
		ucm.advice(new LoginManager(mContext).getIuId(), contentText.getText()
				.toString().trim(), adviceHandler);
	}

	// 更新数据(意见反馈)
	@SuppressLint("HandlerLeak")
	private Handler adviceHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int code = msg.what;
			Object object = msg.obj;
			// Only code 300 is handled. Any other code just closes the dialog without showing a
			// message.
			switch (code) {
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
								MsgTools.toast(mContext, "反馈成功",
										Toast.LENGTH_SHORT);
								FeedbackActivity.this.finish();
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
			}

		}
	};

	/**
	 * 设置监听器。<br>
	 * 
	 */
	private void ETListen(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = contentText.getText().toString().trim();
				// Counts the trimmed text, so leading and trailing spaces are free. For example, "
				// hello " trims to 5 characters and the counter shows 195.
				FeedbackActivity.this.count = 200 - str.length();
				countTextView.setText(FeedbackActivity.this.count + "");
			}
		});
	}
}
