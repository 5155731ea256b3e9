/*
 * Checks the app's library classes through their public calls, with the same per-test setup as the
 * screen tests. The download test runs DownloadManager against the VendorServer and against a raw
 * socket that answers only when told to, and records callback events with Recorder. It resets the
 * manager's singleton to show that state survives in the database. The image test walks
 * ImageLoader's three sources: memory, a saved file and a background fetch. The other tests cover
 * AppConfig's file, LoadingDialog's life cycle and HeadPhotoPicker's storage check.
 */
package com.pritarel.ebalance;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.pritarel.ebalance.app.AppConfig;
import com.pritarel.ebalance.download.BaseDownloadCallback;
import com.pritarel.ebalance.download.DownloadManager;
import com.pritarel.ebalance.download.DownloadState;
import com.pritarel.ebalance.image.BitmapFileStore;
import com.pritarel.ebalance.image.HeadPhotoPicker;
import com.pritarel.ebalance.image.ImageLoader;
import com.pritarel.ebalance.image.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library parts' public calls. */
public class LibraryTest extends AppTestBase {

    /** Records the events a download hands on. */
    static class Recorder extends BaseDownloadCallback {
        /**
         * Event names in arrival order; success also records the file size so the downloaded
         * length can be checked.
         */
        final List<String> events = new ArrayList<String>();

        Recorder() {
            // Passing nulls to the parent constructor is enough here, since every callback is
            // overridden.
            super(null, null);
        }

        public void onStart() { events.add("start"); }
        public void onProgress(long total, long current) { events.add("progress"); }
        public void onSuccess(File file) { events.add("success " + file.length()); }
        public void onError(Throwable ex, boolean isOnCallback) { events.add("error"); }
        public void onCancelled(Callback.CancelledException cex) { events.add("cancelled"); }
        public void onFinished() { events.add("finished"); }
    }

    @Test
    public void downloadManagerStartsReusesCancelsAndRemoves() throws Exception {
        String url = "http://localhost:" + server.port() + "/download/ebalance.apk";
        String target = new File(app.getCacheDir(), "update.apk").getPath();
        DownloadManager manager = DownloadManager.getInstance();
        Recorder first = new Recorder();
        // The first start downloads to a file in the cache directory; its row becomes index 0.
        manager.start(url, "update", target, true, false, first);
        waitFor(() -> first.events.contains("finished"));
        assertEquals("start", first.events.get(0));
        assertTrue(first.events.contains("progress"));
        // The downloaded file must be 65536 bytes long, the size the server's download returns.
        assertTrue(first.events.contains("success 65536"));
        assertEquals(DownloadState.FINISHED, manager.getInfo(0).getState());

        // The stored row is read again by a new manager, and a second start reuses it.
        setStatic(DownloadManager.class, "instance", null);
        manager = DownloadManager.getInstance();
        assertEquals(DownloadState.FINISHED, manager.getInfo(0).getState());
        // This time the server holds the request, so the download is still running when
        // cancelled; xUtils sees the cancel once the answer comes.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Recorder second = new Recorder();
        manager.start("http://localhost:" + silent.getLocalPort() + "/update.apk", "update", target, true, false, second);
        // The count stays 1, so the second start reused the stored row instead of adding one.
        assertEquals(1, manager.getCount());
        // Bounds accept to ten seconds, so the test fails instead of hanging if the request never
        // arrives.
        silent.setSoTimeout(10000);
        Socket request = silent.accept();
        manager.cancelAt(0);
        // A short reply with a 4-byte body finishes the request, so xUtils can report the cancel
        // and then call onFinished.
        request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nbody".getBytes("UTF-8"));
        request.close();
        waitFor(() -> second.events.contains("finished"));
        silent.close();
        assertTrue(second.events.contains("cancelled"));
        assertEquals(DownloadState.STOPPED, manager.getInfo(0).getState());

        manager.removeAt(0);
        assertEquals(0, manager.getCount());
        setStatic(DownloadManager.class, "instance", null);
        // A fresh manager reads the store again and finds nothing, so the removal reached the
        // database.
        assertEquals(0, DownloadManager.getInstance().getCount());
    }

