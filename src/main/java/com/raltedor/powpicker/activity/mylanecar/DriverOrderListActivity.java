/*
 * Shows the passenger orders for one carpool and reloads them on every resume. onResume calls
 * initData, which swaps in empty lists and sends the detail request through MyLanecarManager.
 * sHandler parses the reply into six parallel lists indexed by group position, then binds or
 * refreshes the ExpandableListAdapter. Each order becomes its own group with one child, so
 * groupList, childList, startAddress, endAddress, startTime and backTime grow together. Agree,
 * reject and cancel taps in a child row report to handler, which reloads the list through initData
 * on success.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class DriverOrderListActivity extends BaseActivity {
	ExpandableListAdapter adapter;
	Context mContext;
	String iuid = "";
	private ExpandableListView listView;
	private TextView messaTextView,lineDetailButton;
	/**
	 * Parallel lists: entry i of each list describes group i, and the adapter reads all six at the
	 * same group position, so they must stay the same length.
	 */
	private List<String> groupList = new ArrayList<String>();
	private List<List<Map<String, Object>>> childList = new ArrayList<List<Map<String, Object>>>();
	private List<String> startAddress = new ArrayList<String>();
	private List<String> endAddress = new ArrayList<String>();
	private List<String> startTime = new ArrayList<String>();
	private List<String> backTime = new ArrayList<String>();
	private String orderId;
	private String carpoolId;
	/**
	 * pageNum and pageSize are only passed on to the manager request, on every resume and after
	 * each successful action.
	 */
	private int pageNum = 1;
	private int pageSize = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_driver_order_list);
		mContext = this;
		initView();
	}

	/**
	 * Sets the title, hides the group expand indicator and shows the top-right button as the
	 * line-detail entry. That button gets its click listener in initData, after carpoolId has been
	 * read.
	 */
	private void initView() {
		showTop("订单列表");
		messaTextView=(TextView)findViewById(R.id.message);
		listView = (ExpandableListView) findViewById(R.id.list);
		listView.setGroupIndicator(null);
		lineDetailButton=(TextView)findViewById(R.id.top_confirm_btn);
		lineDetailButton.setVisibility(View.VISIBLE);
		lineDetailButton.setText("线路详情");
	}

	/**
	 * Fetches the order list for the carpool passed in the intent. Each call swaps in fresh lists
	 * rather than clearing the old ones; the adapter reads the fields on every call, so it picks
	 * up the new instances, and is notified at once so the list view sees the changed count.
	 */
	private void initData(int pageNum, int pageSize) {
		// Read again on each load, so the request and the line-detail button both use the carpool
		// id from the current intent.
		carpoolId=getIntent().getStringExtra("carpoolId");
		groupList = new ArrayList<String>();
		childList = new ArrayList<List<Map<String, Object>>>();
		startAddress = new ArrayList<String>();
		endAddress = new ArrayList<String>();
		startTime = new ArrayList<String>();
		backTime = new ArrayList<String>();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		MyLanecarManager mm = new MyLanecarManager(mContext);
		// The dialog opened here is closed as the first step of sHandler for any message it
		// receives, including network errors.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		mm.appQuerySecondPageOwnnerDetailByOwnnerID(carpoolId, pageNum,
				pageSize, sHandler);
		// A new listener replaces the previous one on each load; it passes the same carpoolId on
		// to LineDetailActivity.
		lineDetailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in=new Intent(mContext,LineDetailActivity.class);
				in.putExtra("carpoolId", carpoolId);
				startActivity(in);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler sHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(
							(String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("000000".equals(code)) {
							Map<String, Object> info = (Map<String, Object>) map
									.get("response");
							String goTime = new SimpleDateFormat("HH:mm",
									Locale.getDefault())
									.format(new Date(Long.parseLong(info.get(
											"gotime").toString())));
							String endTime = "";
							if (info.get("backtime") != null
									&& !info.get("backtime").equals("")) {
								endTime = new SimpleDateFormat("HH:mm",
										Locale.getDefault())
										.format(new Date(Long.parseLong(Util
												.stringProtect(info.get(
														"backtime").toString()))));
							}
							// City and address are joined with no separator, so city "A" and
							// address "B" display as "AB".
							String saddress = info.get("scityname").toString()+info.get("saddress").toString();
							String eaddress = Util.stringProtect(info.get("ecityname"))+Util.stringProtect(info.get("eaddress").toString());
							// children maps each key to a list of orders, and that key becomes the
							// group label for every order listed under it.
							Map<String, Object> orderDate = (Map<String, Object>) info
									.get("children");
							// The empty-list message appears only when the children map has no
							// keys at all.
							if (orderDate.size() == 0) {
								messaTextView.setVisibility(View.VISIBLE);
							} else {
								messaTextView.setVisibility(View.GONE);
							}
							Iterator<?> it = orderDate.keySet().iterator();
							while (it.hasNext()) {
								String key = it.next().toString();
								List<Map<String, Object>> gList = (List<Map<String, Object>>) orderDate
										.get(key);
								// One group per order: a key with three orders yields three groups
								// with the same label, each holding a one-element child list.
								for (int i = 0; i < gList.size(); i++) {
										groupList.add(key);
										List<Map<String, Object>> cList = new ArrayList<Map<String, Object>>();
										cList.add((Map<String, Object>) gList
												.get(i));
										childList.add(cList);
										// splytype "1" keeps the outbound direction. Any other
										// value swaps both addresses and times, so the row starts
										// at eaddress with endTime as its start time, which is ""
										// when the reply had no backtime.
										if(gList.get(i).get("splytype").toString().equals("1")){
											startAddress.add(saddress);
											endAddress.add(eaddress);
											startTime.add(goTime);
											backTime.add(endTime);
										} else {
											startAddress.add(eaddress);
											endAddress.add(saddress);
											startTime.add(endTime);
											backTime.add(goTime);
										}	
								}
							}
							setListView();
						}

					}
				} catch (Exception e) {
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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					JSONObject jsonObject = new JSONObject((String) object);
					if (jsonObject != null && jsonObject.get("code") != null) {
						String code = jsonObject.getString("code");
						String msgStr = jsonObject.getString("msg");
						if ("000000".equals(code)) {
							initData(pageNum, pageSize);
						} else {
							MsgTools.toast(mContext, msgStr,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(DriverOrderListActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(DriverOrderListActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The list has no adapter only on the first load, so the adapter is created once and later
	 * loads only notify it. Because initData swaps the list instances, the adapter must read the
	 * activity fields rather than keep its own copies.
	 */
	private void setListView() {

		if (listView.getAdapter() == null) {
			adapter = new ExpandableListAdapter(mContext);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// Looks up the tapped child's id in childList and opens DriverOrderDetailActivity with it.
		// Returning false leaves the click unconsumed.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				orderId = childList.get(groupPosition).get(childPosition)
						.get("id").toString();
				Log.e("订单ID", orderId);
				Intent intent = new Intent(mContext,
						DriverOrderDetailActivity.class);
				intent.putExtra("orderId", orderId);
				startActivity(intent);
				return false;
			}
		});
	}

	/**
	 * Reads the activity's lists on every call instead of holding references, so it always sees
	 * the instances most recently assigned by initData. Group and child ids are their positions.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater myInflater;

		public ExpandableListAdapter(Context c) {
			myInflater = LayoutInflater.from(c);
		}

		public int getGroupCount() {
			return groupList == null ? 0 : groupList.size();
		}

		/**
		 * With the data built in sHandler this is 1 for every group.
		 */
		public int getChildrenCount(int groupPosition) {
			return childList.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public class GroupHolder {
			public TextView start_time_value;
			public TextView uncomplete_value;
			public TextView orderlist_start_position;
			public TextView orderlist_end_position;
		}

		public class ChildHolder {
			public TextView nickname_valve;
			public TextView mobile_valve;
			public TextView txt_1;
			public TextView txt_2;
			public ImageView divider;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Uses the holder pattern: the views are looked up once per inflated row and reused via
		 * the tag. The group text, start and end addresses all come from the parallel lists at
		 * groupPosition.
		 */
		public View getGroupView(final int groupPosition,
				boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = myInflater.inflate(
						R.layout.l_driver_order_group, null);
				holder.start_time_value = (TextView) convertView
						.findViewById(R.id.start_time_value);
				holder.uncomplete_value = (TextView) convertView
						.findViewById(R.id.seat_NO_value);
				holder.orderlist_start_position = (TextView) convertView
						.findViewById(R.id.orderlist_start_position);
				holder.orderlist_end_position = (TextView) convertView
						.findViewById(R.id.orderlist_end_position);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// For example, key K, start time 08:30 and one child give "K  08:30 出发  1(".
			String startTimeStr = groupList.get(groupPosition) + "  "
					+ startTime.get(groupPosition) + " 出发  "
					+ childList.get(groupPosition).size() + "(";
			holder.start_time_value.setText(startTimeStr);
			// Shows how many of the group's children have status 1, as counted by orderNumber.
			holder.uncomplete_value.setText(orderNumber(groupPosition,
					childList) + "");
			holder.orderlist_start_position.setText(startAddress
					.get(groupPosition));
			holder.orderlist_end_position.setText(endAddress.get(groupPosition));
			return convertView;
		}

		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = myInflater.inflate(
						R.layout.l_driver_order_child, null);
				holder.nickname_valve = (TextView) convertView
						.findViewById(R.id.nickname_valve);
				holder.mobile_valve = (TextView) convertView
						.findViewById(R.id.mobile_valve);
				holder.txt_1 = (TextView) convertView.findViewById(R.id.txt_1);
				holder.txt_2 = (TextView) convertView.findViewById(R.id.txt_2);
				holder.divider = (ImageView) convertView
						.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			// A missing nickname or mobile shows as empty. A missing or non-Integer status skips the
			// rest of the binding, and the recycled view then keeps whatever state it had before.
			try {
				holder.nickname_valve.setText(Util.stringProtect(childList.get(groupPosition)
						.get(childPosition).get("nick")));
				holder.mobile_valve.setText(Util.stringProtect(childList.get(groupPosition)
						.get(childPosition).get("passenerMobile")));
				// The cast needs an Integer. Jackson's untyped Map binding yields Integer for JSON
				// whole numbers that fit in an int.
				int status = (Integer) childList.get(groupPosition).get(
						childPosition).get("status");
				// Status picks which of txt_1 and txt_2 are visible and clickable, and their text
				// and colour. Unlisted values hit default and leave the recycled view's previous
				// appearance.
				switch (status) {
				case 0:// 等待乘客付款
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setClickable(true);
					holder.txt_2.setText("等待乘客付款（15分钟自动关闭）");
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.divider.setVisibility(View.GONE);
					break;
				case 1:// 待同意
					holder.txt_1.setText("同意");
					holder.txt_1.setVisibility(View.VISIBLE);
					holder.txt_1.setClickable(true);
					holder.txt_1.setTextColor(getResources().getColor(
							R.color.top_text_green));
					holder.txt_2.setClickable(true);
					holder.txt_2.setText("拒绝");
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.top_text_green));
					holder.divider.setVisibility(View.VISIBLE);
					break;
				case 2:// 已同意
					holder.txt_1.setText("已同意");
					holder.txt_1.setVisibility(View.VISIBLE);
					holder.txt_1.setClickable(false);
					holder.txt_1.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.txt_2.setText("取消");
					holder.txt_2.setClickable(true);
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.top_text_green));
					holder.divider.setVisibility(View.VISIBLE);
					break;
				case 3:// 已完成
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setText("拼车完成");
					holder.txt_2.setClickable(false);
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.divider.setVisibility(View.GONE);
					break;
				case 4://付款超时
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setText("付款超时关闭");
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.txt_2.setClickable(false);
					holder.divider.setVisibility(View.GONE);
					break;
				case 5://已拒绝
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setText("已拒绝");
					holder.txt_2.setClickable(false);
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.divider.setVisibility(View.GONE);
					break;
				case 6://超时未确认
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setClickable(true);
					holder.txt_2.setText("确认超时");
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.divider.setVisibility(View.GONE);
					break;
				case 8://已取消
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setClickable(true);
					holder.txt_2.setText("已取消");
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.divider.setVisibility(View.GONE);
					break;
				case 7:
				case 9://乘客已取消
				case 10:
					holder.txt_1.setVisibility(View.GONE);
					holder.txt_2.setClickable(true);
					holder.txt_2.setText("乘客已取消");
					holder.txt_2.setTextColor(getResources().getColor(
							R.color.light_gray));
					holder.divider.setVisibility(View.GONE);
					break;
				default:
					break;
				}

				// Final copy captured by both listeners. Both are set again on every bind, so a
				// recycled view never keeps an earlier row's listener, unless binding threw before
				// this point.
				final int status1 = status;
				holder.txt_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (status1 == 1) {
							MyLanecarManager mm=new MyLanecarManager(mContext);
							String orderId = childList.get(groupPosition)
									.get(childPosition).get("id").toString();
							// 1 asks to agree; the reject call on txt_2 passes 0. Both results go
							// to handler, which reloads on success.
							mm.agreeOrRejectOrder(orderId, 1, "", handler);
						}
					}
				});
				holder.txt_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyLanecarManager mm=new MyLanecarManager(mContext);
						if (status1 == 1) {
							String orderId = childList.get(groupPosition)
									.get(childPosition).get("id").toString();
							mm.agreeOrRejectOrder(orderId, 0, "", handler);
						}
						// An agreed order (status 2) is cancelled with a one-element id list. For
						// any other status, txt_2 taps send nothing.
						if (status1 == 2) {
							String orderId = childList.get(groupPosition)
									.get(childPosition).get("id").toString();
							List<String> orderIds = new ArrayList<String>();
							orderIds.add(orderId);
							mm.cancelOrder(orderIds, 0, "", handler);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData(pageNum, pageSize);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Starts from the child count and subtracts one for each child whose status is not 1. A child
	 * with no status key is still counted. For statuses 1, 2 and none, 3 - 1 gives 2.
	 */
	public int orderNumber(int position,
			List<List<Map<String, Object>>> list) {
		int number = 0;
		int length = list.get(position).size();
		number = length;
		// i advances only after a child is checked without error. A non-Integer status throws, and
		// break stops the loop instead of retrying the same index forever, returning the count so
		// far.
		for (int i = 0; i < length;) {
			try {
				Map<String, Object> jo = list.get(position).get(i);
				Iterator<?> keys = jo.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					if (key.equals("status")) {
						if (((Integer) jo.get(key)).intValue() != 1) {
							number--;
						}
					}
				}
				i++;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return number;
	}

}
