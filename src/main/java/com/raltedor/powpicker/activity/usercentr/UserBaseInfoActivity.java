/*
 * Shows and edits the signed-in user's profile. Each onResume asks the server for the record of
 * loginManager's iuId, and ucBaschandler fills the rows, badges and avatar from the JSON reply; it
 * downloads the avatar only when no cached file named headImgName is found. Most rows open a
 * separate editor activity whose saved changes appear through that reload, but the birth date is
 * picked in a dialog and saved here through updateUserInfo. A new avatar from the camera or
 * gallery is decoded into the shared camerabmp and uploaded on the single-thread pool;
 * imageHandler then caches it and stores its server path in the profile.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.FusionCode;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.PicManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.service.download.ImageDownload;
import com.raltedor.powpicker.service.download.ImageObj;
import com.raltedor.powpicker.services.UploadImgService;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 修改用户详细资料界面
 *
 */
public class UserBaseInfoActivity extends BaseActivity {

    /**
     * Tappable rows; each is registered with this activity as its click listener in initView, and
     * onClick dispatches on the row id.
     */
    private RelativeLayout head_rl;//头像
    private RelativeLayout nickname_rl;//呢称
    private RelativeLayout address_rl;//居住地
    private RelativeLayout meber_type_rl;//会员等级
    private RelativeLayout signature_rl;//个人签名
    private RelativeLayout email_rl;//邮箱
    private RelativeLayout wechat_rl;//微信
    private RelativeLayout QQ_rl;//QQ
    private RelativeLayout phone_rl;//手机号
    private RelativeLayout birth_date_rl;//出生日期
    private RelativeLayout sex_rl;//性别
    private ImageView head_img;//头像
    /**
     * Value views filled by ucBaschandler; onClick passes their current text to the editors as
     * editValue, so an editor opens with the last loaded value.
     */
    private TextView address_valve;
    private TextView signature_valve;
    private TextView email_valve;
    private TextView wechat_valve;
    private TextView QQ_valve;
    private TextView phone_valve;
    private TextView birth_date_valve;
    private TextView nickname_valve;
    private ImageView authenticate_name_img;//真实姓名认证
    private ImageView authenticate_car_img;//行车安全认证
    private ImageView authenticate_vip_img;//VIP认证
    private ImageView sex_img;//性别
    /**
     * Sex code from the last profile load, starting as "1" before any reply arrives; it is sent to
     * EditSexActivity as editValue, and only "1" or "2" changes sex_img.
     */
    private String ieSex = "1";

    private Context mContext;
    LoginManager loginManager;
    private UserCenterManager ucManager;
    /**
     * A bare file name, not a path: the camera writes its photo under this name in the external
     * storage root, and onActivityResult reads it back from the same place, so both must build the
     * path the same way.
     */
    String imageFilePath = "lanecar_temp_head_img.jpg";
    /**
     * Name of the cached avatar file under FusionCode.ECMC_FILE_PATH; it is read from LoginManager
     * for this iuId at start and replaced by the last path segment of a server address after a
     * profile load or a successful upload.
     */
    String headImgName = "";
    PicManager picManager;
    /**
     * Shared by the main thread and the upload thread: onActivityResult sets it before queuing an
     * upload and a finished download also overwrites it; the 324 branch of imageHandler shows and
     * caches whatever it holds at that moment.
     */
    private Bitmap camerabmp = null; //拍照的缩略图
    /**
     * A single worker, so avatar uploads queued in quick succession run one after another in the
     * order they were picked.
     */
    ExecutorService pool = Executors.newFixedThreadPool(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_baseinfo);
        showTop("基本信息");
        // mContext must be set before the managers are built because each receives it, and
        // initView must follow them because it asks loginManager for the cached avatar name.
        mContext = this;
        loginManager = new LoginManager(mContext);
        ucManager = new UserCenterManager(mContext);
        picManager = new PicManager();
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Baidu StatService page statistics; each onPause is paired with the onResume call below.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Reloads on every return to the screen, including after an editor activity closes, so
        // rows show what was saved there; each reload opens the progress dialog that ucBaschandler
        // closes.
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // The reply arrives on ucBaschandler, which closes the dialog whatever message code it
        // receives.
        UserCenterManager um = new UserCenterManager(this);
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        um.queryUserByIuId(loginManager.getIuId(), ucBaschandler);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Only binds views and listeners; the text values stay empty until the first initData
        // reply fills them.
        head_img = (ImageView) findViewById(R.id.head_img);
        head_img.setOnClickListener(this);
        headImgName = loginManager.getHeadImgName(loginManager.getIuId());
        // decodeFile gives null when the file is missing or unreadable, for example before any
        // avatar has been cached for this user, and then the default head drawable is shown.
        Bitmap bitmap = BitmapFactory.decodeFile(FusionCode.ECMC_FILE_PATH + headImgName);
        if (bitmap != null) {
            head_img.setImageBitmap(bitmap);
        } else {
            head_img.setImageDrawable(getResources().getDrawable(R.drawable.def_head)); // 设置ImageView对象显示的图片
        }

