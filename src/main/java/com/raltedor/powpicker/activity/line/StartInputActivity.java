/*
 * Lets the user choose a start place and returns it to the calling screen as intent extras under
 * result code 99. The province, city and cityId come from the area wheel through prepare. The
 * address comes from typed text, which drives Baidu suggestion searches, or from a saved history
 * row. Tapping a suggestion asks LineManager.getLL for coordinates, and its handler fills
 * longitude and latitude. Confirm then saves a new place to the search history and finishes. Text
 * edits, taps and handlers all overwrite the same place fields in turn.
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
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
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

public class StartInputActivity extends BaseActivity implements Callable{
   
	private TextView historyTag;
	
    private EditText locationPC;
    private EditText locationAddress;
    private ListView listView;
    private TextView confirm;
    
    private String province;
    private String city;
    private String cityId;
    private String address;
    private String longitude;
    private String latitude;
    
    /**
     * Suggestions kept by FilterResultMap, in the order the list shows them, so a list position
     * indexes it directly; null while the address box is empty.
     */
    List<SuggestionResult.SuggestionInfo> result;
    /**
     * Saved places loaded from SearchHistoryDAO; stays null if loading throws, and the history
     * adapter then shows no rows.
     */
    List<SearchHistory> searchHistories;
    LenovoAdapter lenovoAdapter;
    SearchHistoryAdapter searchHistoryAdapter;
    private Context mContext;
    private SuggestionSearch suggestionSearch = null;
    /**
     * True when the launching action is ACTION_SEARCH_START; confirm can then stay visible with an
     * empty address and finish with only province, city and cityId.
     */
    private boolean isSearch = false;
    /**
     * Set when a suggestion or history row is tapped, cleared when the address is edited. Until
     * then, confirm geocodes the first filtered suggestion, if there is one, and finishes from
     * getLLHandlerDefineStart, which writes no search history; with none, it takes the chosen
     * place as it stands.
     */
    private boolean isOntouchItem = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // The Baidu SDK is initialized with the application context before the layout is inflated
		 // and before initData calls SuggestionSearch.newInstance.
		 SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.l_input_location);
		mContext = this;
		// initView must run first, because initData sets the adapter on listView, which initView
		// looks up.
		initView();
		initData();
	}

	private void initData(){
		boolean isSearchStart = getIntent().getAction().equals("ACTION_SEARCH_START");
    	Log.e("**error**", isSearchStart+"");
    	System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~initData:" + isSearchStart);
    	// isSearch becomes true only for the ACTION_SEARCH_START action; any other action leaves
    	// it false.
    	if (getIntent().getAction().equals("ACTION_SEARCH_START")) {
    		isSearch = true;
    	}
 
		// One SuggestionSearch serves every keystroke; each path that finishes the activity
		// destroys it.
		suggestionSearch = SuggestionSearch.newInstance();
		suggestionSearch.setOnGetSuggestionResultListener(suggestionSearchListener);
		searchHistoryAdapter = new SearchHistoryAdapter(mContext);
		try {
			SearchHistoryDAO db = new SearchHistoryDAO();
			searchHistories = db.query();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter is set again here because initView ran before searchHistoryAdapter existed
		// and so gave the list null.
		listView.setAdapter(searchHistoryAdapter);
	}

	private void initView(){
		showTop("起点选择");
		
		locationPC = (EditText)findViewById(R.id.location_pc);
		locationPC.setOnClickListener(this);
    	
    	locationAddress = (EditText)findViewById(R.id.location_address);
    	locationAddress.setOnClickListener(this);
    	ETListen(locationAddress);
    	
    	historyTag = (TextView) findViewById(R.id.history_tag);
    	
    	listView = (ListView) findViewById(R.id.listview);
    	listView.setAdapter(searchHistoryAdapter);
    	
    	confirm = (TextView)findViewById(R.id.top_confirm_btn);
    	confirm.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
			super.onClick(v);
			if (v.getId()== R.id.location_pc) {
			      // Passes this activity as the wheel dialog's callback.
			      WheelDialog.showAreaDialog(this,this); 
			}
			if (v.getId() == R.id.top_confirm_btn) {
				// For filtered suggestions [A, B], this sends A.city and A.key to getLL and
				// ignores B; city is overwritten with A's city, while province and cityId keep the
				// wheel's values.
				if (!isOntouchItem && result != null && !result.isEmpty()) {
					Log.e("**result***",String.valueOf(result));
					if (result != null && !result.isEmpty()) {
						city = result.get(0).city;
						address = result.get(0).key;
						LineManager lm = new LineManager(mContext);
						lm.getLL(city, address, getLLHandlerDefineStart);
						Log.e("--city--",city);
						Log.e("--address--",address);
					}
				}else {
					// Each of these five fields must be non-null and non-empty; cityId is not part
					// of the check.
					if (province != null && city != null && longitude != null && latitude != null && address != null &&
							province.length() > 0 && city.length() > 0 && longitude.length() > 0 && latitude.length() > 0 && address.length()>0) {			
								SearchHistoryDAO db = new SearchHistoryDAO();
								// Duplicates are judged by address alone, so a second place with
								// the same address text is not stored.
								if (!db.isExist(address)) {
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
								intent.putExtra("province",province );
								intent.putExtra("city",city );
								intent.putExtra("longitude",longitude );
								intent.putExtra("latitude",latitude );
								intent.putExtra("address",address );
								intent.putExtra("cityId",cityId );
								setResult(99, intent);
								suggestionSearch.destroy();
								finish();
					}else {
						// In search mode an incomplete place still finishes, with empty strings
						// for the address and coordinates, so the caller gets just the area.
						if (isSearch) {
							Intent intent = new Intent();
							intent.putExtra("province",province );
							intent.putExtra("city",city );
							intent.putExtra("longitude","" );
							intent.putExtra("latitude","" );
							intent.putExtra("address","" );
							intent.putExtra("cityId",cityId );
							setResult(99, intent);
							suggestionSearch.destroy();
							finish();
						}else {
							MsgTools.toast(mContext, "该地址信息不完善，无法作为起点，请您更换地址！", Toast.LENGTH_SHORT);
							// Confirm shows again only after a row tap, a geocode reply, or
							// prepare in search mode.
							confirm.setVisibility(View.GONE);
						}
				}
			}		
		}
	}


	@Override
	public void prepare(String data) {
		// data must hold at least four dash-separated parts: for "P-C-x-42", province is P, city C
		// and cityId 42, and the third part is skipped.
		String [] lc = data.split("-");
		locationPC.setText(lc[0]+"-"+lc[1]);
		province = lc[0];
		city = lc[1];
		cityId = lc[3];
		// Outside search mode confirm waits for coordinates; in search mode the area alone is
		// enough to confirm.
		if (isSearch) {
			confirm.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	@Override
	public void dateNum(int num) {
		
		
	}
	
	
	private void ETListen(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
				// Code sets address before the text, so only a text that differs from it drops the
				// picked place's coordinates.
				if (!locationAddress.getText().toString().trim().equals(address)) {
					isOntouchItem = false;
					longitude = null;
					latitude = null;
				}
				if (s != null && s.length()>0) {
					historyTag.setVisibility(View.GONE);
					
					// address follows the trimmed text on every non-empty edit, so the comparison
					// above sees the latest edit next time.
					address = locationAddress.getText().toString().trim();
					// Suggestions need a city, so with no area chosen a toast is shown and no
					// request is sent.
					if (province == null || province.length() <= 0) {
						MsgTools.toast(mContext, "省市不能为空", Toast.LENGTH_SHORT);
					}else {
						Log.e(city,address);
						Log.e("city + address",city+address);
						// Results arrive later in suggestionSearchListener; each reply replaces
						// the list, so several quick edits can each redraw it.
						suggestionSearch
						.requestSuggestion((new SuggestionSearchOption())
								.city(city).keyword(address));
					}
					
				}else {
					historyTag.setVisibility(View.VISIBLE);
					// In search mode confirm stays as prepare left it, since an empty address is
					// acceptable there.
					if (!isSearch) {	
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
		public void onGetSuggestionResult(SuggestionResult res) {
			// With no suggestions, the previous list and result stay in place.
			if (res == null || res.getAllSuggestions() == null) {
				MsgTools.toast(mContext, "抱歉，未找到结果！", Toast.LENGTH_SHORT);
				return;
			}
			// result and the new adapter share the same filtered list, so a tapped position maps
			// to the same entry in result.
			result = FilterResultMap(res.getAllSuggestions());
			lenovoAdapter = new LenovoAdapter(mContext, result);
			listView.setAdapter(lenovoAdapter);
			// Suggestion rows take clicks only once a reply arrives; the empty-text branch removes
			// this listener.
			listView.setOnItemClickListener(itemClickListener);

		}
	};	
	
	private List<SuggestionResult.SuggestionInfo> FilterResultMap(
			List<SuggestionResult.SuggestionInfo> result) {
		// Keeps, in their original order, the entries for which
		// UtilFilterLineResult.getResultFilter returns non-null. An empty input gives an empty
		// list, which sends confirm down its else branch.
		List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
		for (int i = 0; i < result.size(); i++) {
			if (UtilFilterLineResult.getResultFilter(result.get(i)) != null) {
				list.add(result.get(i));
			}
		}
		return list;
	}	
	
	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			Log.e("", result.error + "");
			// A failed lookup leaves longitude and latitude unchanged. On success they are stored
			// as decimal strings and confirm is shown.
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {

				MsgTools.toast(mContext,"该地址无经纬度信息，请更换地址", Toast.LENGTH_SHORT);
			} else {
				longitude = result.getLocation().longitude + "";
				latitude = result.getLocation().latitude + "";
				Log.e("",longitude + "," + latitude);
				confirm.setVisibility(View.VISIBLE);	
			}
		}
	};


	/**
	 * Reads searchHistories, the activity's own field, so refilling that list changes what it
	 * shows after notifyDataSetChanged.
	 */
	public class SearchHistoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchHistoryAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return searchHistories == null ? 0 : searchHistories.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// position is copied to a final local so the click listeners, rebuilt on every bind,
			// act on the row now shown even when convertView is recycled.
			final int index = position;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.l_history_item, null);
				holder.searchinfo = (TextView) convertView
						.findViewById(R.id.history_text);
				holder.delete = (ImageView) convertView.findViewById(R.id.history_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.searchinfo.setText(searchHistories.get(position)
					.getAddress().toString().trim());
			holder.searchinfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A history tap restores the whole saved place, coordinates included, so
					// confirm can save and finish without another geocode.
					province  = searchHistories.get(index)
							.getProvince();
					city  = searchHistories.get(index)
							.getCity();
					address  = searchHistories.get(index)
							.getAddress();
					longitude  = searchHistories.get(index)
							.getLongitude();
					latitude  = searchHistories.get(index)
							.getLatitude();
					cityId  =searchHistories.get(index)
							.getCityId();
					
					Log.e("**searchinfo**", city);
					locationPC.setText(province+"-"+city);
					locationAddress.setText(address);
					// isOntouchItem is set only after setText, whose watcher run could otherwise
					// reset it; that setText also starts a suggestion search for the restored
					// text.
					isOntouchItem = true;
					confirm.setVisibility(View.VISIBLE);	
				}
			});
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row is deleted by its address. The same list object is then refilled
					// from the database rather than replaced, so the adapter, which reads the
					// field, sees the new rows.
					SearchHistoryDAO db = new SearchHistoryDAO();
					db.delete(searchHistories.get(index)
							.getAddress());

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
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped position is marked in the adapter, and notifyDataSetInvalidated makes the
			// list redraw every row.
			lenovoAdapter.setSelectedPosition(position);
			lenovoAdapter.notifyDataSetInvalidated();
			
			// city is replaced by the suggestion's own city, while province and cityId keep the
			// wheel's values.
			city = result.get(position).city;
			address = result.get(position).key;
			
			locationAddress.setText(address);
			isOntouchItem = true;
			
			LineManager lm = new LineManager(mContext);
			// Coordinates come back through getLLHandler, which only stores them and shows
			// confirm; the next confirm tap then saves and finishes through the isOntouchItem
			// branch.
			lm.getLL(city, address, getLLHandler);
		}	
	};
	
	@SuppressLint("HandlerLeak")
	private Handler getLLHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int what = msg.what;
			Object object = msg.obj;
			Log.e("getLLHandler", object.toString());
			// msg.obj is read as JSON text. Code "000000" carries response.lng and response.lat,
			// and any other code toasts its msg. The what values 310 and 311 show the same toast.
			switch (what) {
			case 300:
				try {
					JSONObject map = new JSONObject(object.toString());	
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						if ("000000".equals(code)) {
							Log.e("//map///", map.toString());		
							JSONObject info = map.getJSONObject("response");

							// Each value passes through Util.stringProtect before it is stored,
							// and confirm later checks that result for emptiness.
							longitude = Util.stringProtect(info.get("lng").toString());
							latitude = Util.stringProtect(info.get("lat").toString());
							Log.e("",longitude + "," + latitude);
							confirm.setVisibility(View.VISIBLE);
						} else {
							MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					// A malformed reply or a missing key is only logged, leaving the fields and
					// confirm as they were.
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
	
	private Handler getLLHandlerDefineStart = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int what = msg.what;
			Object object = msg.obj;
			// Parses the reply like getLLHandler, but on success returns the place at once with
			// result code 99 instead of waiting for another confirm tap.
			switch (what) {
				case 300:
					try {
	
						JSONObject map = new JSONObject(object.toString());	
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							String msgStr = map.get("msg").toString();
							if ("000000".equals(code)) {
								Log.e("**ObjectMapper**", map.toString());	
					    		JSONObject info = map.getJSONObject("response");

								longitude = Util.stringProtect(info.get("lng").toString());
								latitude = Util.stringProtect(info.get("lat").toString());
	
								 Intent intent = new Intent();
								 intent.putExtra("province",province );
								 intent.putExtra("city",city );
								 intent.putExtra("longitude",longitude );
								 intent.putExtra("latitude",latitude );
								 intent.putExtra("address",address );
								 intent.putExtra("cityId",cityId );
								 setResult(99, intent);
								 // The suggestion search is destroyed before finish, as on the
								 // other finishing paths.
								 suggestionSearch.destroy();
								 confirm.setVisibility(View.VISIBLE);
								 finish();
							} else {
								MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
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



}
