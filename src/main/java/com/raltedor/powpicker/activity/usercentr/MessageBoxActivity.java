/*
 * Shows the user's message box: a pull-to-refresh list of messages kept as maps in shared
 * preferences, with a normal mode and an edit mode for selecting, deleting and marking messages
 * read. onResume reloads the stored list and the last refresh time, and fetches again when more
 * than thirty minutes have passed; getAllMessage sends that time to the server and its handler
 * merges only messages whose ids are new. msgList, selectMessageIds and isEdit are shared by the
 * click handlers, both response handlers and ListAdapter, so each change to msgList is saved back
 * to preferences and followed by notifyDataSetChanged. Tapping a row in normal mode marks it read,
 * tells the server after a short delay and opens the detail screen.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.service.request.UserCenterRequest;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.util.json.JsonUtil;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * 消息盒子
 */
public class MessageBoxActivity extends BaseActivity implements XListView.IXListViewListener{
	
	private static String TAG = MessageBoxActivity.class.getSimpleName();
	
	/**
	 * Preferences key under which the whole message list is saved as one string after every
	 * change, and read back in onResume.
	 */
	public static final String MESSAGE_BOX_LIST = "com.raltedor.powpicker.messageboxlist";
	/**
	 * Preferences key for the last successful refresh, stored as a "yyyy-MM-dd HH:mm:ss" string;
	 * it is parsed in onResume and also shown as the list header's refresh time.
	 */
	public static final String MESSAGE_BOX_REFRESH_TIME = "com.raltedor.powpicker.messageboxrefreshtime";
	
	/**
	 * 正常状态的top
	 */
	RelativeLayout top;
	ImageView top_msg;
	
	/**
	 * 编辑状态的top
	 */
	LinearLayout message_edit_top;
	Button message_edit_btn_back;
	TextView message_edit_txt_back;
	ImageView message_edit_top_delete;
	ImageView message_edit_top_read;
	ImageView message_edit_top_select;
	
	Context mContext;
	
	XListView listView;
	ListAdapter adapter;
	SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();
	LoginManager loginManager;
	
	// 消息列表
	List<Map<String,Object>> msgList = new ArrayList<Map<String,Object>>();
	
	// 上次刷新时间
	Date refreshTime = new Date();
	
	/**
	 * Milliseconds between now and refreshTime, set in onResume. The day, hour and minute fields
	 * split it into parts, but only diff itself is compared against the refresh threshold.
	 */
	long diff = 0L;
	long diffDay = 0L;
	long diffHour = 0L;
	long diffMinute = 0L;
	
	/**
	 * Decides which header shows, whether rows show a selection icon or the date and read icon,
	 * what a row tap does, and whether the back key only leaves edit mode.
	 */
	private boolean isEdit = false;
	
	/**
     * 选中消息ID列表
     */
    ArrayList<String> selectMessageIds = new ArrayList<String>();
    