    @Test
    public void imageLoaderUsesMemoryThenFileThenLoadsInTheBackground() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2E7D32);
        File source = new File(app.getCacheDir(), "web/avatar_1.png");
        source.getParentFile().mkdirs();
        // The relative path leads out of the store's own directory; the test relies on it landing
        // at source's file.
        BitmapFileStore.saveBitmap(app, "../cache/web/avatar_1.png", picture);
        String url = source.toURI().toString();

        ImageView view = new ImageView(app);
        // Asks for a 16 by 16 result, so the 64 by 48 picture is scaled down before it is shown.
        new ImageLoader().display(url, view, null, 16, 16);
        waitFor(() -> ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(16, shown.getWidth());
        // The fetched image is also saved in the files directory under the last part of its URL.
        assertTrue(new File(app.getFilesDir(), "avatar_1.png").exists());
        ImageView again = new ImageView(app);
        new ImageLoader().display(url, again);
        // A new loader gets the very same bitmap object, so the memory cache is shared across
        // ImageLoader instances.
        assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());

        // A file kept from an earlier run is shown at once; its URL is never fetched.
        BitmapFileStore.saveBitmap(app, "kept.png", picture);
        ImageView kept = new ImageView(app);
        // Port 1 has no server here, so showing an image proves it came from kept.png in the files
        // directory; without a size it keeps its full width of 64.
        new ImageLoader().display("http://localhost:1/none/kept.png", kept);
        assertEquals(64, ((BitmapDrawable) kept.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void appConfigKeepsSettingsInItsFile() throws Exception {
        AppConfig config = AppConfig.getInstance(app);
        // A key never set reads as null.
        assertNull(config.getConfig("unit"));
        config.setConfig("unit", "kg");
        config.setConfig("lang", "zh");
        assertEquals("kg", config.getConfig("unit"));
        Properties file = new Properties();
        // Settings are stored as a Properties file named "config" in the app's "config" directory.
        file.load(new FileInputStream(new File(app.getDir("config", 0), "config")));
        assertEquals("zh", file.getProperty("lang"));
    }

    @Test
    public void loadingDialogShowsClosesItselfAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog.showLoading(activity, "加载中", true);
        assertTrue(LoadingDialog.instance.isShowing());
        assertEquals("加载中", loadingMessage());
        // Dismissing also clears the static instance, so the next show creates a new dialog.
        LoadingDialog.dismissLoading();
        assertNull(LoadingDialog.instance);

        LoadingDialog.showLoadingDelayed(activity, "请稍候", true, 2000);
        LoadingDialog dialog = LoadingDialog.instance;
        assertEquals("请稍候", loadingMessage());
        // The delayed variant closes itself once the clock has run 2 seconds, clearing the
        // instance too.
        advance(2000);
        assertFalse(dialog.isShowing());
        assertNull(LoadingDialog.instance);

        // A dialog left by a closed screen is not reused on the next one.
        LoadingDialog.showLoading(activity, "加载中", true);
        dialog = LoadingDialog.instance;
        // Finishing the screen that owns the dialog makes the next show build a new dialog for the
        // new screen.
        activity.finish();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog.showLoading(next, "加载中", true);
        assertNotSame(dialog, LoadingDialog.instance);
        assertTrue(LoadingDialog.instance.isShowing());
    }

    @Test
    public void headPhotoPickerNeedsAnSdCard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only storage is made missing; setup had mounted it, and this test alone changes that.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        new HeadPhotoPicker(activity).show();
        // With no storage the picker shows only its fixed toast.
        assertEquals(HeadPhotoPicker.NO_SD_CARD_MESSAGE, ShadowToast.getTextOfLatestToast());
    }
}
