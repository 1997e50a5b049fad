/*
 * Shows carpool lines handed over by the launching Intent and loads more pages through LineManager
 * when the user pulls the list. The Intent supplies the first page ("list") and the search
 * criteria ("searchMap"). refresh writes the current pageIndex into searchMap as "pageNum" and
 * sends it, and the reply arrives on carpoolSearchHandler. The handler changes the same list
 * object that the adapter and the item-click listener hold: a page-1 reply replaces the rows and
 * later pages append to them. ListAdapter builds each row view from its map, choosing which parts
 * to show from the "isply" and "cycle" flags, and loads the avatar asynchronously.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.util.AsyncImageLoader;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class SearchLineResultActivity extends BaseActivity {
	Context mContext;
	ListAdapter adapter;
	/**
	 * Shared row list: the adapter, the click listener and the handler all hold this same object,
	 * so it is changed in place with clear and addAll. Reassigning it would leave the adapter and
	 * listener on the old object.
	 */
	List<Map<String, Object>> list;
	private XListView line_listview;
	/**
	 * One-based page counter shared by refresh and load-more; the handler steps it back when a
	 * later page fails or comes back empty.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	String iuId;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Replaced in initData by the criteria map from the Intent; every request reuses it and
	 * changes only pageNum.
	 */
	Map<String, Object> searchMap = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_search_line_result);
		mContext = this;
		// initView must run first because initData and setListener both use line_listview, and
		// setListener also needs the list that initData assigns.
		initView();
		initData();
		setListener();
	}

	private void initData() {
		// Both extras are read as Serializable, and the list from the Intent is shown as the first
		// page without any request.
		searchMap = (Map<String, Object>) getIntent().getSerializableExtra(
				"searchMap");
		asyncImageLoader = new AsyncImageLoader();
		list = (List<Map<String, Object>>) getIntent().getSerializableExtra(
				"list");
		adapter = new ListAdapter(mContext, list);
		line_listview.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics service can track time spent on
		// this page.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		showTop("线路列表");
		line_listview = (XListView) findViewById(R.id.line_listview);
		// Both pull gestures are enabled here; their callbacks are installed in setListener.
		line_listview.setPullLoadEnable(true);
		line_listview.setPullRefreshEnable(true);
	}

	private void setListener() {
		// The listener gets the same list instance, so rows appended by later pages are clickable
		// without registering it again.
		line_listview.setOnItemClickListener(new ListViewOnItemClickListener(
				this, list));
		line_listview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts at page 1, and the handler then clears the list before
				// adding the reply.
				pageIndex = 1;
				refresh();
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request is sent; if that page fails or is empty,
				// the handler decrements it again.
				pageIndex++;
				refresh();
			}
		});
	}

	private void refresh() {
		// Only pageNum changes between requests, and carpoolSearch reports back asynchronously
		// through carpoolSearchHandler.
		searchMap.put("pageNum", pageIndex);
		LineManager lManager = new LineManager(mContext);
		lManager.carpoolSearch(searchMap, carpoolSearchHandler);
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater myInflater;
		private List<Map<String, Object>> infoList;

		public ListAdapter(Context context, List<Map<String, Object>> infoList) {
			this.myInflater = LayoutInflater.from(context);
			this.infoList = infoList;
		}

		public int getCount() {
			// Returns 0 when the first entry is null, so a list holding a single null placeholder
			// shows no rows; a null entry later in the list is still counted, and getView leaves
			// that row unfilled.
			if (infoList.isEmpty() || infoList.get(0) == null)
				return 0;
			return infoList.size();
		}

		public Object getItem(int arg0) {
			return infoList.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row already carries its ViewHolder as a tag, so child lookups happen only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.l_line_item, null);
				holder.arrow_img = (ImageView) convertView
						.findViewById(R.id.arrow_img);
				holder.start_add_txt = (TextView) convertView
						.findViewById(R.id.start_add_txt);
				holder.name_txt = (TextView) convertView
						.findViewById(R.id.name_txt);
				holder.lineCost = (TextView) convertView
						.findViewById(R.id.zxcoin_cost_txt);
				holder.single_txt = (TextView) convertView
						.findViewById(R.id.single_txt);
				holder.workday_txt = (TextView) convertView
						.findViewById(R.id.workday_txt);
				holder.insurance_txt = (TextView) convertView
						.findViewById(R.id.insurance_txt);
				holder.start_date_txt = (TextView) convertView
						.findViewById(R.id.start_date_txt);
				holder.start_time_txt = (TextView) convertView
						.findViewById(R.id.start_time_txt);
				holder.end_add_txt = (TextView) convertView
						.findViewById(R.id.end_add_txt);
				holder.end_date_txt = (TextView) convertView
						.findViewById(R.id.end_date_txt);
				holder.end_time_txt = (TextView) convertView
						.findViewById(R.id.end_time_txt);
				holder.start_rl = (RelativeLayout) convertView
						.findViewById(R.id.start_rl);
				holder.end_rl = (RelativeLayout) convertView
						.findViewById(R.id.end_rl);
				holder.head_img = (ImageView) convertView
						.findViewById(R.id.head_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Map<String, Object> infoM = infoList.get(position);
			// 不为空的操作
			if (infoM != null) {
				String startAddress = Util.stringProtect(infoM
						.get("saddress"));
				holder.start_add_txt.setText(startAddress);
				String endAddress = Util.stringProtect(infoM
						.get("eaddress"));
				holder.end_add_txt.setText(endAddress);
				String price = Util.stringProtect(infoM
						.get("price"));
				// The stored price is divided by 10 for display; for example, "125" shows as
				// 12.5元. The text must parse as a double, or parseDouble throws
				// NumberFormatException.
				holder.lineCost.setText((Double.parseDouble(price) / 10) + "元");
				String isInsurance = Util.stringProtect(infoM
						.get("insurance"));
				// The insurance tag is shown only for the exact value "1".
				if (isInsurance.equals("1")) {
					holder.insurance_txt.setVisibility(View.VISIBLE);
				} else {
					holder.insurance_txt.setVisibility(View.GONE);
				}
				String startTimeStr = Util.stringProtect(infoM
						.get("starttime"));
				String backTimeStr = Util.stringProtect(infoM
						.get("backtime"));
				// Both fields are epoch-millisecond timestamps, each split into a date and an
				// HH:mm time; backtime fills the return row.
				String endDate = timeTransToyMd(backTimeStr);
				String startDate = timeTransToyMd(startTimeStr);
				String startTime = timeTransToHm(startTimeStr);
				String endTime = timeTransToHm(backTimeStr);
				String isply = Util.stringProtect(infoM
						.get("isply"));
				String cycle = Util.stringProtect(infoM
						.get("cycle"));
				// isply "1" shows a one-way arrow and hides the return row, while "0" shows both
				// directions and fills it. cycle "1" shows a dated single trip, while "0" shows
				// weekdays instead of a date. Values other than "0" or "1" match none of the four
				// blocks, so the row keeps the visibility it had before it was recycled.
				if (isply.equals("1") && cycle.equals("1")) {
					holder.arrow_img.setImageDrawable(getResources()
							.getDrawable(R.drawable.arrow_right));
					holder.single_txt.setVisibility(View.VISIBLE);
					holder.workday_txt.setVisibility(View.GONE);
					holder.start_rl.setVisibility(View.VISIBLE);
					holder.start_time_txt.setText(startTime);
					holder.start_date_txt.setText(startDate);
					holder.end_rl.setVisibility(View.GONE);
				}
				if (isply.equals("0") && cycle.equals("1")) {
					holder.arrow_img.setImageDrawable(getResources()
							.getDrawable(R.drawable.arrow_both));
					holder.single_txt.setVisibility(View.VISIBLE);
					holder.workday_txt.setVisibility(View.GONE);
					holder.start_rl.setVisibility(View.VISIBLE);
					holder.start_time_txt.setText(startTime);
					holder.start_date_txt.setText(startDate);
					holder.end_rl.setVisibility(View.VISIBLE);
					holder.end_time_txt.setText(endTime);
					holder.end_date_txt.setText(endDate);
				}
				if (isply.equals("1") && cycle.equals("0")) {
					holder.arrow_img.setImageDrawable(getResources()
							.getDrawable(R.drawable.arrow_right));
					holder.single_txt.setVisibility(View.GONE);
					holder.workday_txt.setVisibility(View.VISIBLE);
					String startWorkdays = Util.stringProtect(infoM
							.get("workingdays"));
					holder.start_rl.setVisibility(View.VISIBLE);
					holder.start_time_txt.setText(startTime);
					// The date slot holds weekday text here; for example, workingdays "1,3,5"
					// becomes 周一、三、五.
					holder.start_date_txt.setText(toWorkDays(startWorkdays));
					holder.end_rl.setVisibility(View.GONE);
				}
				if (isply.equals("0") && cycle.equals("0")) {
					holder.arrow_img.setImageDrawable(getResources()
							.getDrawable(R.drawable.arrow_both));
					holder.single_txt.setVisibility(View.GONE);
					holder.workday_txt.setVisibility(View.VISIBLE);
					String startWorkdays = Util.stringProtect(infoM
							.get("workingdays"));
					holder.start_rl.setVisibility(View.VISIBLE);
					holder.start_time_txt.setText(startTime);
					holder.start_date_txt.setText(toWorkDays(startWorkdays));
					// The return row takes its days from the separate returnworkingdays field, not
					// from workingdays.
					String returnWorkdays = Util.stringProtect(infoM
							.get("returnworkingdays"));
					holder.end_rl.setVisibility(View.VISIBLE);
					holder.end_time_txt.setText(endTime);
					holder.end_date_txt.setText(toWorkDays(returnWorkdays));
				}
				holder.name_txt.setText(Util.stringProtect(infoM
						.get("nick")));
				if (infoM.containsKey("img")) {
					String img = Util.stringProtect(infoM
							.get("img"));
					if (!Util.isStringEmpty(img)) {
						// 图片缓存
						String imgUrlTemString = Variable.SERVER_IMAGE_URL
								+ img;
						// The full URL is stored as the view's tag so the callback can find the
						// row by tag. If the row has since been recycled with a different URL, the
						// lookup misses it and the late image is not applied to it.
						holder.head_img.setTag(imgUrlTemString);
						// A non-null return is shown at once; on null the default head is set and
						// the callback is left to supply the image.
						Drawable cachedImage = asyncImageLoader.loadDrawable(
								imgUrlTemString,
								new AsyncImageLoader.ImageCallback() {
									public void imageLoaded(
											Drawable imageDrawable,
											String imgUrlTemString) {
										Log.d("------------url------------",
												imgUrlTemString);
										// 回调函数
										if (line_listview == null)
											return;
										// Starts as a detached ImageView. When the URL is just
										// SERVER_IMAGE_URL the tag lookup is skipped, so setting
										// an image on it changes nothing on screen.
										ImageView imageViewByTag = new ImageView(
												mContext);
										if (!imgUrlTemString
												.equals(Variable.SERVER_IMAGE_URL)) {
											imageViewByTag = (ImageView) line_listview
													.findViewWithTag(imgUrlTemString);
										}
										// findViewWithTag returns null when no row currently
										// carries that URL, and the image is then dropped.
										if (imageViewByTag != null) {
											if (imageDrawable != null) {
												imageViewByTag
														.setImageDrawable(imageDrawable);
											} else {
												imageViewByTag
														.setImageResource(R.drawable.def_head);
											}
										}
									}
								});
						if (cachedImage == null) {
							holder.head_img.setImageResource(R.drawable.def_head);
						} else {
							holder.head_img.setImageDrawable(cachedImage);
						}
					} else {
						// Clearing the tag keeps a pending callback for this row's previous URL
						// from finding the recycled view.
						holder.head_img.setTag(null);
						holder.head_img.setImageResource(R.drawable.def_head);
					}
				}
			}

			return convertView;
		}

		/**
		 * Holds the child views of one inflated l_line_item so that recycled rows skip
		 * findViewById.
		 */
		public class ViewHolder {
			public ImageView arrow_img;
			public TextView start_add_txt;
			public TextView name_txt;
			public TextView lineCost;
			public TextView single_txt;
			public TextView workday_txt;
			public TextView insurance_txt;
			public TextView start_date_txt;
			public TextView start_time_txt;
			public TextView end_add_txt;
			public TextView end_date_txt;
			public TextView end_time_txt;
			public RelativeLayout start_rl;
			public RelativeLayout end_rl;
			public ImageView head_img;
		}
	}

	// 时间戳换成日期格式
	private String timeTransToHm(String timeStr) {
		// The input is epoch milliseconds, formatted in the device's default time zone. An empty
		// string yields "", and any other non-numeric text throws NumberFormatException.
		DateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String str = "";
		if (!"".equals(timeStr)) {
			str = format.format(new Date(Long.parseLong(timeStr)));
		}
		return str;
	}

	private String timeTransToyMd(String timeStr) {
		// Same conversion as timeTransToHm but as a calendar date, so an empty backtime gives an
		// empty return date.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String str = "";
		if (!"".equals(timeStr)) {
			str = format.format(new Date(Long.parseLong(timeStr)));
		}
		return str;
	}

	// 工作日格式化
	private String toWorkDays(String string) {
		// Maps day numbers 1 to 7 onto Chinese weekday names after the 周 prefix. Unknown tokens
		// add nothing but still get a separator, so "1,9" gives 周一、 and an empty string gives just
		// 周.
		String str = "周";
		String[] s = string.split(",");
		for (int i = 0; i < s.length; i++) {
			if (s[i].equals("1")) {
				str = str + "一";
			}
			if (s[i].equals("2")) {
				str = str + "二";
			}
			if (s[i].equals("3")) {
				str = str + "三";
			}
			if (s[i].equals("4")) {
				str = str + "四";
			}
			if (s[i].equals("5")) {
				str = str + "五";
			}
			if (s[i].equals("6")) {
				str = str + "六";
			}
			if (s[i].equals("7")) {
				str = str + "日";
			}
			if (i != s.length - 1) {
				str = str + "、";
			}
		}
		return str;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread running the field initializer, the
	 * main thread, so the list and adapter are changed on the UI thread.
	 */
	private @SuppressLint("HandlerLeak") Handler carpoolSearchHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both pull indicators are stopped for every message, before its result is looked at,
			// so neither keeps spinning after a reply.
			line_listview.stopLoadMore();
			line_listview.stopRefresh();
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			// Only what 300 is handled, with obj holding the JSON reply text; any other value just
			// ends the loading state.
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					// Jackson maps the JSON into nested Maps and Lists, so response and its list
					// are cast straight from them.
					Map<String, Object> resultMap = mapper.readValue((String) obj, Map.class);
					if (resultMap != null && resultMap.get("code") != null) {
						String code = resultMap.get("code").toString();
						if ("000000".equals(code)) {// 获取成功
							Map<String, Object> response = (Map<String, Object>) resultMap.get("response");
							List<Map<String, Object>> objList = (List<Map<String, Object>>) response
									.get("list");
							// An empty page leaves the rows as they were, so a page-1 refresh that
							// returns nothing keeps the old rows instead of clearing them.
							if (!objList.isEmpty()) {
								// Page 1 replaces the rows and later pages append to them, both in
								// the shared list object.
								if (pageIndex == 1) {
									list.clear();
								}
								list.addAll(objList);
								adapter.notifyDataSetChanged();
							} else {
								// Rolling back makes the next load-more ask for the same page
								// again: if page 3 is empty, pageIndex returns to 2 and the next
								// pull requests 3.
								if (pageIndex > 1) {
									pageIndex--;
								}
							}
						} else {
							// A non-success code rolls the page back the same way, so a failed
							// page can be requested again.
							if (pageIndex > 1) {
								pageIndex--;
							}
						}
					}
				} catch (Exception e) {
					// A parse failure is logged, and pageIndex is rolled back as on the other
					// failure paths.
					e.printStackTrace();
					if (pageIndex > 1) {
						pageIndex--;
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
