/*
 * Builds and posts account-related HTTP requests with xUtils: feedback, country-code lookup,
 * account status, account binding, verification codes, registration and password recovery. Each
 * method joins ServerConfig's base URL with a path string resource, starts from the shared
 * parameters AppUtils.buildParams returns (with or without a token), adds its own fields and
 * posts, and the caller's callback receives the server's reply. Input checks run first and, on
 * failure, show a Toast and return without posting, so the callback is never called. Exceptions
 * thrown while building a request are printed and swallowed. Passwords are encrypted with
 * TripleDesCipher under AppUtils.KEY, and verification codes are sent as a SHA-384 digest of the
 * encrypted password followed by the code.
 */
package com.pritarel.ebalance.model;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.crypto.DigestUtil;
import com.pritarel.ebalance.crypto.TripleDesCipher;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.NetworkUtils;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 账户类api
 */
public class AccountApi {

    private static AccountApi instance;
    /**
     * Source of resources, preferences, system services and the Toasts; every Toast here is shown
     * with its application context.
     */
    private Context context;
    private TelephonyManager telephonyManager;
    /**
     * Computed once in the constructor, so a zone change after the instance is built is not
     * reflected; only submitQuestionFeedback sends it.
     */
    private String timeZone;
    private String dateTime;

    private AccountApi(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z");
        Date date = cal.getTime();
        String dateStr=sdf.format(date);
        // The date and time part of the pattern is exactly 19 characters (10 for yyyy-MM-dd, one
        // space, 8 for hh:mm:ss), so this keeps those fields and drops the trailing space and zone
        // name.
        dateTime=dateStr.substring(0,19);
        // The offset in "+0800" form, whatever name the zone prints under.
        timeZone=new SimpleDateFormat("Z").format(date);
    }

    /**
     * Each call builds a fresh instance, so the time and offset fields reflect the moment of this
     * call.
     */
    public static AccountApi create(Context context) {
        return new AccountApi(context);
    }

