/*
 * Covers the launch path from SplashActivity to Login or Main: country codes and push tags on the
 * first start, the stored-token shortcut, the update prompt and download, runtime permissions, and
 * the Bluetooth LE checks. Most tests build the splash screen and then wait for the screen it
 * opens next. The update tests first replace the server and point the app's server URL at it, so
 * the version check sees a newer version. Permission tests deliver the system's answers by hand,
 * one request at a time.
 */
package com.pritarel.ebalance;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.pritarel.ebalance.app.AppConfig;
import com.pritarel.ebalance.app.MyApplication;
import com.pritarel.ebalance.download.DownloadManager;
import com.pritarel.ebalance.download.DownloadState;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;
import com.pritarel.ebalance.ui.LoginActivity;
import com.pritarel.ebalance.ui.MainActivity;
import com.pritarel.ebalance.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.jpush.android.api.JPushInterface;
import server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the app update. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartFetchesCountryCodesAndTagsThenOpensLogin() throws Exception {
        start(LoginActivity.class);
        // After the first start, the country-code JSON is stored in preferences and includes code
        // 86.
        assertTrue(app.getSharedPreferences("ebalance_prefs", 0).getString("countryCodes", "").contains("\"86\""));
        // The raw position the server sends as a tag is not a valid tag and is dropped.
        assertEquals(2, JPushInterface.getTags().size());
        assertTrue(JPushInterface.getTags().contains("ebalance"));
        // The first start clears the isFirstLogin flag, so later starts take the other path.
        assertEquals(false, PrefsUtils.getPref(app, "isFirstLogin", true));
        assertSame(app, MyApplication.getInstance());
    }

    @Test
    public void aFailedCountryCodeRequestStillGoesOnToLogin() throws Exception {
        // With the server down, the country-code request fails, yet the start still reaches Login.
        server.stop();
        start(LoginActivity.class);
    }

    @Test
    public void leavingBeforeTheStartGoesOnOpensNothing() throws Exception {
        // The splash screen is destroyed right after it is created.
        Robolectric.buildActivity(SplashActivity.class).create().destroy();
        // Fifty rounds move the clock 50 seconds and give background threads about one real
        // second. This is enough for any delayed start to have fired.
        for (int i = 0; i < 50; i++) {
            advance(1000);
            Thread.sleep(20);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startWithStoredTokenOpensMain() throws Exception {
        // A stored token, once the first login is over, sends the start straight to Main.
        PrefsUtils.putPref(app, "isFirstLogin", false);
        PrefsUtils.putPref(app, "token", "t");
        start(MainActivity.class);
    }

    private void startWithNewerVersionOnServer() throws Exception {
        server.stop();
        // Port 0 lets the system choose a free port, which port() then reports for the server URL.
        server = new VendorServer(0, "1.4", 5);
        AppConfig.getInstance(app).setConfig(ServerConfig.SERVER_URL_KEY, "http://localhost:" + server.port() + "/");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The update prompt comes after a network round trip, so the test polls for it instead of
        // advancing a fixed time.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateDownloadsTheFileAndTheSignatureCheckDecides() throws Exception {
        startWithNewerVersionOnServer();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The download itself completes, but the signature check rejects the file, so the user
        // sees the download-failure toast.
        waitForToast("下载失败");
        DownloadManager downloads = DownloadManager.getInstance();
        assertEquals(1, downloads.getCount());
        assertEquals(DownloadState.FINISHED, downloads.getInfo(0).getState());
        // The progress dialog showed the download; the unsigned file is refused and removed.
        assertTrue(ShadowDialog.getShownDialogs().size() >= 2);
        assertFalse(new File(downloads.getInfo(0).getFileSavePath()).exists());
        // The file is saved under external storage, and the refused file is gone afterwards.
        assertTrue(downloads.getInfo(0).getFileSavePath().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void aDownloadThatFailsClosesItsProgressAndGoesOnToLogin() throws Exception {
        startWithNewerVersionOnServer();
        // The server is stopped once the prompt is showing, so the download request fails.
        server.stop();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast("下载失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitForNextScreen();
        next(LoginActivity.class);
    }

    @Test
    public void notNowGoesOnToLogin() throws Exception {
        startWithNewerVersionOnServer();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitForNextScreen();
        next(LoginActivity.class);
    }

    @Test
    public void permissionsAreAskedOneAfterAnotherBeforeLogin() throws Exception {
        String[] all = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // All four permissions start out denied, so the splash screen must ask for each one.
        shadowOf(app).denyPermissions(all);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (String permission : all) {
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            // Requests come one at a time, in the listed order, each holding a single permission.
            assertEquals(permission, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
            // The system's part: the request is over, and the answer reaches the screen.
            Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.set(splash, false);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        skipPermissionScreensThenOpenLogin();
    }

    @Test
    public void aFinalDenialOrAnInterruptedRequestGoesOnToLogin() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // One answer is an explicit denial. The empty arrays are what Android sends when a request
        // is interrupted.
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            splash.onRequestPermissionsResult(request.requestCode, answer.length == 0 ? new String[0] : request.requestedPermissions, answer);
            // The request that was checked is still the latest one, so neither answer makes the
            // splash screen ask again.
            assertSame(request, shadowOf(splash).getLastRequestedPermission());
            skipPermissionScreensThenOpenLogin();
        }
    }

    private void skipPermissionScreensThenOpenLogin() throws Exception {
        // The system's permission screens.
        while (shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent() == null) {
            shadowOf(app).getNextStartedActivity();
        }
        waitForNextScreen();
        next(LoginActivity.class);
    }

    @Test
    public void bluetoothLeIsCheckedAndTurnedOnAtTheStart() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        SplashActivity noLe = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without Bluetooth LE, the splash screen shows a toast and finishes.
        assertEquals(noLe.getString(R.string.main_info_has_not_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(noLe.isFinishing());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With LE present but the adapter off, the splash screen asks the user to enable
        // Bluetooth.
        Intent enable = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before RESULT_OK arrives, so the splash screen finds
        // Bluetooth on and goes on to Login.
        shadowOf(splash).receiveResult(enable, Activity.RESULT_OK, null);
        waitForNextScreen();
        next(LoginActivity.class);
    }
}
