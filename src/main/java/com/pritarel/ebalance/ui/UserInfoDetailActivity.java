/*
 * Edits one account detail, name, phone or email, chosen by the "nameType" extra ("100", "101" or
 * "102") that UserInfoActivity passes. initData shows only the input rows for that type. Leaving a
 * phone or email field validates it and asks the server whether the value is already registered,
 * and the answer is kept in numberAvailable. A phone or email save also needs a verification code
 * from the get-code button, which runs that check first when needed and then sends an SMS or email
 * code and starts a 60-second countdown. Save stages the value in the preferences editor and
 * confirms in a dialog. On success it sends the update, stores the returned token, commits the
 * staged value and finishes with result code nameType + 1.
 */
package com.pritarel.ebalance.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class UserInfoDetailActivity extends BaseActivity implements View.OnFocusChangeListener {
    private SharedPreferences prefs;
    /**
     * Save puts the new value into this editor, but the only commit is in the update's success
     * path. Preferences therefore change only after the server accepts a save.
     */
    private SharedPreferences.Editor prefsEditor;

    @ViewInject(R.id.modify_user_name_name_lay)
    private LinearLayout nameLayout;
    @ViewInject(R.id.modify_user_name_name_et)
    private ClearAutoCompleteTextView nameEditText;

    @ViewInject(R.id.modify_user_name_phonearea_lay)
    private LinearLayout phoneAreaLayout;
    @ViewInject(R.id.modify_user_name_phonearea_spinner)
    private Spinner countrySpinner;
    @ViewInject(R.id.modify_user_name_phone_lay)
    private LinearLayout phoneLayout;
    @ViewInject(R.id.modify_user_name_phone_et)
    private ClearAutoCompleteTextView phoneEditText;

    @ViewInject(R.id.modify_user_name_email_lay)
    private LinearLayout emailLayout;
    @ViewInject(R.id.modify_user_name_email_et)
    private ClearAutoCompleteTextView emailEditText;

    @ViewInject(R.id.modify_user_name_verycode_lay)
    private LinearLayout verifyCodeLayout;
    @ViewInject(R.id.modify_user_name_verycode_et)
    private ClearAutoCompleteTextView verifyCodeEditTextOld;

    @ViewInject(R.id.modify_user_name_getverycode_bt)
    private Button getCodeButton;
    @ViewInject(R.id.modify_user_name_verycode_et)
    private ClearAutoCompleteTextView verifyCodeEditText;

    /**
     * Spinner entries. validatePhone takes the area code from the selected entry.
     */
    private String[] countryCodes;
    private String nameType;
    /**
     * Shared by all three kinds. It holds whatever value a validate method last read from a field,
     * and the check, code and update requests all send it.
     */
    private String areaCode;//区号
    private String inputValue;//手机或邮箱或姓名
    private String verifyCode; //验证码
    private String okText, cancelText;
    /**
     * This starts false, so the first phone or email save or code request runs
     * checkNumberRegistered first. It becomes true only when the server reports a status other
     * than "0". A failed check, or reading another value from the field, sets it back to false.
     */
    private boolean numberAvailable = false;//是否可用
    private Intent intent;
    /**
     * Milliseconds passed as the delay to every LoadingDialog.showLoadingDelayed call in this
     * class.
     */
    private long toastDelay = 2000;

    private CodeCountDownTimer codeTimer;
    /**
     * Id of the field that currently has focus, or 0 for none. onFocusChange reads it to know
     * which field just lost focus.
     */
    private int focusedViewId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_detail);
    }


    @Override
    public void initViews() {
        setTitleRes(R.string.userinfodetailactivity_title);
        okText = getString(R.string.ok);
        cancelText = getString(R.string.cancel);
        prefs = getSharedPreferences(AppUtils.PREFS_NAME,0);
        // One editor is created here and reused by every save, so staged values accumulate in it
        // until the commit.
        prefsEditor = prefs.edit();

        setRightAction(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // nameType comes from the launching intent. The switch has no default, so any
                // other value makes Save do nothing.
                switch (nameType){
                    case "100":
                        // validateName reads the field into inputValue and shows its own message,
                        // so the returns below stay silent.
                        validateName();
                        if(AppUtils.isEmpty(inputValue)){
                            return;
                        }
                        if(!AppUtils.isValidName(inputValue)){
                            return;
                        }
                        // Reached only with a valid name. Names need no availability check and no
                        // code.
                        if(AppUtils.isValidName(inputValue)){
                            prefsEditor.putString("userName",inputValue);
                            showSaveDialog();
                        }
                        break;
                    case "101":
                        // These read the number into inputValue, clearing numberAvailable if it
                        // differs from the number last checked, and the code into verifyCode.
                        validatePhone();
                        validateVerifyCode();
                        if(AppUtils.isEmpty(inputValue)){
                            return;
                        }
                        if(!AppUtils.isValidPhone(inputValue)){
                            return;
                        }

                        // With an empty code, or a number not confirmed available, Save stops here
                        // with no message of its own. The code prompt comes from
                        // validateVerifyCode.
                        if(AppUtils.isValidPhone(inputValue)&&!AppUtils.isEmpty(verifyCode)&&numberAvailable){
                            prefsEditor.putString("userPhone",inputValue);
                            showSaveDialog();
                        }
                        break;
                    case "102":
                        validateEmail();
                        validateVerifyCode();
                        // Unlike the phone case, an empty or malformed email gets a second message
                        // here on top of validateEmail's.
                        if(AppUtils.isEmpty(inputValue)){
                            showToast(getResources().getString(R.string.user_email_not_null));
                            return;
                        }
                        if(!AppUtils.isValidEmail(inputValue)){
                            LoadingDialog.showLoadingDelayed(UserInfoDetailActivity.this, getString(R.string.user_email_hint), true, toastDelay);
                            return;
                        }

                        if(AppUtils.isValidEmail(inputValue)&&!AppUtils.isEmpty(verifyCode)&&numberAvailable){
                            prefsEditor.putString("userEmail",inputValue);
                            showSaveDialog();
                        }
                        break;
                }

            }
        });
    }

    private void showSaveDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.save_hint));
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String token  = (String) PrefsUtils.getPref(UserInfoDetailActivity.this, "token", "");
                // For phone and email the dialog opens only when numberAvailable was true. This
                // else branch therefore runs only if a check that finished while the dialog was
                // open cleared the flag, and it re-checks without sending a code.
                if(nameType.equals("100")||numberAvailable) {
                    AccountApi.create(UserInfoDetailActivity.this).updateAccountBinding(token, nameType, areaCode, inputValue, verifyCode, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            JSONObject json = JSONObject.parseObject(result);
                            if(json != null){
                                if(json.get("retCode").equals("0")){
                                    // If retCode is "0" but "result" is missing, nothing happens:
                                    // there is no toast, nothing is committed and the screen stays
                                    // open.
                                    if(json.getJSONObject("result") != null){
                                        // The server's reply carries a fresh token under "tk", and
                                        // it replaces the stored token before the staged value is
                                        // committed.
                                        String token = json.getJSONObject("result").getString("tk");

                                        PrefsUtils.putPref(UserInfoDetailActivity.this,"token",token);
                                        prefsEditor.commit();
                                        showToast(getString(R.string.update_user_success));
                                        // Worked example: nameType "101" gives result code 102,
                                        // which UserInfoActivity pairs with its request code 101
                                        // to reload the phone.
                                        setResult(Integer.parseInt(nameType)+1,new Intent());
                                        finish();
                                    }

                                }else{
                                    // retCode "1005" and "1010" get their own handling, and any
                                    // other non-zero code gets the generic failure toast.
                                    if(json.getString("retCode").equals("1005")){
                                        showToast(getResources().getString(R.string.code_out_expired));
                                    }else if(json.getString("retCode").equals("1010")){
                                        // For "1010" the server's own "result" text is shown as
                                        // the message.
                                        showToast(json.getString("result"));
                                    }else{
                                        showToast(getResources().getString(R.string.request_failure));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ex.printStackTrace();
                            // A network or parse error leaves the staged value uncommitted and the
                            // screen open.
                            showToast(getResources().getString(R.string.request_failure));
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });

                }else{
                    checkNumberRegistered(false, nameType);
                }

            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling only closes the dialog, and the value stays staged in prefsEditor.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void initData() {
        prefs = getSharedPreferences(AppUtils.PREFS_NAME,0);

        intent = getIntent();
        if(intent != null){
            nameType = intent.getStringExtra("nameType");
            // Without a nameType extra, row visibility stays as the layout sets it and no field is
            // prefilled.
            if(nameType != null && !nameType.equals("")){
                // inputValue starts as the current value passed by the caller, which is what
                // validatePhone and validateEmail compare against later.
                inputValue = intent.getStringExtra("name");
                switch (nameType){
                    case "100":
                        nameLayout.setVisibility(View.VISIBLE);
                        phoneAreaLayout.setVisibility(View.GONE);
                        phoneLayout.setVisibility(View.GONE);
                        emailLayout.setVisibility(View.GONE);
                        verifyCodeLayout.setVisibility(View.GONE);
                        nameEditText.setText(inputValue);
                        break;
                    case "101":
                        // Restores the saved spinner position, defaulting to the first entry.
                        int countryCodePosition = prefs.getInt("countryCodePosition", 0);
                        nameLayout.setVisibility(View.GONE);
                        phoneAreaLayout.setVisibility(View.VISIBLE);
                        phoneLayout.setVisibility(View.VISIBLE);
                        verifyCodeLayout.setVisibility(View.VISIBLE);
                        emailLayout.setVisibility(View.GONE);
                        countrySpinner.setSelection(countryCodePosition);
                        phoneEditText.setText(inputValue);
                        break;
                    case "102":
                        nameLayout.setVisibility(View.GONE);
                        phoneAreaLayout.setVisibility(View.GONE);
                        phoneLayout.setVisibility(View.GONE);
                        emailLayout.setVisibility(View.VISIBLE);
                        verifyCodeLayout.setVisibility(View.VISIBLE);
                        emailEditText.setText(inputValue);
                        break;
                }
            }
        }

        // 电话区号选择
        String phoneCode = prefs.getString(AppUtils.KEY_COUNTRY_CODES, "");
        // The spinner's entries come from the country-code string stored in preferences.
        countryCodes = AppUtils.parseCountryCodes(phoneCode, this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countryCodes);// 将可选内容与ArrayAdapter连接起来
        countrySpinner.setAdapter(adapter);// 将adapter 添加到spinner中
        // All four fields share this activity as their focus listener, and onFocusChange routes by
        // the id it recorded.
        nameEditText.setOnFocusChangeListener(this);
        phoneEditText.setOnFocusChangeListener(this);
        emailEditText.setOnFocusChangeListener(this);
        verifyCodeEditText.setOnFocusChangeListener(this);
    }

    @Override
    public void initListeners() {
        // Total of 60 000 ms with a tick every 1 000 ms.
        codeTimer = new CodeCountDownTimer(1 * 60 * 1000, 1 * 1000);

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            focusedViewId = v.getId();
        } else {
            // Routes by the id stored on focus gain rather than by v, then resets it to 0, so a
            // loss with no recorded gain does nothing.
            switch (focusedViewId) {
                case R.id.modify_user_name_name_et:
                    validateName();
                    break;
                case R.id.modify_user_name_phone_et:
                    validatePhone();
                    // With false, this only updates numberAvailable and never sends a code.
                    checkNumberRegistered(false, nameType);
                    break;
                case R.id.modify_user_name_email_et:
                    validateEmail();
                    checkNumberRegistered(false, nameType);
                    break;
                case R.id.modify_user_name_verycode_et:
                    validateVerifyCode();
                    break;
            }
            focusedViewId = 0;
        }
    }

    //发送邮箱验证码
    private void sendEmailCode() {
        // Re-reads the email before sending, so the code goes to whatever the field holds now.
        validateEmail();
        if(AppUtils.isEmpty(inputValue)){
            return;
        }
        if(!AppUtils.isValidEmail(inputValue)){
            return;
        }

        AccountApi.create(this).sendEmailCode(inputValue,"1003",new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                JSONObject json = JSONObject.parseObject(result);
                if(json != null){
                    if(json.getString("retCode").equals("0")) {
                        showToast(getResources().getString(R.string.email_ver_send_success));
                        // The button stays disabled until the countdown's onFinish enables it
                        // again.
                        codeTimer.start();
                        getCodeButton.setEnabled(false);
                    } else{
                        showToast(getResources().getString(R.string.ver_send_fail));
                        // Called directly, not through the timer, to put the button back to its
                        // ready label and enabled state.
                        codeTimer.onFinish();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast(getResources().getString(R.string.ver_send_fail));
                codeTimer.onFinish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //发送手机验证码
    private void sendSmsCode() {

        // validatePhone also refreshes areaCode from the spinner, so the request uses the current
        // selection.
        validatePhone();
        if(AppUtils.isEmpty(inputValue)){
            return;
        }
        if(!AppUtils.isValidPhone(inputValue)){
            return;
        }

        AccountApi.create(this).sendMobileCode(areaCode, inputValue, "1003", "1", new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                JSONObject json = JSONObject.parseObject(result);
                if (json != null) {
                    if (json.getString("retCode").equals("0")) {
                        showToast(getResources().getString(R.string.ems_ver_send_success));
                        codeTimer.start();
                        getCodeButton.setEnabled(false);
                    } else if (json.getString("retCode").equals("1")) {
                        showToast(getResources().getString(R.string.ver_send_fail_too_much));
                        codeTimer.onFinish();
                    } else {
                        showToast(getResources().getString(R.string.ver_send_fail));
                        codeTimer.onFinish();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                showToast(getResources().getString(R.string.ver_send_fail));
                codeTimer.onFinish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //检查手机号、邮箱是否已被注册
    private void checkNumberRegistered(final boolean isGetCode,final String codeType) {
        // The query uses the nameType field, not codeType. codeType only picks which code to send
        // after a successful check.
        AccountApi.create(this).queryAccountStatus(inputValue, nameType, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject json = JSONObject.parseObject(result);
                if (json != null) {
                    if (json.getString("retCode").equals("0")) {
                        try {
                            // A status of "0" clears numberAvailable. Any other status sets it
                            // and, for a get-code request, sends the code chosen by codeType.
                            if(json.getJSONObject("result").get("status").equals("0")) {
                                showToast(getResources().getString(R.string.num_has_regist));
                                numberAvailable = false;
                            }else {
                                showToast(getResources().getString(R.string.num_can_regist));
                                numberAvailable = true;
                                if(isGetCode) {
                                    switch (codeType) {
                                        case "101":
                                            sendSmsCode();
                                            break;
                                        case "102":
                                            sendEmailCode();
                                            break;
                                    }
                                }
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast(getResources().getString(R.string.request_failure));
                        numberAvailable = false;
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast(getResources().getString(R.string.request_failure));
                numberAvailable = false;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    @Event(value = {R.id.modify_user_name_getverycode_bt})
    private void onTestClick(View v) {
        switch (v.getId()) {
            case R.id.modify_user_name_getverycode_bt:
                // There is no case for "100", so the button does nothing on the name screen.
                switch (nameType){
                    case "101":
                        // A number already confirmed available, and still in the field, gets the
                        // code directly. Otherwise the value is re-read and checked first, and the
                        // code is sent from the check's success path.
                        if(numberAvailable && phoneEditText.getText().toString().trim().equals(inputValue)){
                            sendSmsCode();
                        }else{
                            validatePhone();
                            checkNumberRegistered(true,nameType);
                        }
                        break;
                    case "102":
                        if(numberAvailable && emailEditText.getText().toString().trim().equals(inputValue)){
                            sendEmailCode();
                        }else {
                            validateEmail();
                            checkNumberRegistered(true,nameType);
                        }
                        break;
                }
                break;
        }
    }

    //校验
    private void validateName() {
        // Both Save and the focus handler rely on this trimmed read to refresh inputValue.
        inputValue = nameEditText.getText().toString().trim();
        if(AppUtils.isEmpty(inputValue)){
            LoadingDialog.showLoadingDelayed(this,getString(R.string.user_name_not_null),true, toastDelay);
            return;
        }
        if(AppUtils.isValidName(inputValue)){
            return;
        }else{
            LoadingDialog.showLoadingDelayed(this, getString(R.string.user_name_hint), true, toastDelay);
        }
    }

    private void validatePhone() {
        // The area code is the text before the first '-' of the selected entry, or the whole entry
        // if it has none.
        areaCode = countryCodes[countrySpinner
                .getSelectedItemPosition()].split("-")[0];
        // A number other than the one checked is not known to be available.
        numberAvailable &= phoneEditText.getText().toString().trim().equals(inputValue);
        // Reassigned only after the comparison above, which needs the value that was last checked.
        inputValue = phoneEditText.getText().toString().trim();
        if(AppUtils.isEmpty(inputValue)){
            LoadingDialog.showLoadingDelayed(this,getString(R.string.user_phone_not_null),true, toastDelay);
            return;
        }
        if(AppUtils.isValidPhone(inputValue)){
            return;
        }else{
            LoadingDialog.showLoadingDelayed(this, getString(R.string.user_phone_hint), true, toastDelay);
        }
    }

    private void validateEmail() {
        // As in validatePhone, numberAvailable is kept only while the field still holds the email
        // that was checked. The comparison must come before inputValue is replaced.
        numberAvailable &= emailEditText.getText().toString().trim().equals(inputValue);
        inputValue = emailEditText.getText().toString().trim();
        if(AppUtils.isEmpty(inputValue)){
            LoadingDialog.showLoadingDelayed(this,getString(R.string.user_email_not_null),true, toastDelay);
            return;
        }
        if(AppUtils.isValidEmail(inputValue)){
            return;
        }else{
            LoadingDialog.showLoadingDelayed(this, getString(R.string.user_email_hint), true, toastDelay);
        }
    }

    private void validateVerifyCode() {
        // The stored code is trimmed. An empty code only prompts, and the Save checks then block
        // the save.
        verifyCode = verifyCodeEditText.getText().toString().trim();
        if(AppUtils.isEmpty(verifyCode)){
            LoadingDialog.showLoadingDelayed(this,getString(R.string.please_input_identifying_code),true, toastDelay);
            return;
        }
    }
    /**
     * Drives the get-code button. Each tick shows the seconds left, and finishing restores the
     * label and enables the button.
     */
    class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setText(getResources().getString(R.string.get_verification_code));
            getCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left come before the label. For example, 45 300 ms left shows 45.
            getCodeButton.setText(millisUntilFinished / 1000 + getResources().getString(R.string.reget_verification_code));
        }
    }
    @Override
    protected void onDestroy() {
        // Stops the countdown so that no tick updates the button after the activity is gone.
        codeTimer.cancel();
        super.onDestroy();
        System.gc();
    }
}