    /**
     * Authenticated request that sends the user's text with a fixed "zh" language and the offset
     * captured at construction.
     */
    public void submitQuestionFeedback(String userMsg,Callback.CommonCallback<String> callback) {
        System.out.println("getQuestionFeedback.....");
        try {
            String serviceUrl = ServerConfig.getBaseUrl(context)
                    + context.getResources().getString(R.string.http_url_questionFeedback);
            // Reads the token from preferences rather than taking it as an argument; if none is
            // stored the empty default is used and the request is still posted.
            String token = (String) PrefsUtils.getPref(context, "token", "");
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl, token);
            // 请求业务参数部分
            params.addBodyParameter("timeZone", timeZone);
            params.addBodyParameter("language","zh");
            params.addBodyParameter("content",userMsg);
            // The post is asynchronous, so network and server failures reach the callback, not
            // this catch, which only sees errors while building the request.
            x.http().post(params,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts only the common parameters, with no token and no business fields.
     */
    public void queryCountryCode(Callback.CommonCallback<String> callback){
        System.out.println("queryCountryCode.....");
        try {
            String serviceUrl = ServerConfig.getBaseUrl(context)
                    + context.getResources().getString(R.string.http_url_queryCountryCode);
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl);
            x.http().post(params,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void queryAccountStatus(String userName, String type,Callback.CommonCallback<String> callback) {
        System.out.println("getNameStatus.....");
        // The URL is built before the try block, so any exception while building it reaches the
        // caller instead of being printed.
        String serviceUrl = ServerConfig.getBaseUrl(context)
                + context.getResources().getString(R.string.http_url_queryAccountStatus);

        try {
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl);
            // 请求业务参数部分
            params.addBodyParameter("name", userName);
            params.addBodyParameter("accountType", type);
            x.http().post(params,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //更新用户账号绑定
    public void updateAccountBinding(String token,String type,String code,String newAccount,String vc,Callback.CommonCallback<String> callback) {
        System.out.println("updateAccountBinding.....");
        // Uses the password saved in preferences, not one from the caller; an empty string when
        // none is stored.
        String pwd = (String) PrefsUtils.getPref(context,"password","");
        String encryPwd=null;
        try {
            encryPwd = TripleDesCipher.encrypt(pwd, AppUtils.KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encryption threw, encryPwd is still null and string concatenation turns it into the
        // text "null", so a digest is computed and the request still goes out. The digest is
        // computed for every type, but only 101 and 102 send it.
        String vcSHA=DigestUtil.sha384(encryPwd+vc);
        try {
            String serviceUrl = ServerConfig.getBaseUrl(context)
                    + context.getResources().getString(R.string.http_url_updateAccountBinding);
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl, token);
            // 请求业务参数部分
            params.addBodyParameter("accountType", type);
            // pwd is added before the switch, so it is sent for every type, including 100, which
            // sends no verification code.
            params.addBodyParameter("pwd",encryPwd);
            // Type 100 binds a user name, 101 a mobile number and 102 an email; any other value
            // posts with only accountType and pwd. A null type makes the switch throw, and the
            // catch below prints it.
            switch(type){
                case "100":
                    // Each failed check shows its Toast and returns before posting, so the
                    // callback never hears of the failure.
                    if (AppUtils.isEmpty(newAccount)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_name_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidName(newAccount)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_name_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.addBodyParameter("name", newAccount);
                    break;
                case "101":
                    if (AppUtils.isEmpty(newAccount)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_phone_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidPhone(newAccount)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_phone_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // countryCode is sent as given in both branches; only the mobile value changes
                    // with the region.
                    params.addBodyParameter("countryCode", code);
                    // isDomesticRegion runs first, so code is dereferenced only outside that
                    // region, where a null code throws into the catch. Example: code "44" and
                    // number "7700" outside the domestic region send mobile "44-7700", while code
                    // "86" sends "7700" unchanged.
                    if (AppUtils.isDomesticRegion(context) || code.equals("86")) {
                        params.addBodyParameter("mobile", newAccount);
                    } else {
                        params.addBodyParameter("mobile", code + "-" + newAccount);
                    }
                    params.addBodyParameter("mobileVerifyCode",vcSHA);
                    break;
                case "102":
                    if (AppUtils.isEmpty(newAccount)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_email_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidEmail(newAccount)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_email_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.addBodyParameter("email", newAccount);
                    params.addBodyParameter("emailVerifyCode",vcSHA);
                    break;
            }
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取用户绑定账号信息
    public void getAccountBinding(String token,String accountType,Callback.CommonCallback<String> callback){
        System.out.println("getAccountBinding.....");
        // Authenticated lookup of the bound account for the given type; as in queryAccountStatus,
        // the URL is built outside the try.
        String serviceUrl = ServerConfig.getBaseUrl(context)
                + context.getResources().getString(R.string.http_url_queryUserAccount);
        try {
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl, token);
            // 请求业务参数部分
            params.addBodyParameter("acountType", accountType);
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMobileCode(String code, String mobile,String scene,String operate,Callback.CommonCallback<String> callback) {
        // 判空
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(
                    context.getApplicationContext(),
                    context.getResources().getString(R.string.no_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUtils.isEmpty(mobile)) {
            Toast.makeText(
                    context.getApplicationContext(),
                    context.getResources().getString(R.string.user_phone_not_null),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isValidPhone(mobile)) {
            Toast.makeText(
                    context.getApplicationContext(),
                    context.getResources().getString(R.string.user_phone_hint),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        System.out.println("getMobileCode.....");
        String serviceUrl = ServerConfig.getBaseUrl(context)
                + context.getResources().getString(R.string.http_url_sendVerificationCodeByMobile);

        try {
            // Read before the parameters are built; a null result is replaced further down.
            String langStr = AppUtils.getLanguage(context);
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl);
            // 请求业务参数部分
            params.addBodyParameter("countryCode", code);
            // Same region rule as updateAccountBinding, registerUser and recoverPassword, so the
            // number sent for the code matches the number later sent with the digest.
            if (AppUtils.isDomesticRegion(context)||code.equals("86")) {
                params.addBodyParameter("mobile", mobile);
            } else {
                params.addBodyParameter("mobile", code+"-"+mobile);
            }
            params.addBodyParameter("scene",scene);
            // The operate argument is sent under the key "mode".
            params.addBodyParameter("mode",operate);
            // A null language defaults to "zh" here, while sendEmailCode defaults to "zh_CN".
            langStr = langStr == null ? "zh" : langStr;
            params.addBodyParameter("language", langStr);
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendEmailCode(String email,String scene,Callback.CommonCallback<String> callback) {
        // 判空
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(
                    context.getApplicationContext(),
                    context.getResources().getString(R.string.no_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUtils.isEmpty(email)) {
            Toast.makeText(
                    context.getApplicationContext(),
                    context.getResources().getString(R.string.user_email_not_null),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(
                    context.getApplicationContext(),
                    context.getResources().getString(R.string.user_email_hint),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        System.out.println("getEmailCode.....");
        String serviceUrl = ServerConfig.getBaseUrl(context)
                + context.getResources().getString(R.string.http_url_sendVerificationCodeByEmail);

        try {
            // 当前语言
            String langStr = AppUtils.getLanguage(context);
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl);
            // 请求业务参数部分
            params.addBodyParameter("email", email);
            params.addBodyParameter("scene",scene);
            // The default differs from sendMobileCode's "zh" on purpose of the email endpoint only
            // as far as this code shows; both pass a non-null language through unchanged.
            langStr = langStr == null ? "zh_CN" : langStr;
            params.addBodyParameter("language", langStr);

            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerUser(String accountName,String accountType,String code,String mobile,String identifyCode,String password,Callback.CommonCallback<String> callback) {
        // 判空
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUtils.isEmpty(accountName)) {
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.user_name_not_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isValidName(accountName)) {
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.user_name_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        if (AppUtils.isEmpty(password)) {
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.please_input_password), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the plain password is validated; the request carries its encrypted form, never the
        // plain text.
        if (!AppUtils.isValidPassword(password)) {
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.please_check_pwd), Toast.LENGTH_SHORT).show();
            return;
        }

        if (AppUtils.isEmpty(identifyCode)) {
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.please_input_identifying_code), Toast.LENGTH_SHORT).show();
            return;
        }

        // The URL is built outside the try, so an exception while building it reaches the caller.
        System.out.println("registUser.....");
        String serviceUrl = ServerConfig.getBaseUrl(context)
                + context.getResources().getString(R.string.http_url_register);

        try {
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl);
            // 请求业务参数部分
            String pswEncryStr=null;
            try {
                pswEncryStr = TripleDesCipher.encrypt(password, AppUtils.KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same digest scheme as updateAccountBinding: encrypted password followed by the code.
            // A failed encryption leaves pswEncryStr null, which concatenates as "null".
            String identifyCode_SHA=DigestUtil.sha384(pswEncryStr+identifyCode);
            params.addBodyParameter("name", accountName);
            // name and pwd are added before the switch, so they are sent for every account type.
            params.addBodyParameter("pwd",pswEncryStr);

            // Only 101 and 102 add contact fields; any other type posts name and pwd alone, and a
            // null type throws into the catch.
            switch(accountType){
                case "101":
                    if (AppUtils.isEmpty(mobile)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_phone_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidPhone(mobile)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_phone_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.addBodyParameter("countryCode", code);
                    if (AppUtils.isDomesticRegion(context)||code.equals("86")) {
                        params.addBodyParameter("mobile", mobile);
                    } else {
                        params.addBodyParameter("mobile", code + "-" + mobile);
                    }
                    params.addBodyParameter("mobileVerifyCode", identifyCode_SHA);
                    break;
                case "102":
                    // For email registration the mobile argument carries the email address; there
                    // is no separate email parameter.
                    if (AppUtils.isEmpty(mobile)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_email_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidEmail(mobile)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_email_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.addBodyParameter("email", mobile);
                    params.addBodyParameter("emailVerifyCode",identifyCode_SHA);
                    break;
            }
            // Reached only when every check passed, so the callback is called only for requests
            // actually sent.
            x.http().post(params,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void recoverPassword(String accountType,String accountName,String code,String mobile,String email,String identifyCode,String password,Callback.CommonCallback<String> callback) {
        // Unlike registerUser, this checks neither network nor password before encrypting, and
        // accountName is never sent; only the contact value for the chosen type is validated.
        System.out.println("getBackPassword.....");
        String serviceUrl = ServerConfig.getBaseUrl(context)
                + context.getResources().getString(R.string.http_url_recoveryPwd);
        try {
            // 请求公共参数部分
            RequestParams params = AppUtils.buildParams(context, serviceUrl);
            // 请求业务参数部分
            String pswEncryStr=null;
            try {
                pswEncryStr = TripleDesCipher.encrypt(password, AppUtils.KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Digest built the same way as at registration, from the new password's encrypted form
            // and the code.
            String identifyCode_SHA=DigestUtil.sha384(pswEncryStr+identifyCode);
            params.addBodyParameter("pwd",pswEncryStr);
            switch(accountType){
                case "101":
                    if (AppUtils.isEmpty(mobile)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_phone_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidPhone(mobile)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_phone_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.addBodyParameter("countryCode", code);
                    // Same region rule as the other mobile requests; a null code outside the
                    // domestic region throws into the catch.
                    if (AppUtils.isDomesticRegion(context)||code.equals("86")) {
                        params.addBodyParameter("mobile", mobile);
                    } else {
                        params.addBodyParameter("mobile", code + "-" + mobile);
                    }
                    params.addBodyParameter("mobileVerifyCode", identifyCode_SHA);
                    break;
                case "102":
                    // Type 102 reads the separate email argument, whereas registerUser takes the
                    // address from mobile.
                    if (AppUtils.isEmpty(email)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_email_not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isValidEmail(email)) {
                        Toast.makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.user_email_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.addBodyParameter("email", email);
                    params.addBodyParameter("emailVerifyCode",identifyCode_SHA);
                    break;
            }

            x.http().post(params,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Short Toast shown with the application context, like the validation messages above.
     */
    public void showToast(String msg){
        Toast.makeText(context.getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

}
