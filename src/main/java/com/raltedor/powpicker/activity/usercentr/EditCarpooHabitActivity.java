/*
 * Lets the user edit three carpool habits (smoking, pets, sex preference), held as string codes,
 * and send them to the server. onCreate reads the current codes from the launching intent, and
 * showHabit turns them into the three preview icons. Tapping a grid cell built from initMenuData
 * overwrites one code and redraws the icons. The confirm button sends the three codes as integers,
 * with the logged-in user's id, through UserCenterManager. updateUserHandler then handles the
 * reply, closing the finished activity when the server answers with code "000000".
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * @discription 个人中心--编辑--拼车习惯
 */
public class EditCarpooHabitActivity extends BaseActivity {
	private Context mContext;

	private MenuAdapter menuAdapter;

	private GridView gridView = null;
	private TextView top_confirm_btn;
	private String smoke;
	private String pet;
	private String sex;
	private ImageView smoke_img, pet_img, sex_img;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_edit_carpoolhabit);
		this.mContext = this;
		showTop("拼车习惯");
		initView();
		// initMenuData decodes its bitmaps through mContext, so it must run after mContext is
		// assigned above.
		this.menuAdapter = new MenuAdapter(this, initMenuData(), this.gridView);
		this.gridView.setAdapter(this.menuAdapter);

		Bundle b = new Bundle();
		// The launching intent must carry "smoke", "pet" and "sex" string extras, because
		// showHabit calls equals on them and the confirm handler parses them as integers.
		b = this.getIntent().getExtras();
		smoke = b.getString("smoke");
		pet = b.getString("pet");
		sex = b.getString("sex");
		// Runs only after the three codes are loaded, since it reads them directly.
		showHabit();
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this); // 百度流量统计
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this); // 百度流量统计
	}

	private void initView() {
		this.gridView = ((GridView) findViewById(R.id.habit_gv));
		this.smoke_img = ((ImageView) findViewById(R.id.smoking_img));
		this.pet_img = ((ImageView) findViewById(R.id.pet_img));
		this.sex_img = ((ImageView) findViewById(R.id.sex_img));
		this.top_confirm_btn = ((TextView) findViewById(R.id.top_confirm_btn));
		this.top_confirm_btn.setVisibility(View.VISIBLE);
		// The activity itself is the listener; onClick below dispatches on the view id.
		this.top_confirm_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {


		case R.id.top_confirm_btn:// 点击保存以后，更新用户拼车习惯
			Map<String, Object> param = new HashMap<String, Object>();
			LoginManager lm = new LoginManager(this);
			String iuid = lm.getIuId();
			param.put("iuId", iuid);

			// The order is fixed as smoke, pet, sex. For example, codes "1", "5" and "9" are sent
			// as [1, 5, 9]. A non-numeric code makes parseInt throw NumberFormatException here,
			// before any request is made.
			List<Integer> valueList = new ArrayList<Integer>();
			valueList.add(Integer.parseInt(smoke));
			valueList.add(Integer.parseInt(pet));
			valueList.add(Integer.parseInt(sex));
			param.put("habit", valueList);

			UserCenterManager ucManager = new UserCenterManager(mContext);
			// The server reply comes back as a Message to updateUserHandler, whose what value
			// picks the success or network-error branch.
			ucManager.updateUser(param, this.updateUserHandler);
			break;
		default:
			break;
		}
	}

	/**
	 * Each code selects an icon by exact string match. Smoke "1" shows no-smoking and any other
	 * value shows smoking. Pet "4" shows no-pets and anything else shows pets. Sex "7" shows
	 * woman, "8" shows man, and anything else shows both.
	 */
	private void showHabit() {
		if (smoke.equals("1")) {
			smoke_img.setImageDrawable(getResources().getDrawable(
					R.drawable.smoking_no));
		} else {
			smoke_img.setImageDrawable(getResources().getDrawable(
					R.drawable.smoking));
		}

		if (pet.equals("4")) {
			pet_img.setImageDrawable(getResources().getDrawable(
					R.drawable.pet_no));
		} else {
			pet_img.setImageDrawable(getResources().getDrawable(R.drawable.pet));
		}

		if (sex.equals("7")) {
			sex_img.setImageDrawable(getResources().getDrawable(
					R.drawable.woman));
		} else if (sex.equals("8")) {
			sex_img.setImageDrawable(getResources().getDrawable(R.drawable.man));
		} else {
			sex_img.setImageDrawable(getResources().getDrawable(
					R.drawable.man_and_woman));
		}
	}

	/**
	 * Builds nine cells with menuIDs 1 to 9, in display order. IDs 1-2 are the pet choices, 4-5
	 * smoking and 7-9 sex. IDs 3 and 6 are spacers with a null bitmap and an empty name. A menuID
	 * is not the stored code: tapping menuID 1 stores pet "4", and menuID 4 stores smoke "1".
	 */
	public List<Map<String, Object>> initMenuData() {
		List<Map<String, Object>> menuMaps = new ArrayList<Map<String, Object>>();

		Map<String, Object> map1 = new HashMap<String, Object>();
		Bitmap bitmap1 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.pet_no);
		map1.put("menuID", Integer.valueOf(1));
		map1.put("bitmap", bitmap1);
		map1.put("menuName", "禁带宠物");
		menuMaps.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		Bitmap bitmap2 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.pet);
		map2.put("menuID", Integer.valueOf(2));
		map2.put("bitmap", bitmap2);
		map2.put("menuName", "可带宠物");
		menuMaps.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		Bitmap bitmap3 = null;
		map3.put("menuID", Integer.valueOf(3));
		map3.put("bitmap", bitmap3);
		map3.put("menuName", "");
		menuMaps.add(map3);

		Map<String, Object> map4 = new HashMap<String, Object>();
		Bitmap bitmap4 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.smoking_no);
		map4.put("menuID", Integer.valueOf(4));
		map4.put("bitmap", bitmap4);
		map4.put("menuName", "不可吸烟");
		menuMaps.add(map4);

		Map<String, Object> map5 = new HashMap<String, Object>();
		Bitmap bitmap5 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.smoking);
		map5.put("menuID", Integer.valueOf(5));
		map5.put("bitmap", bitmap5);
		map5.put("menuName", "可以吸烟");
		menuMaps.add(map5);

		Map<String, Object> map6 = new HashMap<String, Object>();
		Bitmap bitmap6 = null;
		map6.put("menuID", Integer.valueOf(6));
		map6.put("bitmap", bitmap6);
		map6.put("menuName", "");
		menuMaps.add(map6);

		Map<String, Object> map7 = new HashMap<String, Object>();
		Bitmap bitmap7 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.woman);
		map7.put("menuID", Integer.valueOf(7));
		map7.put("bitmap", bitmap7);
		map7.put("menuName", "仅限女性");
		menuMaps.add(map7);

		Map<String, Object> map8 = new HashMap<String, Object>();
		Bitmap bitmap8 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.man);
		map8.put("menuID", Integer.valueOf(8));
		map8.put("bitmap", bitmap8);
		map8.put("menuName", "仅限男性");
		menuMaps.add(map8);

		Map<String, Object> map9 = new HashMap<String, Object>();
		Bitmap bitmap9 = BitmapFactory.decodeResource(
				this.mContext.getResources(), R.drawable.man_and_woman);
		map9.put("menuID", Integer.valueOf(9));
		map9.put("bitmap", bitmap9);
		map9.put("menuName", "不限性别");
		menuMaps.add(map9);

		return menuMaps;
	}

	/**
	 * Each grid item is one of the maps from initMenuData; the list is held as given and never
	 * changed here.
	 */
	public class MenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<Map<String, Object>> list;

		private GridView gridView;

		public MenuAdapter(Context ctx, List<Map<String, Object>> list,
				GridView gridView) {
			this.mInflater = LayoutInflater.from(ctx);

			this.list = list;
			this.gridView = gridView;
		}

		/**
		 * Cached in the row's tag, so recycled rows skip the findViewById lookups.
		 */
		public final class ViewHolder {
			public RelativeLayout habit_item_rl;
			public ImageView item_img;
			public TextView habit_name_txt;
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			// Returns the boxed position, not the cell's map.
			return Integer.valueOf(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.mInflater.inflate(
						R.layout.l_carpoolhabit_item, null);
				holder.item_img = ((ImageView) convertView
						.findViewById(R.id.item_img));
				holder.habit_name_txt = ((TextView) convertView
						.findViewById(R.id.habit_name_txt));
				holder.habit_item_rl = ((RelativeLayout) convertView
						.findViewById(R.id.habit_item_rl));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> map = this.list.get(position);
			Bitmap bitmap = (Bitmap) map.get("bitmap");
			holder.item_img.setImageBitmap(bitmap);

			String menuName = (String) map.get("menuName");
			holder.habit_name_txt.setText(menuName);

			// Spacer cells, whose menuName is empty, are painted white and made non-clickable.
			if (Util.isStringEmpty(menuName)) {
				holder.habit_item_rl.setBackgroundColor(Color.WHITE);
				holder.habit_item_rl.setClickable(false);
				convertView.setClickable(false);
			} else {
				// The listener captures this position's map through the final local, so a tap acts
				// on that cell's menuID.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							int menuID = ((Integer) map.get("menuID")).intValue();
							// Each case writes the new code, then calls showHabit, which redraws
							// all three icons from the codes. For example, menuID 2 sets pet "5",
							// and because "5" is not "4", the pet icon is shown. Spacer IDs 3 and
							// 6 fall to default.
							switch (menuID) {
							case 1:
								pet_img.setImageDrawable(getResources().getDrawable(R.drawable.pet_no));
								pet = "4";
								showHabit();
								break;
							case 2:
								pet_img.setImageDrawable(getResources().getDrawable(R.drawable.pet));
								pet = "5";
								showHabit();
								break;
							case 4:
								smoke_img.setImageDrawable(getResources().getDrawable(R.drawable.smoking_no));
								smoke = "1";
								showHabit();
								break;
							case 5:
								smoke_img.setImageDrawable(getResources().getDrawable(R.drawable.smoking));
								smoke = "2";
								showHabit();
								break;
							case 7:
								sex_img.setImageDrawable(getResources().getDrawable(R.drawable.woman));
								sex = "7";
								showHabit();
								break;
							case 8:
								sex_img.setImageDrawable(getResources().getDrawable(R.drawable.man));
								sex = "8";
								showHabit();
								break;
							case 9:
								sex_img.setImageDrawable(getResources().getDrawable(R.drawable.man_and_woman));
								sex = "9";
								showHabit();
								break;
							default:
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			return convertView;
		}
	}

	// 处理更新用户信息结果的Handler
	@SuppressLint("HandlerLeak")
	private Handler updateUserHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog is closed for every message, before the result is checked.
			EditCarpooHabitActivity.this.closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			// On 300, msg.obj is taken as a JSON string, which Jackson reads into a Map. A "code"
			// of "000000" toasts success and finishes the activity. Any other code toasts the
			// server's "msg" text. Parse errors and a missing "msg" end up in the catch, which
			// only prints the stack trace.
			case 300:// 服务器传输成功
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> objMap = (Map<String, Object>) mapper
							.readValue((String) object, Map.class);
					if (objMap != null && objMap.get("code") != null) {
						String code = objMap.get("code").toString();
						String msg_obj = objMap.get("msg").toString();
						if ("000000".equals(code)) {
							MsgTools.toast(mContext, "修改成功",
									Toast.LENGTH_SHORT);
							finish();
						} else {
							MsgTools.toast(mContext, msg_obj,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Both 310 and 311 show the same network-error toast; other what values are ignored.
			case 310:
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
	
}
