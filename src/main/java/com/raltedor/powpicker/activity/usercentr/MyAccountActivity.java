/*
 * Shows the user's account balance and a paged list of credit records for one month. onCreate
 * first sets the month field to the current month in initView; initData then asks
 * UserCenterManager for page 1, with uchandler as the callback. Pull-to-refresh, load-more and the
 * month picker change month and pageIndex and call initData again. uchandler appends each page to
 * originList, which the adapter displays. The balance comes from LoginManager's cached value on
 * every resume, and a BALANCE_CHANGE broadcast triggers a server query whose handler updates both
 * the screen and that cache.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.model.Callable;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.WheelDialog;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 个人中心-我的账户
 * 
 */
public class MyAccountActivity extends BaseActivity implements XListView.IXListViewListener, Callable {

    /**
     * Action name this page listens for while it exists. Any broadcast with this action makes the
     * page query the balance from the server again.
     */
    public static final String BALANCE_CHANGE = "com.raltedor.powpicker.balanceChange";

    XListView order_list;
    Context mContext;

    private Button recharge_img; // 充值按钮

    private LinearLayout month_ll; // 按月查询、修改
    private TextView month_valve_txt;

    private TextView zxcoin_valve_txt;

    /**
     * Shown as plain double text, e.g. 12.5 shows as "12.5" and 0 shows as "0.0".
     */
    double balance = 0.00; // 账户余额
    String month = ""; // 传参月份
    String iuid = ""; // 用户id
    String recordMonth = ""; // 记录月份
    /**
     * Kept as decimal text and changed by onRefresh, onLoadMore, prepare and the error cases of
     * uchandler. uchandler compares it with "1" to decide whether to bind a new adapter.
     */
    String pageIndex = "1"; // 当前页码
    String pageSize = "10"; // 每页显示条数
    String pageTotalCnt = "0"; // 总页数

    // 列表
    String coinNum = "0"; // 扣币
    String creditDetailId = ""; // 主键
    String creditTypeId = ""; // 货币id
    String creaditActionId = ""; // 货币动态id
    String remark = ""; // 货币动态
    String creditNums = "0"; // 积分数值
    String createTime = ""; // 日期
    String rmonth = ""; // 按月查询
    String appCode = ""; // 应用编码
    String appName = ""; // 应用名称
    String creditType = ""; // 货币方式
    String creditUnit = ""; // 货币单位
    String operType = ""; // 操作类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_myaccount);
        mContext = this;
        showTop("我的账户");
        initView();
        // Uses the month field that initView has just set to the current year and month, so
        // initView must come first. Every request asks for pages of "10" rows.
        initData(month, pageIndex, pageSize);

        Bundle b = new Bundle();
        b = this.getIntent().getExtras();

