/*
 * Lets the user build a list of up to four waypoints and hand it back to the calling screen. A
 * province and city are picked in WheelDialog, which calls prepare. Typing an address then runs a
 * Baidu suggestion search, and picking a suggestion asks LineManager for its coordinates, which
 * getLLHandler stores. The add button turns the shared fields province, city, address, longitude
 * and latitude into a SearchHistory on pathway. The confirm button returns pathway with result
 * code 101. One ListView switches between PasswayAdapter over pathway and LenovoAdapter over the
 * latest suggestions.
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
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.model.Callable;
import com.raltedor.powpicker.model.SearchHistory;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.WheelDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unchecked"}) //$NON-NLS-1$ //$NON-NLS-2$
public class PassInputActivity extends BaseActivity implements Callable{
	private EditText locationPC;
	private EditText locationAddress;
	private TextView addButton;
	private TextView passwayTag;
	private ListView listView;
	private TextView confirm;
	private Context mContext;
	
	// Set together by prepare; city is also replaced when a suggestion is picked.
	private String province;
	private String city;
	// Filled only by a "000000" coordinate reply and cleared by the text watcher whenever the box
	// text differs from address. An add can therefore pass only after a coordinate reply has
	// arrived.
	private String latitude;
	private String longitude;
	private String address;
	
	SuggestionSearch suggestionSearch = null;
	List<SuggestionResult.SuggestionInfo> result  = null;
	LenovoAdapter lenovoAdapter = null;
	PasswayAdapter passwayAdapter = null;
	// Comes from the "pathway" extra when the caller passes one, else starts empty; PasswayAdapter
	// reads this field directly, so every new adapter instance shows the same list.
	ArrayList<SearchHistory> pathway;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map SDK is initialized with the application context before initData creates
		// the SuggestionSearch.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.l_passway);
		mContext = this;
		// initData runs first so pathway and suggestionSearch exist before initView builds the
		// adapter and attaches the text watcher that uses them.
		this.initData();
		this.initView();
	}
	private void initData(){
		pathway=(ArrayList<SearchHistory>)getIntent().getSerializableExtra("pathway");
		if(pathway==null){
			pathway=new ArrayList<SearchHistory>();
		}
		
		suggestionSearch = SuggestionSearch.newInstance();
		suggestionSearch.setOnGetSuggestionResultListener(suggestionSearchListener);
	}
	private void initView(){
		this.showTop("添加途经地");
		this.locationPC = (EditText)findViewById(R.id.passway_location_pc);
		locationPC.setOnClickListener(this);
		this.locationAddress = (EditText)findViewById(R.id.passway_location_address);
		locationAddress.setOnClickListener(this);
		ETListen(locationAddress);
		this.addButton = (TextView)findViewById(R.id.add_passway_btn);
		addButton.setOnClickListener(this);
		this.passwayTag = (TextView)findViewById(R.id.passway_tag);
		this.listView = (ListView)findViewById(R.id.passway_listview);
		this.passwayAdapter = new PasswayAdapter(mContext);
		listView.setAdapter(passwayAdapter);
		this.confirm = (TextView)findViewById(R.id.top_confirm_btn);
		confirm.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.passway_location_pc){
			WheelDialog.showAreaDialog(this, this);
		}
		if(v.getId()==R.id.add_passway_btn){
			System.out.println("=====PassInputAccess:===");//$NON-NLS-1$
			System.out.println("province="+province);//$NON-NLS-1$
			System.out.println("city="+city);//$NON-NLS-1$
			System.out.println("longitude="+longitude);//$NON-NLS-1$
			System.out.println("latitude="+latitude);//$NON-NLS-1$
			System.out.println("address="+address);//$NON-NLS-1$
			// All five values must be non-empty. Typed text differs from the last picked address,
			// so the watcher has nulled the coordinates and such an entry is rejected here.
			if(province==null||city==null||longitude==null||latitude==null||address==null||province.length()<=0||city.length()<=0||longitude.length()<=0||latitude.length()<=0||address.length()<=0){
				MsgTools.toast(mContext, "该地址信息不完善，无法作为途经地，请您更换地址！", Toast.LENGTH_SHORT);
				confirm.setVisibility(View.GONE);
			}else{
				// With three stored, the new one becomes the fourth; with four stored, the limit
				// toast shows instead.
				if(pathway.size()<4){
					boolean mark=true;
					for(SearchHistory s :pathway ){
						// Duplicates are found by address text alone, without comparing city or
						// coordinates.
						if(s.getAddress().equals(address)){
							MsgTools.toast(mContext, "请勿重复添加！", Toast.LENGTH_SHORT);
							mark=false;
						}
					}
					if(mark){
						SearchHistory searchHistory=new SearchHistory();
						searchHistory.setAddress(address);
						searchHistory.setCity(city);
						searchHistory.setLatitude(latitude);
						searchHistory.setLongitude(longitude);
						searchHistory.setProvince(province);
						pathway.add(searchHistory);
						MsgTools.toast(mContext, "添加成功！", Toast.LENGTH_SHORT);
						// Clearing the box fires the text watcher at once, which nulls the
						// coordinates, hides confirm and rebuilds the waypoint list. Confirm is
						// made visible only after that, so this order matters.
						locationAddress.setText("");
						confirm.setVisibility(View.VISIBLE);
						passwayAdapter.notifyDataSetChanged();
					}
				}else{
					MsgTools.toast(mContext, "最多添加四个途经地", Toast.LENGTH_SHORT);
				}
			}
		}
		if(v.getId()==R.id.top_confirm_btn){
			Intent intent = new Intent();
			intent.putExtra("pathway", pathway);
			// The caller reads the list from the "pathway" extra under result code 101; the
			// suggestion search is released only on this path.
			setResult(101,intent);
			suggestionSearch.destroy();
			finish();
		}
	}
	@Override
	public void prepare(String data) {
		// data must hold at least one "-": "A-B" gives province "A" and city "B", and the box
		// shows "A-B".
		String[] arr = data.split("-");
		locationPC.setText(arr[0]+"-"+arr[1]);
		province = arr[0];
		city = arr[1];
	}
	@Override
	public void dateNum(int num) {

	}
	private void ETListen(EditText editText) {
		editText.addTextChangedListener(new TextWatcher(){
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
				// Non-empty text starts a suggestion search with the city as a prefix. City X and
				// text Y give the keyword "XY". Only province is checked, because prepare sets it
				// together with city. A text other than the picked address drops its coordinates.
				if(!locationAddress.getText().toString().trim().equals(address)){
					longitude = null;
					latitude = null;
				}
				if(s != null && s.length() > 0) {
					passwayTag.setVisibility(View.GONE);
					address = locationAddress.getText().toString().trim();
					if(province!=null&&province.length()>0){
						suggestionSearch.requestSuggestion(new SuggestionSearchOption().city(city).keyword(city+address));
					}else{
						MsgTools.toast(mContext, "省市不能为空", Toast.LENGTH_SHORT);
					}
				}else {
					passwayTag.setVisibility(View.VISIBLE);
					confirm.setVisibility(View.GONE);
					// A new PasswayAdapter shows the same pathway list, replacing the suggestion
					// rows.
					passwayAdapter = new PasswayAdapter(mContext);
					listView.setAdapter(passwayAdapter);
					// The waypoint rows take no suggestion clicks.
					listView.setOnItemClickListener(null);
				}
			}
		});
	}
	OnGetSuggestionResultListener suggestionSearchListener = new OnGetSuggestionResultListener(){
		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			// When nothing comes back, the list keeps whatever it showed before.
			if (res == null || res.getAllSuggestions() == null) {
				MsgTools.toast(mContext, "抱歉，未找到结果！", Toast.LENGTH_SHORT);
				return;
			}
			result = res.getAllSuggestions();
			lenovoAdapter = new LenovoAdapter(mContext,result);
			listView.setAdapter(lenovoAdapter);
			// Suggestion rows become clickable here; the empty-text branch of the watcher removes
			// this listener again.
			listView.setOnItemClickListener(itemClickListener);
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){//联想ListView的监听
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			lenovoAdapter.setSelectedPosition(position);
			lenovoAdapter.notifyDataSetInvalidated();
			// city and address are set before setText, so the watcher sees matching text and keeps
			// the coordinates. setText also starts one more suggestion search for the picked key.
			city = result.get(position).city;
			address = result.get(position).key;
			locationAddress.setText(address);
			LineManager lineManager = new LineManager(mContext);
			// The coordinates arrive later in getLLHandler; until then the add button reports the
			// address as incomplete.
			lineManager.getLL(city, address,getLLHandler);
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler getLLHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int flag = msg.what;
			Object obj = msg.obj;
			switch(flag){
			case 300:
				try{
					// JSONObject.get throws on a missing key, so a reply without "code" or "msg"
					// lands in the catch and the coordinates stay unset.
					JSONObject map = new JSONObject(obj.toString());
		        	if(map !=null&&map.get("code")!=null){
		        		String code = map.get("code").toString();
			        	map.get("msg").toString();
			        	// "000000" stores the response's lng and lat; "000001" only shows a toast;
			        	// other codes do nothing.
			        	if("000000".equals(code)){
			        		JSONObject resultMap=map.getJSONObject("response");
			        		longitude=Util.stringProtect(resultMap.get("lng"));
			        		latitude=Util.stringProtect(resultMap.get("lat"));
			        		Log.e("",longitude+","+latitude);
			        	}else if(code.equals("000001")){
			        		MsgTools.toast(mContext, "线路信息不完善", Toast.LENGTH_SHORT);
			        	}
		        	}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
	public class PasswayAdapter extends BaseAdapter{
		Context context;
		LayoutInflater layoutInflater;
		public PasswayAdapter(Context context) {
			super();
			this.context = context;
			layoutInflater=LayoutInflater.from(context);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if(convertView==null){
				viewHolder=new ViewHolder();
				convertView=layoutInflater.inflate(R.layout.l_passway_item, null);
				viewHolder.textView=(TextView)convertView.findViewById(R.id.passway_text);
				viewHolder.imageView=(ImageView)convertView.findViewById(R.id.passway_delete);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			viewHolder.textView.setText(pathway.get(position).getAddress());
			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is fixed when the row was bound; notifyDataSetChanged rebinds the
					// rows, so each delete icon gets a listener with its new index.
					pathway.remove(position);
					passwayAdapter.notifyDataSetChanged();
					if(pathway==null||pathway.size()<=0){
						passwayTag.setText("未添加任何途经地");
					}
					// Confirm is shown after a delete even when the list is now empty, so an
					// emptied list can still be returned.
					confirm.setVisibility(View.VISIBLE);
				}
			});
			return convertView;
		}
		@Override
		public int getCount() {
			return pathway==null ? 0 : pathway.size();
		}
		@Override
		public Object getItem(int position) {
			return pathway.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		public class ViewHolder{
			TextView textView;
			ImageView imageView;
		}
	}
}
