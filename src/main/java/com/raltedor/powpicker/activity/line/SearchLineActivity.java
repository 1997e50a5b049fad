/*
 * Runs the route search screen: the user picks a start and an end place, swaps them, or reuses a
 * past query, then sends a search. Two input screens return each place through onActivityResult,
 * which fills the shared startLocation and endLocation objects and their labels. The search button
 * saves the pair into QueryHistoryDAO and then calls search(), which builds searchMap and hands it
 * to LineManager.carpoolSearch. The reply comes back as a message to carpoolSearchHandler, which
 * opens SearchLineResultActivity with the results. The history list qhList is shared with
 * SearchHistoryAdapter, and its rows can refill both places or delete a stored query.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.dao.QueryHistoryDAO;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.model.QueryHistory;
import com.raltedor.powpicker.model.SearchHistory;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class SearchLineActivity extends BaseActivity {
	/**
	 * Sent as pageNum and pageSize; nothing in this class changes them, so each search asks for
	 * page one with ten per page.
	 */
	String pageIndex = "1";
	String pageSize = "10";
	private Context mContext;
	private TextView endLocationTView;
	private TextView startLocationTView;
	private TextView topSearchTView;
	private ImageView exchangeIView;
	private ListView listView;
	/**
	 * The adapter reads this list directly, so every reload below refills the same object and then
	 * calls notifyDataSetChanged.
	 */
	private ArrayList<QueryHistory> qhList;
	private QueryHistory queryHistory = new QueryHistory();
	private SearchHistory startLocation = new SearchHistory();
	private SearchHistory endLocation = new SearchHistory();
	/**
	 * Filled by search() and read again by the handler when the reply arrives, so the result
	 * screen gets the parameters of the last request.
	 */
	Map<String,Object> searchMap = new HashMap<String,Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_search_line);
		showTop("查询线路");
		mContext = this;
	    QueryHistoryDAO qDao = new QueryHistoryDAO();
		qhList = (ArrayList<QueryHistory>) qDao.query();
		Collections.reverse(qhList);
		qDao.close();

		// initView creates shAdapter, which onResume needs; onCreate always runs before onResume,
		// so the adapter exists by then.
		initView();

	}

	@Override
	protected void onResume(){
		super.onResume();
	    QueryHistoryDAO qDao = new QueryHistoryDAO();
		// Clears and refills the existing list instead of assigning a new one, because the adapter
		// keeps reading qhList.
		qhList.clear();
		qhList.addAll(qDao.query());
		Collections.reverse(qhList);
		qDao.close();
		shAdapter.notifyDataSetChanged();
	    // Paired with StatService.onPause below so the statistics library sees each visit to this
	    // screen.
	    StatService.onResume(this);
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}
	
	private void initView() {
		startLocationTView = (TextView) findViewById(R.id.start_add_value);
		// Each clickable view uses this activity as its listener, so onClick below dispatches by
		// view id.
		startLocationTView.setOnClickListener(this);
		endLocationTView = (TextView) findViewById(R.id.end_add_value);
		endLocationTView.setOnClickListener(this);
		exchangeIView = (ImageView) findViewById(R.id.search_line_exchange);
		exchangeIView.setOnClickListener(this);
		topSearchTView = (TextView) findViewById(R.id.top_confirm_btn);
		topSearchTView.setText("搜索");
		topSearchTView.setVisibility(View.VISIBLE);
		topSearchTView.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.search_line_history_listview);
		shAdapter = new SearchHistoryAdapter(this);  
        listView.setAdapter(shAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.start_add_value:
			intent.setClass(this, StartInputActivity.class);
			intent.setAction("ACTION_SEARCH_START");
			// Both input screens use request code 8; onActivityResult tells them apart by result
			// code, 99 for start and 100 for end.
			startActivityForResult(intent, 8);
			break;
		case R.id.end_add_value:
			intent.setClass(this, EndInputActivity.class);
			intent.setAction("ACTION_SEARCH_END");
			startActivityForResult(intent, 8);
			break;
		case R.id.search_line_exchange:
			// Swaps the objects and the label texts together so each label keeps showing the place
			// that will be searched from or to.
			SearchHistory temp = new SearchHistory();
			temp = startLocation;
			startLocation = endLocation;
			endLocation = temp;
			String tempString = startLocationTView.getText().toString();
			startLocationTView.setText(endLocationTView.getText().toString());
			endLocationTView.setText(tempString);
			break;
		case R.id.top_confirm_btn:
			// History is saved only when both places have an address and a latitude; search()
			// below still runs either way and applies its own check.
			if (startLocation != null
			        && !Util.isStringEmpty(startLocation.getAddress())
			        && !Util.isStringEmpty(startLocation.getLatitude())
					&& endLocation != null
					&& !Util.isStringEmpty(endLocation.getAddress())
					&& !Util.isStringEmpty(endLocation.getLatitude())) {
				queryHistory.setStartAddress(startLocation.getAddress());
				queryHistory.setStartCity(startLocation.getCity());
				queryHistory.setStartProvince(startLocation.getProvince());
				queryHistory.setStartLatitude(startLocation.getLatitude());
				queryHistory.setStartLongitude(startLocation.getLongitude());
				queryHistory.setStartCityId(startLocation.getCityId());
				queryHistory.setEndAddress(endLocation.getAddress());
				queryHistory.setEndProvince(endLocation.getProvince());
				queryHistory.setEndCity(endLocation.getCity());
				queryHistory.setEndLatitude(endLocation.getLatitude());
				queryHistory.setEndLongitude(endLocation.getLongitude());
				queryHistory.setEndCityId(endLocation.getCityId());
			    QueryHistoryDAO qDao = new QueryHistoryDAO();
			    // Duplicates are detected by the start and end address pair, so the same route in
			    // reverse is stored as a separate entry.
			    if(!qDao.isExist(queryHistory.getStartAddress(), queryHistory.getEndAddress())){
				    qDao.insert(queryHistory);
				}
			    qhList.clear();
			    qhList.addAll(qDao.query());
				Collections.reverse(qhList);
				shAdapter.notifyDataSetChanged();
			    qDao.close();
			}
			search();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result 99 fills the start place. If the address is empty, the label shows the city, but
		// the stored address stays empty. For example, address "" with a city set shows the city,
		// yet the search button will not save history for that start.
		if (requestCode == 8 && resultCode == 99) {
		    String address=data.getExtras().getString("address");
		    if(Util.isStringEmpty(address)){
		    	startLocationTView.setText(data.getExtras().getString("city"));
		    }else{
		    	startLocationTView.setText(data.getExtras().getString("address"));
		    }
			startLocation.setAddress(data.getExtras().getString("address"));
			startLocation.setProvince(data.getExtras().getString("province"));
			startLocation.setCity(data.getExtras().getString("city"));
			startLocation.setLatitude(data.getExtras().getString("latitude"));
			startLocation.setLongitude(data.getExtras().getString("longitude"));
			startLocation.setCityId(data.getExtras().getString("cityId"));
		}
		// Result 100 fills the end place the same way as the start case above.
		if (requestCode == 8 && resultCode == 100) {
		    String address=data.getExtras().getString("address");
		    if(Util.isStringEmpty(address)){
		    	endLocationTView.setText(data.getExtras().getString("city"));
		    }else{
		    	endLocationTView.setText(data.getExtras().getString("address"));
		    }
			endLocation.setAddress(data.getExtras().getString("address"));
			endLocation.setProvince(data.getExtras().getString("province"));
			endLocation.setCity(data.getExtras().getString("city"));
			endLocation.setLatitude(data.getExtras().getString("latitude"));
			endLocation.setLongitude(data.getExtras().getString("longitude"));
			endLocation.setCityId(data.getExtras().getString("cityId"));
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler carpoolSearchHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The network dialog opened in search() is closed first, whatever the message code.
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			// Code 300 carries the reply body as a JSON string, which Jackson reads into a map.
			// The code "000000" takes the result path; any other code shows the reply's msg text.
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue((String) object,
							Map.class);
					if (null != map && map.get("code") != null) {
						String code = (map.get("code")).toString();
						// msg is read before code is compared; if it is missing, toString throws,
						// the catch below prints the trace, and nothing is shown.
						String msgStr = (map.get("msg")).toString();
						if ("000000".equals(code)) {
							Map<String, Object> result = (Map<String, Object>) map
									.get("response");

							@SuppressWarnings("unchecked")

							List<Object> list = (List<Object>) result
									.get("list");
							// A non-empty list is passed with searchMap as Serializable extras; an
							// empty list only shows a toast.
							if (!list.isEmpty()) {
								Intent intent = new Intent(mContext,
										SearchLineResultActivity.class);
								intent.putExtra("list", (Serializable) list);
								intent.putExtra("searchMap",(Serializable)searchMap);
								startActivity(intent);
							} else {
								MsgTools.toast(mContext, "无相关的线路信息",
										Toast.LENGTH_SHORT);
							}
						} else {
							MsgTools.toast(mContext, msgStr,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Codes 310 and 311 both end in the same network error toast.
			case 310:
				MsgTools.toast(SearchLineActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(SearchLineActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
	
	protected void search() {
		LineManager lm = new LineManager(this);
        // The toast appears only when neither place has a city id; one place with a city id is
        // enough to send a search.
        if((startLocation==null||startLocation.getCityId()==null)&&(endLocation==null||endLocation.getCityId()==null)){
            MsgTools.toast(mContext, "请至少输入一个起止地点", Toast.LENGTH_SHORT);
        }else{
            // Each search starts from an empty map, so no value of an earlier search is sent.
            searchMap.clear();
            try {
            	// carpoolType is 1 only when the two city ids differ and each end that has a
            	// latitude has a city id on the other end; otherwise it is 0, so two ends in the
            	// same city always give 0. If this throws, no carpoolType is sent.
            	if(!Util.stringProtect(startLocation.getCityId()).equals(Util.stringProtect(endLocation.getCityId()))&&
            	        (Util.isStringEmpty(startLocation.getLatitude())||!Util.isStringEmpty(endLocation.getCityId()))&&
            	        (Util.isStringEmpty(endLocation.getLatitude())||!Util.isStringEmpty(startLocation.getCityId()))){
        	           searchMap.put("carpoolType",1);
        	        } else{
            	        searchMap.put("carpoolType",0);
            	    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An end whose coordinate or city is empty sends no such key.
            if(!Util.isStringEmpty(startLocation.getLatitude())){
               searchMap.put("startLat", startLocation.getLatitude());
            }
            if(!Util.isStringEmpty(startLocation.getLongitude())){
               searchMap.put("startLon", startLocation.getLongitude());
            }
            if(!Util.isStringEmpty(endLocation.getLatitude())){
               searchMap.put("endLat", endLocation.getLatitude());
            }
            if(!Util.isStringEmpty(endLocation.getLongitude())){
               searchMap.put("endLon", endLocation.getLongitude());
            }
            searchMap.put("pageNum",pageIndex);
            searchMap.put("pageSize",pageSize);
            
            if(!Util.isStringEmpty(startLocation.getCityId())){
               // The city id gets "00" appended before sending, so "3301" is sent as "330100"; the
               // same rule applies to endCity.
               searchMap.put("startCity", startLocation.getCityId()+"00");
            }
            if(!Util.isStringEmpty(endLocation.getCityId())){
               searchMap.put("endCity",endLocation.getCityId()+"00");
            }
            // The dialog stays up until carpoolSearchHandler closes it when the reply message
            // arrives.
            showNetDialog(R.string.tips_str, R.string.net_work_request_str);
            lm.carpoolSearch(searchMap, carpoolSearchHandler);
        }
	}
	/**
	 * Assigned in initView and used by onResume and by the row listeners.
	 */
	SearchHistoryAdapter shAdapter;
	public class SearchHistoryAdapter extends BaseAdapter {  
	    private LayoutInflater mInflater;  
	  
	    public SearchHistoryAdapter(Context context) {  
	        this.mInflater = LayoutInflater.from(context);  
	    }  
	  
	    // shows at most ten history entries
	    public int getCount() {    
	    	// For example, 15 stored queries give 10 rows, while 3 give 3 rows.
	    	return qhList.size()>9?10:qhList.size();  
	    }  
	  
	    public Object getItem(int position) {  
	        return qhList.get(position);  
	    }  
	  
	    public long getItemId(int position) {  
	        return position;  
	    }  
	  
	    public View getView(final int position, View convertView, ViewGroup parent) {  
	        ViewHolder holder;  
	        // Rows are recycled; a new row inflates the layout and caches its views in a
	        // ViewHolder tag, and a reused row takes them back from the tag.
	        if (convertView == null) {  
	            holder = new ViewHolder();    
	            convertView = mInflater.inflate(R.layout.l_history_item, null);
	            holder.history = (TextView)convertView.findViewById(R.id.history_text);
	            holder.delete = (ImageView)convertView.findViewById(R.id.history_delete);
	            holder.rl = (RelativeLayout)convertView.findViewById(R.id.rl);
	            convertView.setTag(holder);  
	        } else {  
	            holder = (ViewHolder) convertView.getTag();  
	        }
	        // Listeners are set again on every bind, so a recycled row always acts on its current
	        // position.
	        final int index = position;  
	        holder.history.setText(qhList.get(position).getStartAddress()+" - "+qhList.get(position).getEndAddress());
	        holder.history.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
				    QueryHistoryDAO qDao = new QueryHistoryDAO();
					List<QueryHistory> allHistories = qDao.query();
					Collections.reverse(allHistories);
					// Reads the stored history again and reverses it the same way qhList is built,
					// so index picks the entry shown in this row.
					QueryHistory qh=allHistories.get(index);					
				    qDao.close();
				    
				    // Copies values into the existing place objects. Unlike onActivityResult, the
				    // labels get the address with no city fallback.
				    startLocation.setAddress(qh.getStartAddress());
		            startLocation.setProvince(qh.getStartProvince());
				    startLocation.setCity(qh.getStartCity());
					startLocation.setLatitude(qh.getStartLatitude());
					startLocation.setLongitude(qh.getStartLongitude());
					startLocation.setCityId(qh.getStartCityId());
					endLocation.setAddress(qh.getEndAddress());
					endLocation.setProvince(qh.getEndProvince());
					endLocation.setCity(qh.getEndCity());
					endLocation.setLatitude(qh.getEndLatitude());
					endLocation.setLongitude(qh.getEndLongitude());
					endLocation.setCityId(qh.getEndCityId());
					
					startLocationTView.setText(startLocation.getAddress());
					endLocationTView.setText(endLocation.getAddress());
				}
			});
	        holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
                 
				    QueryHistoryDAO qDao = new QueryHistoryDAO();
					List<QueryHistory> allHistories = qDao.query();
					// the list is displayed newest first
					Collections.reverse(allHistories);
					QueryHistory qh = allHistories.get(index);  
					// Deletes by the start and end address pair, so every stored entry with that
					// pair goes, not only this row.
					qDao.delete(qh.getStartAddress(), qh.getEndAddress());
					// Reloads and reverses qhList before notifyDataSetChanged, so the list order
					// again matches the index used by these listeners.
					qhList.clear();
					qhList.addAll(qDao.query());
					Collections.reverse(qhList);
				    qDao.close();
					shAdapter.notifyDataSetChanged();
					
				}
			});
	        return convertView;  
	    }  
	  
	    public class ViewHolder {  
	        public TextView history;  
	        public ImageView delete;  
	        public RelativeLayout rl;
	    }  
	} 
}