        //呢称
        nickname_rl = (RelativeLayout) findViewById(R.id.nickname_rl);
        nickname_rl.setOnClickListener(this);
        //头像
        head_rl = (RelativeLayout) findViewById(R.id.head_rl);
        head_rl.setOnClickListener(this);
        //会员等级
        meber_type_rl = (RelativeLayout) findViewById(R.id.meber_type_rl);
        meber_type_rl.setOnClickListener(this);
        //性别
        sex_rl = (RelativeLayout) findViewById(R.id.sex_rl);
        sex_rl.setOnClickListener(this);
        //出生日期
        birth_date_rl = (RelativeLayout) findViewById(R.id.birth_date_rl);
        birth_date_rl.setOnClickListener(this);
        //手机号
        phone_rl = (RelativeLayout) findViewById(R.id.phone_rl);
        phone_rl.setOnClickListener(this);
        //QQ
        QQ_rl = (RelativeLayout) findViewById(R.id.QQ_rl);
        QQ_rl.setOnClickListener(this);
        //微信
        wechat_rl = (RelativeLayout) findViewById(R.id.wechat_rl);
        wechat_rl.setOnClickListener(this);
        //邮箱
        email_rl = (RelativeLayout) findViewById(R.id.email_rl);
        email_rl.setOnClickListener(this);
        //居住地
        address_rl = (RelativeLayout) findViewById(R.id.address_rl);
        address_rl.setOnClickListener(this);
        //个人签名
        signature_rl = (RelativeLayout) findViewById(R.id.signature_rl);
        signature_rl.setOnClickListener(this);

        //设置值

        address_valve = (TextView) findViewById(R.id.address_valve);//居住地
        signature_valve = (TextView) findViewById(R.id.signature_valve);//个人签名
        email_valve = (TextView) findViewById(R.id.email_valve);//邮箱
        wechat_valve = (TextView) findViewById(R.id.wechat_valve);//微信
        QQ_valve = (TextView) findViewById(R.id.QQ_valve);//QQ
        phone_valve = (TextView) findViewById(R.id.phone_valve);//手机号
        birth_date_valve = (TextView) findViewById(R.id.birth_date_valve);//出生日期
        nickname_valve = (TextView) findViewById(R.id.nickname_valve);//呢称