	/**
	 * Queue that UpDataMessageStatus adds its read-status request to; it is created once in
	 * onCreate.
	 */
	private RequestQueue mQueue = null;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_message_box);
		
		// Must exist before any row tap can reach UpDataMessageStatus, which adds its request to
		// this queue.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		mContext = this;
		loginManager = new LoginManager(mContext);
		
		// The first fetch uses the field's initial value of refreshTime (the creation time),
		// because onResume has not yet loaded the stored time.
		getAllMessage();
		initView();
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onResume() {
		super.onResume();
		
		// The stored list replaces msgList on every resume, so the list on screen always matches
		// the last saved state. If parsing fails, the exception is caught and the previous msgList
		// and refreshTime stay in place.
		ObjectMapper mapper = new ObjectMapper();
		try {
			// 从sharedPreferences读取消息盒子数据
			if(!Util.isStringEmpty(SharePreferencesSettings.getStringValue(mContext, MESSAGE_BOX_LIST))){
				// Lets Jackson accept field names without quotes in the stored string.
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				msgList = mapper.readValue(SharePreferencesSettings.getStringValue(mContext, MESSAGE_BOX_LIST).toString(), List.class);
			}
			// 读取上次刷新时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// With no stored time a fixed early date is used, so the age check below always passes
			// and a full fetch starts.
			if(Util.isStringEmpty(SharePreferencesSettings.getStringValue(mContext, MESSAGE_BOX_REFRESH_TIME))){
				refreshTime = sdf.parse("2014-01-01 00:00:00");
			}else{
				refreshTime = sdf.parse(SharePreferencesSettings.getStringValue(mContext, MESSAGE_BOX_REFRESH_TIME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A new adapter is attached on each resume so that it reads the freshly loaded msgList.
		adapter = new ListAdapter(mContext);
		listView.setAdapter(adapter);
		
		// No automatic fetch while editing, so the selection is not disturbed.
		if(!isEdit){
			// 当前时间
			Date now = new Date();
			System.out.println("**error**" + (refreshTime != null));
			// 时间差
			diff = now.getTime() - refreshTime.getTime();
			Log.e("diff", ""+diff);
			// Worked example: diff = 90,061,000 ms gives diffDay = 1 (86,400,000 ms), diffHour =
			// 25 - 24 = 1, and diffMinute = 1501 - 1440 - 60 = 1.
			diffDay = (diff / (24 * 60 * 60 * 1000));

			diffHour = diff / (60 * 60 * 1000) - diffDay * 24;   

			diffMinute = diff / (60 * 1000) - diffDay * 24 * 60 - diffHour * 60;

			// The threshold is 1,800,000 ms, which is thirty minutes; more recent data is shown
			// from preferences alone.
			if (diff > 1000 * 60 * 30) {
				getAllMessage();
			}
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release of Back while editing is consumed, which returns to normal mode
		// instead of closing the screen. Any other key, or Back in normal mode, goes to the
		// default handling.
		if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && isEdit){
			toNormal();
			adapter.notifyDataSetChanged();
			return true;
		}
	    return super.dispatchKeyEvent(event);
	}
	
	/**
     * 初始化view
     */
	private void initView() {
		showTop("消息箱");
		
		top = (RelativeLayout) findViewById(R.id.top);
		top_msg = (ImageView) findViewById(R.id.top_msg);
		// Clears the header icon's background; toNormal then sets its edit image.
		top_msg.setBackgroundDrawable(null);
		top_msg.setOnClickListener(this);
		
		message_edit_top = (LinearLayout) findViewById(R.id.message_edit_top);
		message_edit_btn_back = (Button) findViewById(R.id.message_edit_btn_back);
		message_edit_btn_back.setOnClickListener(this);
		
		message_edit_txt_back = (TextView) findViewById(R.id.message_edit_txt_back);
		message_edit_txt_back.setOnClickListener(this);
		
		message_edit_top_delete = (ImageView) findViewById(R.id.message_edit_top_delete);
		message_edit_top_delete.setOnClickListener(this);
		
		message_edit_top_read = (ImageView) findViewById(R.id.message_edit_top_read);
		message_edit_top_read.setOnClickListener(this);
		
		message_edit_top_select = (ImageView) findViewById(R.id.message_edit_top_select);
		message_edit_top_select.setOnClickListener(this);
		
		listView = (XListView) findViewById(R.id.listView);
		listView.setXListViewListener(this);
		
		// The screen always starts in normal mode, with pull-to-refresh on and the edit header
		// hidden.
		toNormal();
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.top_msg) {
			
			toEdit();
			
			adapter.notifyDataSetChanged();
			
		}else if(v.getId() == R.id.message_edit_btn_back || v.getId() == R.id.message_edit_txt_back){
			
			toNormal();
			
			adapter.notifyDataSetChanged();
			
		}else if (v.getId() == R.id.message_edit_top_delete) {
			// Delete needs at least one selected id. Items are removed locally only in
			// deleteMessageHandler, after the server reports success.
			if(selectMessageIds.size() <= 0){
				MsgTools.toast(mContext, "未选中消息", Toast.LENGTH_LONG);
			}else{
				UserCenterRequest request = new UserCenterRequest();
				request.deleteMesssage(selectMessageIds, deleteMessageHandler);
			}
		} else if (v.getId() == R.id.message_edit_top_read) {
			// Marking as read sets isRead to "1" on every message whose id is selected and saves
			// the list. This changes only the local copy; no server request is sent here, unlike a
			// row tap.
			if(selectMessageIds.size() > 0){
				
				for(int i = 0; i < selectMessageIds.size(); i++){
					for(int j = 0; j < msgList.size(); j++){
						// Ids are compared as strings because the stored maps may hold ids of any
						// JSON type.
						if(selectMessageIds.get(i).equals(msgList.get(j).get("id").toString())){
							msgList.get(j).put("isRead", "1");
						}
					}
				}
				// 保存到sharedPreferences
				SharePreferencesSettings.setStringValue(mContext, MESSAGE_BOX_LIST, Util.stringProtect(msgList));
				selectMessageIds.clear();
				adapter.notifyDataSetChanged();
				
			}else{
				MsgTools.toast(mContext, "未选中消息", Toast.LENGTH_LONG);
			}
		} else if (v.getId() == R.id.message_edit_top_select) {
			
			// Toggles select-all. If the counts match, everything is selected and the selection is
			// cleared; otherwise the selection is rebuilt from every id in msgList. With an empty
			// list both sizes are 0, so the selection is just cleared.
			if(selectMessageIds.size() == msgList.size()){
				selectMessageIds.clear();
			}else{
				selectMessageIds.clear();
				for(int i = 0; i < msgList.size(); i++){
					selectMessageIds.add(msgList.get(i).get("id").toString());
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取所有消息
	 */
	private void getAllMessage() {
		UserCenterRequest request = new UserCenterRequest();
		Log.e("getAllMessage", "success");
		// The last refresh time is sent as epoch milliseconds in string form, so the server can
		// return messages after that point.
		request.getAllMessage(loginManager.getIuId(), refreshTime.getTime()+"" , getAllMessageHandler);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler getAllMessageHandler = new Handler() {

		@SuppressLint("SimpleDateFormat")
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;

			// Closes the progress dialog and stops the pull header before the what code is
			// checked, so both end for every outcome.
			closeNetDialog();
			onLoad();

			Object object = msg.obj;
			switch (what) {
			// Code 300 carries the response body as a String in obj; 310 and 311 both show a
			// network-error toast.
			case 300:

				try {
					ObjectMapper mapper = new ObjectMapper();
					// Allows single-quoted JSON in the response. The map is then written back out
					// with JsonUtil.map2json and parsed again before code, msg and response are
					// read.
					mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
					Map<String, Object> map = mapper.readValue((String) object, Map.class);
					Log.e("map1111", map.toString());
					if (map != null && map.get("code") != null) {
						String newjson = JsonUtil.map2json(map);
						Map<String, Object> map1 = mapper.readValue(newjson, Map.class);
						Log.e("**map**", map1.toString());
						Log.e("**newjson**", newjson);
						
						String code = map1.get("code").toString();
						String msgStr = map1.get("msg").toString();
						// Any other code shows the server's msg text. On this code the messages
						// are read from response.Messages.
						if ("000000".equals(code)) {
							Log.e("map.get(response):", map1.get("response").toString());
							Map<String, Object> response = (Map<String, Object>) map1.get("response");
							Log.e("**response**", response.toString());
							List<Map<String, Object>> newMsgs =  (List<Map<String,Object>>) response.get("Messages");
							Log.e("**newMsgs**", newMsgs.toString());
							// 去除已存在的消息
							if(newMsgs.size() > 0){
								List<Map<String, Object>> repeatList = new ArrayList<Map<String, Object>>();
								for (int i = 0; i < newMsgs.size(); i++) {
									for (int j = 0; j < msgList.size(); j++) {
										
										// 找到已经存在的消息
										if (newMsgs.get(i).get("id").toString().equals(msgList.get(j).get("id").toString())) {
											repeatList.add(newMsgs.get(i));
										}
									}
								}
								// 把找到的消息清除
								newMsgs.removeAll(repeatList);
							}
							// The refresh time and preferences are updated only when new messages
							// arrived. An empty result leaves refreshTime unchanged, so the next
							// fetch asks from the same point.
							if(newMsgs.size() > 0){
								// 添加到消息列表
								if(!msgList.addAll(newMsgs)){
									MsgTools.toast(mContext, "刷新失败，请重试", Toast.LENGTH_LONG);
								}else{
									// 添加进sharedPreferences
									SharePreferencesSettings.setStringValue(mContext, MESSAGE_BOX_LIST, Util.stringProtect(msgList));
									// 保存刷新时间
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String dateTime = sdf.format(new Date());
									SharePreferencesSettings.setStringValue(mContext, MESSAGE_BOX_REFRESH_TIME, dateTime);
									// Matches the saved string, so the thirty-minute check in
									// onResume and the next request use the time of this merge.
									refreshTime = new Date();
									
									adapter.notifyDataSetChanged();
								}
								// 保存所有消息
								SharePreferencesSettings.setStringValue(mContext, MESSAGE_BOX_LIST, Util.stringProtect(msgList));
							}
						}else {
							MsgTools.toast(MessageBoxActivity.this, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 310:
				MsgTools.toast(MessageBoxActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(MessageBoxActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler deleteMessageHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Same what codes as the fetch handler. On 300 the response is parsed without the
			// single-quote option.
			int what = msg.what;

			closeNetDialog();
			onLoad();

			Object object = msg.obj;
			switch (what) {
			case 300:

				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue((String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String newjson = JsonUtil.map2json(map);
						Map<String, Object> map1 = mapper.readValue(newjson, Map.class);
						
						String code = map1.get("code").toString();
						String msgStr = map1.get("msg").toString();
						if ("000000".equals(code)) {
							MsgTools.toast(MessageBoxActivity.this, "删除成功！", Toast.LENGTH_SHORT);
							
							List<Map<String,Object>> deleteList = new ArrayList<Map<String,Object>>();
							// Collects every stored message whose id is in the selection, then
							// removes them all from msgList and saves the rest.
							for (int i = 0; i < selectMessageIds.size(); i++) {
								for (int j = 0; j < msgList.size(); j++) {
									
									// 找到选中的消息
									if (selectMessageIds.get(i).equals(msgList.get(j).get("id").toString())) {
										deleteList.add(msgList.get(j));
									}
								}
							}
							msgList.removeAll(deleteList);
							
							// 移除之后重新保存进本地存储
							SharePreferencesSettings.setStringValue(mContext, MESSAGE_BOX_LIST, Util.stringProtect(msgList));
							adapter.notifyDataSetChanged();
						}else {
							MsgTools.toast(MessageBoxActivity.this, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 310:
				MsgTools.toast(MessageBoxActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(MessageBoxActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 进入编辑状态
	 */
	private void toEdit() {
		// Hides the normal header, disables both pull actions and clears any earlier selection, so
		// edit mode always starts with nothing selected.
		isEdit = true;
		
		top.setVisibility(View.GONE);
		message_edit_top.setVisibility(View.VISIBLE);
		
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		
		selectMessageIds.clear();
	}
	
	/**
	 * 退出编辑状态
	 */
	private void toNormal() {
		// Turns pull-to-refresh back on but leaves load-more off, because onLoadMore does nothing.
		// The selection is not cleared here; toEdit clears it.
		isEdit = false;
		
		top.setVisibility(View.VISIBLE);
		message_edit_top.setVisibility(View.GONE);
		
		top_msg.setImageDrawable(getResources().getDrawable(R.drawable.message_edit));
		top_msg.setVisibility(View.VISIBLE);
		
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
	}
	
	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Called by both response handlers so the list header stops spinning once any reply or
		// error arrives.
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		adapter.notifyDataSetChanged();
		getAllMessage();
		// The header shows the stored time string, which is the time of the last merge that
		// brought new messages.
		listView.setRefreshTime(SharePreferencesSettings.getStringValue(mContext, MESSAGE_BOX_REFRESH_TIME));
	}

	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * Reads msgList and selectMessageIds from the activity directly, so a notifyDataSetChanged
	 * after any change to them redraws every row.
	 */
	public class ListAdapter extends BaseAdapter {

		private Context context;
		@SuppressWarnings("unused")
		private int selectedPosition = -1;
		private LayoutInflater myInflater;

		public ListAdapter(Context context) {
			myInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return msgList.size();
		}

		public Object getItem(int position) {
			return msgList.get(position);
		}

		/**
		 * Every row reports id 0; rows are identified by the message's "id" value through view
		 * tags.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@SuppressLint("SimpleDateFormat")
		@SuppressWarnings("unchecked")
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// Standard view recycling: the holder caches the child views in the tag. Because rows
			// are reused, every branch below sets both the visible and hidden state of each child.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = myInflater.inflate(R.layout.l_message_item, null);
				holder.message_title_txt = (TextView) convertView.findViewById(R.id.message_title_txt);
				holder.message_date_txt = (TextView) convertView.findViewById(R.id.message_date_txt);
				holder.message_read_img = (ImageView) convertView.findViewById(R.id.message_read_img);
				holder.message_select_img = (ImageView) convertView.findViewById(R.id.message_select_img);
				holder.message_rl = (RelativeLayout) convertView.findViewById(R.id.message_rl);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Map<String, Object> map = msgList.get(position);
			
			
			
			// Each message map must have title, isRead, id and, in normal mode, a numeric
			// sendTime; a missing key makes toString throw here.
			if(!Util.isStringEmpty(map.get("title").toString())){
				holder.message_title_txt.setText(map.get("title").toString());
			}
			
			if("1".equals(map.get("isRead").toString())){
				TextPaint tp = holder.message_title_txt.getPaint(); 
				tp.setFakeBoldText(false);
			}else{
				TextPaint tp = holder.message_title_txt.getPaint(); 
				tp.setFakeBoldText(true);
			}
			
			if(isEdit){
				holder.message_read_img.setVisibility(View.GONE);
				holder.message_date_txt.setVisibility(View.GONE);
				holder.message_select_img.setVisibility(View.VISIBLE);
				holder.message_select_img.setImageDrawable(getResources().getDrawable(R.drawable.message_unselected));
			}else{
				holder.message_read_img.setVisibility(View.VISIBLE);
				holder.message_date_txt.setVisibility(View.VISIBLE);
				holder.message_select_img.setVisibility(View.GONE);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// sendTime is epoch milliseconds and is shown as date only, for example
				// "2015-03-09"-style "yyyy-MM-dd" text.
				holder.message_date_txt.setText(sdf.format(Long.parseLong(map.get("sendTime").toString())));
			}
			
			// Read messages show the read icon and a light gray normal-weight title; unread ones
			// show the unread icon and a darker, fake-bold title.
			if("1".equals(map.get("isRead").toString())){
				holder.message_read_img.setImageDrawable(getResources().getDrawable(R.drawable.message_read));
				holder.message_title_txt.setTextColor(getResources().getColor(R.color.light_gray));
				holder.message_title_txt.getPaint().setFakeBoldText(false);
			}else{
				holder.message_read_img.setImageDrawable(getResources().getDrawable(R.drawable.message_unread));
				holder.message_title_txt.setTextColor(getResources().getColor(R.color.gray));
				holder.message_title_txt.getPaint().setFakeBoldText(true);
			}
			
			// 如果已在选中列表里，则显示为选中
			final String id = map.get("id").toString();
			if(selectMessageIds.contains(id)){
				holder.message_select_img.setImageDrawable(getResources().getDrawable(R.drawable.message_selected));
			}else{
				holder.message_select_img.setImageDrawable(getResources().getDrawable(R.drawable.message_unselected));
			}
			
			// The selection image is tagged with the bare id so the click listener can find this
			// row's current view through listView.findViewWithTag. The other two tags have
			// prefixes so their tags do not clash with it.
			holder.message_select_img.setTag(id);
			
			holder.message_read_img.setTag("message_read_img_"+id);
			
			holder.message_title_txt.setTag("message_title_txt_"+id);
			
			holder.message_rl.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					// Looks up the view by id rather than using the captured holder, since the row
					// view may have been reused for another message by the time of the tap.
					ImageView message_select_img = (ImageView) listView.findViewWithTag(id);
					@SuppressWarnings("unused")
					ImageView message_read_img = (ImageView) listView.findViewWithTag("message_read_img_"+id);
					@SuppressWarnings("unused")
					TextView message_title_txt = (TextView) listView.findViewWithTag("message_title_txt_"+id);
					
					// In edit mode a tap toggles the id in the selection and updates only that
					// icon, without a full redraw.
					if(isEdit){
						if(selectMessageIds.contains(id)){
							selectMessageIds.remove(id);
							
							message_select_img.setImageDrawable(getResources().getDrawable(R.drawable.message_unselected));
						}else{
							selectMessageIds.add(id);
							
							message_select_img.setImageDrawable(getResources().getDrawable(R.drawable.message_selected));
						}
					}else{
						
						Log.e("isRead", msgList.get(position).get("isRead").toString());
						// Normal-mode tap: the message is marked read and the list is saved before
						// the detail screen opens. The message count is also written under "size"
						// in the "MESSAGE" preferences file.
						msgList.get(position).put("isRead", "1");
						
						SharedPreferences sp = getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("size", msgList.size() + "");
						Log.e("**Message**", msgList.size() + "");
						editor.commit();
						
						SharePreferencesSettings.setStringValue(mContext, MESSAGE_BOX_LIST, Util.stringProtect(msgList));
						
						adapter.notifyDataSetChanged();
						
						Timer timer = new Timer();
						// After 300 ms on the timer's thread, the server is told the message is
						// read and MessageDetailActivity is started with the message map under the
						// "data" key.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								Log.e("mapMessage", map.toString());
								UpDataMessageStatus(map);
								Intent intent = new Intent();
								intent.setClass(MessageBoxActivity.this, MessageDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("data", (Serializable) map);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}, 300);
						
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Holds a row's child views so getView does not call findViewById again for reused rows.
		 */
		public class ViewHolder {
			
			public TextView message_date_txt;
			
			public ImageView message_read_img;
			
			public TextView message_title_txt;
			
			public ImageView message_select_img;
			
			public RelativeLayout message_rl;
		}
	}
	
	/**
	 * 通知服务器消息已读
	 * @param map 消息
	 */
	private void UpDataMessageStatus(Map map){
		// Posts a readMessage request for one message id to the shared server URL. Its success
		// response is only logged and errors are ignored, so the local isRead flag stays set
		// either way.
		String url = Variable.SERVER_SOFT_URL;
		Volley.newRequestQueue(getApplicationContext());
		
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json.put("function", "readMessage");
			// Builds {"function":"readMessage","request":{"messageId":id}}, where the id is the
			// map's raw value.
			json2.put("messageId", map.get("id"));
			json.put("request", json2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JsonObjectRequest http = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.e("修改状态", response.toString());
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		});
		mQueue.add(http);
	}
	
}
