/*
 * Shows the signed-in driver's carpool routes as a paged pull-to-refresh list, lets each row be
 * modified, cancelled or deleted, and opens the order list for a tapped route. initData requests a
 * page for the stored user id through MyLanecarManager, and queryCarpoolByOwnnerIdHandler takes
 * the reply: on page 1 it rebuilds orginList and itemClickCarpoolId, and on later pages it appends
 * to both. The two lists are filled in the same loop, so index i of each describes the same route,
 * and the row taps and row buttons rely on that. Cancel and delete replies go to handler, which
 * reloads page 1 on success. pageNum is shared between the request methods and the reply handler,
 * so the handler reads the value set by the latest request.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.ModifyLineActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAmDriverActivity extends BaseActivity implements XListView.IXListViewListener{
	ListAdapter adapter;
	Context mContext;
	/**
	 * Set in onCreate to the newest instance; getInstance returns it, or null before any onCreate
	 * has run in this process.
	 */
	static IAmDriverActivity instance;
	private TextView messagTextView;//显示没有数据
	private String iuid;
	/**
	 * Page to request; the reply handler also reads it to choose between replacing and appending,
	 * and overwrites it with the pageNum the server returns.
	 */
	private int pageNum = 1;//加载的页数
	/**
	 * Overwritten by the server's pageSize on each successful reply.
	 */
	private int pageSize = 5;//每页内容数
	private XListView line_order_listview;
	private int carpoolId = 0;
	/**
	 * Rows shown by the adapter, which keeps a reference to this array, so replacing the array
	 * needs a new adapter while appending needs only notifyDataSetChanged.
	 */
	private JSONArray orginList = new JSONArray();//保存原始数据
	/**
	 * Route ids in the same order as orginList, used to map a list or adapter position to the id
	 * sent to other screens or to the server.
	 */
	private List<Integer> itemClickCarpoolId = new ArrayList<Integer>();//作为点击后返回的内容数赋值的一个对象集合
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_i_am_driver);
		mContext = this;
		instance = this;
		initView();
		// Set before the first request so an empty list is shown while the reply is pending.
		adapter = new ListAdapter(mContext,orginList);
		line_order_listview.setAdapter(adapter);//初次加载页面显示adapter
		
		initData(pageNum, pageSize);//用pageNum,pageSize加载数据
	}
	/**
	 * @Title: getInstance 
	 * @Description:  获取Activity实例对象
	 * @return 
	 * IAmDriverActivity
	 */
	public static IAmDriverActivity getInstance(){
		return instance;
	}
	
	protected void onResume() {
		super.onResume();
		// Reports the page to the Baidu statistics SDK; paired with StatService.onPause below.
		StatService.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * 刷新页面数据
	 */
	public void refresh(){
		// Passing 1 makes initData set pageNum to 1, so the reply clears and rebuilds the list
		// instead of appending; called after a successful cancel or delete.
		initData(1, pageSize);
	}
	
	/**
	 * 初始化View
	 */
	private void initView(){
		messagTextView = (TextView) findViewById(R.id.message);
		line_order_listview = (XListView) findViewById(R.id.line_order_listview);
		// Enables the footer load-more, which calls onLoadMore; pull-down calls onRefresh through
		// the listener set next.
		line_order_listview.setPullLoadEnable(true);
		line_order_listview.setXListViewListener(this);
		line_order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 and the footer after the last id are ignored, and the list position is
				// shifted down by one to index the id list. Row n of the data sits at list position n + 1.
				if(position != 0 && position <= itemClickCarpoolId.size()){
					Intent intent = new Intent(mContext, DriverOrderListActivity.class);
					if(itemClickCarpoolId.size() >= 1){
						// The id is passed as a String extra; for example, tapping list position 3
						// sends itemClickCarpoolId.get(2), the third route.
						intent.putExtra("carpoolId", itemClickCarpoolId.get(position - 1)+ "");
					}else if(itemClickCarpoolId.size() == 0){
						intent.putExtra("carpoolId", itemClickCarpoolId.get(position)+ "");
						
					}
					Log.e("", itemClickCarpoolId.get(position - 1)+ "");
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 初始化数据
	 * @param pageNum
	 * @param pageSize
	 */
	public void initData(int pageNum,int pageSize){
		// Stored before the request so the reply handler knows which page was asked for.
		this.pageNum = pageNum;
		LoginManager lm = new LoginManager(this);
		iuid = lm.getIuId();
		MyLanecarManager mm = new MyLanecarManager(this);
		// The dialog is closed by whichever handler branch receives the reply.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// The reply arrives as a Message on queryCarpoolByOwnnerIdHandler.
		mm.queryFirstPageOwnnerDetailByOwnnerID(iuid, pageNum, pageSize, queryCarpoolByOwnnerIdHandler);
	}
	
	
	/**
	 *停止刷新
	 */
	private void onLoad() {
		// Both are stopped whatever started the request, since a reply ends either a pull refresh
		// or a load-more.
		line_order_listview.stopRefresh();
		line_order_listview.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Reset first so the handler treats the reply as page 1 and rebuilds both lists.
		pageNum = 1;
		initData(pageNum, pageSize);
	}
	
	@Override
	public void onLoadMore() {
		// The page number is advanced before the request, so the handler sees pageNum > 1 and
		// appends; a failed request steps it back.
		pageNum++;
		initData(pageNum, pageSize);
	}
	
	/**
	 * 自定义适配器
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater myInflater;
		private JSONArray list;

		public ListAdapter(Context context,JSONArray list) {
			myInflater = LayoutInflater.from(context);
			this.list = list;
		}

		public int getCount() {
			// A null array counts as empty.
			return list == null ? 0 : list.length();
		}

		public Object getItem(int position) {
			Object item = null;
			try {
				// An out-of-range position gives null instead of throwing.
				item = list.get(position);
			} catch (JSONException e) {
			}

			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated and looked up once, then reused on recycled rows through the
			// ViewHolder stored as the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.l_line_order_item,
						null);
				holder.arrow_img = (ImageView) convertView.findViewById(R.id.arrow_img);//箭头
				holder.v_line = (ImageView) convertView.findViewById(R.id.v_line);//线
				holder.start_add_txt = (TextView) convertView
						.findViewById(R.id.start_add_txt);
				holder.end_add_txt = (TextView) convertView
						.findViewById(R.id.end_add_txt);
				holder.start_date_txt = (TextView) convertView
						.findViewById(R.id.start_date_txt);
				holder.start_time_txt = (TextView) convertView
						.findViewById(R.id.start_time_txt);
				holder.single_txt = (TextView) convertView
						.findViewById(R.id.single_txt);
				holder.workday_txt = (TextView) convertView
						.findViewById(R.id.workday_txt);
				holder.end_date_txt = (TextView) convertView
						.findViewById(R.id.end_date_txt);
				holder.end_time_txt = (TextView) convertView
						.findViewById(R.id.end_time_txt);
				holder.start_rl = (RelativeLayout) convertView
						.findViewById(R.id.start_rl);
				holder.end_rl = (RelativeLayout) convertView
						.findViewById(R.id.end_rl);
				holder.txt_1 = (TextView) convertView
						.findViewById(R.id.txt_1);
				holder.txt_2 = (TextView) convertView
						.findViewById(R.id.txt_2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A missing or mistyped field throws JSONException, which stops binding this row and
			// leaves the remaining views as the recycled row had them.
			try {
				holder.start_add_txt.setText(list
						.getJSONObject(position).getString("saddress"));
				holder.end_add_txt.setText(list
						.getJSONObject(position).getString("eaddress"));
				int isply = list
						.getJSONObject(position).getInt("isply");
				// isply 0 marks a round trip: both-way arrow, visible return section and a return
				// time from backtime; otherwise the return section is made INVISIBLE, so it keeps
				// its space.
				if (isply == 0) {
					holder.arrow_img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_both));
					holder.end_rl.setVisibility(View.VISIBLE);
					// Timestamps are read as epoch milliseconds and formatted in the device
					// locale, so the HH:mm pattern gives text such as 08:30.
					holder.end_time_txt.setText(new SimpleDateFormat("HH:mm",
							Locale.getDefault()).format(new Date(list.getJSONObject(position).getLong("backtime"))));
				} else {
					holder.arrow_img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
					holder.end_rl.setVisibility(View.INVISIBLE);
				}
				
				int cycle = list
						.getJSONObject(position).getInt("cycle");
				// cycle 0 shows repeating weekdays from workingdays via setDate; any other value
				// shows calendar dates from starttime and backtime.
				if (cycle == 0) {
					holder.start_date_txt.setText(setDate(list
					.getJSONObject(position).getString("workingdays")));
					if(isply == 0){
						holder.end_date_txt.setText(setDate(list
								.getJSONObject(position).getString("returnworkingdays")));
					}
					holder.single_txt.setVisibility(View.GONE);
					holder.workday_txt.setVisibility(View.VISIBLE);
				}else{
					holder.start_date_txt.setText(new SimpleDateFormat("yyyy-MM-dd",
							Locale.getDefault()).format(new Date(list.getJSONObject(position).getLong("starttime"))));
					if(isply == 0){
						holder.end_date_txt.setText(new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault()).format(new Date(list.getJSONObject(position).getLong("backtime"))));		
					}
					holder.single_txt.setVisibility(View.VISIBLE);
					holder.workday_txt.setVisibility(View.GONE);
				}
				
				holder.start_time_txt.setText(new SimpleDateFormat("HH:mm",
						Locale.getDefault()).format(new Date(list.getJSONObject(position).getLong("starttime"))));
				// state 0 offers modify and cancel; states 1 and 2 both show a greyed,
				// non-clickable cancelled label and a delete action.
				final int state = list
						.getJSONObject(position).getInt("state");
				if (state == 0) {
					holder.txt_1.setText("修改线路");
					holder.txt_1.setClickable(true);
					holder.txt_2.setText("取消线路");
					holder.txt_2.setClickable(true);
					holder.txt_1.setTextColor(getResources().getColor(R.color.top_text_green));
					holder.txt_2.setTextColor(getResources().getColor(R.color.top_text_green));
				}
				if (state == 1) {
					holder.txt_1.setText("已取消");
					holder.txt_1.setClickable(false);
					holder.txt_2.setText("删除");
					holder.txt_2.setClickable(true);
					holder.txt_1.setTextColor(getResources().getColor(R.color.gray));
					holder.txt_2.setTextColor(getResources().getColor(R.color.top_text_green));
				}
				if(state == 2){
					holder.txt_1.setText("已取消");
					holder.txt_1.setClickable(false);
					holder.txt_2.setText("删除");
					holder.txt_2.setClickable(true);
					holder.txt_1.setTextColor(getResources().getColor(R.color.gray));
					holder.txt_2.setTextColor(getResources().getColor(R.color.top_text_green));
				}
				
				carpoolId = list
						.getJSONObject(position).getInt("id");
				
				Log.e(position + "", itemClickCarpoolId + "=======================" + carpoolId);
				
				// Listeners are set on every bind, replacing those from the row's earlier
				// position, so each captures this row's position and state.
				holder.txt_1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(state == 0){
							Intent intent = new Intent(mContext,ModifyLineActivity.class);
							// Unlike the row tap, this sends the id as an Integer extra, indexed
							// by adapter position because the id list mirrors the adapter array.
							intent.putExtra("carpoolId", itemClickCarpoolId.get(position));
							startActivity(intent);
						}
					}
				});
				
				holder.txt_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both actions reply to handler, which reloads page 1 on success.
						MyLanecarManager mm = new MyLanecarManager(mContext);
						if(state == 0){
							showNetDialog(R.string.tips_str, R.string.net_work_request_str);
							mm.canelCarpool(itemClickCarpoolId.get(position), handler);
						}
						if(state == 1||state == 2){
							showNetDialog(R.string.tips_str, R.string.net_work_request_str);
							mm.deleteCarpool(itemClickCarpoolId.get(position),handler);
						}
					}	
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
		public class ViewHolder {
			public TextView start_add_txt;
			public TextView end_add_txt;
			public TextView start_date_txt;
			public TextView start_time_txt;
			public TextView single_txt;
			public TextView workday_txt;
			public TextView end_date_txt;
			public TextView end_time_txt;
			public RelativeLayout start_rl;
			public RelativeLayout end_rl;
			public ImageView arrow_img;
			public ImageView v_line;
			public TextView txt_1;
			public TextView txt_2;
		}

	}
	
	/**
	 * Turns a string of weekday digits into 周 followed by day names joined by 、, then drops the
	 * trailing separator. The output follows Monday to Sunday whatever the input order, and
	 * repeated digits appear once, so "531" gives 周一、三、五. With no digit from 1 to 7 only 周 is
	 * built, and the substring returns an empty string.
	 */
	private String setDate(String s){
		String str = "周";
		if(s.contains("1")){
			str += "一、";
		}
		if(s.contains("2")){
			str += "二、";
		}
		if(s.contains("3")){
			str += "三、";
		}
		if(s.contains("4")){
			str += "四、";
		}
		if(s.contains("5")){
			str += "五、";
		}
		if(s.contains("6")){
			str += "六、";
		}
		if(s.contains("7")){
			str += "日、";
		}
		return str.substring(0, str.length() - 1);
	}
	
	/**
	 * @Title: clear 
	 * @Description:  清空列表数据
	 * void
	 */
	public void clear(){
		// Both a new array and a new adapter are needed because the old adapter still holds the
		// old array.
		orginList = new JSONArray();//保存原始数据
		adapter = new ListAdapter(mContext,orginList);
		line_order_listview.setAdapter(adapter);
	}
	
	/**
	 * 删除线路结果
	 */
	@SuppressLint("HandlerLeak") 
	private Handler deleteCarpoolHandler = new Handler() {
		// Parses the reply into a Map with Jackson; code 000000 toasts success and reloads page 1,
		// any other code toasts the server's msg, and what values 310 and 311 both show a network
		// error.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			onLoad();
			int id = msg.what;
			Object object = msg.obj;
			switch (id) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue(
							(String) object, Map.class);
					if (map != null) {
						if (map.get("code") != null) {
							String code = map.get("code").toString();
							String msgString = map.get("msg").toString();
							if ("000000".equals(code)) {
								MsgTools.toast(mContext, "删除成功", Toast.LENGTH_SHORT);
								refresh();
							} else {
								MsgTools.toast(mContext, msgString, Toast.LENGTH_SHORT);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(IAmDriverActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(IAmDriverActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}

		};
	};
	
	/**
	 * 车主信息
	 */
	@SuppressLint("HandlerLeak") 
	private Handler queryCarpoolByOwnnerIdHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			// The dialog and the refresh and load-more indicators are stopped before any outcome
			// is handled.
			onLoad();
			int id = msg.what;
			Object object = msg.obj;
			switch (id) {
			case 300:
				try {
					if(pageNum == 1){
						// Emptied on page 1 so the loop below rebuilds it from the first row.
						itemClickCarpoolId.clear();
					}
					JSONObject jsonObject = new JSONObject((String) object);
					if (jsonObject != null) {
						if (jsonObject.get("code") != null) {
							String code = jsonObject.get("code").toString();
							String msgString = jsonObject.get("msg").toString();
							if ("000000".equals(code)) {
								JSONObject jsonObject2 = jsonObject.getJSONObject("response");
								JSONArray array = jsonObject2.getJSONArray("list");
								// The empty-data message appears only when the first page is
								// empty; an empty later page keeps the existing rows and hides the
								// message.
								if(array.length() == 0&&pageNum == 1){
									messagTextView.setVisibility(View.VISIBLE);
								}else{
									messagTextView.setVisibility(View.GONE);
								}
								if(pageNum == 1){
									orginList = new JSONArray();
								}
								// Each row goes into both lists in the same iteration, which keeps
								// their indices aligned.
								for (int i = 0; i < array.length(); i++) {
									orginList.put(array.get(i));
									itemClickCarpoolId.add(array.getJSONObject(i).getInt("id"));
								}
								// The server's page number replaces the requested one and decides
								// below whether the adapter is replaced or only notified.
								pageNum = jsonObject2.getInt("pageNum");
								pageSize = jsonObject2.getInt("pageSize");
								if(pageNum == 1)
								{
									// A new array was created above and the old adapter still
									// points at the previous one, so a fresh adapter is set.
									adapter = new ListAdapter(mContext, orginList);
									line_order_listview.setAdapter(adapter);
								}
								else{
									adapter.notifyDataSetChanged();
								}
								
							} else {
								MsgTools.toast(mContext, msgString, Toast.LENGTH_SHORT);
								// A failed load-more steps pageNum back so the next load-more asks
								// for the same page again, and page 1 is never decremented; a
								// failed request for page 3 leaves pageNum at 2.
								if(pageNum > 1){
									pageNum--;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 310 and 311 are both shown as network errors and roll back pageNum in the same way
			// as a rejected code.
			case 310:
				MsgTools.toast(IAmDriverActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				if(pageNum > 1){
					pageNum--;
				}
				break;
			case 311:
				MsgTools.toast(IAmDriverActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				if(pageNum > 1){
					pageNum--;
				}
				break;
			default:
				break;
			}

		};
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Handles the cancel and delete replies from the row buttons; unlike the query handler it
		// leaves the list's refresh and load-more indicators alone.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int id = msg.what;
			Object object = msg.obj;
			switch (id) {
			case 300:

				try {
					JSONObject jsonObject = new JSONObject(
							(String) object);
					if (jsonObject != null) {
						if (jsonObject.get("code") != null) {
							String code = jsonObject.getString("code");
							String msgString = jsonObject.getString("msg");
							if ("000000".equals(code)) {
								MsgTools.toast(mContext, "操作成功", Toast.LENGTH_SHORT);
								// On success page 1 is reloaded so the rows reflect the server's
								// new state.
								refresh();
							} else {
								MsgTools.toast(mContext, msgString, Toast.LENGTH_SHORT);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(IAmDriverActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(IAmDriverActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}

		};
	};
	
}
