/*
 * Lets the user pick a trip end point and hands it back to the calling activity as result 100,
 * with province, city, longitude, latitude, address and cityId extras. Province and city come from
 * the area wheel dialog through prepare. Typing an address sends Baidu suggestion requests, and
 * the filtered replies replace the history list. Tapping a suggestion geocodes it through
 * LineManager into the shared coordinate fields. Confirm then returns those fields, geocodes the
 * first suggestion when none was tapped, or in search mode returns only the area; saved history
 * rows can refill every field at once or be deleted.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.dao.SearchHistoryDAO;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.model.Callable;
import com.raltedor.powpicker.model.SearchHistory;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.util.UtilFilterLineResult;
import com.raltedor.powpicker.widget.WheelDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EndInputActivity extends BaseActivity implements Callable{

	private Context mContext;
	private String address,province,city,longitude,latitude,cityId;
	private EditText locationPC, locationAddress;
	private TextView historyTag,confirm;
	private ImageView image;
	SuggestionSearch suggestionSearch = null;
	/**
	 * Filtered suggestions now shown; null while the history list is shown, so confirm then skips
	 * the first-suggestion branch.
	 */
	List<SuggestionResult.SuggestionInfo> result = null;
	private ListView listView;
	LenovoAdapter lenovoAdapter = null;
	SearchHistoryAdapter searchHistoryAdapter = null;
	/**
	 * Loaded once in initData and reloaded in place after a delete; stays null if the query
	 * throws, which the adapter counts as zero rows.
	 */
	List<SearchHistory> searchHistories;
	/**
	 * Set when the launching intent's action is ACTION_SEARCH_END; then confirm can return an area
	 * without coordinates, and emptying the address keeps confirm visible.
	 */
	private boolean isSearch = false;
	/**
	 * True once a suggestion or history row was chosen, so confirm uses the stored fields instead
	 * of geocoding the first suggestion; cleared when the typed text moves away from address.
	 */
	private boolean isOntouchItem = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu SDK is initialized before the layout is inflated and before initData creates
		// the SuggestionSearch.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.l_input_location);
		mContext=this;
		initView();
		initData();
		
	}

	private void initData() {
		if("ACTION_SEARCH_END".equals(getIntent().getAction())){
			isSearch = true;
		}
		suggestionSearch = SuggestionSearch.newInstance();
		suggestionSearch.setOnGetSuggestionResultListener(suggestionSearchListener);
		searchHistoryAdapter = new SearchHistoryAdapter(mContext);
		try{
			SearchHistoryDAO db = new SearchHistoryDAO();
			searchHistories = db.query();
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// initView ran before this adapter existed, so it is attached here, after searchHistories
		// is loaded, since getCount reads that list.
		listView.setAdapter(searchHistoryAdapter);
	}

	private void initView() {
		showTop("终点选择");
		image = (ImageView) findViewById(R.id.im_location);
		image.setImageResource(R.drawable.end_img);
		locationPC = (EditText) findViewById(R.id.location_pc);
		locationPC.setOnClickListener(this);
		locationAddress = (EditText) findViewById(R.id.location_address);
		locationAddress.setOnClickListener(this);
		ETListen(locationAddress);
		historyTag = (TextView) findViewById(R.id.history_tag);
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(searchHistoryAdapter);
		confirm = (TextView) findViewById(R.id.top_confirm_btn);
		confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.location_pc) {
			// The dialog calls back prepare with the picked area.
			WheelDialog.showAreaDialog(this, this);
		}
		if(v.getId()==R.id.top_confirm_btn){//传回终点信息
			// If no suggestion was tapped, the first filtered suggestion is used.
			// getLLHandlerDefineEnd returns the result once it is geocoded. With no suggestions,
			// the chosen place is taken as it stands.
			if(!isOntouchItem&&result!=null&&!result.isEmpty()){
				if(result!=null&&!result.isEmpty()){
					city = result.get(0).city;
					address = result.get(0).key;
					LineManager lm = new LineManager(mContext);
					lm.getLL(city, address, getLLHandlerDefineEnd);
					Log.e("end---city:", city);
				}
			}else{
				// All five fields must be non-null and non-empty, while cityId is not checked; a
				// typed address that was never geocoded has null coordinates and falls through.
				if(province!=null&&city!=null&&longitude!=null&&latitude!=null&&address!=null
						&&province.length()>0&&city.length()>0&&longitude.length()>0&&latitude.length()>0&&address.length()>0){
					SearchHistoryDAO db = new SearchHistoryDAO();
					// History is keyed by address, so picking the same address again stores no
					// second row.
					if(!db.isExist(address)){
						SearchHistory sHistory = new SearchHistory();
						sHistory.setProvince(province);
						sHistory.setCity(city);
						sHistory.setLatitude(latitude);
						sHistory.setLongitude(longitude);
						sHistory.setAddress(address);
						sHistory.setCityId(cityId);
						db.insert(sHistory);
					}
					db.close();
					Intent intent = new Intent();
					intent.putExtra("province", province);
		    		intent.putExtra("city", city);
		    		intent.putExtra("longitude", longitude);
		    		intent.putExtra("latitude", latitude);
		    		intent.putExtra("address", address);
		    		intent.putExtra("cityId", cityId);
			    	// Every return path sets the same six extras under result code 100, so the
			    	// caller reads one shape.
			    	setResult(100, intent);
					suggestionSearch.destroy();
					finish();
				}else if(isSearch){
					Intent intent = new Intent();
					intent.putExtra("province", province);
		    		intent.putExtra("city", city);
		    		intent.putExtra("longitude", "");
		    		intent.putExtra("latitude", "");
		    		intent.putExtra("address", "");
		    		intent.putExtra("cityId", cityId);
			    	setResult(100, intent);
					suggestionSearch.destroy();
					finish();
				}else{
					MsgTools.toast(mContext, "该地址信息不完善，无法作为终点，请您更换地址！", Toast.LENGTH_SHORT);
					// Hiding confirm forces a new pick before the next try.
					confirm.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void prepare(String data) {
		// data must hold at least four dash-separated parts, and index 2 is not used; for example
		// "A-B-c-7" sets province A, city B and cityId 7 and shows "A-B", while fewer parts throw
		// ArrayIndexOutOfBoundsException.
		String[] lc = data.split("-");
		locationPC.setText(lc[0] + "-" + lc[1]);
		province=lc[0];
		city =lc[1];
		cityId = lc[3];
		if(isSearch){
			// In search mode the area alone is enough to confirm.
			confirm.setVisibility(View.VISIBLE);
		}
			
	}

	private void ETListen(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit sends a suggestion request scoped to city, with keyword city+address.
				// A province must be chosen first. setText calls from code also reach this point;
				// they set address first, so only a text that differs from it drops the picked
				// place's coordinates.
				if(!locationAddress.getText().toString().trim().equals(address)){
					isOntouchItem = false;
					longitude = null;
					latitude = null;
				}
				if (s!=null&&s.length()>0) {
					historyTag.setVisibility(View.GONE);
					address = locationAddress.getText().toString().trim();
					if(province!=null&&province.length()>0){
						suggestionSearch.requestSuggestion((new SuggestionSearchOption()).city(city).keyword(city+address));
					}else{
						MsgTools.toast(mContext, "省市不能为空", Toast.LENGTH_SHORT);
					}
				} else {
					historyTag.setVisibility(View.VISIBLE);
					// Search mode leaves confirm as it is, since it can return an area without an
					// address.
					if(isSearch){
						
					}else{
						confirm.setVisibility(View.GONE);
					}
					// The history rows take no suggestion clicks, and confirm takes no old
					// suggestion.
					result = null;
					listView.setAdapter(searchHistoryAdapter);
					listView.setOnItemClickListener(null);
				}

			}
		});
	}
	
	OnGetSuggestionResultListener suggestionSearchListener = new OnGetSuggestionResultListener() {

		@Override
		public void onGetSuggestionResult(SuggestionResult res) {

			// A null reply keeps the previous list and result.
			if (res == null || res.getAllSuggestions() == null) {
				MsgTools.toast(mContext, "抱歉，未找到结果！", Toast.LENGTH_SHORT);
				return;
			}

			
			// Item positions index this filtered list, so result and the adapter must hold the
			// same list.
			result = FilterResultMap(res.getAllSuggestions());
			lenovoAdapter = new LenovoAdapter(mContext, result);
			listView.setAdapter(lenovoAdapter);
			listView.setOnItemClickListener(itemClickListener);

		}
		
		
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			lenovoAdapter.setSelectedPosition(position);
			lenovoAdapter.notifyDataSetInvalidated();
			city = result.get(position).city;
			address = result.get(position).key;
			locationAddress.setText(address);
			isOntouchItem = true;
			LineManager lm = new LineManager(mContext);
			// Geocoding is asynchronous; getLLHandler fills longitude and latitude and only then
			// shows confirm.
			lm.getLL(city, address, getLLHandler);

		}
	};

	// 过滤出有效的数据
	private List<SuggestionResult.SuggestionInfo> FilterResultMap(
			List<SuggestionResult.SuggestionInfo> result) {
		List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
		for (int i = 0; i < result.size(); i++) {
			// Entries for which getResultFilter returns null are dropped; order is kept and an
			// empty input gives an empty list.
			if (UtilFilterLineResult.getResultFilter(result.get(i)) == null) {
				continue;
			} else {
				list.add(result.get(i));
			}
		}

		return list;
	}

	@Override
	public void dateNum(int num) {
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler getLLHandler  = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	int what = msg.what;
        	Object object = msg.obj;
        	switch (what) {
			case 310:	
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:	
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			
			case 300:	
				try {
					JSONObject map = new JSONObject(object.toString());	
					if (map!=null && map.get("code") != null) {
						String code = map.get("code").toString();
						// JSONObject.get throws when a key is missing, so a reply without code or
						// msg ends in the catch and changes nothing.
						String msg2 = map.get("msg").toString();
						Log.e("code", code);
						if ("000000".equals(code)) {
							JSONObject info = map.getJSONObject("response");
							longitude = Util.stringProtect(info.get("lng"));
							latitude = Util.stringProtect(info.get("lat"));
							Log.e("", longitude+","+latitude);
							confirm.setVisibility(View.VISIBLE);
						}else if(code.equals("000001")){
							
							MsgTools.toast(mContext, msg2, Toast.LENGTH_SHORT);
						}
					}	
				}catch (Exception e) {
					e.printStackTrace();
				}break;
			default:
				break;
        	}
        }
	};
	
	/**
	 * Receives the geocode for the first suggestion when confirm was pressed without a tap. On
	 * code 000000 it returns the result at once, without writing search history; any other code
	 * shows the server msg.
	 */
	private Handler getLLHandlerDefineEnd  = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	int what = msg.what;
        	Object object = msg.obj;
        	switch (what) {
			case 310:	
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:	
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			
			case 300:	
				try {
					JSONObject map = new JSONObject(object.toString());	
					if (map!=null && map.get("code") != null) {
						String code = map.get("code").toString();
						String msg2 = map.get("msg").toString();
						if ("000000".equals(code)) {
							Log.e("", map.toString());
							JSONObject info = map.getJSONObject("response");
							longitude = Util.stringProtect(info.get("lng"));
							latitude = Util.stringProtect(info.get("lat"));
							Log.e("***EndInputActivity****", longitude+","+latitude);
			
							Intent intent =new Intent();
							intent.putExtra("province", province);
				    		intent.putExtra("city", city);
				    		intent.putExtra("longitude", longitude);
				    		intent.putExtra("latitude", latitude);
				    		intent.putExtra("address", address);
				    		intent.putExtra("cityId", cityId);
					    	setResult(100, intent);
							suggestionSearch.destroy();
							finish();
							confirm.setVisibility(View.VISIBLE);
						}else{
							
							MsgTools.toast(mContext, msg2, Toast.LENGTH_SHORT);
						}
					}	
				}catch (Exception e) {
					e.printStackTrace();
				}break;
			default:
				break;
        	}
        }
	};
	
	/**
	 * Lists saved history rows from searchHistories, recycling row views through ViewHolder.
	 */
	public class SearchHistoryAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		 public SearchHistoryAdapter(Context context) {
	            mInflater = LayoutInflater.from(context);
	        }
		@Override
		public int getCount() {
			return searchHistories==null? 0:searchHistories.size();
		}

		@Override
		public Object getItem(int position) {
			return searchHistories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            if (convertView == null) {
            	holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.l_history_item, null);
                holder.searchinfo = (TextView) convertView.findViewById(R.id.history_text);
                holder.delete = (ImageView) convertView.findViewById(R.id.history_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.searchinfo.setText(searchHistories.get(position).getAddress().toString().trim());
            final int index = position;
            holder.searchinfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Loading all six fields lets confirm take the full branch at once, without
					// geocoding.
					province=searchHistories.get(index).getProvince();
					city=searchHistories.get(index).getCity();
					address=searchHistories.get(index).getAddress();
					longitude=searchHistories.get(index).getLongitude();
					latitude=searchHistories.get(index).getLatitude();
					cityId=searchHistories.get(index).getCityId();
					locationPC.setText(province+"-"+city);
					// The watcher fires on this setText; since address already matches, the
					// coordinates are kept, but with a province set it still requests suggestions,
					// and the list switches to them when they arrive.
					locationAddress.setText(address);
					isOntouchItem = true;
					confirm.setVisibility(View.VISIBLE);
				}
			});
            holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SearchHistoryDAO db = new SearchHistoryDAO();
					// Rows are deleted by address, then the whole list is reloaded into the same
					// list object the adapter reads, so notifyDataSetChanged shows the new rows.
					db.delete(searchHistories.get(index).getAddress());	
					searchHistories.clear();
					searchHistories.addAll(db.query());
					db.close();
					searchHistoryAdapter.notifyDataSetChanged();
					
				}
			});
			return convertView;
		}
		
		 public class ViewHolder {
	            public TextView searchinfo;
	            public ImageView delete;
	      }
		
	}
}
