/*
 * Gathers the app's shared constants and small helpers: input checks by regular expression, the
 * common request parameters, locale and version lookups, a short-to-bytes conversion and parsing
 * of the server's country list. All methods are static and keep no state apart from the compiled
 * patterns.
 */
package com.pritarel.ebalance.image;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.regex.Pattern;

import org.xutils.http.RequestParams;

/**
 * The app's constants, input rules, request parameters, locale and version helpers.
 */
public final class AppUtils {

    /**
     * The preferences file that PrefsUtils reads and writes.
     */
    public static final String PREFS_NAME = "ebalance_prefs";
    public static final String KEY_COUNTRY_CODES = "countryCodes";
    /** 3DES key for passwords, the same for every request that carries one. */
    public static final String KEY = "ebalance#pwd#3des#key#24";
    /** 3DES key the server encrypts the user id with. */
    public static final String USER_ID_KEY = "ebalance#uid#3des#key#24";
    public static final String PRODUCT_TYPE = "ebalance";
    /** The serial in the scale's advertised name x#SERIAL#name. */
    public static final String DEVICE_SERIAL = "EB01";
    public static final String COMPANY_URL = "http://www.pritarel.com";

    /**
     * A letter or Chinese character first, then 1 to 19 letters, digits, underscores or Chinese
     * characters: "ab" passes, while "a" and "1a" fail.
     */
    private static final Pattern NAME = Pattern.compile("^[a-zA-Z\\u4e00-\\u9fa5][a-zA-Z0-9_\\u4e00-\\u9fa5]{1,19}$");
    /**
     * Digits only, 6 to 15 of them; a plus sign or spaces fail.
     */
    private static final Pattern PHONE = Pattern.compile("^[0-9]{6,15}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Letters, digits and underscore, 6 to 16 characters.
     */
    private static final Pattern PASSWORD = Pattern.compile("^\\w{6,16}$");

    private AppUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        // Whitespace-only text counts as empty.
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isValidName(String text) {
        return text != null && NAME.matcher(text).matches();
    }

    public static boolean isValidPhone(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static boolean isValidEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isValidPassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }

    public static RequestParams buildParams(Context context, String url) {
        return buildParams(context, url, null);
    }

    /**
     * A POST to url with the common parameters every request carries, and the token when given.
     */
    public static RequestParams buildParams(Context context, String url, String token) {
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("os", "android");
        // Sends 0 when the version lookup fails.
        params.addBodyParameter("appVersion", String.valueOf(getAppVersionCode(context)));
        // A null or blank token is left out, so such requests carry no tk.
        if (!isEmpty(token)) {
            params.addBodyParameter("tk", token);
        }
        return params;
    }

    public static String getLanguage(Context context) {
        return locale(context).getLanguage();
    }

    public static boolean isChineseLocale(Context context) {
        // True for any Chinese-language locale, whatever its country.
        return "zh".equals(getLanguage(context));
    }

    /** Mainland China, where phone numbers go without the country code. */
    public static boolean isDomesticRegion(Context context) {
        return "CN".equals(locale(context).getCountry());
    }

    private static Locale locale(Context context) {
        // Language and region both come from the current resource configuration, so they follow
        // the locale the app is running in.
        return context.getResources().getConfiguration().locale;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty name when the package can't be found; getAppVersionCode gives 0 in
            // the same case.
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Big-endian: the high byte first. */
    public static byte[] shortToBytes(short value) {
        // Shifting puts the high byte first: 0x1234 gives {0x12, 0x34}, and 258 gives {1, 2}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Turns the server's country code list into "code-name" entries, the name in the app's
     * language. No or unreadable list gives the domestic code alone.
     */
    public static String[] parseCountryCodes(String json, Context context) {
        try {
            JSONArray list = JSONArray.parseArray(json);
            if (list != null && !list.isEmpty()) {
                // Chinese locales read nameCn; all others read nameEn.
                String nameKey = isChineseLocale(context) ? "nameCn" : "nameEn";
                String[] codes = new String[list.size()];
                for (int i = 0; i < codes.length; i++) {
                    JSONObject item = list.getJSONObject(i);
                    // A missing field reads as null, giving entries that end in "-null".
                    codes[i] = item.getString("code") + "-" + item.getString(nameKey);
                }
                return codes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback has no "-name" part, so callers that split entries on '-' get a single
        // piece.
        return new String[]{"86"};
    }
}
