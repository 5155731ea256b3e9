/*
 * Splash screen that holds the app start until Bluetooth LE, runtime permissions and a few server
 * calls are settled, then opens the login or main screen. onCreate checks for BLE and asks for
 * Bluetooth to be turned on. startChecks then fires the country-code, version and push-tag
 * requests and walks the permission chain before starting continuous location. Each location
 * callback calls initListeners, which leaves only when countryCodesReady and timerDone are both
 * true, or at once when offline; the repeating 2-second fixes are what poll those two flags.
 * timerDone is set by the version handler when no update applies, by declining the update, or
 * after a failed or rejected download.
 */
package com.pritarel.ebalance.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.bean.RespDto;
import com.pritarel.ebalance.download.DownloadManager;
import com.pritarel.ebalance.download.BaseDownloadCallback;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.LoadingDialog;
import com.pritarel.ebalance.image.NetworkUtils;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;
import com.pritarel.ebalance.model.AccountApi;
import com.pritarel.ebalance.model2.ItemInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SplashActivity extends BaseActivity implements AMapLocationListener {

	/**
	 * Sent to messageHandler once the version check ends; the handler never reads the message's
	 * what value.
	 */
	public static final int MSG_NEXT = 0;
	private ImageView splashImage;
	private AlphaAnimation fadeAnimation;

	private DownloadManager downloader;
	private ProgressDialog progressDialog;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private static final int REQUEST_COARSE_LOCATION = 1;
	private static final int REQUEST_WRITE_STORAGE = 2;
	private static final int REQUEST_FINE_LOCATION = 3;
	private static final int REQUEST_READ_STORAGE = 4;
	/**
	 * Length of the splash fade in milliseconds; it does not delay navigation, which waits on the
	 * two flags and the location fixes.
	 */
	private final int delayMillis = 5000;

	private ArrayList<String> urlCache;
	private ArrayList<String> tagCache;
	/**
	 * Set when the country-code request finishes, whether it succeeded or not; one of the two
	 * flags initListeners needs before leaving.
	 */
	private boolean countryCodesReady;
	/**
	 * Set when no update applies, when the update is declined, or when a download fails or is
	 * rejected; the second flag initListeners needs.
	 */
	private boolean timerDone;
	/**
	 * Filled from the version response: title holds versionName, summary the description and
	 * detail the download url; stays null when the request fails or the offline path is taken.
	 */
	private ItemInfo updateInfo;
	/**
	 * versionCode from the server, compared with the installed code in isUpdateAvailable; stays 0
	 * until a response arrives.
	 */
	private int remoteVersionCode;
	private String logTag = "SplashActivity---->";

	// 收到版本信息后决定是否提示更新
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the update decision is made once per version-check
			// result; when no update applies, the start may go on at the next location fix.
			if (isUpdateAvailable()) {
				showUpdateDialog();
			} else
				timerDone = true;
		}
	};

 	/**
     * 定位参数
     */
    public  AMapLocationClientOption locationOption = null;
    /**
     * 定位客户端
     */
    public AMapLocationClient locationClient = null;

    /**
     * 推送的标签
     */
	private List<String> pushTags=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// Without BLE the app cannot work, so the splash closes with a message and nothing else
		// starts.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			showToast(getString(R.string.main_info_has_not_connect));
			finish();
			return;
		}
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (bluetoothAdapter == null) {
			showToast(getString(R.string.main_info_ble_error));
			finish();
			return;
		}

		if (!bluetoothAdapter.isEnabled()) {
			Intent bluetoothIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The enable request reuses code 1, which onActivityResult matches to resume
			// startChecks once Bluetooth is on.
			startActivityForResult(bluetoothIntent, REQUEST_COARSE_LOCATION);
			return;
		}
		// Reached only when Bluetooth is already enabled; otherwise onActivityResult makes this
		// call.
		startChecks();

	}

	@Override
	public void initViews() {
		// 去除标题栏
		hideTitleBar();
	}

	@Override
	public void initData() {
		// 隐藏标题栏
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		splashImage = (ImageView) findViewById(R.id.reOpenApp);

		urlCache = new ArrayList<>();
		tagCache = new ArrayList<>();

		// Fades from full to 60% opacity over delayMillis and snaps back when done, since
		// fillAfter is false.
		fadeAnimation = new AlphaAnimation(1.0f, 0.6f);
		fadeAnimation.setDuration(delayMillis);
		fadeAnimation.setRepeatCount(0);
		fadeAnimation.setFillAfter(false);

		splashImage.startAnimation(fadeAnimation);

	}

	private void startChecks() {
		// The three requests run side by side and are fired only with a network; offline,
		// countryCodesReady and timerDone stay false and initListeners leaves through its offline
		// branch instead.
		if (NetworkUtils.isNetworkAvailable(context)) {

			fetchCountryCodes();
			fetchAppVersion();

			queryPushTags();
		}

		// From API 23, location starts only after the permission chain; below that, permissions
		// are granted at install, so location starts at once.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			requestNextPermission();
			return;
		}
		startLocation();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestNextPermission() {

		// Checks one permission per call in a fixed order (coarse location, fine location, read
		// storage, write storage) and requests the first missing one. Each answer comes back
		// through onRequestPermissionsResult and re-enters here, so the chain advances one step
		// per grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android 6.0起逐项申请运行时权限
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_COARSE_LOCATION);
			} else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION);
			} else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_STORAGE);
			} else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
			} else {
				// With everything granted but no network there is no server data to wait for, so
				// initListeners leaves directly instead of starting location.
				if (!NetworkUtils.isNetworkAvailable(this)) {
					initListeners();// 对于无网络
					return;
				}
				startLocation();
			}
		}
	}

	/**
	 * Because && binds tighter than ||, the early exit covers empty results or a denial whose
	 * rationale check is false. A denial with rationale allowed falls to the switch, and the same
	 * permission is asked again. The early exit starts location without checking the rest of the
	 * chain.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request (empty results), or a denial the system no longer asks about, goes
		// on without the permission.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
				&& !shouldShowRequestPermissionRationale(permissions[0])) {
			startLocation();
			return;
		}
		switch (requestCode) {
		case REQUEST_COARSE_LOCATION:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestNextPermission();
				// 已获取到权限，继续校验下一项
			} else {
				requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_COARSE_LOCATION);
			}
			break;
		case REQUEST_FINE_LOCATION:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestNextPermission();
			} else {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION);
			}
			break;
		case REQUEST_READ_STORAGE:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestNextPermission();
			} else {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_STORAGE);
			}
			break;
		case REQUEST_WRITE_STORAGE:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestNextPermission();
				// 已获取到权限，继续校验下一项
			} else {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 1 is the Bluetooth enable request from onCreate; if the user refused, the app
		// closes.
		if (requestCode == 1) {
			if (bluetoothAdapter.isEnabled()) {
				startChecks();
			} else {
				showToast(getString(R.string.app_name)
						+ getString(R.string.open_bt_fail_hint));
				finish();
			}
		}
	}

	private void fetchCountryCodes() {
		if (!NetworkUtils.isNetworkAvailable(this))
			return;

		// On success the countryCodeList array is stored as a JSON string in the shared
		// preferences under AppUtils.KEY_COUNTRY_CODES.
		AccountApi.create(this).queryCountryCode(new CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				JSONObject resultObj = JSONObject.parseObject(result);
				if (resultObj != null) {
					// A retCode other than "0" leaves the stored codes untouched; onFinished still
					// marks the step done.
					if (resultObj.get("retCode").equals("0")) {
						JSONObject results = resultObj.getJSONObject("result");
						if (results != null) {
							countryCodesReady = true;
							String codes = results.getJSONArray(
									"countryCodeList").toJSONString();
							getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE)
									.edit().putString(AppUtils.KEY_COUNTRY_CODES, codes)
									.apply();
						}
					}
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ex.printStackTrace();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// Done whatever the answer, so a failed fetch keeps the stored codes and the start
				// goes on.
				countryCodesReady = true;
			}
		});
	}

	private void fetchAppVersion() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			// Offline, the handler runs with updateInfo null, so isUpdateAvailable returns false
			// and timerDone is set at once.
			messageHandler.sendEmptyMessage(MSG_NEXT);
			return;
		}

		String url = ServerConfig.getBaseUrl(this)
				+ getResources().getString(R.string.http_url_getAppVersion);
		RequestParams params = AppUtils.buildParams(this, url);
		// Sends the product type and the language code of the device locale, for example "zh" or
		// "en".
		params.addBodyParameter("productType", AppUtils.PRODUCT_TYPE);
		String language = getResources().getConfiguration().locale
				.getLanguage();
		params.addBodyParameter("language", language);
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				JSONObject results = JSONObject.parseObject(result);
				if (results != null) {
					if (results.get("retCode").equals("0")) {
						JSONObject json = results.getJSONObject("result");
						if (json != null) {
							// 获取准备更新的app版本号及其产品描述信息
							String version = json.getString("versionName");
							String urlPath = json.getString("url");
							String introduction = json.getString("describe");

							// versionCode arrives as a string and is parsed to an int for the
							// numeric comparison in isUpdateAvailable.
							remoteVersionCode = Integer.parseInt(json
									.getString("versionCode"));
							updateInfo = new ItemInfo();
							updateInfo.setTitle(version);
							updateInfo.setSummary(introduction);
							updateInfo.setDetail(urlPath);
						}
					}
					// Posted after any response that parses, so a non-zero retCode still lets the
					// handler set timerDone; a body that parses to null sends nothing.
					messageHandler.sendEmptyMessage(MSG_NEXT);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ex.printStackTrace();
				// A network error also moves on, with updateInfo still null.
				messageHandler.sendEmptyMessage(MSG_NEXT);
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getString(R.string.app_name) + getString(R.string.update_app));
		builder.setMessage(new StringBuffer()
				.append(getString(R.string.current_ver))
				.append(AppUtils.getAppVersionName(this))
				.append(getString(R.string.found_new_ver))
				.append(updateInfo.getTitle())
				.append(getString(R.string.if_update_app))
				.toString());
		// Not cancelable, so the user must pick a button: declining sets timerDone and updating
		// starts the download.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Location is stopped before the download, so no fix arrives until a failed or
				// rejected download restarts it.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 停止定位
					if (null != locationClient) {
						locationClient.onDestroy();
					}

					downloadApk(updateInfo.getDetail());
				} else {
					showToast(getString(R.string.sd_no_avail));
				}
			}
		});
		builder.setNegativeButton(R.string.do_not_update_app, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining lets the next location fix leave the splash, provided the country-code
				// step is done.
				timerDone = true;
			}
		});
		builder.create().show();
	}

 	/**
     * 开始获取地理位置
     */
    private void startLocation() {
		// Builds a new client on each call; download failures call this again after the earlier
		// client was destroyed. Because onceLocation is false, fixes keep arriving every 2000 ms,
		// and each one re-runs initListeners.
		locationClient = new AMapLocationClient(getApplicationContext());
		//设置定位回调监听
		locationClient.setLocationListener(this);

		/*设置定位参数
		   * */
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// 返回地址信息
		locationOption.setNeedAddress(true);
		// 持续定位
		locationOption.setOnceLocation(false);
		locationOption.setWifiActiveScan(true);// 主动扫描Wi-Fi
		// 不允许模拟位置
		locationOption.setMockEnable(false);
		// 设置定位间隔
		locationOption.setInterval(2000);
		// 给定位客户端对象设置定位参数
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
    }


	@Override
	public void initListeners() {

		log(logTag, (timerDone + "-----" + countryCodesReady));

		// Offline, the splash leaves whatever the flags say, since the network steps never ran.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			// 停止定位
			if (null != locationClient) {
				locationClient.onDestroy();
			}

			// Login is shown on first launch or when no token is stored; isFirstLogin is cleared
			// as that screen opens, so later launches with a token go to the main screen.
			boolean isFirstLogin = (Boolean) PrefsUtils.getPref(SplashActivity.this, "isFirstLogin", true);
			String token = (String) PrefsUtils.getPref(SplashActivity.this, "token", "");
			if (isFirstLogin || null == token || "".equals(token)) {//使用APP的过程中，未通过登录验证则显示登录页面
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				PrefsUtils.putPref(SplashActivity.this, "isFirstLogin", false);
				finish();
			} else {//使用APP的过程中，通过登录验证后则显示主页面
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}

		// Both flags must be set; until then every location fix lands here and does nothing.
		if (countryCodesReady && timerDone) {

			// 停止定位
			if (null != locationClient) {
				locationClient.onDestroy();
			}

			boolean isFirstLogin = (Boolean) PrefsUtils.getPref(SplashActivity.this, "isFirstLogin", true);
			String token = (String) PrefsUtils.getPref(SplashActivity.this, "token", "");
			if (isFirstLogin || null == token || "".equals(token)) {//使用APP的过程中，未通过登录验证则显示登录页面
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				PrefsUtils.putPref(SplashActivity.this, "isFirstLogin", false);
				finish();
			} else {//使用APP的过程中，通过登录验证后则显示主页面
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}
	}

	/**
	 * description: 获取标签并且推送消息
	 */
	private void queryPushTags() {
		if(!NetworkUtils.isNetworkAvailable(this))
		{
			return;
		}
		// Reads the stored token, an empty string when none is stored, and passes it to
		// buildParams.
		String token = (String) PrefsUtils.getPref(SplashActivity.this, "token", "");// token
		String url = ServerConfig.getBaseUrl(context) + getResources().getString(R.string.http_url_queryJpushTags);
		RequestParams params = AppUtils.buildParams(context, url, token);

		// Coordinates are the ones onLocationChanged saved on earlier fixes; before any fix is
		// saved they are empty and fixed defaults are sent instead.
		final String currentLatitude = (String) PrefsUtils.getPref(context,
				"currentLatitude", "");
		final String currentLongitude = (String) PrefsUtils.getPref(context,
				"currentLongitude", "");
		// 尚无定位结果时使用默认坐标
		if (currentLatitude == null || currentLatitude.equals(""))
			params.addBodyParameter("logitude", "116.4056396484");
		else
			params.addBodyParameter("logitude", currentLongitude);
		if (currentLongitude == null || currentLongitude.equals(""))
			params.addBodyParameter("latitude", "39.8928799003");
		else
			params.addBodyParameter("latitude", currentLatitude);
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					log(result);
					JSONObject results = JSONObject.parseObject(result);
					if (results != null) {
						// The body is parsed twice: once loosely to read retCode, then into
						// RespDto for the tag list. Any exception is printed and the tags stay
						// unchanged.
						if (results.get("retCode").equals("0")) {
							RespDto dto = JSONObject.parseObject(result, RespDto.class);
							if (dto != null && dto.getRetCode().equals("0")) {
								{
									RespDto.Result resultDto = dto.getResult();
									if (resultDto != null) {
										pushTags = resultDto.getTagList();
										setPushTags();
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ex.printStackTrace();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * description: 设置推送标签
	 */
	protected void setPushTags() {
		// 检查 tag 的有效性
		Set<String> sets = new LinkedHashSet<String>();
		// LinkedHashSet drops duplicate tags while keeping the server's order. Invalid tags are
		// skipped, and a null or empty list leaves the set empty before it is handed to JPush with
		// sequence 1.
		if (pushTags != null && pushTags.size() > 0) {
			for (int i = 0; i < pushTags.size(); i++) {
				if (isValidTag(pushTags.get(i))) {
					sets.add(pushTags.get(i));
				}

			}

		}

		// 设置推送标签
		JPushInterface.setTags(context, 1, sets);
	}

	/**
	 * description: 校验Tag 只能是中文、英文字母、数字和_-
	 *
	 * @param tag
	 * @return boolean
	 */
	private boolean isValidTag(String tag) {
		// {0,} allows the empty string, so an empty tag passes; for example "vip_2" matches and "a
		// b" fails on the space. The pattern is compiled on every call.
		String regex = "^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(tag);
		return m.matches();
	}

	/**
	 * An update is offered only when version info arrived, its name differs from the installed one
	 * and the remote code is higher; for example, remote 12 against installed 11 returns true and
	 * 12 against 12 returns false.
	 */
	private boolean isUpdateAvailable() {
		boolean isValidUpdate = true;

		if (updateInfo == null) {
			isValidUpdate = false;
		} else if (updateInfo.getTitle().equals(
				AppUtils.getAppVersionName(this))) {
			isValidUpdate = false;
		} else if (remoteVersionCode <= AppUtils.getAppVersionCode(this)) {
			isValidUpdate = false;
		}

		return isValidUpdate;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {
			// Error code 0 marks a usable fix; both error paths still call initListeners, so a
			// failed location does not block the start.
			if (aMapLocation.getErrorCode() == 0) {
				//可在其中解析amapLocation获取相应内容。
				aMapLocation.getLocationType();//获取当前定位结果来源
				aMapLocation.getLatitude();//获取纬度
				aMapLocation.getLongitude();//获取经度
				aMapLocation.getAccuracy();//获取精度信息
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date(aMapLocation.getTime());
				df.format(date);//定位时间
				aMapLocation.getAddress();//地址
				aMapLocation.getCountry();//国家信息
				aMapLocation.getProvince();//省信息
				aMapLocation.getCity();//城市信息
				aMapLocation.getDistrict();//城区信息
				aMapLocation.getRoad();//街道信息
				aMapLocation.getCityCode();//城市编码
				aMapLocation.getAdCode();//地区编码

				//纬度、经度设置到shareprefence中，并跳转
				if(aMapLocation.getLongitude() != 0){
					// Only a fix with a non-zero longitude is stored and moves the start on; a fix
					// at exactly 0 longitude does neither. Coordinates are saved as strings, which
					// queryPushTags reads on later starts.
					PrefsUtils.putPref(SplashActivity.this, "currentLongitude", aMapLocation.getLongitude() + "");
					PrefsUtils.putPref(SplashActivity.this, "currentLatitude", aMapLocation.getLatitude() + "");
					initListeners();
					log(logTag, "GET Location......");
				}
			} else {
				// 定位失败仍继续走登录流程
				initListeners();
				log("AmapError", "location Error, ErrCode:"
						+ (aMapLocation != null ? aMapLocation.getErrorCode() : 0) + ", errInfo:"
						+ aMapLocation.getErrorInfo());
			}
		} else {
			initListeners();

			log("AmapError", "location Error, ErrCode:"
					+ (aMapLocation != null ? aMapLocation.getErrorCode() : 0) + ", errInfo:"
					+ (aMapLocation != null ? aMapLocation.getErrorInfo() : null));
		}
	}

	private void downloadApk(String path) {
		// Builds <external storage>/Download/<app name>+(<version>).apk; for version "2.1" the
		// file name ends in "+(2.1).apk".
		String fileName = Environment.getExternalStorageDirectory() + "/Download/"
				+ getString(R.string.app_name) + "+(" + updateInfo.getTitle() + ")" + ".apk";
		downloader = DownloadManager.getInstance();

		try {
			// Passes the remote url and target path to DownloadManager; the callback drives a
			// progress dialog that is created in onStart.
			downloader.start(path, "", fileName, true, false, new BaseDownloadCallback(null, null) {
				@Override
				public void onStart() {
					progressDialog = new ProgressDialog(SplashActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setTitle(getString(R.string.downloading));
					progressDialog.setMessage(getString(R.string.please_wait));
					progressDialog.setProgress(0);
					progressDialog.show();
				}

				@Override
				public void onProgress(long total, long current) {
					progressDialog.setMax((int) total);
					progressDialog.setProgress((int) current);
				}

				@Override
				public void onSuccess(File result) {
					File apkFile = new File(fileName);
					// The APK is installed only if its package name and signing certificates match
					// this app. Otherwise it is deleted and the start resumes as if the update had
					// been declined.
					if (!hasMatchingSignature(apkFile)) {
						apkFile.delete();
						progressDialog.cancel();
						showToast(getString(R.string.download_failed));
						// Location stopped for the download; it drives the start on again.
						timerDone = true;
						startLocation();
						return;
					}
					showToast(getString(R.string.download_success));
					installApk(apkFile);
					progressDialog.cancel();
					// The splash closes after handing the file to the installer.
					SplashActivity.this.finish();
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					ex.printStackTrace();
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					showToast(getString(R.string.download_failed));
					// Same resumption as a rejected file: timerDone lets the restarted location
					// fixes leave.
					timerDone = true;
					startLocation();
				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}
			});
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving before the start has gone on stops location, which would open the next screen.
		if (null != locationClient) {
			locationClient.onDestroy();
		}
		// Clears the shared loading dialog along with this activity.
		if (LoadingDialog.instance != null) {
			LoadingDialog.dismissLoading();
			LoadingDialog.instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Reads the signatures of the archive and of the installed package and requires both to be
	 * non-empty and equal element by element. A missing archive, a different package name or an
	 * unknown installed package all return false.
	 */
	private boolean hasMatchingSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void installApk(File result) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The data is a file uri with the package-archive MIME type, which routes the intent to
		// the system installer; NEW_TASK opens it in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(
				Uri.fromFile(result), "application/vnd.android.package-archive");
		startActivity(i);
	}

	private void launchApk(Context context, String path) {
		PackageManager packageManager = context.getPackageManager();
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		filePath = filePath + getFileNameFromPath(path);
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath,
				PackageManager.GET_ACTIVITIES);
		if (null != packageInfo) {
			Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
			startActivity(intent);
		}
	}

	private String getFileNameFromPath(String path) {
		return path.substring(path.lastIndexOf("/"), path.length());
	}

}
