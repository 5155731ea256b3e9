/*
 * Signs the user in by sending an account and a TripleDes-encrypted password to the login
 * endpoint. On success it stores the token, account, account type, decrypted user id and password
 * in preferences, then opens MainActivity. The login button, the keyboard done or enter action,
 * and the prefilled fields all lead into login(). The other two controls open the password
 * recovery and registration screens.
 */
package com.pritarel.ebalance.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.custom.ClearAutoCompleteTextView;
import com.pritarel.ebalance.crypto.TripleDesCipher;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.NetworkUtils;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {

    @ViewInject(R.id.login_regist_bt)
    private Button registButton;

    @ViewInject(R.id.login_telnumber_et)
    private ClearAutoCompleteTextView telnumberEditText;

    @ViewInject(R.id.login_password_et)
    private ClearAutoCompleteTextView passwordEditText;

    @ViewInject(R.id.login_forget_password_tv)
    private TextView forgetPasswordTextView;

    @ViewInject(R.id.login_but)
    private Button loginButton;

    /**
     * 记录登陆账号类型
     */
    private String accountType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    public void initViews() {
        hideTitleLeftImage();
    }

    @Override
    public void initData() {
        setTitleRes(R.string.login);
        passwordEditText.setOnEditorActionListener(this);
    }

    @Override
    public void initListeners() {
        // 读取保存的用户名
        telnumberEditText.setText((CharSequence) PrefsUtils.getPref(this, "lastLoginUser", ""));
        // 如果没有选择不记住密码则读取保存的记住的密码
        if (!(Boolean) PrefsUtils.getPref(this, "not_rember_pass", false)) {
            passwordEditText.setText((CharSequence) PrefsUtils.getPref(this, "password", ""));
        }
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                login();

            }
        });
        forgetPasswordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, GetBackPsdActivity.class);
                startActivity(intent);
            }
        });
        registButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent key) {
        // Reacts to the keyboard done action or to a physical enter key. Returning true consumes
        // the event so that no further handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE || (key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            login();
            return true;

        }
        return false;
    }

    private void login() {
        // 点击按钮时先设置不可点击
        loginButton.setEnabled(false);
        loginButton.setClickable(false);
        // 5秒后重新可点击
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loginButton.setEnabled(true);
                loginButton.setClickable(true);
            }
        }, 5 * 1000);

        final String account = telnumberEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        // 检查网络情况
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.no_network));
            return;
        }
        // 账号不能为空
        if (AppUtils.isEmpty(account)) {
            showToast(getResources().getString(R.string.please_input_mobile_phone_number));
            return;
        }
        // 判断账号是否合法
        else if (!AppUtils.isValidName(account) && !AppUtils.isValidPhone(account)
                && !AppUtils.isValidEmail(account)) {
            showToast(getResources().getString(R.string.account_is_not_correct));
            return;
        }
        // 获得登陆账号类型
        if (AppUtils.isValidName(account)) {
            accountType = "100";
        }
        if (AppUtils.isValidPhone(account)) {
            accountType = "101";
        }
        if (AppUtils.isValidEmail(account)) {
            accountType = "102";
        }
        // 密码不能为空
        if (AppUtils.isEmpty(password)) {
            showToast(getResources().getString(R.string.please_input_password));
            return;
        }
        // 判断密码是否合法
        else if (!AppUtils.isValidPassword(password)) {
            showToast(getResources().getString(R.string.please_check_pwd));
            return;
        }

        // The URL is the configured base plus a path taken from string resources. Any base or path
        // change therefore happens there, not here.
        RequestParams params = AppUtils.buildParams(this, ServerConfig.getBaseUrl(this)
                + getResources().getString(R.string.http_url_sendLogin));
        params.addBodyParameter("name", account);
        try {
            // If encryption throws, the request is still sent, but without a pwd field.
            params.addBodyParameter("pwd", TripleDesCipher.encrypt(password, AppUtils.KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.addBodyParameter("accountType", accountType);

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String data) {
                JSONObject js = JSONObject.parseObject(data);
                if (js != null) {
                    // Only retCode "0" with a result object logs in. Codes "1008" and "1007" show
                    // their own strings, and any other code shows nothing.
                    if (js.get("retCode").equals("0")) {
                        if (js.getJSONObject("result") != null) {
                            String token = js.getJSONObject("result").getString("tk");
                            PrefsUtils.putPref(LoginActivity.this, "token", token);
                            PrefsUtils.putPref(LoginActivity.this, "lastLoginUser", account);
                            PrefsUtils.putPref(LoginActivity.this, "lastAccountType", accountType);

                            // 登陆成功后将userId保存本地
                            String userId = js.getJSONObject("result").getString("userId");
                            try {
                                // The decrypted id is stored locally, while MobclickAgent below
                                // receives userId as received from the server, without decryption.
                                String loginUserId = TripleDesCipher.decrypt(userId, AppUtils.USER_ID_KEY);
                                PrefsUtils.putPref(LoginActivity.this, "lastUserid", loginUserId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The plain password typed by the user is stored under "password",
                            // which initListeners reads back to prefill the field.
                            PrefsUtils.putPref(LoginActivity.this, "password", password);
                            MobclickAgent.onProfileSignIn(userId);
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack, so back from
                            // MainActivity does not return here.
                            finish();
                        }
                    } else if (js.get("retCode").equals("1008")) {
                        showToast(getString(R.string.password_errs));
                    } else if (js.get("retCode").equals("1007")) {
                        showToast(getString(R.string.acount_null));
                    }

                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // Failures leave the button locked until its 5-second timer ends. Only a toast is
                // shown.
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
}
