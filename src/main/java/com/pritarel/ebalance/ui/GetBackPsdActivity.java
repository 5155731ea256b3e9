/*
 * Runs the password recovery screen, where the user picks phone or email, asks for a verification
 * code and then sends a new password with that code. accountType ("101" for phone, "102" for
 * email) chooses which input layout is shown and which fields go to AccountApi.recoverPassword.
 * The fields phone, email, countryCode, newPassword and identifyingCode act as a cache that three
 * paths fill: focus loss in onFocusChange, the get-code tap and the complete tap. The complete tap
 * reads them and calls resetPassword. VerifyCodeTimer locks the get-code button for 60 seconds
 * after a code is sent. On success it stores the login state in preferences and opens
 * MainActivity.
 */
package com.pritarel.ebalance.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.custom.ClearAutoCompleteTextView;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.LoadingDialog;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.model.AccountApi;
import com.pritarel.ebalance.crypto.TripleDesCipher;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Registers itself as the focus listener of the four input fields, so each field is checked as
 * soon as the user leaves it.
 */
public class GetBackPsdActivity extends BaseActivity implements View.OnFocusChangeListener {

    @ViewInject(R.id.gbp_phonearea_lay)
    private LinearLayout phoneAreaLayout;

    @ViewInject(R.id.gbp_countrycode_sp)
    private Spinner countryCodeSpinner;

    @ViewInject(R.id.gbp_phone_lay)
    private LinearLayout phoneLayout;

    @ViewInject(R.id.gbp_phone_et)
    private ClearAutoCompleteTextView phoneEditText;

    @ViewInject(R.id.gbp_email_but)
    private Button emailButton;

    @ViewInject(R.id.gbp_email_lay)
    private LinearLayout emailLayout;

    @ViewInject(R.id.gbp_email_et)
    private ClearAutoCompleteTextView emailEditText;

    @ViewInject(R.id.gbp_phone_but)
    private Button phoneButton;

    @ViewInject(R.id.gbp_complete_but)
    private Button completeButton;

    @ViewInject(R.id.gbp_username_et)
    private ClearAutoCompleteTextView usernameEditText;

    @ViewInject(R.id.gbp_password_et)
    private ClearAutoCompleteTextView passwordEditText;

    @ViewInject(R.id.gbp_identifying_code_et)
    private ClearAutoCompleteTextView identifyingCodeEditText;

    @ViewInject(R.id.gbp_identifying_code_but)
    private Button identifyingCodeButton;

    /**
     * Created in initData and started only after the server accepts a send-code request. onDestroy
     * cancels it.
     */
    private VerifyCodeTimer countDownTimer;

    /**
     * Holds the last value read from the phone field, even one that failed validation. The
     * complete tap checks it together with email to decide whether the account input must be read
     * again.
     */
    private String phone;
    private String email;
    private String countryCode;
    /**
     * Starts as "101" and is switched only by the phone and email toggle buttons. It picks which
     * branch runs in the send-code and complete paths.
     */
    private String accountType;
    /**
     * Read from the username field only on the get-code tap. resetPassword sends whatever value
     * was captured then, and stores it as lastLoginUser on success.
     */
    private String account;
    private String newPassword;
    private String identifyingCode;

    /**
     * Spinner positions index straight into this array, so the adapter must keep its order. Each
     * entry is split on "-", and its first part becomes the country code.
     */
    private String[] countryCodes;

    /**
     * 记录当前获得焦点的控件的id
     */
    private int focusedViewId = 0;

