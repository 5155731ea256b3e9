/*
 * Base for every app test: it resets the static state that otherwise lasts across tests in one
 * JVM, starts a VendorServer and points the app's server setting at it, and offers helpers that
 * act like a user and a phone. Each helper drives the main looper itself, so tests never wait on
 * real time except in waitFor and click. Screens are tracked through Robolectric's
 * started-activity queue: start and next take intents from it, assertStarted checks one, and a
 * test must use up each intent in order. tearDownPhone stops the server and drops database files
 * so the next test starts empty.
 */
package com.pritarel.ebalance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pritarel.ebalance.app.AppConfig;
import com.pritarel.ebalance.app.MyApplication;
import com.pritarel.ebalance.crypto.DigestUtil;
import com.pritarel.ebalance.crypto.TripleDesCipher;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.BitmapFileStore;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.model.UserInfo;
import com.pritarel.ebalance.download.DownloadManager;
import com.pritarel.ebalance.image.LoadingDialog;
import com.pritarel.ebalance.image.ServerConfig;
import com.pritarel.ebalance.ui.LoginActivity;
import com.pritarel.ebalance.ui.MainActivity;
import com.pritarel.ebalance.ui.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.DbManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone around the app: a fresh process state per test, the vendor server stand-in on a
 * free loopback port with the app's server setting pointed at it, Bluetooth LE on, permissions
 * granted and storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The Robolectric application of the current test, replaced on each setUpPhone.
     */
    protected Application app;
    protected VendorServer server;

    @Before
    public void setUpPhone() throws Exception {
        // Robolectric gives each test a new Application, while classes loaded earlier may still
        // hold the previous one.
        app = RuntimeEnvironment.getApplication();
        // xUtils, the settings and the app's singletons keep the first process's objects.
        setStatic(x.Ext.class, "app", app);
        // Databases are closed before the singletons are cleared, so no open handle keeps pointing
        // at the last test's files.
        closeDatabases();
        setStatic(AppConfig.class, "instance", null);
        setStatic(DownloadManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        LoadingDialog.instance = null;
        MainActivity.connected = false;
        // Port 0 lets the server take any free port; the URL below is built from the port it
        // actually got.
        server = new VendorServer(0, "1.3", 4);
        // The server address has to be saved before any screen reads it, which is why it is set in
        // setup and not per test.
        AppConfig.getInstance(app).setConfig(ServerConfig.SERVER_URL_KEY, "http://localhost:" + server.port() + "/");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDownPhone() throws Exception {
        // Stops the server first and then removes database files, so the next test starts on an
        // empty store.
        server.stop();
        closeDatabases();
    }

    @SuppressWarnings("unchecked")
    private void closeDatabases() throws Exception {
        // xUtils keeps its open DbManager objects in a static map; it is reached by reflection
        // because the test has no other way to close them.
        Field f = Class.forName("org.xutils.db.DbManagerImpl").getDeclaredField("DAO_MAP");
        f.setAccessible(true);
        HashMap<Object, Closeable> map = (HashMap<Object, Closeable>) f.get(null);
        // Walks a copy of the values, so closing an entry cannot disturb the walk; the map is then
        // cleared so the next getDb opens afresh.
        for (Object db : map.values().toArray()) {
            ((Closeable) db).close();
        }
        map.clear();
        app.deleteDatabase("ebalance.db");
        app.deleteDatabase("download");
    }

    /**
     * Writes a static field by name, private or not; value may be null to reset a lazily made
     * singleton.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 passes of about 10 ms give the ten-second limit; each pass first runs all pending
        // main-thread work, so replies posted from background threads are handled.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Lets the app's clock run on by ms. */
    protected static void advance(long ms) {
        // Moves the looper's clock forward and runs every delayed task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the reply that shows this toast. */
    protected static void waitForToast(final String text) throws Exception {
        // Compares against the latest toast only, so an earlier matching toast followed by another
        // does not end the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the screen the app started last, as the system would. */
    protected <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // opened once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps a view at a person's pace: xUtils drops a click within 300 ms of the last. */
    protected void click(Activity activity, int id) throws InterruptedException {
        // Waits 310 ms, just over the 300 ms window, before every tap.
        Thread.sleep(310);
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }


    /** Starts the app from its launcher screen and opens the screen it goes on to. */
    protected <T extends Activity> T start(Class<T> expected) throws Exception {
        // The launcher screen decides where to go; its started intent stays queued for next to
        // take.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForNextScreen();
        return next(expected);
    }

    /** Lets the app's clock run until it starts another screen. */
    protected void waitForNextScreen() throws Exception {
        // Advances one second per pass; peekNextStartedActivity leaves the intent in the queue for
        // the caller.
        waitFor(() -> {
            advance(1000);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
    }

    /** Asserts the app started this screen, without opening it. */
    protected void assertStarted(Class<? extends Activity> type) {
        // Takes the intent from the queue like next but builds no screen, for cases where the test
        // only checks where the app went.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    protected DbManager db() throws Exception {
        // Uses the app's own database settings, so tests see the same tables the app writes.
        return x.getDb(MyApplication.getInstance().getDaoConfig());
    }

    protected UserInfo saveUser(String name, String target, String height) throws Exception {
        // An 8 by 8 blank bitmap serves as the photo; the two fixed strings fill the remaining
        // profile fields.
        UserInfo user = new UserInfo(name, BitmapFileStore.bitmapToBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)),
                "女", "30", target, height);
        // saveBindingId stores the row and writes its new id back into user, so the returned
        // object can be used to find the row.
        db().saveBindingId(user);
        return user;
    }

    /** Starts the app as a logged-in user and opens the main screen. */
    protected MainActivity startMain() throws Exception {
        // With isFirstLogin false and any non-empty token, the launcher screen is expected to open
        // the main screen.
        PrefsUtils.putPref(app, "isFirstLogin", false);
        PrefsUtils.putPref(app, "token", "t");
        return start(MainActivity.class);
    }

    /** Registers an account on the server as another phone of the user's would. */
    protected void createAccount(String name, String type, String target, String password) throws Exception {
        String pwd = TripleDesCipher.encrypt(password, AppUtils.KEY);
        // Type "102" means email; any other type is treated as a phone number, so for "101" the
        // fields are "mobile" and "mobileVerifyCode".
        String field = "102".equals(type) ? "email" : "mobile";
        post("sendVerificationCodeBy" + ("102".equals(type) ? "Email" : "Mobile"), field, target, "scene", "1001");
        // Registration expects the SHA-384 of the encrypted password followed by the code the
        // server sent, not the raw code.
        String code = DigestUtil.sha384(pwd + server.codeSentTo(target));
        post("register", "name", name, "pwd", pwd, field, target, field + "VerifyCode", code);
    }

    protected String post(String api, String... kv) throws Exception {
        // Builds a form body from key and value pairs; only values are URL-encoded, so "a b"
        // becomes "a+b". An odd number of arguments throws on the missing last value.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/" + api).openConnection();
        // Sending a body makes HttpURLConnection use POST.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        // Reads the whole reply; a failure status makes getInputStream throw, which fails the
        // test.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Logs in through the app's screens and opens the main screen. */
    protected MainActivity logIn(String account, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_telnumber_et, account);
        type(login, R.id.login_password_et, password);
        click(login, R.id.login_but);
        // Waits for any started screen, and next then asserts that it is the main screen.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(MainActivity.class);
    }

    /** Taps a button of the dialog shown last. */
    protected static void clickDialogButton(int which) {
        // The dialog may be a framework or a support-library AlertDialog, and each has its own
        // getButton.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        // Runs the work the button's handler posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the message the app shows in its loading dialog. */
    protected static String loadingMessage() {
        // Returns null when no loading dialog exists, as after dismissLoading.
        return LoadingDialog.instance == null ? null
                : ((TextView) LoadingDialog.instance.findViewById(R.id.message)).getText().toString();
    }
}
