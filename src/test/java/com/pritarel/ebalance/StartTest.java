package com.pritarel.ebalance;

import android.content.DialogInterface;
import android.os.Environment;

import com.pritarel.ebalance.app.AppConfig;
import com.pritarel.ebalance.download.DownloadManager;
import com.pritarel.ebalance.download.DownloadState;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;
import com.pritarel.ebalance.ui.LoginActivity;
import com.pritarel.ebalance.ui.MainActivity;
import com.pritarel.ebalance.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cn.jpush.android.api.JPushInterface;
import server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the start, and job 2, the app update. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartFetchesCountryCodesAndTagsThenOpensLogin() throws Exception {
        start(LoginActivity.class);
        assertTrue(app.getSharedPreferences("ebalance_prefs", 0).getString("countryCodes", "").contains("\"86\""));
        // The raw position the server sends as a tag is not a valid tag and is dropped.
        assertEquals(2, JPushInterface.getTags().size());
        assertTrue(JPushInterface.getTags().contains("ebalance"));
        assertEquals(false, PrefsUtils.getPref(app, "isFirstLogin", true));
    }

    @Test
    public void startWithStoredTokenOpensMain() throws Exception {
        PrefsUtils.putPref(app, "isFirstLogin", false);
        PrefsUtils.putPref(app, "token", "t");
        start(MainActivity.class);
    }

    private void startWithNewerVersionOnServer() throws Exception {
        server.stop();
        server = new VendorServer(0, "1.4", 5);
        AppConfig.getInstance(app).setConfig(ServerConfig.SERVER_URL_KEY, "http://localhost:" + server.port() + "/");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateDownloadsTheFileAndTheSignatureCheckDecides() throws Exception {
        startWithNewerVersionOnServer();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast("下载失败");
        DownloadManager downloads = DownloadManager.getInstance();
        assertEquals(1, downloads.getCount());
        assertEquals(DownloadState.FINISHED, downloads.getInfo(0).getState());
        // The progress dialog showed the download; the unsigned file is refused and removed.
        assertTrue(ShadowDialog.getShownDialogs().size() >= 2);
        assertFalse(new File(downloads.getInfo(0).getFileSavePath()).exists());
        assertTrue(downloads.getInfo(0).getFileSavePath().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void notNowGoesOnToLogin() throws Exception {
        startWithNewerVersionOnServer();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> {
            advance(1000);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        next(LoginActivity.class);
    }
}
