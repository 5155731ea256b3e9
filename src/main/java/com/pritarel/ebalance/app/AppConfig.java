/*
 * Keeps string key/value settings in a properties file in the app's private storage, and also
 * hands out the default SharedPreferences. Each setConfig call loads the whole file, changes one
 * key and writes the whole file back. getConfig reloads the file on every read, so nothing is
 * cached between calls. getInstance must have been called with a Context before any file access,
 * since both file methods use the stored context.
 */
package com.pritarel.ebalance.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {

    private Context context;
    private static AppConfig instance;
    private static final String CONFIG_DIR = "config";
    public static String DB_NAME = "ebalance.db";
    public static int DB_VERSION = 1;

    public static final String UNIQUE_ID_KEY = "APP_UNIQUEID";

    /**
     * The first caller's Context is kept for good; later calls return the same object and ignore
     * the Context they pass.
     */
    public static AppConfig getInstance(Context context) {
        if (null == instance) {
            instance = new AppConfig();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Default shared preferences
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * config
     */
    public String getConfig(String key) {
        String value = null;
        Properties prop = loadProperties();
        if (prop != null) {
            value = prop.getProperty(key);
        }
        return value;
    }

    public void setConfig(String key, String val) {
        Properties prop = loadProperties();
        prop.setProperty(key, val);
        saveProperties(prop);
    }

    private void saveProperties(Properties prop) {
        FileOutputStream fos = null;
        try {
            // getDir gives a private directory for the name, and the file inside it is also named
            // after CONFIG_DIR; loadProperties reaches the same path by joining strings.
            File dirConf = context.getDir(CONFIG_DIR, Context.MODE_PRIVATE);
            File conf = new File(dirConf, CONFIG_DIR);
            fos = new FileOutputStream(conf);
            prop.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    public Properties loadProperties() {
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            File dirConf = context.getDir(CONFIG_DIR, Context.MODE_PRIVATE);
            fis = new FileInputStream(dirConf.getPath() + File.separator
                    + CONFIG_DIR);
            // A missing or unreadable file throws here; the exception is ignored, so the caller
            // gets an empty Properties rather than an error.
            prop.load(fis);
        } catch (Exception e) {
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return prop;
    }
}
