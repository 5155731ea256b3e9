/*
 * Sets up process-wide services when the app starts: it stores itself for static access, installs
 * a crash handler, and initialises xUtils, JPush and Umeng. It also builds, once, the xUtils
 * database configuration that saveToDb uses for every write.
 */
package com.pritarel.ebalance.app;

import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MyApplication extends Application {
    /**
     * 定义实现类Application的实例
     */
    private static MyApplication instance;

    /**
     * After onCreate has run, this returns the application object stored there.
     */
    public static MyApplication getInstance() {
        if (null == instance) {
            instance = new MyApplication();
        }
        return instance;
    }

    private DbManager.DaoConfig daoConfig;

    /**
     * Built lazily on first use from AppConfig's DB_NAME and DB_VERSION as they are at that
     * moment; the upgrade callback has an empty body, so a higher version runs no migration code
     * from here.
     */
    public DbManager.DaoConfig getDaoConfig() {
        if (daoConfig == null) {
            daoConfig = new DbManager.DaoConfig().setDbName(AppConfig.DB_NAME)
                    .setDbVersion(AppConfig.DB_VERSION)
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                        }
                    });
        }
        return daoConfig;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInitializer.init(this);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Logs the throwable, asks AppManager to close the tracked activities, then ends
                // the process.
                Log.e("MyApplication-->", ex.toString());
                AppManager.getInstance().exitApp();
                System.exit(0);
                System.gc();
                ex.printStackTrace();
            }
        });
        x.Ext.init(this);
        x.Ext.setDebug(false); // 输出debug日志
        JPushInterface.setDebugMode(false); //设置开启日志,发布时请关闭日志
        JPushInterface.init(this);
        MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", null, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        UMConfigure.setEncryptEnabled(false);
        // 关闭自动页面统计功能
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(true);
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    public void saveToDb(Object obj) {
        try {
            // saveOrUpdate inserts the object or updates its stored row; a DbException is only
            // printed, so callers get no sign of failure.
            x.getDb(getDaoConfig()).saveOrUpdate(obj);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