        // 注册广播
        IntentFilter balanceFilter = new IntentFilter(BALANCE_CHANGE);
        // Registered here and unregistered in onDestroy. The pair must stay matched, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(mBalanceChangeReceiver, balanceFilter);
    }

    /**
     * 显示本地保存的账户余额
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        LoginManager loginManager = new LoginManager(mContext);
        // Shows the locally cached balance without a network call. The value is whatever
        // setAccountBalance last stored.
        balance = loginManager.getAccountBalance();
        zxcoin_valve_txt.setText(balance + "");
    }

    /**
     * 暂停方法
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * 销毁界面
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBalanceChangeReceiver);
    }

    /**
     * 获取账户余额的广播
     */
    private BroadcastReceiver mBalanceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each BALANCE_CHANGE broadcast, and the reply goes to
            // queryAccountBalanceHandler.
            UserCenterManager um = new UserCenterManager(MyAccountActivity.this);
            LoginManager lm = new LoginManager(MyAccountActivity.this);
            iuid = lm.getIuId();
            um.queryAccountBalance(iuid, queryAccountBalanceHandler);
        }

    };

    /**
     * 初始化数据
     */
    private void initData(String month, String pageIndex, String pageSize) {

        // The parameters shadow the month, pageIndex and pageSize fields, and every caller passes
        // those fields. The user id is read fresh from LoginManager on each call.
        LoginManager lm = new LoginManager(this);
        iuid = lm.getIuId();
        UserCenterManager um = new UserCenterManager(this);
        // Closed by uchandler, which also stops the list's refresh and load-more indicators.
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("iuId", iuid);
        map.put("recordMonth", month);
        map.put("pageIndex", pageIndex);
        map.put("pageSize", pageSize);
        // Request keys are iuId, recordMonth in yyyy-MM form, pageIndex and pageSize, all sent as
        // strings.
        um.pageQueryAccountDetail(map, this.uchandler);
    }

    private void initView() {

        recharge_img = (Button) findViewById(R.id.recharge_img);
        recharge_img.setOnClickListener(this);

        zxcoin_valve_txt = (TextView) findViewById(R.id.zxcoin_valve_txt);

        order_list = (XListView) findViewById(R.id.order_list);
        order_list.setPullLoadEnable(true);
        order_list.setXListViewListener(this);

        month_ll = (LinearLayout) findViewById(R.id.month_ll);
        month_ll.setOnClickListener(this);
        month_valve_txt = (TextView) findViewById(R.id.month_valve_txt);

        // 获取现在的日期
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Characters 0-3 of the formatted time are the year and characters 5-6 are the two-digit
        // month, e.g. any time in March gives "03".
        String nowyear = df.format(new Date()).substring(0, 4);
        String nowMonth = df.format(new Date()).substring(5, 7);

        // The label reads year, 年, month, 月, e.g. "yyyy年03月". onClick later cuts the year from
        // characters 0-3 and the month from characters 5-6 of this text, so the four-digit year
        // and the two-digit month must stay in place.
        month_valve_txt.setText(Html.fromHtml("<font color=\"#33af33\">" + nowyear
                + "</font><font color=\"#999999\">年</font><font color=\"#33af33\">" + nowMonth
                + "</font><font color=\"#999999\">月</font>"));

        // Request form of the month, e.g. "yyyy-03".
        month = nowyear + "-" + nowMonth;

    }

    /**
     * 停止刷新和加载更多
     */
    private void onLoad() {
        order_list.stopRefresh();
        order_list.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // A new originList plus pageIndex "1" makes uchandler bind a fresh adapter, so old rows
        // are dropped instead of having the new page appended to them.
        pageIndex = "1";
        originList = new ArrayList<Map<String, Object>>();
        initData(month, pageIndex, pageSize);
    }

    @Override
    public void onLoadMore() {
        // pageIndex is kept as a String and goes through int here. For example, "1" becomes "2".
        // A network error steps it back.
        pageIndex = (Integer.parseInt(pageIndex) + 1) + "";
        initData(month, pageIndex, pageSize);
    }

    /**
     * 点击事件方法
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.recharge_img: {
            // Opens the recharge page. On return, onResume shows the cached balance again.
            Intent intent = new Intent();
            intent.setClass(MyAccountActivity.this, RechargeActivity.class);
            startActivity(intent);
        }
            break;
        case R.id.month_ll: {
            // Reads the year and month back from the label set in initView or prepare, e.g.
            // "yyyy年03月" gives "03". This is passed to the picker along with the activity as its
            // Callable.
            String year = month_valve_txt.getText().toString().substring(0, 4);
            String month = month_valve_txt.getText().toString().substring(5, 7);

            WheelDialog.showMonthDialog(mContext, year, month, this);
        }
            break;

        default:
            break;
        }
    }

    /**
     * 获取账户余额的句柄
     */
    @SuppressLint("HandlerLeak")
    private Handler queryAccountBalanceHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            closeNetDialog();

            Object object = msg.obj;
            switch (what) {
            // Only code 300 is handled, and any other code just closes the dialog.
            case 300:
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> map = mapper.readValue((String) object, Map.class);
                    if (map != null && map.get("code") != null) {
                        String code = map.get("code").toString();
                        String msgStr = map.get("msg").toString();
                        if ("000000".equals(code)) {

                            Map<String, Object> infoMap = ((Map<String, Object>) map.get("response"));
                            // An empty or missing balance counts as 0. Any other value must parse
                            // as a double, or the catch below skips the update.
                            if (Util.isStringEmpty(Util.stringProtect(infoMap.get("balance")))) {
                                balance = 0;
                            } else {
                                balance = Double.parseDouble(Util.stringProtect(infoMap.get("balance")));
                            }

                            zxcoin_valve_txt.setText(balance + "");

                            // 更新用户信息中的账户余额
                            LoginManager loginManager = new LoginManager(mContext);
                            // Stores the new value, so the next onResume shows it.
                            loginManager.setAccountBalance(balance);

                        } else {
                            MsgTools.toast(MyAccountActivity.this, msgStr, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;

            }

        }
    };

    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> originList = new ArrayList<Map<String, Object>>();

    /**
     * 获取积分明细列表句柄
     */
    private Handler uchandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            // Every reply, success or not, closes the dialog and stops the list's refresh and
            // load-more animation.
            closeNetDialog();
            onLoad();
            Object object = msg.obj;
            switch (what) {
            case 300:
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> map = mapper.readValue((String) object, Map.class);
                    if (map != null && map.get("code") != null) {
                        String code = map.get("code").toString();
                        map.get("msg").toString();
                        if ("000000".equals(code)) {

                            // 分页结果
                            Map<String, Object> response = ((Map<String, Object>) map.get("response"));
                            // resultList must be present, because a null list makes addAll throw
                            // and the catch then skips this page.
                            list = (List<Map<String, Object>>) response.get("resultList");

                            // Pages pile up in originList in arrival order. The adapter holds the
                            // same list object, so notifyDataSetChanged is enough for later pages.
                            originList.addAll(list);

                            // pageTotalCnt must arrive as a JSON string, since a number fails this
                            // cast and skips the adapter step.
                            pageTotalCnt = (String) response.get("pageTotalCnt");

                            // Page 1, or the first page that arrives, binds a new adapter to
                            // originList. Later pages only notify the existing adapter.
                            if (pageIndex.equals("1") || adapter == null) {
                                adapter = new ListAdapter(mContext, originList);
                                order_list.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            // 遍历列表
                            if (!list.isEmpty()) {
                                for (int i = 0; i < list.size(); i++) {
                                    Map<String, Object> m = list.get(i);
                                    creditDetailId = (String) m.get("creditDetailId");
                                    creditTypeId = (String) m.get("creditTypeId");
                                    creaditActionId = (String) m.get("creaditActionId");
                                    remark = (String) m.get("creaditActionId");
                                    creditNums = (String) m.get("creditNums");
                                    createTime = (String) m.get("createTime");
                                    rmonth = (String) m.get("recordMonth");
                                    appCode = (String) m.get("appCode");
                                    appName = (String) m.get("appName");
                                    creditType = (String) m.get("creditType");
                                    creditUnit = (String) m.get("creditUnit");
                                    operType = (String) m.get("operType");
                                }

                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 310:
                MsgTools.toast(MyAccountActivity.this, "网络错误", Toast.LENGTH_SHORT);
                // Example: load-more moves "2" to "3", and this error returns it to "2", so the
                // next load-more asks for the same page again. Page 1 is never stepped back.
                if (!pageIndex.equals("1")) {
                    pageIndex = (Integer.parseInt(pageIndex) - 1) + "";
                }
                break;
            case 311:
                MsgTools.toast(MyAccountActivity.this, "网络错误", Toast.LENGTH_SHORT);
                if (!pageIndex.equals("1")) {
                    pageIndex = (Integer.parseInt(pageIndex) - 1) + "";
                }
                break;
            default:
                break;

            }
        }
    };

    ListAdapter adapter;

    /**
     * 加载数据列表的方法
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        private List<Map<String, Object>> list;

        /**
         * Keeps the caller's list object, not a copy, so rows added to originList appear after
         * notifyDataSetChanged.
         */
        public ListAdapter(Context context, List<Map<String, Object>> list) {
            this.myInflater = LayoutInflater.from(context);
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new view is inflated only when none is given, and its three
            // TextViews are kept in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater.inflate(R.layout.l_order_item, null);
                holder.order_name = (TextView) convertView.findViewById(R.id.order_name);
                holder.order_price = (TextView) convertView.findViewById(R.id.order_price);
                holder.order_time = (TextView) convertView.findViewById(R.id.order_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // remark, creditNums and createTime are cast to String, so a non-string value throws
            // here.
            holder.order_name.setText((String) list.get(position).get("remark"));
            holder.order_price.setText((String) list.get(position).get("creditNums"));

            try {
                // num stays -1 when creditNums is absent, so a missing value shows red. Example:
                // "5" and "0" turn green, while "-3" turns red. Text that is not an int throws, is
                // caught, and leaves whatever colour the recycled view already had.
                int num = -1;
                if (list.get(position).get("creditNums") != null) {
                    num = Integer.parseInt((String) list.get(position).get("creditNums"));
                }
                if (num >= 0) {
                    holder.order_price.setTextColor(getResources().getColor(R.color.top_text_green));
                } else {
                    holder.order_price.setTextColor(getResources().getColor(R.color.dark_red));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.order_time.setText((String) list.get(position).get("createTime"));

            return convertView;
        }

        public class ViewHolder {

            public TextView order_name;
            public TextView order_price;
            public TextView order_time;
        }

    }

    /**
     * Callable callback; onClick passes this activity to WheelDialog.showMonthDialog.
     */
    @Override
    public void prepare(String data) {
        // Turns the picked text into yyyy-MM. A 9-character value keeps its first 7 characters,
        // e.g. "yyyy-11-1" gives "yyyy-11". Any other length is taken to have a one-digit month at
        // index 5, e.g. "yyyy-3-1" gives "yyyy-03".
        if (data.length() != 9) {
            month = data.substring(0, 5) + "0" + data.substring(5, 6);

        } else {
            month = data.substring(0, 7);
        }
        // Splitting on "-" gives the year and the month for the same green-and-grey label that
        // onClick parses.
        month_valve_txt.setText(Html.fromHtml("<font color=\"#33af33\">" + month.split("-")[0]
                + "</font><font color=\"#999999\">年</font><font color=\"#33af33\">"
                + month.split("-")[1] + "</font><font color=\"#999999\">月</font>"));
        // Resets to page 1 with an empty list, so uchandler binds a new adapter for the newly
        // chosen month.
        originList = new ArrayList<Map<String, Object>>();
        pageIndex = "1";
        initData(month, pageIndex, pageSize);

    }

    @Override
    public void dateNum(int num) {

    }
}
