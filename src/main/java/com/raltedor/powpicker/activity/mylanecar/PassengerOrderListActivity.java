/*
 * Shows a driver's profile card above a paged list of the signed-in user's passenger orders on one
 * carpool, and lets the user confirm or cancel those orders. onCreate reads carpoolId and
 * ownerIuid from the intent, then asks for the owner profile, which is answered on ucBaschandler,
 * and for the first order page, which is answered on orderHandler. The orders list is shared by
 * orderHandler and ListAdapter: page 1 replaces its contents, later pages append, and the adapter
 * is then notified. Confirm and cancel taps report to handler, which reloads from page 1 on
 * success. The owner avatar comes from a local file, or else is downloaded through imageHandler
 * and cached at that same path.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.UserInfoActivity;
import com.raltedor.powpicker.fusion.FusionCode;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.service.download.ImageDownload;
import com.raltedor.powpicker.service.download.ImageObj;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * @Description: 乘客订单列表页
 */
public class PassengerOrderListActivity extends BaseActivity implements
        XListView.IXListViewListener {

    /**
     * Shows the owner avatar, either decoded from the cached file or taken from a finished
     * download.
     */
    private ImageView head_img;// 头像
    private ImageView authenticate_name_img;// 实名认证标签

    private ImageView authenticate_vip_img;// vip标签
    private ImageView authenticate_car_img;// 车主认证

    private TextView nickname_valve;// 昵称
    private TextView signature_valve;// 签名
    private TextView contact_number;// 联系电话
    /**
     * Tapping it dials whatever contact_number holds, so it does nothing until the profile
     * response has filled that field.
     */
    private RelativeLayout contact_driver;

    private EditText paypassword;// 支付密码

    private XListView orderlist_listView;

    /**
     * Row data for the list. ListAdapter holds this very list object, so clears and appends made
     * by orderHandler show up once notifyDataSetChanged is called.
     */
    List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    /**
     * First element of the response's list. Its carpool-level fields (saddress, eaddress,
     * starttime, backtime, cycle) are read by every row, while its children become the rows
     * themselves.
     */
    Map<String, Object> orderMap = new HashMap<String, Object>();

    /**
     * Filled from the intent extras in onCreate; both keep their initial values if the extras
     * bundle is absent, because the resulting exception is caught there.
     */
    private String carpoolId = "";
    private String ownerIuid = "";

    /**
     * Holds the last avatar decoded by imageHandler's DOWNLOAD_DATA branch, which DOWNLOAD_END
     * then writes to disk.
     */
    private Bitmap camerabmp = null;
    /**
     * 1-based page index: 1 makes orderHandler replace the rows, higher values make it append.
     * Failed page loads step it back so that the same page is requested again.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    private RelativeLayout userInfoLayout;
    /**
     * Made visible by orderHandler when shouldShowPassengerLayout returns true; no code here ever
     * hides it again.
     */
    private RelativeLayout MLyout_passenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and mContext assigned before initView, because the item listener and
        // the adapter created later both use mContext.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_passenger_orderlist);
        mContext = this;
        this.showTop("订单列表");

        Bundle bundle = this.getIntent().getExtras();// 得到传入的参数
        // getExtras() can return null; the resulting exception is caught so the screen still opens
        // with the default ids.
        try {
            carpoolId = bundle.getString("carpoolId");
            ownerIuid = bundle.getString("ownerIuid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initView has to run before both requests: initOrderInfo attaches the adapter to
        // orderlist_listView, and the response handlers write into the views it looks up.
        initView();
        initUserInfo();// 初始化车主信息
        initOrderInfo(pageNum, pageSize);// 初始化乘客订单分页信息

        Log.e("PassengerOrderListActivity", "我是乘客的订单确认" + carpoolId + ":"
                + ownerIuid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this page to the Baidu mobile statistics SDK; the call is paired with
        // StatService.onPause in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    Context mContext;
    /**
     * Created lazily by the first initOrderInfo call and kept for the life of the activity.
     */
    ListAdapter adapter;// 得到适配器

    // 初始化控件
    private void initView() {
        head_img = (ImageView) findViewById(R.id.head_img);
        MLyout_passenger = (RelativeLayout) findViewById(R.id.layout_passenger);
        authenticate_name_img = (ImageView) findViewById(R.id.authenticate_name_img);
        authenticate_vip_img = (ImageView) findViewById(R.id.authenticate_vip_img);
        authenticate_car_img = (ImageView) findViewById(R.id.authenticate_car_img);

        nickname_valve = (TextView) findViewById(R.id.nickname_valve);
        signature_valve = (TextView) findViewById(R.id.signature_valve);
        contact_number = (TextView) findViewById(R.id.contact_number);
        orderlist_listView = (XListView) findViewById(R.id.orderlist_listView);
        // Turns on the pull-up footer; together with the listener set next, this routes pull-down
        // to onRefresh and pull-up to onLoadMore.
        orderlist_listView.setPullLoadEnable(true);
        orderlist_listView.setXListViewListener(this);
        orderlist_listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Positions from the list view are one ahead of orders: position 0 is
                        // ignored and position p maps to orders index p - 1, so the first order
                        // arrives as position 1 and opens orders.get(0).
                        if (position != 0) {
                            Intent intent = new Intent(mContext,
                                    PassengerOrderDetailActivity.class);
                            intent.putExtra("orderId", orders.get(position - 1)
                                    .get("orderId").toString());
                            startActivity(intent);
                        }
                    }
                });

        contact_driver = (RelativeLayout) findViewById(R.id.contact_driver);
        // Both layouts send their clicks to this activity's onClick, which switches on the view
        // id.
        contact_driver.setOnClickListener(this);
        userInfoLayout = (RelativeLayout) findViewById(R.id.userinfo_rl);
        userInfoLayout.setOnClickListener(this);
    }

    public void onClick(View v) {
        // The base class handles the click first; only the two ids registered in initView are
        // handled below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.contact_driver:
                // getText().toString() does not return null here, so the emptiness test is what
                // decides; an empty number, for example before the profile has loaded, makes the
                // tap do nothing.
                if (contact_number.getText().toString() == null
                        || contact_number.getText().toString().equals("")) {

                } else {
                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // needs the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:"
                                    + contact_number.getText().toString()
                                    .trim()));
                    startActivity(intent);
                }
                break;
            case R.id.userinfo_rl:
                // 点击进入车主个人信息页面
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                // Opens the profile page for the carpool owner, passing the id received in the
                // intent under the key "iuid".
                intent.putExtra("iuid", ownerIuid);
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    /**
     * Receives the owner profile requested in initUserInfo. Message 300 carries a JSON string, and
     * the code "000000" is treated as success, whose "response" map fills the badges, avatar,
     * signature, nickname and phone. Other codes show the server's msg, while 310 and 311 show a
     * network error toast. Parse or cast failures are printed, and the card is then left partly or
     * wholly unfilled.
     */
    private Handler ucBaschandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, so the progress dialog is closed whatever the outcome.
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            ObjectMapper objecMapper;
            switch (what) {
                case 300:
                    try {
                        objecMapper = new ObjectMapper();
                        Map<String, Object> map = objecMapper.readValue(
                                (String) object, Map.class);
                        // A reply with no code is ignored without any message to the user.
                        if (null == map || map.get("code") == null) {

                        } else {
                            String code = map.get("code").toString();
                            // msg is read before the success check, so a reply that lacks msg
                            // throws here, and the catch below drops the whole response, a
                            // successful one included.
                            String msgStr = map.get("msg").toString();
                            if ("000000".equals(code)) {
                                Map<String, Object> infoMap = (Map<String, Object>) map
                                        .get("response");
                                Log.v("UserBaseInfo is", infoMap + "");
                                // vipStatus为0表示非会员
                                String isVip = Util.stringProtect(infoMap
                                        .get("vipStatus"));
                                // Each badge is always made visible; only the drawable changes. A
                                // vipStatus of "0" selects the non-member image, and any other
                                // value selects the member image.
                                if (isVip.equals("0")) {
                                    authenticate_vip_img.setImageDrawable(getResources()
                                            .getDrawable(R.drawable.authenticate_vip_no));
                                    authenticate_vip_img.setVisibility(View.VISIBLE);
                                } else {
                                    authenticate_vip_img.setImageDrawable(getResources()
                                            .getDrawable(R.drawable.authenticate_vip));
                                    authenticate_vip_img.setVisibility(View.VISIBLE);
                                }
                                // carAuthentic-车主认证-车认证成功（3）
                                String isCV = Util.stringProtect(infoMap
                                        .get("carAuthentic"));
                                // Only the value "3" earns the verified car badge; every other
                                // value shows the unverified image.
                                if (isCV.equals("3")) {
                                    authenticate_car_img.setImageDrawable(getResources()
                                            .getDrawable(R.drawable.authenticate_car));
                                    authenticate_car_img.setVisibility(View.VISIBLE);
                                } else {
                                    authenticate_car_img.setImageDrawable(getResources()
                                            .getDrawable(R.drawable.authenticate_car_no));
                                    authenticate_car_img.setVisibility(View.VISIBLE);
                                }
                                // headImgURL-头像地址
                                String imgAddress = Util.stringProtect(infoMap
                                        .get("headImgURL"));
                                // Reads the cache file head_<ownerIuid>.png. decodeFile returns
                                // null when the file is missing or cannot be decoded, and only
                                // then is a download started; a cached file is shown without being
                                // compared with headImgURL.
                                Bitmap bitmap = BitmapFactory.decodeFile(FusionCode.ECMC_FILE_PATH
                                        + "head_" + ownerIuid + ".png");
                                if (bitmap == null) {
                                    // An empty headImgURL skips the download, so head_img keeps
                                    // whatever the layout gave it.
                                    if (!"".equals(imgAddress)) {
                                        // The download reports to imageHandler, which saves the
                                        // image under the same file name, so later visits load it
                                        // from disk.
                                        new ImageDownload(PassengerOrderListActivity.this)
                                                .getImg(
                                                        imgAddress,
                                                        "head_" + ownerIuid
                                                                + ".png", null,
                                                        imageHandler);
                                    }
                                } else {
                                    head_img.setImageBitmap(bitmap);
                                }
                                // isAuthentic-实名认证-认证成功（3）
                                String isCRName = Util.stringProtect(infoMap
                                        .get("isAuthentic"));
                                // As with the car badge, only "3" shows the verified real-name
                                // image.
                                if (isCRName.equals("3")) {
                                    authenticate_name_img
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.authenticate_name));
                                    authenticate_name_img.setVisibility(View.VISIBLE);
                                } else {
                                    authenticate_name_img
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.authenticate_name_no));
                                    authenticate_name_img.setVisibility(View.VISIBLE);
                                }
                                // 个性签名
                                String sign = Util.stringProtect(infoMap
                                        .get("sign"));
                                signature_valve.setText(sign);
                                // 昵称
                                String nickName = Util.stringProtect(infoMap
                                        .get("nickName"));
                                nickname_valve.setText(nickName);
                                // 联系电话
                                contact_number.setText(Util
                                        .stringProtect(infoMap
                                                .get("ieContact")));
                            } else {
                                MsgTools.toast(PassengerOrderListActivity.this,
                                        msgStr, Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 310:
                    MsgTools.toast(PassengerOrderListActivity.this, "网络错误",
                            Toast.LENGTH_SHORT);
                    break;
                case 311:
                    MsgTools.toast(PassengerOrderListActivity.this, "网络错误",
                            Toast.LENGTH_SHORT);
                    break;

            }
        };
    };

    private void initUserInfo() {
        // Asynchronous: the reply arrives later on ucBaschandler, on the main thread that created
        // that handler.
        UserCenterManager um = new UserCenterManager(mContext);
        um.queryUserByIuId(ownerIuid, ucBaschandler);

    }

    /**
     * Completes the avatar download started in ucBaschandler. It shows the decoded bitmap straight
     * away and persists it to the cache path once the download ends.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            ImageObj iobj;
            switch (what) {
                // DOWNLOAD_DATA carries the downloaded bytes. They are decoded into camerabmp, which the
                // DOWNLOAD_END branch later writes to disk, so DOWNLOAD_DATA has to arrive before DOWNLOAD_END.
                case ImageDownload.DOWNLOAD_DATA:
                    iobj = (ImageObj) msg.obj;
                    byte[] image = iobj.getImg();
                    // decodeByteArray returns null for bytes it cannot decode, and that null is
                    // what reaches head_img and, later, the save step.
                    camerabmp = BitmapFactory.decodeByteArray(image, 0,
                            image.length);
                    head_img.setImageBitmap(camerabmp);
                    break;
                case ImageDownload.DOWNLOAD_END:
                    // Only DOWNLOAD_END closes the progress dialog; a null payload there skips
                    // caching and leaves the avatar as DOWNLOAD_DATA set it.
                    closeNetDialog();
                    String json = (String) msg.obj;
                    if (json == null) {

                    } else {
                        // 将下载的头像缓存到本地
                        String path = FusionCode.ECMC_FILE_PATH + "head_"
                                + ownerIuid + ".png";
                        // Writes to the same path that ucBaschandler reads first, so this owner's
                        // avatar is not downloaded again on later visits.
                        saveMyBitmap(path, camerabmp);
                        head_img.setImageBitmap(camerabmp);

                    }

            }
        }
    };
    /**
     * Receives one order page from initOrderInfo. It stops both the refresh and the load-more
     * indicators first, since either one may have started the request. On failure (a non-success
     * code, 310 or 311) pageNum steps back when above 1. For example, with pages 1 and 2 loaded,
     * pageNum is 2; load more raises it to 3, and a network error returns it to 2, so the next
     * pull asks for page 3 again.
     */
    private Handler orderHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            orderlist_listView.stopRefresh();
            orderlist_listView.stopLoadMore();
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            // msg.obj is turned into a string for every message, so each reply posted here must
            // carry a non-null obj.
            Log.e("orderHandler", object.toString());
            ObjectMapper objecMapper;
            switch (what) {
                case 300:
                    try {
                        objecMapper = new ObjectMapper();
                        Map<String, Object> map = objecMapper.readValue(
                                (String) object, Map.class);
                        // A reply without a code changes nothing, and unlike the error branches it
                        // leaves pageNum advanced.
                        if (null == map || map.get("code") == null) {

                        } else {
                            String code = map.get("code").toString();
                            if ("000000".equals(code)) {
                                Map<String, Object> ret = (Map<String, Object>) map
                                        .get("response");
                                List<Map<String, Object>> mapList = (List<Map<String, Object>>) ret
                                        .get("list");
                                // Only the first carpool entry is used. An empty list throws here,
                                // and the catch below leaves orders and orderMap unchanged.
                                orderMap = mapList.get(0);
                                // Replace or append: pageNum is 1 after onRefresh and after a
                                // successful confirm or cancel. For example, page 1 with 10
                                // children followed by page 2 with 4 children gives 14 rows.
                                if (pageNum == 1) {
                                    orders.clear();
                                }
                                orders.addAll((List<Map<String, Object>>) orderMap
                                        .get("children"));
                                Log.e("**orderList***", orders.toString());
                                // The decision rests on the status of the last order now held in
                                // orders.
                                if (shouldShowPassengerLayout(orders)) {
                                    MLyout_passenger.setVisibility(View.VISIBLE);
                                }

                                // The adapter is notified even when orders is now empty, so the list
                                // view learns of the changed count.
                                if (orders != null) {
                                    adapter.notifyDataSetChanged();
                                }

                            } else {
                                MsgTools.toast(mContext, map.get("msg")
                                        .toString(), Toast.LENGTH_LONG);
                                if (pageNum > 1) {
                                    pageNum--;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 310:
                    MsgTools.toast(PassengerOrderListActivity.this, "网络错误",
                            Toast.LENGTH_SHORT);
                    if (pageNum > 1) {
                        pageNum--;
                    }
                    break;
                case 311:
                    MsgTools.toast(PassengerOrderListActivity.this, "网络错误",
                            Toast.LENGTH_SHORT);
                    if (pageNum > 1) {
                        pageNum--;
                    }
                    break;

            }
        };
    };

    /**
     * Wraps the list it is given, here the activity's orders object itself, so it sees appends and
     * clears without being rebuilt. Each row combines the order's own status, splyType and goTime
     * with carpool-level fields read from the shared orderMap, and wires the row's two action
     * labels to confirm and cancel calls that report to handler.
     */
    public class ListAdapter extends BaseAdapter {

        private LayoutInflater myInflater;// 动态布局映射
        private List<Map<String, Object>> list;

        public ListAdapter(Context context, List<Map<String, Object>> list) {
            this.myInflater = LayoutInflater.from(context);
            this.list = list;

        }

        public int getCount() {
            // A null list gives zero rows rather than an exception.
            return list == null ? 0 : list.size();// 返回数组的长度
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id; no stable id from the data is used.
            return position;
        }

        public boolean isEnabled(int position) {
            // Every row counts as enabled, so a tap on any row reaches the item click listener.
            return true;
        }

        /**
         * Recycles convertView through the ViewHolder stored in its tag, inflating a new row only
         * when none is offered. Because views are reused, the status switch below sets the
         * visibility of txt_1, txt_2 and v_line in each known case; an unknown status leaves the
         * values from the row last shown in that view.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater.inflate(
                        R.layout.l_passenger_order_item, null);
                holder.orderlist_start_position = (TextView) convertView
                        .findViewById(R.id.orderlist_start_position);
                holder.orderlist_end_position = (TextView) convertView
                        .findViewById(R.id.orderlist_end_position);
                holder.orderlist_date = (TextView) convertView
                        .findViewById(R.id.orderlist_date);
                holder.orderlist_time = (TextView) convertView
                        .findViewById(R.id.orderlist_time);
                holder.v_line = (ImageView) convertView.findViewById(R.id.v_line);
                holder.txt_1 = (TextView) convertView
                        .findViewById(R.id.txt_1);
                holder.txt_2 = (TextView) convertView
                        .findViewById(R.id.txt_2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> map = list.get(position);

            // A splyType of "2" marks the return leg: start and end are swapped (eaddress shown
            // first) and backtime gives the time. Any other value shows saddress to eaddress at
            // starttime.
            String splyType = Util.stringProtect(map.get("splyType"));
            String cycle = Util.stringProtect(orderMap.get("cycle"));
            // Timestamps are epoch milliseconds formatted in the device's default time zone; the
            // formatters are built anew on every bind.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
                    Locale.getDefault());
            // 去程时间
            long starttime = Long.parseLong(orderMap.get("starttime")
                    .toString());

            if (splyType.equals("2")) {
                // 返程时间
                long backtime = Long.parseLong(orderMap.get("backtime")
                        .toString());
                holder.orderlist_start_position.setText(Util
                        .stringProtect(orderMap.get("eaddress")));
                holder.orderlist_end_position.setText(Util
                        .stringProtect(orderMap.get("saddress")));
                holder.orderlist_time.setText(timeFormatter
                        .format(new Date(backtime)));
            } else {
                holder.orderlist_start_position.setText(Util
                        .stringProtect(orderMap.get("saddress")));
                holder.orderlist_end_position.setText(Util
                        .stringProtect(orderMap.get("eaddress")));
                holder.orderlist_time.setText(timeFormatter
                        .format(new Date(starttime)));

            }

            // A cycle of "0" dates each row from the order's own goTime. Any other cycle takes the
            // date from the carpool's backtime or starttime, chosen by splyType; the time of day
            // always comes from the carpool.
            if (cycle.equals("0")) {
                long goTime = Long.parseLong(map.get("goTime").toString());
                holder.orderlist_date.setText(dateFormatter
                        .format(new Date(goTime)));
            } else {
                if (splyType.equals("2")) {
                    // 返程时间
                    long backtime = Long.parseLong(orderMap.get("backtime")
                            .toString());
                    holder.orderlist_date.setText(dateFormatter.format(new Date(
                            backtime)));
                } else {
                    holder.orderlist_date.setText(dateFormatter.format(new Date(
                            starttime)));
                }

            }

            // Status must be a numeric string; it is captured as final so that both click
            // listeners below see this row's value.
            final int passengerStatus = Integer.parseInt(list.get(position)
                    .get("status").toString());
            // Statuses 0 to 2 show a label plus the divider and a "cancel" action; 3 to 10 show
            // only the label. Any other value falls to default and sets nothing.
            switch (passengerStatus) {
                case 0:// 未付款
                    holder.txt_1.setText("未付款");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.v_line.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.VISIBLE);
                    holder.txt_2.setText("取消拼车");
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    holder.txt_2.setTextColor(getResources().getColor(
                            R.color.top_text_green));
                    break;
                case 1:// 等待车主同意
                    holder.txt_1.setText("等待车主同意");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.v_line.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.VISIBLE);
                    holder.txt_2.setText("取消拼车");
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    holder.txt_2.setTextColor(getResources().getColor(
                            R.color.top_text_green));
                    break;
                case 2:// 确认拼车
                    holder.txt_1.setText("确认拼车");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.v_line.setVisibility(View.VISIBLE);
                    holder.txt_2.setText("取消拼车");
                    holder.txt_2.setVisibility(View.VISIBLE);
                    // Status 2 is the only one whose label is green and whose tap does something:
                    // the txt_1 listener below acts for 2 alone.
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.top_text_green));
                    holder.txt_2.setTextColor(getResources().getColor(
                            R.color.top_text_green));
                    break;
                case 3:// 完成
                    holder.txt_1.setText("拼车完成");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 4:// 付款超时关闭
                    holder.txt_1.setText("付款超时关闭");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 5:// 车主拒绝（已退款）
                    holder.txt_1.setText("车主拒绝（已退款）");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 6:// 确认超时（已退款）
                    holder.txt_1.setText("确认超时（已退款）");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_2.setVisibility(View.GONE);

                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 7:// 已取消（已退款）
                    holder.txt_1.setText("已取消（已退款）");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 8:// 车主取消（已退款）
                    holder.txt_1.setText("车主取消（已退款）");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 9:
                    holder.txt_1.setText("已取消（已退款）");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                case 10:
                    holder.txt_1.setText("已取消（已退款）");
                    holder.txt_1.setVisibility(View.VISIBLE);
                    holder.txt_2.setVisibility(View.GONE);
                    holder.v_line.setVisibility(View.GONE);
                    holder.txt_1.setTextColor(getResources().getColor(
                            R.color.gray));
                    break;
                default:
                    break;
            }
            // 确认拼车
            holder.txt_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (passengerStatus) {
                        case 2:
                            // The one-element list is only logged; the confirm call takes the
                            // order id alone.
                            List<Map<String, Object>> orderlist = new ArrayList<Map<String, Object>>();
                            orderlist.add(list.get(position));
                            Log.e("订单详情", orderlist.toString());
                            MyLanecarManager mm = new MyLanecarManager(mContext);
                            Log.e("**orderId**", list.get(position).get("orderId")
                                    .toString());
                            // 确认拼车
                            mm.confirmOrder(list.get(position).get("orderId")
                                    .toString(), "", handler);
                            break;
                        default:
                            break;
                    }
                }
            });
            // 取消拼车
            holder.txt_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Map<String, Object>> orderlist = new ArrayList<Map<String, Object>>();
                    orderlist.add(list.get(position));
                    MyLanecarManager mm = new MyLanecarManager(mContext);

                    // Cancel is sent only for statuses 0, 1 and 2, the same statuses for which
                    // txt_2 is visible.
                    switch (passengerStatus) {
                        case 0:// 未付款
                        case 1:// 等待车主同意
                        case 2:// 确认拼车
                            List<String> orderIds = new ArrayList<String>();
                            orderIds.add(list.get(position).get("orderId").toString());
                            // All ids in orderIds are sent in one call, here just the single id of
                            // this row; the result reaches handler.
                            mm.cancelOrder(orderIds, 1, "", handler);
                            break;
                        default:
                            break;
                    }
                }
            });
            return convertView;
        }

        /**
         * Child views looked up once per inflated row and stored in its tag, so rebinding avoids
         * findViewById.
         */
        public class ViewHolder {
            public TextView orderlist_start_position;// 起点
            public TextView orderlist_end_position;// 终点
            public TextView orderlist_date;
            public TextView orderlist_time;
            public ImageView v_line;
            public TextView txt_1;
            public TextView txt_2;
        }
    }

    /**
     * Shared result handler for the confirm and cancel calls made from the rows. On success it
     * shows a toast and reloads from page 1, so statuses reflect the server; other codes show the
     * server's msg, and 310 or 311 show a network error.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            // As in orderHandler, every message posted here must carry a non-null obj.
            Log.e("**Payhandler**", object.toString());
            ObjectMapper objecMapper;
            switch (what) {
                case 300:
                    try {
                        objecMapper = new ObjectMapper();
                        Map<String, Object> map = objecMapper.readValue(
                                (String) object, Map.class);
                        if (null == map || map.get("code") == null) {

                        } else {
                            String code = map.get("code").toString();
                            String msgStr = map.get("msg").toString();
                            // After a successful confirm or cancel, the list is requested again
                            // from page 1, which replaces the orders shown.
                            if ("000000".equals(code)) {
                                MsgTools.toast(mContext, "操作成功", Toast.LENGTH_LONG);
                                pageNum = 1;
                                initOrderInfo(pageNum, pageSize);// 初始化乘客订单分页信息
                            } else {
                                MsgTools.toast(mContext, msgStr,
                                        Toast.LENGTH_LONG);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 310:
                    MsgTools.toast(PassengerOrderListActivity.this, "网络错误",
                            Toast.LENGTH_SHORT);
                    break;
                case 311:
                    MsgTools.toast(PassengerOrderListActivity.this, "网络错误",
                            Toast.LENGTH_SHORT);
                    break;

            }
        }
    };

    // 初始化乘客订单分页详情
    private void initOrderInfo(int pageNum, int pageSize) {
        // The first request binds an adapter to the orders list; later ones keep it, and with it the
        // list's scroll position.
        if (adapter == null) {
            adapter = new ListAdapter(mContext, orders);
            orderlist_listView.setAdapter(adapter);
        }
        // The parameters shadow the fields of the same names; callers pass the field values, so
        // the request and orderHandler's page check agree.
        MyLanecarManager manager = new MyLanecarManager(mContext);
        LoginManager loginManager = new LoginManager(mContext);
        // Asks for one page of the signed-in user's orders on this carpool, keyed by carpoolId and
        // the logged-in user's id; orderHandler receives the reply.
        manager.querySecondPagePassenerDetailByPassenerID(carpoolId,
                loginManager.getIuId(), pageNum, pageSize, orderHandler);
    }

    private void setButtonState(TextView tv1, TextView tv2, String bt1Txt,
                                boolean bt1cli, boolean bt1Vis, String bt2Txt, boolean bt2Cli,
                                boolean bt2Vis) {
        tv1.setText(bt1Txt);
        if (bt1Vis) {
            tv1.setVisibility(View.VISIBLE);
        } else {
            tv1.setVisibility(View.GONE);
        }
        if (bt1cli) {
            tv1.setClickable(true);
            tv1.setBackgroundDrawable(this.getResources().getDrawable(
                    R.drawable.green_bg));
        } else {
            tv1.setClickable(false);
            tv1.setBackgroundDrawable(this.getResources().getDrawable(
                    R.drawable.gray_bg));
        }

        tv2.setText(bt2Txt);
        if (bt2Vis) {
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv2.setVisibility(View.GONE);
        }
        if (bt2Cli) {
            tv2.setClickable(true);
            tv2.setBackgroundDrawable(this.getResources().getDrawable(
                    R.drawable.green_bg));
        } else {
            tv2.setClickable(false);
            tv2.setBackgroundDrawable(this.getResources().getDrawable(
                    R.drawable.gray_bg));
        }

    }

    /**
     * Pull-down resets to page 1, so the reply replaces the rows instead of appending to them.
     */
    public void onRefresh() {
        pageNum = 1;
        initOrderInfo(pageNum, pageSize);// 初始化乘客订单分页信息

    }

    public void onLoadMore() {
        // Moves on to the next page. Because pageNum is no longer 1, orderHandler appends its
        // children to orders; a failed request steps it back.
        pageNum = ++pageNum;
        // For example, after page 1, pageNum becomes 2 and page 2 is requested with size 10.
        initOrderInfo(pageNum, pageSize);// 初始化乘客订单分页信息
    }

    private void DailogPayRequest() {
        LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflaterDl.inflate(
                R.layout.dailgo_edittext, null);
        paypassword = (EditText) findViewById(R.id.edittextPay);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PassengerOrderListActivity.this);
        builder.setTitle("确认拼车").setMessage("一但支付将无法退款，是否支付？")
                .setIcon(R.drawable.pic_tishi).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        paypassword.getText().toString();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
        builder.create();
    }

    // 判断是否显示，以最后一个订单的状态为准
    private boolean shouldShowPassengerLayout(List<Map<String, Object>> orders) {
        // Starts false, so a null or empty list keeps the layout hidden.
        boolean flag = false;
        if (orders != null && orders.size() > 0) {
            // Each pass overwrites flag, so only the final order counts: statuses [2, 0] give
            // false, while [0, 3] give true.
            for (int i = 0; i < orders.size(); i++) {
                // A missing or non-numeric status throws here; orderHandler's catch then skips the
                // adapter notification for that reply.
                int status = Integer.parseInt(orders.get(i).get("status")
                        .toString());
                Log.e("**判断状态**", status + "");
                // Statuses 0, 4 and 7 hide the layout; every other value, including ones with no
                // case of their own, shows it.
                switch (status) {
                    case 0:
                        Log.e("**0**", status + "");
                        flag = false;
                        break;
                    case 4:
                        Log.e("**4**", status + "");
                        flag = false;
                        break;
                    case 7:
                        Log.e("**7**", status + "");
                        flag = false;
                        break;
                    default:
                        Log.e("**default**", status + "");
                        flag = true;
                        break;
                }
            }

        }
        return flag;
    }

}