        authenticate_name_img = (ImageView) findViewById(R.id.authenticate_name_img);//真实姓名认证
        authenticate_car_img = (ImageView) findViewById(R.id.authenticate_car_img);//行车安全认证
        authenticate_vip_img = (ImageView) findViewById(R.id.authenticate_vip_img);//VIP认证
        sex_img = (ImageView) findViewById(R.id.sex_img);//性别

    }

    @Override
    public void onClick(View v) {
        // BaseActivity handles the click first; a fresh Intent and Bundle are built per click and
        // used only by the branches that start an activity.
        super.onClick(v);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        switch (v.getId()) {

            // The head row and the picture itself both open the camera-or-gallery chooser.
            case R.id.head_rl:
                getCamera();//换个头像
                break;
            case R.id.head_img:
                getCamera();//换个头像
                break;
            case R.id.meber_type_rl:
                intent.setClass(this, AuthenticateActivity.class);
                startActivity(intent);
                break;
            // Nickname, QQ, WeChat, email and address share EditTextViewActivity; the editType
            // constant tells it which field, and editValue carries the current text.
            case R.id.nickname_rl:
                intent.setClass(this, EditTextViewActivity.class);
                bundle.putInt("editType", Edit_NickName);
                bundle.putString("editValue", nickname_valve.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.sex_rl:
                intent.setClass(this, EditSexActivity.class);
                // The sex editor receives the stored code rather than text, because the screen
                // shows sex only as an icon.
                bundle.putString("editValue", ieSex);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.birth_date_rl:
                showDateDialog();
                break;
            case R.id.phone_rl:
                intent.setClass(this, BindMobileActivity.class);
                // Concatenating with an empty string turns the CharSequence from getText into the
                // String the bundle needs.
                bundle.putString("mobile", phone_valve.getText() + "");
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.QQ_rl:
                intent.setClass(this, EditTextViewActivity.class);
                bundle.putInt("editType", Edit_QQ);
                bundle.putString("editValue", QQ_valve.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.wechat_rl:
                intent.setClass(this, EditTextViewActivity.class);
                bundle.putInt("editType", Edit_Weixin);
                bundle.putString("editValue", wechat_valve.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.email_rl:
                intent.setClass(this, EditTextViewActivity.class);
                bundle.putInt("editType", Edit_Email);
                bundle.putString("editValue", email_valve.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.address_rl:
                intent.setClass(this, EditTextViewActivity.class);
                bundle.putInt("editType", Edit_Address);
                bundle.putString("editValue", address_valve.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.signature_rl:
                intent.setClass(this, EditSignatureActivity.class);
                bundle.putString("editValue", signature_valve.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Handles the profile query reply. Code 300 carries a JSON string; only a "code" of "000000"
     * fills the views, and any other code toasts the server's msg. 310 and 311 both show a network
     * error. An exception inside the 300 branch, such as unparseable JSON or a non-numeric
     * birthday, is only printed and stops the remaining fields from being filled, leaving those
     * already set.
     */
    @SuppressLint("HandlerLeak")
    private Handler ucBaschandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closed before the switch, so the dialog from initData goes away on success, error
            // and unknown codes alike.
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                case 300:
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> map = mapper.readValue((String) object,
                                Map.class);
                        if (map != null && map.get("code") != null) {
                            String code = map.get("code").toString();
                            String msgStr = map.get("msg").toString();
                            if ("000000".equals(code)) {
                                Map<String, Object> infoMap = (Map<String, Object>) map.get("response");
                                Log.e("UserBaseInfo is", infoMap + "");
                                String ieAddress = Util.stringProtect(infoMap.get("ieAddress")); //居住地
                                address_valve.setText(ieAddress);
                                String birthday = Util.stringProtect(infoMap.get("birthday"));
                                // The server sends the birthday as epoch milliseconds in a string;
                                // it is formatted as yyyy-MM-dd in the device time zone, which is
                                // the exact form showDateDialog parses back. An empty value leaves
                                // the row blank.
                                if (birthday.length() > 0) {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    birthday = format.format(new Date(Long.parseLong(birthday)));
                                }
                                birth_date_valve.setText(birthday);

                                String isVip = Util.stringProtect(infoMap.get("vipStatus")); //vip 是否认证 0-未认证
                                // Any value other than "0" shows the certified VIP icon.
                                if(isVip.equals("0")) {
                                    authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip_no)); // 设置ImageView对象显示的图片
                                }else{
                                    authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip)); // 设置ImageView对象显示的图片
                                }

                                String isCV = Util.stringProtect(infoMap.get("carAuthentic")); //车主 是否认证 3-已认证
                                // Only "3" counts as certified here, as for the real-name badge
                                // below; every other value shows the uncertified icon.
                                if(isCV.equals("3")) {
                                    authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car)); // 设置ImageView对象显示的图片
                                }else{
                                    authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car_no)); // 设置ImageView对象显示的图片
                                }

                                ieSex = Util.stringProtect(infoMap.get("ieSex"));
                                // A code other than "1" or "2" leaves sex_img showing its previous
                                // image, but ieSex still takes the new value.
                                if (ieSex.equals("1")) {
                                    sex_img.setImageDrawable(getResources().getDrawable(R.drawable.male)); // 设置ImageView对象显示的图片
                                }
                                if(ieSex.equals("2")) {
                                    sex_img.setImageDrawable(getResources().getDrawable(R.drawable.female)); // 设置ImageView对象显示的图片
                                }

                                String imgAddress = Util.stringProtect(infoMap.get("headImgURL"));//头像
                                if (!Util.isStringEmpty(imgAddress)) {
                                    // For example, "img/head/abc.jpg" splits into segments whose
                                    // last is "abc.jpg", which becomes the cache file name; an
                                    // address without "/" is used whole.
                                    String[] strs = imgAddress.split("/");
                                    headImgName = strs[strs.length - 1];//更新头像图片的名称

                                    //取出本地图片缓存
                                    //先去判断SD卡上图片是否存在，若存在就去掉用已有图片，若不存在就去取服务器地址
                                    Bitmap bitmap = BitmapFactory.decodeFile(FusionCode.ECMC_FILE_PATH + headImgName);
                                    if (bitmap == null) {
                                        // The downloaded bytes come back on imageHandler as
                                        // ImageDownload.DOWNLOAD_DATA.
                                        ImageDownload imageDownload = new ImageDownload(UserBaseInfoActivity.this);
                                        imageDownload.getImg(imgAddress, headImgName, null,
                                                imageHandler);
                                    } else {
                                        head_img.setImageBitmap(bitmap);
                                    }
                                }

                                String isCRName = Util.stringProtect(infoMap.get("isAuthentic")); //真实姓名 是否认证 3-已认证
                                if(isCRName.equals("3")) {
                                    authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name)); // 设置ImageView对象显示的图片
                                }else{
                                    authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name_no)); // 设置ImageView对象显示的图片
                                }

                                String sign = Util.stringProtect(infoMap.get("sign"));
                                signature_valve.setText(sign);
                                String weixin = Util.stringProtect(infoMap.get("weixin"));
                                wechat_valve.setText(weixin);
                                String nickName = Util.stringProtect(infoMap.get("nickName"));
                                nickname_valve.setText(nickName);
                                String email = Util.stringProtect(infoMap.get("email"));
                                email_valve.setText(email);
                                String ieContact = Util.stringProtect(infoMap.get("ieContact"));
                                phone_valve.setText(ieContact);
                                String qq = Util.stringProtect(infoMap.get("qq"));
                                QQ_valve.setText(qq);
                            } else {
                                MsgTools.toast(UserBaseInfoActivity.this, msgStr, Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 310:
                    MsgTools.toast(UserBaseInfoActivity.this, "网络错误", Toast.LENGTH_SHORT);
                    break;
                case 311:
                    MsgTools.toast(UserBaseInfoActivity.this, "网络错误", Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 取得图片回调
     */
    @SuppressLint("HandlerLeak")
    private Handler imageHandler = new Handler() {
        // Handles both the avatar download and the upload reply. Only the upload branches close
        // the network dialog, because only an upload opens one.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // DOWNLOAD_DATA is a finished download. The bitmap is written to the cache and its name is
                // stored for this iuId, so initView finds it on the next launch.
                case ImageDownload.DOWNLOAD_DATA:
                    ImageObj obj = (ImageObj) msg.obj;
                    byte[] img = obj.getImg();
                    // Decodes the whole byte array and reuses camerabmp, replacing any picked
                    // image still held there.
                    camerabmp = BitmapFactory.decodeByteArray(img, 0, img.length);
                    head_img.setImageBitmap(camerabmp);
                    picManager.saveBitmap(camerabmp, headImgName, FusionCode.ECMC_FILE_PATH);
                    loginManager.setHeadImgName(loginManager.getIuId(), headImgName);
                    break;
                // Upload reply: a JSON string whose "response" holds the server path of the stored
                // image.
                case 324:
                    closeNetDialog();
                    try {
                        String json = msg.obj.toString();
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> map = mapper.readValue(json, Map.class);
                        if (map != null && map.get("code") != null) {
                            Log.e("map",map.toString());
                            String code = map.get("code").toString();
                            String msgStr = map.get("msg").toString();
                            if ("000000".equals(code)) {
                                String response = map.get("response").toString();

                                // For example, "up/x/123.png" gives "123.png"; the uploaded bitmap
                                // is cached under that name so the next profile load finds it
                                // locally and skips the download.
                                String[] strs = response.split("/");
                                headImgName = strs[strs.length - 1];//更新头像图片的名称
                                head_img.setImageBitmap(camerabmp);
                                picManager.saveBitmap(camerabmp, headImgName, FusionCode.ECMC_FILE_PATH);
                                loginManager.setHeadImgName(loginManager.getIuId(), headImgName);
                                // The full server path goes into the profile as imgAddress; the
                                // reply reaches updateUserHandler, which only toasts.
                                updateUserInfo(loginManager.getIuId(), "imgAddress", response);
                            } else {
                                MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 311 is a failed upload.
                case 311:
                    closeNetDialog();
                    MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles updateUserInfo replies; it only toasts success or the server's msg and does not
     * reload, because the caller already shows the new value and the next onResume refreshes
     * everything.
     */
    @SuppressLint("HandlerLeak")
    private Handler updateUserHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closes the dialog opened by updateUserInfo, whatever the outcome.
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                case 300:
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> map = mapper.readValue((String) object,
                                Map.class);
                        if (map != null && map.get("code") != null) {
                            String code = map.get("code").toString();
                            String msgStr = map.get("msg").toString();
                            if ("000000".equals(code)) {
                            MsgTools.toast(mContext, "修改成功", Toast.LENGTH_SHORT);
                            } else {
                                MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 310:
                    MsgTools.toast(UserBaseInfoActivity.this, "网络错误", Toast.LENGTH_SHORT);
                    break;
                case 311:
                    MsgTools.toast(UserBaseInfoActivity.this, "网络错误", Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens a date picker at the birth date currently shown, falling back to 1990-01-01.
     */
    private void showDateDialog() {
        int defaultyear = 1990;
        int defaultmonth = 1;
        int defaultday = 1;
        String date = birth_date_valve.getText().toString().trim();
        // Only a 10-character value is read, as yyyy-MM-dd, the form this class writes; for
        // example "1995-07-21" gives year 1995 from chars 0-3, month 7 from chars 5-6 and day 21
        // from chars 8-9. A blank row keeps the defaults.
        if (date.length() == 10) {
            defaultyear = Integer.parseInt(date.substring(0, 4));
            defaultmonth = Integer.parseInt(date.substring(5, 7));
            defaultday = Integer.parseInt(date.substring(8, 10));
        }
        Dialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year,
                                          int month, int dayOfMonth) {
                        // The picker's month is 0-based, so one is added; picking 5 March 1995
                        // gives month 2, monthStr "3", padded to "03" because 2 < 9, and dayStr
                        // "05", so "1995-03-05". October is month 9, giving "10" with no padding.
                        String monthStr = (month + 1) + "";
                        String dayStr = dayOfMonth + "";
                        if (month < 9) monthStr = "0" + monthStr;
                        if (dayOfMonth < 10) dayStr = "0" + dayStr;
                        String birthday = year + "-" + monthStr + "-" + dayStr;
                        // The row changes before the server answers; if the update fails only a
                        // toast appears, and the row keeps the new value until the next reload.
                        birth_date_valve.setText(birthday);
                        updateUserInfo(new LoginManager(mContext).getIuId(), "birthday", birthday);
                    }
                }, defaultyear, defaultmonth - 1, defaultday);
        dialog.show();
    }

    /**
     * 选择换头像的方式
     */
    public void getCamera() {
        // Items come from R.array.photo_arry: index 0 takes a photo with request code 1, index 1
        // picks from the gallery with request code 2, and any other index does nothing. These
        // codes must match onActivityResult.
        new AlertDialog.Builder(this)
                .setTitle("选择头像")
                .setItems(R.array.photo_arry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // With EXTRA_OUTPUT the camera writes the image to this file, so
                                // request 1 reads the file and never looks at the returned Intent.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), imageFilePath)));
                                startActivityForResult(intent, 1);
                                break;
                            case 1:
                                dialog.dismiss();
                                intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                ((Activity) mContext).startActivityForResult(intent, 2);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Decodes the chosen image into camerabmp scaled toward 160x160 and queues an upload;
     * cancelled results are ignored. If decoding yields null, no dialog opens and the queued
     * thread finds camerabmp null and does nothing.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode != RESULT_CANCELED) {
                // SD卡根目录
                camerabmp = picManager.resetCamareImageDegree(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imageFilePath, 160, 160);
                if (camerabmp != null) showNetDialog(R.string.tips_str, R.string.net_work_request_str);
                HeadImgUploadThread thread = new HeadImgUploadThread();
                pool.execute(thread);
            }
        } else if (requestCode == 2) {
            if (resultCode != RESULT_CANCELED) {
                if (data != null) {
                    // 图片的原始资源地址
                    Uri uri = data.getData();
                    // Turns the gallery URI into a file path: a file address as it is, a content
                    // address through the MediaStore DATA column.
                    String path = PicManager.getPath(this, uri);
                    File imageFile = new File(path);
                    // Uses the same 160x160 target as the camera branch, so both sources give
                    // avatars of similar size.
                    camerabmp = getBitmapFromFile(imageFile, 160, 160);
                    if (camerabmp != null) showNetDialog(R.string.tips_str, R.string.net_work_request_str);
                    HeadImgUploadThread thread = new HeadImgUploadThread();
                    pool.execute(thread);
                }
            }
        }
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only reads the image size into
     * opts; computeSampleSize then gets the shorter target side, 160, and a pixel budget, 160 x
     * 160 = 25600, to choose the subsampling factor used by the second, real decode. A width or
     * height of zero or less leaves opts null and decodes full size. A missing file or an
     * OutOfMemoryError gives null.
     */
    @Override
    public Bitmap getBitmapFromFile(File dst, int width, int height) {
        if (null != dst && dst.exists()) {
            BitmapFactory.Options opts = null;
            if (width > 0 && height > 0) {
                opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dst.getPath(), opts);
                // 计算图片缩放比例
                final int minSideLength = Math.min(width, height);
                opts.inSampleSize = computeSampleSize(opts, minSideLength,
                        width * height);
                opts.inJustDecodeBounds = false;
                opts.inInputShareable = true;
                opts.inPurgeable = true;
            }
            try {
                return BitmapFactory.decodeFile(dst.getPath(), opts);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs on the pool thread and reads camerabmp when it runs, not when it is queued; the upload
     * result reaches imageHandler as 324 or 311.
     */
    public class HeadImgUploadThread extends Thread {

        @Override
        public void run() {
            if (camerabmp != null) {
                System.out.println("头像开始上传---------------------:"
                        + String.valueOf(camerabmp) != null);
                // Uploaded under the fixed name "head.png"; the path the server returns, not this
                // name, decides the cache file name.
                UploadImgService.getInstance().upLoadIMGinBack("head.png",
                        Util.bitmapToBytes(camerabmp), imageHandler);
            }
        }
    }

    /**
     * Values for the editType extra; each row that opens EditTextViewActivity passes its own.
     */
    public static final int Edit_NickName = 1;
    public static final int Edit_QQ = 2;
    public static final int Edit_Weixin = 3;
    public static final int Edit_Email = 4;
    public static final int Edit_Address = 5;
    public static final int Edit_Sign = 6;
    public static final int Edit_Company = 7;
    public static final int Edit_Department = 8;

    /**
     * 更新用户信息
     */
    private void updateUserInfo(String iuId, String editKeyStr, String editValueStr) {
        // The map holds only the changed key and the iuId, so each call updates a single field;
        // here it is used for birthday and imgAddress, and the dialog shown is closed by
        // updateUserHandler.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(editKeyStr, editValueStr);
        map.put("iuId", iuId);
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        ucManager.updateUser(map, updateUserHandler);
    }
}
