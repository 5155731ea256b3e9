/*
 * Shows the account's name, phone and email, and opens an editor for one of them. The values first
 * come from the shared preferences file. They are then replaced by the server's account-binding
 * reply if that reply succeeds. Tapping a row starts UserInfoDetailActivity with a type code of
 * "100", "101" or "102", and that code is also the request code. A matching result makes this
 * screen re-read just that one field from preferences, where the editor committed it.
 */
package com.pritarel.ebalance.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.model.AccountApi;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class UserInfoActivity extends BaseActivity {

    private SharedPreferences prefs;

    @ViewInject(R.id.id_info_user_name_tv)
    private TextView userNameTv;
    @ViewInject(R.id.id_info_user_phone_tv)
    private TextView userPhoneTv;
    @ViewInject(R.id.id_info_user_email_tv)
    private TextView userEmailTv;

    /**
     * Current values behind the three text views. They are first filled from preferences, then
     * possibly from the server reply, and they are what a row tap sends to the editor as "name".
     */
    private String userName,userPhone,userEmail;

    /**
     * Type code of the row last tapped; it is parsed into the request code, so it must stay
     * numeric.
     */
    private String nameType;

    private String logTag = "UserInfoActivity----";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
    }

    @Override
    public void initViews() {
        setTitleRes(R.string.slidemenu_user_info);
    }

    @Override
    public void initData() {
        prefs = getSharedPreferences(AppUtils.PREFS_NAME,0);

        userName = prefs.getString("userName","");
        userPhone = prefs.getString("userPhone","");
        userEmail = prefs.getString("userEmail","");
        // The conditional turns a null value into an empty string and shows any other value
        // unchanged.
        userNameTv.setText(userName!=null&&!userName.equals("")?userName:"");
        userPhoneTv.setText(userPhone!=null&&!userPhone.equals("")?userPhone:"");
        userEmailTv.setText(userEmail!=null&&!userEmail.equals("")?userEmail:"");
    }

    @Override
    public void initListeners() {

        // The stored token and last account type are sent as they are, and each defaults to an
        // empty string when absent.
        String token  = (String) PrefsUtils.getPref(context, "token", "");
        String lastAccountType = (String) PrefsUtils.getPref(context, "lastAccountType", "");

        // The reply replaces what initData showed, but it is not written back to preferences.
        AccountApi.create(context).getAccountBinding(token, lastAccountType, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject json = JSONObject.parseObject(result);
                log(logTag, result);
                if(json != null){
                    // Fields are updated only when retCode equals the string "0" and "result" is
                    // an object. Any other reply keeps the preference values on screen and shows a
                    // failure toast.
                    if(json.get("retCode").equals("0") && json.getJSONObject("result") != null){
                        userName = json.getJSONObject("result").getString("name");
                        userPhone = json.getJSONObject("result").getString("mobile");
                        userEmail = json.getJSONObject("result").getString("email");
                        // getString yields null for a missing key here, which the conditional
                        // shows as an empty string.
                        userNameTv.setText(userName!=null&&!userName.equals("")?userName:"");
                        userPhoneTv.setText(userPhone!=null&&!userPhone.equals("")?userPhone:"");
                        userEmailTv.setText(userEmail!=null&&!userEmail.equals("")?userEmail:"");
                    }else{
                        showToast(getResources().getString(R.string.request_failure));
                    }
                }else{
                    showToast(getResources().getString(R.string.request_failure));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    @Event(value={R.id.id_info_user_name,R.id.id_info_user_phone,R.id.id_info_user_email})
    private void onTestClick(View v){

        // The editor gets both the type code and the current value so that it can prefill the
        // matching field.
        Intent intent = new Intent(this, UserInfoDetailActivity.class);

        // Each id in the @Event annotation has a case, so nameType is set before it is parsed
        // below.
        switch (v.getId()){
            case R.id.id_info_user_name:
                nameType = "100";
                intent.putExtra("nameType",nameType);
                intent.putExtra("name",userName);
                break;
            case R.id.id_info_user_phone:
                nameType = "101";
                intent.putExtra("nameType",nameType);
                intent.putExtra("name",userPhone);
                break;
            case R.id.id_info_user_email:
                nameType = "102";
                intent.putExtra("nameType",nameType);
                intent.putExtra("name",userEmail);
                break;
        }
        // For example, the phone row gives request code 101.
        startActivityForResult(intent,Integer.parseInt(nameType));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each branch reads the editor's committed value from preferences, not from the result
        // intent, which carries no data.
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.PREFS_NAME,0);

        // the detail screen answers with the request code plus one
        if(requestCode == 100 && resultCode == 101){
            userName = prefs.getString("userName","");
            userNameTv.setText(userName!=null&&!userName.equals("")?userName:"");
        }else if(requestCode == 101 && resultCode == 102){
            userPhone = prefs.getString("userPhone","");
            userPhoneTv.setText(userPhone!=null&&!userPhone.equals("")?userPhone:"");
        }else if(requestCode == 102 && resultCode == 103){
            userEmail = prefs.getString("userEmail","");
            userEmailTv.setText(userEmail!=null&&!userEmail.equals("")?userEmail:"");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

}