    /**
     * 提示框显示时长
     */
    private long toastDuration = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_back_psd);
    }

    @Override
    public void initViews() {
        setTitleRes(R.string.getback_pass_activity_title);
    }

    @Override
    public void initData() {
        // Counts down 60000 ms in 1000 ms steps, so onTick fires about once per second with the
        // remaining milliseconds.
        countDownTimer = new VerifyCodeTimer(60 * 1000, 1000);
        // Matches the phone branch, which the phone button also selects. Until the email button is
        // tapped, the phone flow is used.
        accountType = "101";

        // 读取国家码缓存
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        // An empty string is passed to parseCountryCodes when nothing is cached, so the spinner
        // content depends on how that method handles empty input.
        String content = prefs.getString(AppUtils.KEY_COUNTRY_CODES, "");
        countryCodes = AppUtils.parseCountryCodes(content, context);
        @SuppressWarnings({"rawtypes", "unchecked"})
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, countryCodes);
        // The spinner is filled from the same countryCodes array that later lookups index, which
        // keeps positions and entries aligned.
        countryCodeSpinner.setAdapter(adapter);

        // 为控件设置焦点变化监听
        phoneEditText.setOnFocusChangeListener(this);
        emailEditText.setOnFocusChangeListener(this);
        passwordEditText.setOnFocusChangeListener(this);
        identifyingCodeEditText.setOnFocusChangeListener(this);
    }

    @Override
    public void initListeners() {
        // 读取保存的用户名
        usernameEditText.setText((CharSequence) PrefsUtils.getPref(context, "lastLoginUser", ""));
    }

    /**
     * Handles the four buttons through xUtils event injection. The phone and email buttons only
     * toggle layouts and accountType, while the get-code and complete buttons validate input and
     * then send network requests.
     */
    @Event(value = {R.id.gbp_email_but, R.id.gbp_phone_but, R.id.gbp_identifying_code_but, R.id.gbp_complete_but})
    private void onTestClick(View v) {
        switch (v.getId()) {
            case R.id.gbp_email_but:
                phoneAreaLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                // The email mode hides both the country-code row and the phone row. The phone
                // branch below shows them again, so the two layouts are never visible together.
                accountType = "102";
                break;
            case R.id.gbp_phone_but:
                emailLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneAreaLayout.setVisibility(View.VISIBLE);
                accountType = "101";
                break;
            case R.id.gbp_identifying_code_but:
                // The username is captured here only. If the user never taps get-code, account
                // stays null when resetPassword runs.
                account = usernameEditText.getText().toString().trim();
                switch (accountType) {
                    case "101":
                        // The country code is re-read at send time, so a spinner change made after
                        // the phone field lost focus still counts. For example, an entry "A-B"
                        // yields "A".
                        countryCode = countryCodes[countryCodeSpinner.getSelectedItemPosition()].split("-")[0];
                        phone = phoneEditText.getText().toString().trim();
                        if (AppUtils.isEmpty(phone)) {
                            // Empty input and badly formed input show different messages. In both
                            // cases no request is sent.
                            LoadingDialog.showLoadingDelayed(context, getString(R.string.user_phone_not_null), true, toastDuration);
                        } else if (!AppUtils.isValidPhone(phone)) {
                            LoadingDialog.showLoadingDelayed(context, getString(R.string.user_phone_hint), true, toastDuration);
                        } else {
                            // sendPhoneCode reads the countryCode and phone fields that were just
                            // assigned, so these assignments must come before the call.
                            sendPhoneCode();
                        }
                        break;
                    case "102":
                        email = emailEditText.getText().toString().trim();
                        if (AppUtils.isEmpty(email)) {
                            LoadingDialog.showLoadingDelayed(context, getString(R.string.user_email_not_null), true, toastDuration);
                        } else if (!AppUtils.isValidEmail(email)) {
                            LoadingDialog.showLoadingDelayed(context, getString(R.string.user_email_hint), true, toastDuration);
                        } else {
                            sendEmailCode();
                        }
                        break;

                    default:
                        break;
                }
                break;
            case R.id.gbp_complete_but:
                // 点击按钮时先设置不可点击
                completeButton.setClickable(false);
                completeButton.setEnabled(false);
                // 5秒后重新可点击
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        completeButton.setClickable(true);
                        completeButton.setEnabled(true);
                    }
                }, 5 * 1000);
                // Account input is re-read only when neither phone nor email holds a value yet.
                // Otherwise the values cached by focus changes or by the get-code tap are reused
                // as they stand.
                if ((AppUtils.isEmpty(phone) && AppUtils.isEmpty(email))) {
                    switch (accountType) {
                        case "101":
                            countryCode = countryCodes[countryCodeSpinner.getSelectedItemPosition()]
                                    .split("-")[0];
                            phone = phoneEditText.getText().toString().trim();
                            if (AppUtils.isEmpty(phone)) {
                                LoadingDialog.showLoadingDelayed(context, getString(R.string.user_phone_not_null), true, toastDuration);
                                return;
                            }
                            if (!AppUtils.isValidPhone(phone)) {
                                LoadingDialog.showLoadingDelayed(context, getString(R.string.user_phone_hint), true, toastDuration);
                                return;
                            }
                            break;
                        case "102":
                            email = emailEditText.getText().toString().trim();
                            if (AppUtils.isEmpty(email)) {
                                LoadingDialog.showLoadingDelayed(context, getString(R.string.user_email_not_null), true, toastDuration);
                                return;
                            }
                            if (!AppUtils.isValidEmail(email)) {
                                LoadingDialog.showLoadingDelayed(context, getString(R.string.user_email_hint), true, toastDuration);
                                return;
                            }
                            break;

                        default:
                            break;
                    }
                }
                // The password and the code are read fresh on every tap, unlike the account
                // fields, so the latest text always reaches resetPassword.
                newPassword = passwordEditText.getText().toString().trim();
                if (AppUtils.isEmpty(newPassword)) {
                    LoadingDialog.showLoadingDelayed(context, getString(R.string.please_input_new_passw), true, toastDuration);
                    return;
                }
                if (!AppUtils.isValidPassword(newPassword)) {
                    LoadingDialog.showLoadingDelayed(context, getString(R.string.please_check_pwd), true, toastDuration);
                    // The clearing is posted to the main looper, so the field is emptied after the
                    // current click handling returns rather than during it.
                    new android.os.Handler().post(new Runnable() {
                        public void run() {
                            passwordEditText.setText("");
                        }
                    });
                    return;
                }
                identifyingCode = identifyingCodeEditText.getText().toString().trim();
                if (AppUtils.isEmpty(identifyingCode)) {
                    LoadingDialog.showLoadingDelayed(context, getString(R.string.please_input_identifying_code), true, toastDuration);
                    return;
                }

                // Reached only when the password is present and valid and the code is non-empty.
                // All cached fields are sent as they stand, including the ones that do not belong
                // to the chosen account type.
                resetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * 发送邮箱验证码
     */
    private void sendEmailCode() {
        // Sends the cached email with a fixed "1002" argument. The countdown starts only after a
        // reply with retCode "0", so a failed send leaves the button usable.
        AccountApi.create(context).sendEmailCode(email, "1002", new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast(getResources().getString(R.string.ver_send_fail));
                // Calling onFinish directly, without start, only restores the button label and
                // enables it. No countdown runs.
                countDownTimer.onFinish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onSuccess(String msg) {
                // A reply that parses to null does nothing at all, so no toast appears and the
                // button state stays as it is.
                JSONObject json = JSONObject.parseObject(msg);
                if (json != null) {
                    if (json.getString("retCode").equals("0")) {
                        showToast(getResources().getString(R.string.email_ver_send_success));
                        countDownTimer.start();
                        identifyingCodeButton.setEnabled(false);
                    } else {
                        showToast(getResources().getString(R.string.ver_send_fail));
                        countDownTimer.onFinish();
                    }
                }
            }
        });
    }

    /**
     * 发送手机验证码
     */
    private void sendPhoneCode() {
        // Works like sendEmailCode, but sends the country code and phone with the fixed arguments
        // "1002" and "1", and shows a different success string.
        AccountApi.create(context).sendMobileCode(
                countryCode,
                phone,
                "1002",
                "1",
                new Callback.CommonCallback<String>() {

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        showToast(getResources().getString(R.string.ver_send_fail));
                        countDownTimer.onFinish();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onSuccess(String msg) {
                        JSONObject json = JSONObject.parseObject(msg);
                        if (json != null) {
                            if (json.getString("retCode").equals("0")) {
                                showToast(getResources().getString(R.string.ems_ver_send_success));
                                countDownTimer.start();
                                identifyingCodeButton.setEnabled(false);
                            } else {
                                showToast(getResources().getString(R.string.ver_send_fail));
                                countDownTimer.onFinish();
                            }
                        }
                    }
                });
    }

    /**
     * 获得验证码计时器
     */
    class VerifyCodeTimer extends CountDownTimer {

        /**
         * The values set here are fixed for this instance. start() can run again after a finish
         * and restarts from the full 60 seconds.
         */
        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs at the natural end of the countdown and is also called by hand after failures,
            // so it must only reset the button and must not touch other state.
            identifyingCodeButton.setText(getResources().getString(R.string.get_verification_code));
            identifyingCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 59999 ms shows 59, and the last tick before
            // finishing can show 0.
            identifyingCodeButton.setText(millisUntilFinished / 1000 + getResources().getString(R.string.reget_verification_code));
        }
    }

    /**
     * 重置密码
     */
    private void resetPassword() {
        // All seven values come from the cached fields. Which of phone or email the server uses is
        // left to accountType.
        AccountApi.create(context).recoverPassword(
                accountType,
                account,
                countryCode,
                phone,
                email,
                identifyingCode,
                newPassword,
                new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String data) {
                        // The timer is stopped and the button restored on every reply, before
                        // parsing, so a new code can be requested after a rejection.
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        JSONObject js = JSONObject.parseObject(data);
                        if (js != null) {
                            // Success needs both retCode "0" and a result object. A result without
                            // "tk" ends silently, with nothing stored and no toast.
                            if (js.getString("retCode").equals("0") && js.getJSONObject("result") != null) {
                                String token = js.getJSONObject("result").getString("tk");
                                if (token != null) {
                                    PrefsUtils.putPref(context, "lastLoginUser", account);
                                    PrefsUtils.putPref(context, "token", token);
                                    PrefsUtils.putPref(context, "lastAccountType", accountType);
                                    String userId = js.getJSONObject("result").getString("userId");
                                    try {
                                        // If decryption throws, lastUserid is not written, but the
                                        // token, the account data and the new password are still
                                        // saved and MainActivity still opens.
                                        String loginUserId = TripleDesCipher.decrypt(userId, AppUtils.USER_ID_KEY);
                                        PrefsUtils.putPref(context, "lastUserid", loginUserId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The new password is saved so that LoginActivity can prefill
                                    // it later, unless its not_rember_pass flag is set.
                                    PrefsUtils.putPref(context, "password", newPassword);
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                    finish();

                                }
                            } else {
                                // Each known retCode maps to its own string resource. For "1010",
                                // the server's own result text is shown instead.
                                if (js.getString("retCode").equals("1005")) {
                                    showToast(getResources().getString(R.string.code_out_expired));
                                } else if (js.getString("retCode").equals("1006")) {
                                    showToast(getResources().getString(R.string.num_has_regist));
                                } else if (js.getString("retCode").equals("1010")) {
                                    String message = js.getString("result");
                                    showToast(message);
                                } else {
                                    showToast(getResources().getString(R.string.request_failure));
                                }

                            }
                        }

                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Network or server failures leave the countdown running, unlike the
                        // success path, which always stops it.
                        ex.printStackTrace();
                        showToast(getResources().getString(R.string.request_failure));
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer prevents further ticks from writing to the button of a destroyed
        // activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only records which field is active. The checks run when that same field
        // loses focus, using the stored id.
        if (hasFocus) {
            focusedViewId = v.getId();
        } else {
            // Each branch copies its field into the matching cache field before validating, so
            // even an invalid value is kept.
            switch (focusedViewId) {
                case R.id.gbp_phone_et:
                    countryCode = countryCodes[countryCodeSpinner.getSelectedItemPosition()].split("-")[0];
                    phone = phoneEditText.getText().toString().trim();
                    if (AppUtils.isEmpty(phone)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.user_phone_not_null), true, toastDuration);
                        // The early returns skip the reset below, so focusedViewId keeps the old
                        // id until another field gains focus and overwrites it.
                        return;
                    }
                    if (!AppUtils.isValidPhone(phone)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.user_phone_hint), true, toastDuration);
                        return;
                    }
                    break;
                case R.id.gbp_email_et:
                    email = emailEditText.getText().toString().trim();
                    if (AppUtils.isEmpty(email)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.user_email_not_null), true, toastDuration);
                        return;
                    }
                    if (!AppUtils.isValidEmail(email)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.user_email_hint), true, toastDuration);
                        return;
                    }
                    break;
                case R.id.gbp_password_et:
                    newPassword = passwordEditText.getText().toString().trim();
                    if (AppUtils.isEmpty(newPassword)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.please_input_new_passw), true, toastDuration);
                        return;
                    }
                    if (!AppUtils.isValidPassword(newPassword)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.please_check_pwd), true, toastDuration);
                        // As in the complete path, an invalid password is cleared by a posted task
                        // rather than inside the focus callback.
                        new Handler().post(new Runnable() {
                            public void run() {
                                passwordEditText.setText("");
                            }
                        });
                        return;
                    }
                    break;
                case R.id.gbp_identifying_code_et:
                    identifyingCode = identifyingCodeEditText.getText().toString().trim();
                    if (AppUtils.isEmpty(identifyingCode)) {
                        LoadingDialog.showLoadingDelayed(context, getString(R.string.please_input_identifying_code), true, toastDuration);
                        return;
                    }
                    break;

                default:
                    break;
            }
            // Reached only when the field passed its check, or when the stored id matched none of
            // the four fields.
            focusedViewId = 0;
        }
    }
}
