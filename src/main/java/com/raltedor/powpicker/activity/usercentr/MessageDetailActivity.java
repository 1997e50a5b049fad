/*
 * Shows one message from the message box and lets the user delete it. onCreate fills the views
 * from a map passed in the launching intent under "data". The delete icon opens a confirm dialog.
 * Its confirm button sends the message id to the server, with deleteMessageHandler as the
 * callback. On a success reply, the handler removes the same id from the message list cached in
 * shared preferences under MessageBoxActivity.MESSAGE_BOX_LIST and closes the page.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.service.request.UserCenterRequest;
import com.raltedor.powpicker.util.CustomDialog;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.util.json.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 个人中心-消息盒子-详情页
 * 
 */
public class MessageDetailActivity extends BaseActivity {

	/**
	 * Filled from the intent in initData and read again at delete time for its "id" entry.
	 */
	private Map<String, Object> message = new HashMap<String, Object>(); // 接收上一页面传值的对象
	private ImageView top_right_img; // 顶部右侧删除按钮
	private TextView message_title, message_content, message_date;
	private Context mContext;

	SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_message_detail);
		mContext = this;
		// initView must run first, because initData writes into the TextViews that initView looks
		// up.
		initView();
		initData();
	}

	private void initView() {
		showTop("消息");
		top_right_img = (ImageView) findViewById(R.id.top_right_img);
		top_right_img.setVisibility(View.VISIBLE);
		top_right_img.setImageResource(R.drawable.message_delete);
		top_right_img.setOnClickListener(this);
		message_title = (TextView) findViewById(R.id.message_title);
		message_content = (TextView) findViewById(R.id.message_content);
		message_date = (TextView) findViewById(R.id.message_date);
	}

	private void initData() {
		// Reads the keys title, context, sendTime and id, and a missing key makes toString throw.
		// sendTime must be a decimal long; SimpleDateFormat reads it as milliseconds since the
		// epoch and shows it as yyyy-MM-dd in the default time zone.
		message = (Map<String, Object>) this.getIntent().getExtras().get("data");
		message_title.setText(message.get("title").toString());
		message_content.setText(message.get("context").toString());
		message_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(Long.parseLong(message.get("sendTime").toString())));

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.top_right_img) {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setMessage("确定删除此信息？");
			builder.setTitle("提示");
			// The button labelled 取消 only closes the dialog. The 确定 button, set as the negative
			// one, runs the delete.
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					UserCenterRequest request = new UserCenterRequest();
					ArrayList<String> ids = new ArrayList<String>();
					// The progress dialog opened here is closed by deleteMessageHandler on
					// whatever message comes back.
					showNetDialog(R.string.tips_str, R.string.net_work_request_str);
					// The server call takes a list, which here holds only this message's id.
					ids.add(message.get("id").toString());
					request.deleteMesssage(ids, deleteMessageHandler);
				}
			});
			builder.create().show();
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

	/**
	 * 创建删除消息句柄
	 */
	@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
	private Handler deleteMessageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			// The dialog is closed before the switch, so it goes away on every reply code,
			// including codes with no case.
			closeNetDialog();
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					// Code 300 carries the reply body as a JSON string in msg.obj. A parse error
					// is caught below, and the page stays open.
					Map<String, Object> map = mapper.readValue((String) object, Map.class);
					if (map != null && map.get("code") != null) {
						// The map is written back to JSON with JsonUtil and parsed again, and code
						// and msg are then read from that second map.
						String newjson = JsonUtil.map2json(map);
						map = mapper.readValue(newjson, Map.class);

						String code = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						// Only "000000" counts as success. Any other code shows the server's msg
						// text as a toast.
						if ("000000".equals(code)) {

							MsgTools.toast(MessageDetailActivity.this, "删除成功！", Toast.LENGTH_SHORT);

							// 将列表中的本地也删除
							try {
								// An empty cached list has nothing to rewrite: the page closes
								// and this break leaves the switch.
								if (Util.isStringEmpty(SharePreferencesSettings.getStringValue(mContext, MessageBoxActivity.MESSAGE_BOX_LIST))) {
									finish();
									break;
								}
								List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								list = mapper.readValue(SharePreferencesSettings.getStringValue(mContext, MessageBoxActivity.MESSAGE_BOX_LIST), List.class);
								// The loop has no break, so index ends at the last entry whose id
								// matches, and only that entry is removed. Example: cached ids [a,
								// b, a] with this message's id a give index 2.
								int index = -1;
								for (int i = 0; i < list.size(); i++) {
									if (list.get(i).get("id").toString().equals(message.get("id").toString())) {
										index = i;
									}
								}
								if (index >= 0) {
									list.remove(index);
								}
								// The shortened list goes back under the same key, then the page
								// closes. If reading or writing the cache throws, the error is
								// only printed and the page stays open.
								SharePreferencesSettings.setStringValue(mContext, MessageBoxActivity.MESSAGE_BOX_LIST, Util.stringProtect(list));

								finish();

								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							MsgTools.toast(MessageDetailActivity.this, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// Codes 310 and 311 show the same network error toast, and the page stays open, so the
			// user can tap delete again.
			case 310:
				MsgTools.toast(MessageDetailActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(MessageDetailActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			default:
				break;

			}

		}
	};
}
