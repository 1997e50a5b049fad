/*
 * Lists the signed-in user's carpool bookings as a passenger in a paged, pull-to-refresh XListView
 * and lets the user pay for, cancel or delete each one. initData asks MyLanecarManager for one
 * page, and the handler parses the JSON reply; on page 1 it replaces the shared originList, and on
 * later pages it appends to it. The adapter and the item click listener both read that same list.
 * Pay opens OrderPayActivity, while cancel and delete report to cancelOrderHandler, which reloads
 * page 1 on success. pageIndex is a string field shared by initData, the handler and the pull
 * callbacks, so it must still hold the page last requested when that page's reply arrives.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.OrderPayActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.util.CustomDialog;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class IAmPassengerActivity extends BaseActivity implements
        XListView.IXListViewListener {
    Context mContext;
    ListAdapter adapter;

    private XListView line_order_listview;

    /**
     * Set in onCreate to the most recently created instance; getInstance returns null until one
     * has been created.
     */
    static IAmPassengerActivity instance;
    private TextView messageTextView;

    private String iuid;

    /**
     * Page number as a decimal string. The value "1" tells the handler to replace the list instead
     * of appending to it.
     */
    private String pageIndex = "1";
    /**
     * Rows requested per page, passed unchanged on every request.
     */
    private String pageSize = "5";
    /**
     * objlist holds only the latest page's rows; originList holds every loaded row and is what the
     * adapter and click listener read.
     */
    private List<Map<String, Object>> objlist = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> originList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_i_am_passenger);
        Log.e("--IAmPassengerActivity**", "我是乘客");
        this.mContext = this;
        instance = this;
        initView();
        // The first load always asks for page "1", because pageIndex starts there.
        initData(pageIndex, pageSize);
    }

    public static IAmPassengerActivity getInstance() {
        return instance;
    }

    // 继承activity需要加入的代码
    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    // 继承activity需要加入的代码
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Does nothing when Main's session flag says the user is logged in. Otherwise it reloads the
     * current page and shows a login prompt built on getParent() rather than on this activity.
     */
    public void refresh() {
        if (((Main) this.getApplication()).getSession_islogin() == false) {

            initData(pageIndex, pageSize);
            // 没有登录时提示登录
            CustomDialog.Builder builder = new CustomDialog.Builder(
                    this.getParent());
            builder.setMessage("请先登录");
            builder.setTitle("提示");
            // The positive button is labelled as cancel and only dismisses the dialog; the
            // negative button opens LoginActivity.
            builder.setPositiveButton("取消",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            builder.setNegativeButton("现在登录",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(
                                    IAmPassengerActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);

                        }
                    });
            builder.create().show();
        }

    }

    /**
     * 初始化显示
     */
    private void initView() {
        line_order_listview = (XListView) findViewById(R.id.line_order_listview);
        // Load-more is enabled, and this activity receives the onRefresh and onLoadMore callbacks.
        line_order_listview.setPullLoadEnable(true);
        line_order_listview.setXListViewListener(this);

        messageTextView = (TextView) findViewById(R.id.message);

        // The adapter and the click listener are both handed originList itself, so appends and
        // clear() show up in both without rebuilding them.
        adapter = new ListAdapter(mContext, originList);

        line_order_listview.setAdapter(adapter);
        line_order_listview
                .setOnItemClickListener(new LineOrderListViewOnItemClickListener(
                        IAmPassengerActivity.this, originList, 0));

    }

    /**
     * 访问数据（乘客拼车）
     */
    public void initData(String pageIndex, String pageSize) {
        LoginManager lm = new LoginManager(this);
        // The user id is read again on every request, so a login between requests is used by the
        // next page.
        iuid = lm.getIuId();
        // The parameter shadows the field, so this store is what lets the handler see which page
        // was asked for. Without it, a call such as initData("1", ...) from cancelOrderHandler
        // would leave the old page number in place.
        this.pageIndex = pageIndex;
        MyLanecarManager mm = new MyLanecarManager(this);
        // The progress dialog opened here is closed by the list handler on every message it
        // receives.
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        mm.queryFirstPagePassenerDetailByPassenerID(iuid, pageIndex, pageSize,
                handler);
    }

    /**
     * 乘客拼车列表 回调函数
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog and both pull indicators are stopped before the switch, so they end
            // whatever the outcome.
            closeNetDialog();
            onLoad();
            switch (msg.what) {

            // msg.obj is a JSON string parsed into a Map. A "code" of "000000" takes the list
            // path, and any other code toasts the server's "msg". A non-string obj, a missing
            // "msg" or a missing response.list throws into the catch below, which only prints the
            // stack trace.
            case 300:
                try {
                    Object object = msg.obj;

                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> map = mapper.readValue((String) object,
                            Map.class);
                    if (map != null && map.get("code") != null) {
                        String code = map.get("code").toString();
                        String msgStr = map.get("msg").toString();
                        if ("000000".equals(code)) {
                            if (pageIndex.equals("1")) {
                                // A new list is made instead of clearing the old one; the old
                                // adapter and listener keep pointing at the previous list until
                                // both are rebuilt below.
                                originList = new ArrayList<Map<String, Object>>();
                            }

                            objlist = (List<Map<String, Object>>) ((Map<String, Object>) map
                                    .get("response")).get("list");
                            // The empty message shows only when the first page comes back with no
                            // rows; any later page, even an empty one, hides it.
                            if (objlist.size() == 0 && pageIndex.equals("1")) {
                                messageTextView.setVisibility(View.VISIBLE);
                            } else {
                                messageTextView.setVisibility(View.GONE);
                            }
                            originList.addAll(objlist);
                            // Page 1 needs a new adapter because originList is now a different
                            // object. Later pages append to the list the current adapter already
                            // holds, so a notify is enough: for example, page "2" with 5 rows
                            // grows originList from 5 to 10 rows.
                            if (pageIndex.equals("1")) {
                                adapter = new ListAdapter(mContext, originList);
                                line_order_listview.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            // Rebuilt on every reply so the listener indexes the current
                            // originList and not the one replaced on page 1.
                            line_order_listview
                                    .setOnItemClickListener(new LineOrderListViewOnItemClickListener(
                                            IAmPassengerActivity.this,
                                            originList, 0));
                        } else {
                            MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
                            // When the server rejects a later page, pageIndex steps back, e.g. "3"
                            // becomes "2", so the next onLoadMore asks for page 3 again. Page 1 is
                            // never stepped below "1".
                            if (!pageIndex.equals("1")) {
                                pageIndex = (Integer.parseInt(pageIndex) - 1) + "";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 310 and 311 both show the same network error toast; a failed page is asked for again
            // by the next load-more.
            case 310:
                MsgTools.toast(IAmPassengerActivity.this, "网络错误", Toast.LENGTH_SHORT);
                if (!pageIndex.equals("1")) {
                    pageIndex = (Integer.parseInt(pageIndex) - 1) + "";
                }
                break;
            case 311:
                MsgTools.toast(IAmPassengerActivity.this, "网络错误", Toast.LENGTH_SHORT);
                if (!pageIndex.equals("1")) {
                    pageIndex = (Integer.parseInt(pageIndex) - 1) + "";
                }
                break;

            default:
                break;
            }

        }
    };

    /**
     * Binds each row of the given list into l_im_passenger_item and reuses inflated rows through a
     * ViewHolder stored as the view's tag.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private List<Map<String, Object>> list;

        public ListAdapter(Context context, List<Map<String, Object>> list) {
            this.myInflater = LayoutInflater.from(context);
            this.list = list;

        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the view shows no rows instead of failing.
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

        public class ViewHolder {
            public ImageView arrow_img;
            public ImageView v_line;
            public TextView start_add_txt;
            public TextView end_add_txt;
            public TextView start_date_txt;
            public TextView single_txt;
            public TextView end_date_txt;
            public RelativeLayout start_rl;
            public RelativeLayout end_rl;
            public TextView txt_1;
            public TextView txt_2;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a new row inflates the layout and looks up its views; a recycled row reuses its
            // holder, so each bind below must reset every view state it relies on.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater
                        .inflate(R.layout.l_im_passenger_item, null);
                holder.arrow_img = (ImageView) convertView
                        .findViewById(R.id.arrow_img);
                holder.v_line = (ImageView) convertView
                        .findViewById(R.id.v_line);
                holder.start_add_txt = (TextView) convertView
                        .findViewById(R.id.start_add_txt);
                holder.end_add_txt = (TextView) convertView
                        .findViewById(R.id.end_add_txt);
                holder.start_date_txt = (TextView) convertView
                        .findViewById(R.id.start_date_txt);
                holder.single_txt = (TextView) convertView
                        .findViewById(R.id.single_txt);
                holder.end_date_txt = (TextView) convertView
                        .findViewById(R.id.end_date_txt);
                holder.start_rl = (RelativeLayout) convertView
                        .findViewById(R.id.start_rl);
                holder.end_rl = (RelativeLayout) convertView
                        .findViewById(R.id.end_rl);
                holder.txt_1 = (TextView) convertView.findViewById(R.id.txt_1);
                holder.txt_2 = (TextView) convertView.findViewById(R.id.txt_2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Final so the click listeners created below can capture this row's data.
            final Map<String, Object> map = list.get(position);

            holder.start_add_txt.setText(Util.stringProtect(map
                    .get("saddress")));
            holder.end_add_txt.setText(Util.stringProtect(map.get("eaddress")));
            // starttime and backtime are epoch milliseconds read with Long.parseLong, so a
            // non-numeric value throws when it is formatted. cycle chooses the date pattern and
            // label, and isply chooses the arrow and whether the return row shows.
            String startTime = Util.stringProtect(map.get("starttime"));
            String backTime = Util.stringProtect(map.get("backtime"));
            String isply = Util.stringProtect(map.get("isply"));
            String cycle = Util.stringProtect(map.get("cycle"));
            // cycle "1" shows the full "yyyy-MM-dd  HH:mm" date with the single-trip label. With
            // isply "1" the return row is hidden and backtime is not read.
            if (cycle.equals("1") && isply.equals("1")) {
                holder.arrow_img.setImageDrawable(getResources().getDrawable(
                        R.drawable.arrow_right));
                holder.end_rl.setVisibility(View.GONE);
                holder.single_txt.setText("单次");
                holder.single_txt.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.single_bg));
                holder.start_date_txt.setText(new SimpleDateFormat(
                        "yyyy-MM-dd  HH:mm", Locale.getDefault()).format(new Date(
                        Long.parseLong(startTime))));
            }
            if (cycle.equals("1") && isply.equals("0")) {
                holder.arrow_img.setImageDrawable(getResources().getDrawable(
                        R.drawable.arrow_both));
                // 复用的行可能隐藏了返程
                holder.end_rl.setVisibility(View.VISIBLE);
                holder.single_txt.setText("单次");
                holder.single_txt.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.single_bg));

                holder.end_date_txt.setText(new SimpleDateFormat(
                        "yyyy-MM-dd  HH:mm", Locale.getDefault()).format(new Date(
                        Long.parseLong(backTime))));
                holder.start_date_txt.setText(new SimpleDateFormat(
                        "yyyy-MM-dd  HH:mm", Locale.getDefault()).format(new Date(
                        Long.parseLong(startTime))));

            }
            // cycle "0" uses the workday label and shows only HH:mm. For example, cycle "0" with
            // isply "0" shows both arrows, the return row and two HH:mm times.
            if (cycle.equals("0") && isply.equals("1")) {

                holder.arrow_img.setImageDrawable(getResources().getDrawable(
                        R.drawable.arrow_right));
                holder.end_rl.setVisibility(View.GONE);
                holder.single_txt.setText("工作日");
                holder.single_txt.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.workday_bg));
                holder.start_date_txt.setText(new SimpleDateFormat("HH:mm",
                        Locale.getDefault()).format(new Date(Long
                        .parseLong(startTime))));
            }
            if (cycle.equals("0") && isply.equals("0")) {
                holder.arrow_img.setImageDrawable(getResources().getDrawable(
                        R.drawable.arrow_both));
                // 复用的行可能隐藏了返程
                holder.end_rl.setVisibility(View.VISIBLE);
                holder.single_txt.setText("工作日");
                holder.single_txt.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.workday_bg));

                holder.start_date_txt.setText(new SimpleDateFormat("HH:mm",
                        Locale.getDefault()).format(new Date(Long
                        .parseLong(startTime))));
                holder.end_date_txt.setText(new SimpleDateFormat("HH:mm",
                        Locale.getDefault()).format(new Date(Long
                        .parseLong(backTime))));
            }

            // status picks the action texts. "0" shows only a non-clickable in-progress text in
            // txt_2; "1" shows pay in txt_1 and cancel in txt_2; "2" shows a non-clickable
            // finished text in txt_1 and delete in txt_2.
            final String status = Util.stringProtect(map.get("status"));
            if (status.equals("0")) {
                holder.txt_1.setVisibility(View.GONE);
                holder.v_line.setVisibility(View.GONE);
                holder.txt_2.setVisibility(View.VISIBLE);
                holder.txt_2.setText("拼车中");
                holder.txt_2.setClickable(false);

            }
            if (status.equals("1")) {
                holder.txt_1.setVisibility(View.VISIBLE);
                holder.txt_1.setText("付款");
                holder.txt_1.setClickable(true);
                holder.txt_1.setTextColor(getResources().getColor(
                        R.color.top_text_green));
                holder.v_line.setVisibility(View.VISIBLE);
                holder.txt_2.setVisibility(View.VISIBLE);
                holder.txt_2.setText("取消");
                holder.txt_2.setClickable(true);
                holder.txt_2.setTextColor(getResources().getColor(
                        R.color.top_text_green));

            }
            if (status.equals("2")) {
                holder.txt_1.setVisibility(View.VISIBLE);
                holder.txt_1.setText("拼车结束");
                holder.txt_1.setClickable(false);
                holder.v_line.setVisibility(View.VISIBLE);
                holder.txt_2.setTextColor(getResources().getColor(
                        R.color.top_text_green));
                holder.txt_2.setVisibility(View.VISIBLE);
                holder.txt_2.setText("删除");
                holder.txt_2.setClickable(true);

            }

            // Listeners are set on every bind so they capture this row's map and status; a
            // recycled view would otherwise act on the row it showed before.
            holder.txt_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e("///00/backtime/////",
                            Util.stringProtect(map.get("backtime")));
                    // Only status "1" rows act on this tap; on any other row the tap just logs.
                    if (status.equals("1")) {// 立即付款
                        Log.e("////backtime/////",
                                Util.stringProtect(map.get("backtime")));
                        Bundle bundle = new Bundle();
                        bundle.putString("address", map.get("saddress") + " - "
                                + map.get("eaddress"));
                        bundle.putString("startTime", new SimpleDateFormat(
                                "HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(map.get("starttime")
                                .toString()))));
                        // backtime may be absent or the text "null", and endTime is then sent as
                        // an empty string.
                        if (map.get("backtime") != null
                                && !map.get("backtime").equals("null")) {
                            bundle.putString("endTime", new SimpleDateFormat(
                                    "HH:mm", Locale.getDefault()).format(new Date(
                                    Long.parseLong(Util.stringProtect(map.get("backtime"))))));

                        } else {
                            bundle.putString("endTime", "");
                        }
                        @SuppressWarnings("unchecked")
                        List<String> list = (List<String>) map
                                .get("unPayOrderIds");
                        // The row's unPayOrderIds list goes to OrderPayActivity under "orderIds";
                        // it must be a Serializable list for the cast to succeed.
                        bundle.putSerializable("orderIds", (Serializable) list);
                        Log.e("乘客订单向", list.toString());
                        Intent intent = new Intent(mContext,
                                OrderPayActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            holder.txt_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel sends the row's needCanelOrderIds. Delete sends the row id parsed to
                    // an int together with the current user id. Both replies go to
                    // cancelOrderHandler, and status "0" rows do nothing.
                    if (status.equals("1")) {
                        // 取消
                        MyLanecarManager mm = new MyLanecarManager(mContext);
                        showNetDialog(R.string.tips_str,
                                R.string.net_work_request_str);
                        @SuppressWarnings("unchecked")
                        List<String> orderIds = (List<String>) map
                                .get("needCanelOrderIds");
                        mm.cancelOrder(orderIds, 1, "", cancelOrderHandler);
                    }
                    if (status.equals("2")) {
                        // 删除
                        MyLanecarManager mm = new MyLanecarManager(mContext);
                        showNetDialog(R.string.tips_str,
                                R.string.net_work_request_str);
                        mm.passenerDeleteCarpool(
                                Integer.parseInt(Util.stringProtect(map
                                        .get("id"))),
                                new LoginManager(mContext).getIuId(),
                                cancelOrderHandler);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Ends both pull indicators and stamps the header with the current local time as "yyyy-MM-dd
     * HH:mm:ss".
     */
    private void onLoad() {
        line_order_listview.stopRefresh();
        line_order_listview.stopLoadMore();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        line_order_listview.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh() {
        // The list is cleared in place here as well, and the handler replaces it again when page 1
        // arrives.
        pageIndex = "1";
        clear();
        initData(pageIndex, pageSize);
    }

    @Override
    public void onLoadMore() {
        // Advances the page before requesting it, e.g. "2" becomes "3"; the handler steps it back
        // if that page fails.
        pageIndex = (Integer.parseInt(pageIndex) + 1) + "";
        initData(pageIndex, pageSize);
    }

    /**
     * Empties originList in place and redraws, so the adapter and the click listener, which hold
     * the same list, show no rows until page 1 arrives.
     */
    public void clear() {
        originList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * 乘客取消 / 删除拼车 回调函数
     */
    @SuppressLint("HandlerLeak")
    private Handler cancelOrderHandler = new Handler() {

        @SuppressWarnings({ "unchecked" })
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            closeNetDialog();
            switch (msg.what) {
            case 300:
                try {
                    Object object = msg.obj;

                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> map = mapper.readValue((String) object,
                            Map.class);

                    // On success it shows a toast and requests the first page again. Non-success
                    // codes and parse errors show nothing.
                    if (map != null && map.get("code") != null) {
                        String code = map.get("code").toString();
                        if ("000000".equals(code)) {
                            MsgTools.toast(mContext, "操作成功", Toast.LENGTH_LONG);
                            // Passing "1" also sets pageIndex to "1" inside initData, so the list
                            // handler treats the reply as a first page and replaces the whole
                            // list.
                            initData("1", pageSize);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Errors here only toast; pageIndex is left alone because this call requested no page.
            case 310:
                MsgTools.toast(IAmPassengerActivity.this, "网络错误", Toast.LENGTH_SHORT);
                break;
            case 311:
                MsgTools.toast(IAmPassengerActivity.this, "网络错误", Toast.LENGTH_SHORT);
                break;

            default:
                break;
            }

        }
    };
}
