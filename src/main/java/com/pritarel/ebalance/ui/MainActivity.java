/*
 * Runs the main screen of a Bluetooth LE scale. It scans for scales whose advertised name carries
 * AppUtils.DEVICE_SERIAL, binds BluetoothLeService to connect to the first match, and turns GATT
 * broadcasts into battery, unit, zeroing and weight updates. Weight frames are decoded to
 * kilograms, shown with a BMI band and a rotating gauge, and stored per user and per day through
 * the xUtils database. The selected pager page sets currentUser, its target weight and its id, and
 * every display and save step reads these. Side-menu clicks and EventBus string messages drive
 * rescans, reconnects, disconnects, unit switching, zeroing and user reloads, and a repeating
 * timer rebinds the service after an established link drops.
 */
package com.pritarel.ebalance.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.umeng.analytics.MobclickAgent;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.AppManager;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.app.MyApplication;
import com.pritarel.ebalance.ble.BluetoothLeService;
import com.pritarel.ebalance.ble.GattAttributes;
import com.pritarel.ebalance.custom.ItemActionListener;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.LoadingDialog;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;
import com.pritarel.ebalance.model.UserInfo;
import com.pritarel.ebalance.model.WeightRecord;
import com.pritarel.ebalance.weight.WeightUserPagerAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The activity is its own listener for the user pager, the side-menu rows, menu open and close,
 * and pager item actions, so these UI callbacks all arrive here on the main thread.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ResideMenu.OnMenuListener, ItemActionListener {
    /**
     * Set true by the GATT connected broadcast, and false on disconnect, on an explicit disconnect
     * event and in onDestroy. The zeroing, unit-switch and status-icon actions check it before
     * talking to the scale. It is static, so the value outlives an instance until onDestroy resets
     * it.
     */
    public static boolean connected;
    /**
     * The three ACTION strings are EventBus payloads that onEventMainThread compares with equals;
     * they are not registered as broadcast actions.
     */
    public static String ACTION_RESCAN_DEVICE = "com.pritarel.eguard.activity.MainActivity.rescandevice";
    public static String ACTION_RECONNECT = "com.pritarel.eguard.activity.MainActivity.reconn";
    public static String ACTION_DISCONNECT = "com.pritarel.eguard.activity.MainActivity.disconn";

    // 蓝牙管理器
    private BluetoothManager bluetoothManager;
    // 蓝牙适配器
    private BluetoothAdapter bluetoothAdapter;
    // 设备名称
    private String deviceName;
    // 设备MAC地址
    private String deviceAddress;

    private SharedPreferences prefs;
    private static final long CONNECT_TIMEOUT_MS = 10000;// 连接超时时间
    private boolean serviceBound;
    private BluetoothLeService bleService;// 蓝牙服务实例
    /**
     * Holds the payload of the last data broadcast. handleBatteryData reads it instead of taking a
     * parameter, so handleData must store it first.
     */
    private byte[] receivedData;
    private GattReceiver gattReceiver;
    /**
     * Non-null only while the auto-reconnect loop runs; onConnected and onDestroy cancel it.
     */
    private Timer autoLinkTimer;

    /**
     * twoDigitFormat pads each date byte to two digits for the record key; oneDecimalFormat rounds
     * BMI and stored weight to one decimal place.
     */
    private DecimalFormat twoDigitFormat;
    private DecimalFormat oneDecimalFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    /**
     * Always kept in kilograms: catty frames are halved when they arrive and doubled again only
     * for display.
     */
    private float currentWeight;// 当前返回的体重值
    private float userTargetWeight;// 当前用户体重目标值

    private ResideMenu resideMenu;
    @ViewInject(R.id.today_title_return)
    private ImageView titleReturnImage;
    @ViewInject(R.id.today_battery_value)
    private ImageView batteryImage;
    @ViewInject(R.id.today_title_status)
    private ImageView statusImage;
    @ViewInject(R.id.weitht_progress_img)
    private ImageView progressImage;
    @ViewInject(R.id.weitht_users_vp)
    private ViewPager usersPager;
    @ViewInject(R.id.weitht_result)
    private TextView resultText;
    @ViewInject(R.id.weitht_recommend)
    private TextView recommendText;
    @ViewInject(R.id.weitht_tv)
    private TextView weightText;
    @ViewInject(R.id.weitht_per_tv)
    private TextView unitText;

    /**
     * Id of the user whose latest record is shown. onPageSelected compares against it so that
     * reselecting the same user does not reload the record.
     */
    private long currentUserId;// 当前返回用户id

    private ImageView unitImage;
    private View leftMenuView;
    private List<ResideMenuItem> menuItems;
    private WeightUserPagerAdapter usersAdapter;
    private UserInfo currentUser;
    private BluetoothAdapter.LeScanCallback scanCallback;

    // 蓝牙通信通道
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics;
    private final String NAME_KEY = "NAME";
    private final String UUID_KEY = "UUID";

    /**
     * These five are filled by UUID match in onServicesDiscovered. Until then they are null, and
     * writeCharacteristic drops any write aimed at a null characteristic.
     */
    private BluetoothGattCharacteristic notifyChar1 = null;// notify特征1
    private BluetoothGattCharacteristic notifyChar2 = null;// notify特征2
    private BluetoothGattCharacteristic writeChar = null;// 写特征1
    private BluetoothGattCharacteristic commandChar = null;// 写特征2
    private BluetoothGattCharacteristic notifyChar3 = null;// notify特征3
    /**
     * Reused scratch buffer for the record date; handleData clears it both before and after
     * building the text.
     */
    private StringBuffer dateBuffer = null;

    /**
     * A signed byte, so raw values above 127 arrive negative; handleBatteryData clamps the stored
     * value to 0..100.
     */
    private byte batteryLevel = -1;// 电池电量值
    private int unitMode = 100;//当前返回单位  kg:100   catty:101

    /**
     * Created with the activity on the main thread, so the delayed scan, loading, notification and
     * event tasks posted here all run on the main thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Index into userList of the visible page. The list must not be empty when it is read, and the
     * default user created in onCreate ensures that.
     */
    private int currentIndex = 0;
    private List<UserInfo> userList = new ArrayList();
    /**
     * Filled by scanCallback during the five-second scan window. Only element 0 is used, so
     * repeated advertisements of the same device do not change which device is chosen.
     */
    private List<BluetoothDevice> scannedDevices = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gattCharacteristics = new ArrayList<>();
        // Scan results arrive off the main thread. Each one is reposted with runOnUiThread, so
        // scannedDevices is only touched on the main thread, where startBleScan also reads it.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 byte[] scanRecord) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String name = device.getName();
                            device.getAddress();
                            if (name == null) {
                                return;
                            }
                            // Keeps only names longer than ten characters that split on "#" into
                            // exactly three parts, where the middle part equals
                            // AppUtils.DEVICE_SERIAL. startBleScan later takes the third part as
                            // deviceName, so that index is guaranteed to exist.
                            if (name != null && name.length() > 10) {
                                String[] nameArr = name.split("#");
                                if (nameArr != null && nameArr.length == 3) {
                                    String serialNumber = nameArr[1];
                                    if (serialNumber.equals(AppUtils.DEVICE_SERIAL)) {
                                        scannedDevices.add(device);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        // Guarantees the user table has at least one row, so initData can always take
        // userList.get(currentIndex) and the pager always has a page. A database failure is only
        // logged.
        try {
            DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
            if (db.selector(UserInfo.class).count() == 0) {
                UserInfo defaultUser = new UserInfo("", new byte[0], "", "999", "0", "0");
                MyApplication.getInstance().saveToDb(defaultUser);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);
        // setupLeftMenu sets unitImage, which refreshUnitLabels dereferences, so the menu must be
        // built before any unit refresh runs.
        setupLeftMenu();
    }

    /**
     * These action strings must equal the ones BluetoothLeService broadcasts. onReceive handles
     * the first four; the descriptor-write action is delivered too but matches no branch, so it is
     * ignored.
     */
    private static IntentFilter createGattIntentFilter() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            filter.addAction("com.example.bluetooth.le.EXTRA_DATA.onDescriptorWrite");
            return filter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the menu from a custom inflated view rather than ResideMenuItem entries. Every row's
     * click goes to onClick, and the view stays GONE until openMenu shows it.
     */
    private void setupLeftMenu() {
        resideMenu = new ResideMenu(this);
        leftMenuView = LayoutInflater.from(context).inflate(R.layout.activity_main_left_menu, null, false);
        resideMenu.addView(leftMenuView);
        leftMenuView.findViewById(R.id.home_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.shop_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.weitht_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.zero_linear_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.account_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.update_psd_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.about_us_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.logout_item).setOnClickListener(this);
        leftMenuView.findViewById(R.id.switch_linear_item).setOnClickListener(this);
        // unitImage lives inside the menu view, so it exists only after this inflation. That is
        // why refreshUnitLabels runs at the end of this method and not earlier.
        unitImage = (ImageView) leftMenuView.findViewById(R.id.switch_linear_item_img);
        resideMenu.setMenuListener(this);
        resideMenu.attachToActivity(this);
        resideMenu.setScaleValue(0.95f);
        resideMenu.setUse3D(true);
        resideMenu.setShadowVisible(false);
        resideMenu.setSwipeDirectionDisable(1);
        // Touches on the user pager are left to the pager, so swiping between users does not drag
        // the side menu.
        resideMenu.addIgnoredView(usersPager);
        resideMenu.setClickable(false);
        leftMenuView.setVisibility(View.GONE);
        refreshUnitLabels();
    }

    private void setupMenuItems() {
        resideMenu = new ResideMenu(this);

        resideMenu.attachToActivity(this);
        int[] menuTitles = new int[]{
                R.string.slidemenu_home,
                R.string.slidemenu_shop,
                R.string.slidemenu_weight,
                R.string.slidemenu_zero,
                R.string.slidemenu_switch,
                R.string.slidemenu_user_info,
                R.string.slidemenu_updatepsd,
                R.string.slidemenu_about_us,
                R.string.slidemenu_logout
        };
        int[] menuImages = new int[]{
                R.mipmap.icon_home,
                R.mipmap.icon_shop,
                R.mipmap.icon_weight,
                R.mipmap.icon_zero,
                R.mipmap.icon_unit_kg,
                R.mipmap.icon_account,
                R.mipmap.icon_updatepas,
                R.mipmap.icon_about_us,
                R.mipmap.icon_logout
        };
        String mTitle = "";
        for (int i = 0; i < menuTitles.length; i++) {
            mTitle = x.app().getString(menuTitles[i]);
            ResideMenuItem item = new ResideMenuItem(this, menuImages[i], mTitle);
            item.setOnClickListener(this);
            resideMenu.addMenuItem(item, 0);
        }
        TextView t1 = new TextView(this);
        TextView t2 = new TextView(this);
        TextView t = new TextView(this);
        t1.setText("dsfadsfasdfadsfadsfadsfadf");
        t2.setText("dsfadsfasdfadsfadsfadsfadf");
        t.setText("dsf1adsfasdfadsfadsfadsfadf");
        resideMenu.addView(t1);
        resideMenu.addView(t2);
        resideMenu.addView(t);
        menuItems = resideMenu.getMenuItems(0);
        resideMenu.setMenuListener(this);
        resideMenu.setScaleValue(0.85f);
        resideMenu.setUse3D(true);
        resideMenu.setShadowVisible(false);
        resideMenu.setSwipeDirectionDisable(1);
        resideMenu.addIgnoredView(usersPager);
        refreshUnitLabels();
    }

    @Override
    public void initViews() {
        hideTitleBar();
    }


    /**
     * Registers the GATT receiver before anything can bind the service, then loads the users,
     * attaches the pager and shows the newest record of the first user. Float.parseFloat on the
     * user weight text throws on non-numeric text, so stored users must hold a numeric string.
     * EventBus registration comes last, so string events only arrive once the user fields are set.
     */
    @Override
    public void initData() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        gattReceiver = new GattReceiver();
        dateBuffer = new StringBuffer();
        twoDigitFormat = new DecimalFormat("00");
        oneDecimalFormat = new DecimalFormat("0.0");
        //动态注册需要的Gatt广播
        registerReceiver(gattReceiver, createGattIntentFilter());
        reloadUserList();
        usersAdapter = new WeightUserPagerAdapter(this, userList);
        usersPager.setAdapter(usersAdapter);
        usersAdapter.setItemClickListener(this);
        usersPager.addOnPageChangeListener(this);
        // currentIndex is still 0 here, and onCreate guarantees that index exists.
        currentUser = userList.get(currentIndex);

        userTargetWeight = Float.parseFloat(currentUser.getUser_weight());
        currentUserId = currentUser.getId();
        loadLatestWeight(currentUserId);
        EventBus.getDefault().register(this);
    }

    /**
     * Picks the user's newest record. Record times are fourteen-digit text (year, month and day
     * followed by zeros), so descending text order is also descending date. With no record, both
     * the shown value and currentWeight become 0. updateBmiDisplay reads currentUser, so
     * currentUser must already belong to this id.
     */
    private void loadLatestWeight(long id) {
        try {
            DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
            WeightRecord rc = db.selector(WeightRecord.class).where("user_id", "=", id).orderBy("user_weight_time", true).findFirst();
            float value = 0;
            if (rc != null) {
                currentWeight = rc.getUser_weight_value();
                value = currentWeight;
            } else {
                value = 0;
                currentWeight = 0;
            }
            updateBmiDisplay(value);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 窗口未全屏时隐藏导航栏
     */
    private void applyViewPagerUiFlags() {
        if (usersPager.getWindowSystemUiVisibility() != View.SYSTEM_UI_FLAG_FULLSCREEN) {
            usersPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Finishes the activity when the device lacks BLE or has no adapter. A disabled adapter shows
     * the enable prompt with request code 1 and returns; scanning then starts from
     * onActivityResult instead of from the two-second delayed scan below.
     */
    @Override
    public void initListeners() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(getString(R.string.main_info_has_not_connect));
            finish();
            return;
        }
        // 初始化本地蓝牙管理器
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            showToast(getString(R.string.main_info_ble_error));
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //开始扫描设备
                startBleScan();
            }
        }, 2000);
    }

    /**
     * If the query returns nothing or fails, userList is left as it was. The same list object is
     * refilled in place, so the adapter built on it sees the new users. Users are ordered by id
     * descending, so the newest user sits at index 0, which the add-user event relies on.
     */
    private void reloadUserList() {
        try {
            DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
            List<UserInfo> list = db.selector(UserInfo.class).orderBy("id", true).findAll();
            if (list != null && list.size() > 0) {
                userList.clear();
                userList.addAll(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user image opens SetUserInfoActivity, then posts the selected UserInfo 50 ms later. A
     * plain EventBus post reaches only subscribers registered at that moment. The BMI item opens
     * Manual_activity with a Chinese or English PDF name chosen by AppUtils.isChineseLocale.
     */
    @Override
    public void onItemShow(View view, int position) {
        switch (view.getId()) {
            case R.id.user_info_img:
                Intent userIntent = new Intent(MainActivity.this, SetUserInfoActivity.class);
                startActivity(userIntent);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(userList.get(currentIndex));
                    }
                }, 50);
                break;
            case R.id.user_info_bmi_:
                Intent bmiIntent = new Intent(MainActivity.this, Manual_activity.class);
                bmiIntent.putExtra("title", getString(R.string.about_bmi));
                bmiIntent.putExtra("service", AppUtils.isChineseLocale(this) ? "bmi_info_CN.pdf" : "bmi_info_EN.pdf");
                startActivity(bmiIntent);
                break;
        }
    }

    @Override
    public void onItemHide(View view, int position) {

    }


    /**
     * Runs on every page change. The target weight is always refreshed, but the latest record is
     * reloaded only when the new page belongs to a different user id.
     */
    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        currentUser = userList.get(currentIndex);
        userTargetWeight = Float.parseFloat(currentUser.getUser_weight());
        if (currentUser.getId() != currentUserId) {
            currentUserId = currentUser.getId();
            loadLatestWeight(currentUserId);
        }
    }

    /**
     * 更新BMI显示信息。
     *
     * @param value 最新体重。
     */
    private void updateBmiDisplay(float value) {
        // Height is whole centimetres as text. For example, 170 gives h = 1.7 m, and a weight of
        // 65 gives bmi = 65 / 2.89 ≈ 22.49. With a height of 0 the band block below is skipped, so
        // angleRatio stays 0 and the previous result labels remain.
        int heightInt = Integer.parseInt(currentUser.getUser_height());
        float h = heightInt / 100F;
        float bmi = value / (h * h);
        float angleRatio = 0;
        if (h != 0) {
            // The band is picked from the one-decimal text, but the angle uses the unrounded bmi.
            // So 23.96 formats as "24.0", falls into the [24,27) band and gets a slightly negative
            // offset. setUser_bmi changes only the in-memory user; saveCurrentUser writes it to
            // the database.
            String bmiStr = oneDecimalFormat.format(bmi);
            currentUser.setUser_bmi(bmiStr);
            float bmiFloat = Float.parseFloat(bmiStr);
            // The gauge spans 290 units: 55 below 18.5, 125 for 18.5–24, 55 for 24–27 and 55 for
            // 27–40. The ratio is the position divided by 290. For example, bmi 22.49 gives (55 +
            // 3.99 × 125 / 5.5) / 290 ≈ 0.50.
            if (bmiFloat >= 27) {//超重[27,∞)
                angleRatio = (55 + 125 + 55 + (bmi - 27) * 55 / 13F) / 290F;
                resultText.setText(R.string.too_fat);
                recommendText.setText(R.string.too_fat_hint);
            } else if (bmiFloat >= 24) {//偏胖[24,27)
                angleRatio = (55 + 125 + (bmi - 24) * 55 / (27F - 24)) / 290F;
                resultText.setText(R.string.a_little_fat);
                recommendText.setText(R.string.a_little_fat_hint);
            } else if (bmiFloat >= 18.5) {//正常[18.5,24)
                angleRatio = (55 + (bmi - 18.5F) * 125 / (24 - 18.5F)) / 290F;
                resultText.setText(R.string.normal);
                recommendText.setText(R.string.normal_hint);
            } else {//偏瘦[0,18.5)
                angleRatio = (bmi * 55 / 18.5F) / 290F;
                resultText.setText(R.string.a_little_thin);
                recommendText.setText(R.string.a_little_thin_hint);
            }
        }
        // value is in kilograms; in catty mode the text shows double, so 35.6 appears as 71.2.
        if (unitMode == 101) {
            weightText.setText(String.valueOf(value * 2));
        } else {
            weightText.setText(String.valueOf(value));
        }
        // Above bmi 40 the ratio would pass 1, so it is capped and the needle stops at the end of
        // the gauge. A ratio of 0.50 turns the image about 135 of its 270 degrees.
        if (angleRatio > 1) {
            angleRatio = 1;
        }
        //旋转动画
        Animation animation = new RotateAnimation(0, angleRatio * 270, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The image rotates about its centre over one second at a constant rate, and setFillAfter
        // holds it at the final angle.
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        // 启动动画
        if (animation != null) {
            progressImage.startAnimation(animation);
            do {
                if (!animation.hasStarted()) {
                    return;
                }
            } while (!animation.hasEnded());
            animation.cancel();
            animation.reset();
        }
    }

    /**
     * Writes currentUser, including the BMI text updateBmiDisplay just set, then re-sets the
     * adapter so the pages redraw. setCurrentItem keeps the pager on the current user after the
     * adapter is re-set.
     */
    private void saveCurrentUser() {
        try {
            DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
            db.update(currentUser);
        } catch (DbException e) {
            e.printStackTrace();
        }
        usersPager.setAdapter(usersAdapter);
        usersPager.setCurrentItem(currentIndex);
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void closeMenu() {

    }


    /**
     * Request code 1 matches the enable-Bluetooth prompts. If the user enabled Bluetooth, scanning
     * starts here; otherwise only a toast is shown, and the user must rescan from the status icon.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 判断是否要打开蓝牙
        if (requestCode == 1) {
            if (bluetoothAdapter.isEnabled()) {// 打开蓝牙
                startBleScan();
            } else {
                showToast(getString(R.string.app_name)
                        + getString(R.string.open_bt_fail_hint));
            }
        }
    }

    /**
     * Clears earlier results, scans for 5000 ms and then binds the service to the first match,
     * which scanCallback collected during that window. With no match, it dismisses the loading
     * dialog and shows a toast; nothing retries automatically.
     */
    private void startBleScan() {
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
        scannedDevices.clear();
        setScanning(true);
        // 扫描5秒后停止，并连接扫描到的第一个设备
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScanning(false);
                int size = scannedDevices.size();
                if (size > 0) {
                    deviceAddress = scannedDevices.get(0).getAddress();
                    // deviceAddress must be set before bindBleService, because onServiceConnected
                    // connects to it.
                    deviceName = scannedDevices.get(0).getName().split("#")[2];
                    bindBleService();
                } else {
                    if (LoadingDialog.instance != null && LoadingDialog.instance.isShowing()) {
                        LoadingDialog.dismissLoading();
                    }
                    log(getString(R.string.no_device_found));
                    showToast(getString(R.string.no_device_found));
                    return;
                }
            }
        }, 5000);
    }

    /**
     * Start and stop must receive the same callback instance, which is why scanCallback is kept in
     * a field. The loading dialog appears 500 ms after scanning starts, well within the
     * five-second window.
     */
    private void setScanning(boolean enable) {
        try {
            if (enable) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.showLoading(MainActivity.this, getString(R.string.scanning_device), true);
                    }
                }, 500);
                bluetoothAdapter.startLeScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in initData with createGattIntentFilter and unregistered in onDestroy. It runs on
     * the main thread and works directly on the activity's fields and views.
     */
    private class GattReceiver extends BroadcastReceiver {
        private Context appContext;

        public GattReceiver() {
        }

        /**
         * Exceptions are caught per broadcast, so one bad message does not stop later broadcasts
         * from being handled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            appContext = context;
            try {
                String action = intent.getAction();
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED"
                        .equals(action)) {//连接
                    onConnected();
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                        .equals(action)) {//断开连接
                    onDisconnected();
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(action)) {//获取服务完成
                    onServicesDiscovered();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
                        .equals(action)) {// 有数据发送过来
                    handleData(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Any data broadcast marks the link as up and dismisses loading. The payload is then
         * dispatched by length: 1 byte is battery, 2 bytes are an acknowledgement or a time
         * request, 10 bytes are a weight record, and any other length is ignored.
         */
        private void handleData(Intent intent) {
            setConnectedIcon(true);
            if (LoadingDialog.instance != null && LoadingDialog.instance.isShowing()) {
                LoadingDialog.dismissLoading();
            }
            receivedData = intent
                    .getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
            Log.e("data_vv----->> ", Arrays.toString(receivedData));
            if (receivedData == null) {
                return;
            }
            if (receivedData.length == 0) {
                return;
            }
            //读取电量
            if (receivedData.length == 1) {
                handleBatteryData();
                return;
            }
            if (receivedData.length == 2) {
                // The scale asks for the time with bytes 01 01; syncTime answers on writeChar.
                if (receivedData[0] == 0x01 && receivedData[1] == 0x01) {//同步时间
                    syncTime();
                }
                //0206 清零成功
                else if (receivedData[0] == 0x02 && receivedData[1] == 0x06) {
                    showToast(getString(R.string.zero_record_success));
                }
                //020F 公斤设置成功
                else if (receivedData[0] == 0x02 && receivedData[1] == 0x0F) {
                    unitMode = 100;
                    refreshUnitLabels();
                    showToast(getString(R.string.kg_set_success));
                }
                //0210 斤设置成功
                else if (receivedData[0] == 0x02 && receivedData[1] == 0x10) {
                    showToast(getString(R.string.catty_set_success));
                    unitMode = 101;
                    refreshUnitLabels();
                }
                return;
            }
            // 体重，日期
            if (receivedData.length == 10) {//数据传输
                dateBuffer.delete(0, dateBuffer.length());
                // Each date byte is printed as two digits, the year is offset by 2000, and six
                // zeros are appended. Records therefore carry only the day, so two weighings on
                // the same day share one key in saveWeightRecord.
                int year = 2000 + Integer.parseInt(twoDigitFormat.format(receivedData[0]));
                dateBuffer.append(year)
                        .append(twoDigitFormat.format(receivedData[1]))
                        .append(twoDigitFormat.format(receivedData[2]))
                        .append("000000");
                String dateTxt = dateBuffer.toString();
                dateBuffer.delete(0, dateBuffer.length());
                // Three zero date bytes produce exactly this text, and such frames are dropped.
                if (dateTxt.equals("20000000000000")) {
                    return;
                }
                if (receivedData[9] != 0x01) {// 第10个字节不为1时不处理
                    return;
                }
                // Bytes arrive signed, so negatives are shifted into 0..255. For example, bytes 2
                // and -56 become 2 and 200, giving (2 × 256 + 200) / 10 = 71.2.
                int num1 = receivedData[6];
                int num2 = receivedData[7];
                if (receivedData[6] < 0) {
                    num1 = num1 + 256;// 转为无符号值
                }
                if (receivedData[7] < 0) {
                    num2 = num2 + 256;// 转为无符号值
                }
                log("vv6-->" + num1 + "---vv7-->" + num2);
                currentWeight = (num1 * 256 + num2) / 10F;

                // A non-zero flag means the weight arrived in catty, so it is halved into
                // kilograms: 71.2 becomes 35.6. unitMode switches so that the display doubles it
                // back.
                if (receivedData[8] == 0) {// kg
                    unitMode = 100;
                } else { // 斤
                    currentWeight = currentWeight / 2;
                    unitMode = 101;
                }
                // With a zero target weight, the decoded value stays in currentWeight but is
                // neither shown nor stored.
                if (userTargetWeight == 0.0f) {
                    showToast(getString(R.string.no_user_hint));
                    return;
                }

                // The order matters: the labels and gauge use the new currentWeight,
                // saveCurrentUser stores the BMI text set by updateBmiDisplay, and the weight
                // record is saved last.
                refreshUnitLabels();
                //更新数据
                updateBmiDisplay(currentWeight);
                saveCurrentUser();
                saveWeightRecord(dateTxt);
            }
        }

        /**
         * Keeps one record per user per day: it looks up the record by user id and day text,
         * updates the value if one exists, and inserts a new record otherwise. The weight is first
         * rounded to one decimal, and currentWeight keeps the rounded value.
         */
        private void saveWeightRecord(String timeText) {
            try {
                DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
                WeightRecord rc = db.selector(WeightRecord.class).where("user_id", "=", currentUserId).and("user_weight_time", "=", timeText).findFirst();
                currentWeight = Float.parseFloat(oneDecimalFormat.format(currentWeight));
                if (rc != null) {
                    rc.setUser_weight_value(currentWeight);
                    db.update(rc);
                } else {
                    rc = new WeightRecord(currentUserId, timeText, currentWeight);
                    db.saveOrUpdate(rc);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing if the service has been unbound. Otherwise it rebuilds the characteristic
         * lists, picks five characteristics by UUID, enables notifications on the three notify
         * characteristics and then sends the random code.
         */
        private void onServicesDiscovered() {
            if (bleService == null) {
                return;
            }
            buildServiceTree(bleService.getSupportedGattServices());
            if (gattCharacteristics != null) {
                BluetoothGattCharacteristic gattCharacteristic = null;
                // mGattCharacteristics的数组里分别是服务包含的特征
                for (int i = 0; i < gattCharacteristics.size(); i++) {
                    // Each match overwrites its field, so if a UUID occurs in several services the
                    // last one found wins. Characteristics that match no UUID are ignored.
                    for (int j = 0; j < gattCharacteristics.get(i).size(); j++) {
                        gattCharacteristic = gattCharacteristics.get(i).get(j);
                        if (gattCharacteristic.getUuid().toString()
                                .equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                            notifyChar1 = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString()
                                .equals("0000ffe3-0000-1000-8000-00805f9b34fb")) {
                            notifyChar2 = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString()
                                .equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                            writeChar = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString()
                                .equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                            commandChar = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString()
                                .equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                            notifyChar3 = gattCharacteristic;
                        }
                    }
                }
                // 订阅状态值
                if (gattCharacteristic != null
                        && (gattCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (bleService == null) {
                        return;
                    }
                    // Notifications are requested one at a time at 0, 500 and 1000 ms, giving each
                    // request time to finish before the next starts. Each task re-checks
                    // bleService because the service may be unbound before the task runs.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleService == null) {
                                return;
                            }
                            bleService.setCharacteristicNotification(notifyChar3, true);
                        }
                    }, 0);

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleService == null) {
                                return;
                            }
                            bleService.setCharacteristicNotification(notifyChar1, true);
                        }
                    }, 500);

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleService == null) {
                                return;
                            }
                            bleService.setCharacteristicNotification(notifyChar2, true);
                        }
                    }, 1000);

                }
            }
            // The random code goes out at 1500 ms, after the last notification request, whether or
            // not any UUID matched. writeCharacteristic drops it if writeChar is still null.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRandomCode();
                }
            }, 1500);
        }

        /**
         * The icon always switches to disconnected. Only a drop after an established connection
         * unbinds the service and starts the auto-link loop. A failed attempt, or an explicit
         * disconnect (which clears connected first), returns early.
         */
        private void onDisconnected() {
            setConnectedIcon(false);
            if (!connected) {
                return;
            }
            if (bleService != null) {
                unbindService(serviceConnection);
                bleService = null;
                serviceBound = false;
                startAutoLink();
            }
            connected = false;
        }

        /**
         * Stops the auto-link loop, because its next tick would unbind the live service and bind
         * again.
         */
        private void onConnected() {
            // 取消自动重连定时器
            if (autoLinkTimer != null) {
                autoLinkTimer.cancel();
                autoLinkTimer = null;
            }
            connected = true;
            if (!isFinishing() && LoadingDialog.instance != null && LoadingDialog.instance.isShowing()) {
                LoadingDialog.dismissLoading();
            }
        }
    }

    /**
     * Replaces the characteristic field with a new list holding one inner list per service, in the
     * order the services were discovered. Null input leaves the previous lists untouched, and an
     * exception part-way leaves a partial list.
     */
    private void buildServiceTree(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        try {
            String uuid = null;
            String unknownServiceString = getResources().getString(
                    R.string.unknown_service);
            String unknownCharaString = getResources().getString(
                    R.string.unknown_characteristic);
            ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
            ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
            gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {

                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                uuid = gattService.getUuid().toString();
                currentServiceData.put(NAME_KEY, GattAttributes.lookup(uuid,
                        unknownServiceString));
                currentServiceData.put(UUID_KEY, uuid);
                gattServiceData.add(currentServiceData);

                ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
                // This local list shadows the field of the same name, which is why the per-service
                // list is added through this.gattCharacteristics.
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    charas.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData = new HashMap<String, String>();
                    uuid = gattCharacteristic.getUuid().toString();
                    currentCharaData.put(NAME_KEY, GattAttributes.lookup(uuid,
                            unknownCharaString));
                    currentCharaData.put(UUID_KEY, uuid);
                    gattCharacteristicGroupData.add(currentCharaData);
                }

                this.gattCharacteristics.add(charas);
                gattCharacteristicData.add(gattCharacteristicGroupData);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Math.random() lies in [0,1), so times 9 plus 1 lies in [1,10), and times 100000, truncated,
     * gives 100000 to 999999, always six digits. For example, 0.5 gives 5.5 × 100000 = 550000.
     */
    public void sendRandomCode() {
        byte[] datas = new byte[18];
        // 生成6位随机码
        int key = (int) ((Math.random() * 9 + 1) * 100000);
        // The digits are sent as character bytes, so "550000" fills bytes 2–7. Bytes 0 and 1 are 0
        // and 1, and bytes 8–17 are zero, for 18 bytes in all.
        byte[] ts = (key + "").getBytes();
        // 随机码
        datas[0] = 0;
        datas[1] = 1;
        for (int i = 2; i < 8; i++) {
            datas[i] = ts[i - 2];
        }
        for (int i = 8; i < 18; i++) {
            datas[i] = 0x00;
        }
        writeCharacteristic(writeChar, datas);
    }

    /**
     * 间隔一定时间 ，自动链接之前连接成功的设备
     */
    public void startAutoLink() {
        // The Handler is bound to the calling thread's Looper, so the timer thread only posts
        // messages, and the unbind and rebind run on the thread that started the loop. That thread
        // must therefore have a Looper.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        // Each tick drops any bound service before binding again, so a pending
                        // connection attempt is replaced every four seconds until onConnected
                        // cancels the timer. Without a stored address, the tick only unbinds.
                        if (bleService != null) {
                            unbindService(serviceConnection);
                            bleService = null;
                            serviceBound = false;
                        }
                        if (deviceAddress != null && !deviceAddress.equals("")) {
                            log("Auto_link_last_device_timer:----->name:" + deviceName + "---address:" + deviceAddress);
                            bindBleService();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(msg);
            }
        };
        TimerTask mTask = new TimerTask() {

            @Override
            public void run() {
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

        };
        // Cancelling the old timer first keeps only one loop running. Timer(true) runs on a daemon
        // thread, and the first tick fires immediately.
        if (autoLinkTimer != null) {
            autoLinkTimer.cancel();
        }
        autoLinkTimer = new Timer(true);
        autoLinkTimer.schedule(mTask, 0, 4000);
    }

    /**
     * Shows the link state in the title icon only; it does not touch the static connected flag.
     */
    private void setConnectedIcon(boolean connected) {
        if (connected) {
            statusImage.setImageResource(R.mipmap.bt_conn);
        } else {
            statusImage.setImageResource(R.mipmap.bt_disconn);
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, and the connection continues in
     * serviceConnection.onServiceConnected, so deviceAddress must be set beforehand. serviceBound
     * records whether the bind was accepted, which onDestroy checks before unbinding.
     */
    private void bindBleService() {
        try {
            Intent gattIntent = new Intent(MainActivity.this, BluetoothLeService.class);
            if (serviceConnection != null) {
                serviceBound = bindService(gattIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 电池电量
     */
    private void handleBatteryData() {
        try {
            batteryLevel = receivedData[0];
            if (batteryLevel == 0x78) {// 收到0x78时回复命令0x03
                byte[] lowBatteryCmds = new byte[1];
                lowBatteryCmds[0] = 0x03;
                writeCharacteristic(commandChar, lowBatteryCmds);
                return;
            }
            // After clamping, the level maps to bars: above 79 gives five, above 59 four, above 39
            // three, above 19 two, and anything else one. For example, 65 shows four bars.
            if (batteryLevel < 0) {
                batteryLevel = 0;
            }
            if (batteryLevel > 100) {
                batteryLevel = 100;
            }
            int batteryNum = 2;
            if (batteryLevel > 79) { // 5 4 3 2 1
                // 画满电量
                batteryNum = 5;
            } else if (batteryLevel > 59) {
                batteryNum = 4;
            } else if (batteryLevel > 39) {
                batteryNum = 3;
            } else if (batteryLevel > 19) {
                batteryNum = 2;
            } else {
                batteryNum = 1;
            }
            setBatteryIcon(batteryNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBatteryIcon(int batteryNum) {
        if (batteryNum < 0) {
            return;
        }
        switch (batteryNum) {
            case 1:
                batteryImage.setImageResource(R.mipmap.battery_one);
                break;
            case 2:
                batteryImage.setImageResource(R.mipmap.battery_two);
                break;
            case 3:
                batteryImage.setImageResource(R.mipmap.battery_three);
                break;
            case 4:
                batteryImage.setImageResource(R.mipmap.battery_four);
                break;
            case 5:
                batteryImage.setImageResource(R.mipmap.battery_five);
                break;
        }
    }

    /**
     * Builds an 11-byte frame from the phone's current time and writes it to writeChar in answer
     * to the scale's 01 01 request.
     */
    public void syncTime() {
        try {
            byte[] datas = new byte[11];
            Calendar c = Calendar.getInstance();
            // Each field is cast to a byte. Calendar months start at 0, so one is added; the hour
            // uses the 24-hour field.
            byte year = (byte) (c.get(Calendar.YEAR) - 2000);
            byte month = (byte) (c.get(Calendar.MONTH) + 1);
            byte day = (byte) c.get(Calendar.DAY_OF_MONTH);
            byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
            byte minute = (byte) c.get(Calendar.MINUTE);
            byte second = (byte) c.get(Calendar.SECOND);
            // Bytes 7–8 and 9–10 hold the two bytes AppUtils.shortToBytes returns for 1600 and 30,
            // in the order it returns them; byte 6 is zero.
            byte[] shortBytes = AppUtils.shortToBytes((short) 1600);
            byte[] sampleBytes = AppUtils.shortToBytes((short) 30);
            datas[0] = year;
            datas[1] = month;
            datas[2] = day;
            datas[3] = hour;
            datas[4] = minute;
            datas[5] = second;
            datas[6] = 0x00;
            datas[7] = shortBytes[0];
            datas[8] = shortBytes[1];
            datas[9] = sampleBytes[0];
            datas[10] = sampleBytes[1];
            writeCharacteristic(writeChar, datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 向特征写数据
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                     byte[] data) {
        // A write needs service discovery to have run and both the characteristic and the service
        // to be present. If any is missing, the write is dropped with no error and no retry.
        if (gattCharacteristics == null) {
            return;
        }
        if (characteristic != null) {
            characteristic.setValue(data);
            if (bleService != null) {
                bleService.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Receives String events; each known constant maps to one action, and any other string is
     * ignored.
     */
    @Subscribe
    public void onEventMainThread(String message) {
        if (message.equals(ACTION_RESCAN_DEVICE)) {
            // After one second, the loading dialog instance is cleared so the scan can show a
            // fresh one, and then a full scan starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LoadingDialog.instance != null) {
                        LoadingDialog.dismissLoading();
                        LoadingDialog.instance = null;
                    }
                    startBleScan();
                }
            }, 1000);
        } else if (message.equals(ACTION_RECONNECT)) {
            // deviceName is only set after a scan finds a device, so a reconnect request before
            // that does nothing.
            if (deviceName != null && !deviceName.equals("")) {
                startAutoLink();
            }
        } else if (message.equals(ACTION_DISCONNECT)) {
            // connected is cleared before unbinding, so the disconnect broadcast that follows
            // returns early in onDisconnected and does not start the auto-link loop.
            connected = false;
            if (bleService != null) {
                unbindService(serviceConnection);
                bleService = null;
                serviceBound = false;
            }
        } else if (message.equals(SetUserInfoActivity.ACTION_UPDATE_USER)) {
            // Stays on the same page after reloading and refreshes the target weight, the id and
            // the latest record. If the reload shrank the list, get(currentIndex) can go out of
            // range.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadUserList();
                    usersPager.setAdapter(usersAdapter);
                    usersPager.setCurrentItem(currentIndex);
                    currentUser = userList.get(currentIndex);
                    userTargetWeight = Float.parseFloat(currentUser.getUser_weight());
                    currentUserId = currentUser.getId();
                    loadLatestWeight(currentUserId);
                }
            }, 500);
        } else if (message.equals(SetUserInfoActivity.ACTION_ADD_USER)) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadUserList();
                    usersPager.setAdapter(usersAdapter);
                    // Jumps to index 0 because users are ordered by id descending, so the newly
                    // added user appears first.
                    currentIndex = 0;
                    usersPager.setCurrentItem(currentIndex);
                    currentUser = userList.get(currentIndex);
                    userTargetWeight = Float.parseFloat(currentUser.getUser_weight());
                    currentUserId = currentUser.getId();
                    loadLatestWeight(currentUserId);
                }
            }, 500);
        }
    }

    /**
     * 标题栏及体重进度图的点击事件
     *
     * @param view
     */
    @Event({R.id.today_title_return, 2131624124, R.id.today_title_status, R.id.weitht_progress_img, 2131624132,
            2131624133, 2131624134, 2131624137, 2131624138, 2131624139, 2131624140})
    private void onTestClick(View view) {
        // Ids bound by @Event that have no case here are ignored. When not connected, the status
        // icon drops any service and rescans. The gauge image opens WeightActivity with the user
        // id and the user weight text as goalWeight.
        switch (view.getId()) {
            case R.id.today_title_return:
                if (!resideMenu.isOpened()) {
                    resideMenu.openMenu(0);
                }
                break;
            case R.id.today_title_status:
                if (!connected) {
                    if (bleService != null) {
                        unbindService(serviceConnection);
                        bleService = null;
                        serviceBound = false;
                    }
                    startBleScan();
                }
                break;
            case R.id.weitht_progress_img:
                if (currentUser == null) {
                    showToast(getString(R.string.set_userinfo_first));
                    return;
                }
                Intent intent1 = new Intent(this, WeightActivity.class);
                intent1.putExtra("id", currentUser.getId());
                intent1.putExtra("goalWeight", currentUser.getUser_weight());
                startActivity(intent1);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is routed through ResideMenu first, so it can track the swipes that open and
        // close the side menu.
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    public void openMenu() {
        // Shows the menu view that setupLeftMenu hid, and refreshes the unit icon in case a unit
        // acknowledgement arrived while the menu was closed.
        leftMenuView.setVisibility(View.VISIBLE);
        refreshUnitLabels();
    }

    /**
     * The icon and unit label follow unitMode. The weight text shows currentWeight in kilograms,
     * or doubled for catty (35.6 becomes 71.2), and is left alone when the target weight is zero.
     */
    private void refreshUnitLabels() {
        if (unitMode == 101) {
            unitImage.setImageResource(R.mipmap.icon_unit_catty);
            unitText.setText(R.string.catty);
            if (userTargetWeight == 0) {
                return;
            }
            weightText.setText(String.valueOf(currentWeight * 2));
        } else {
            unitImage.setImageResource(R.mipmap.icon_unit_kg);
            unitText.setText("kg");
            if (userTargetWeight == 0) {
                return;
            }
            weightText.setText(String.valueOf(currentWeight));
        }
    }

    /**
     * Zeroing and unit switching require an established link and show a toast otherwise; the
     * remaining rows only open screens or log out.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_item:
                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                }
                break;
            case R.id.shop_item://商城入口
                Intent intent = new Intent(MainActivity.this, ShopActivity.class);
                intent.putExtra("url", ServerConfig.getBaseUrl(this) + getString(R.string.http_url_online_shop));
                startActivity(intent);
                break;
            case R.id.weitht_item:
                if (currentUser == null) {
                    showToast(getString(R.string.set_userinfo_first));
                    return;
                }
                Intent intent1 = new Intent(this, WeightActivity.class);
                intent1.putExtra("id", currentUser.getId());
                intent1.putExtra("goalWeight", currentUser.getUser_weight());
                startActivity(intent1);
                break;
            case R.id.zero_linear_item:
                if (!connected) {
                    showToast(getString(R.string.no_connect_hint));
                    return;
                }
                // Zeroing sends 0x01 on commandChar only after the user confirms; the success
                // toast comes later, from the 02 06 acknowledgement in handleData.
                AlertDialog dlg = new AlertDialog.Builder(context)
                        .setMessage(R.string.remove_things_first)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                writeCharacteristic(commandChar, new byte[]{0x01});
                                if (resideMenu.isOpened()) {
                                    resideMenu.closeMenu();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.switch_linear_item:
                if (!connected) {
                    showToast(getString(R.string.no_connect_hint));
                    return;
                }
                // Sends 0x09 in kilogram mode and 0x08 otherwise. unitMode and the labels change
                // only when the scale acknowledges with 02 0F or 02 10 in handleData.
                if (unitMode == 100) {
                    writeCharacteristic(commandChar, new byte[]{0x09});
                } else {
                    writeCharacteristic(commandChar, new byte[]{0x08});
                }
                break;
            case R.id.account_item:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;
            case R.id.update_psd_item:
                startActivity(new Intent(this, UpdatePsdActivity.class));
                break;
            case R.id.about_us_item:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.logout_item:
                // Logout clears the stored token, signs off the analytics profile and opens the
                // login screen in a new, cleared task. The empty token also stops onDestroy from
                // ending the process.
                Intent logoutIntent = new Intent(this, LoginActivity.class);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MobclickAgent.onProfileSignOff();
                PrefsUtils.putPref(MainActivity.this, "token", "");
                startActivity(logoutIntent);
                break;
        }
    }

    /**
     * onServiceDisconnected does nothing, so bleService is cleared only by the explicit unbind
     * paths in this class.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        // Takes the service from its LocalBinder, initializes it, connects to deviceAddress and
        // stores the address and name under "deviceMac" and "deviceName". Progress is then
        // reported back through the GATT broadcasts handled by GattReceiver.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                bleService = ((BluetoothLeService.LocalBinder) service).getService();
                if (!bleService.initialize()) {
                    finish();
                }
                bleService.connect(deviceAddress);
                log("address:" + deviceAddress + ",-----name:" + deviceName);
                PrefsUtils.putPref(MainActivity.this, "deviceMac", deviceAddress);
                PrefsUtils.putPref(MainActivity.this, "deviceName", deviceName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cancels the auto-link timer, stops and unbinds the service if it was bound, unregisters the
     * receiver and EventBus, dismisses loading and resets the static connected flag. An exception
     * in this block skips the steps after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        log(className, "onDestroy--------------");
        if (autoLinkTimer != null) {
            autoLinkTimer.cancel();
        }
        try {
            if (serviceBound) {
                // Null while the binding has not connected yet.
                if (bleService != null) {
                    bleService.stopSelf();
                }
                unbindService(serviceConnection);
            }
            bleService = null;
            if (gattReceiver != null) {
                unregisterReceiver(gattReceiver);
            }
            if (LoadingDialog.instance != null) {
                LoadingDialog.dismissLoading();
                LoadingDialog.instance = null;
            }
            connected = false;
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a non-empty token, all activities are finished and the process ends. After logout
        // the token is empty, so only this activity closes.
        String token = (String) PrefsUtils.getPref(this, "token", "");
        if (!"".equals(token)) {//已经登录了的，退出程序
            AppManager.getInstance().finishAll();
            System.exit(0);
        }
    }
}
