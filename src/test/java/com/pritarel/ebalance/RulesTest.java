/*
 * Pins down the app's small rules, each one checked directly with no screens involved. These cover
 * input validators, Triple DES round trips and SHA-384, country-code parsing with its fallback,
 * the time-zone field of account requests, the download state order, DownloadTask's callback
 * hand-over, and the BLE service forwarding raw notification bytes as a broadcast. Where a field
 * is private, reflection reads it directly.
 */
package com.pritarel.ebalance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.pritarel.ebalance.ble.BluetoothLeService;
import com.pritarel.ebalance.crypto.DigestUtil;
import com.pritarel.ebalance.crypto.TripleDesCipher;
import com.pritarel.ebalance.download.DownloadInfo;
import com.pritarel.ebalance.download.DownloadManager;
import com.pritarel.ebalance.download.DownloadState;
import com.pritarel.ebalance.download.DownloadTask;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.model.AccountApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the app rests on. */
public class RulesTest extends AppTestBase {

    @Test
    public void validatorsTellNamesPhonesEmailsAndPasswordsApart() {
        assertTrue(AppUtils.isValidName("Alice_2") && AppUtils.isValidName("张三"));
        // Rejected names include one starting with a digit, a single letter, an email address and
        // null.
        assertFalse(AppUtils.isValidName("1abc") || AppUtils.isValidName("a") || AppUtils.isValidName("a@b.com")
                || AppUtils.isValidName(null));
        assertTrue(AppUtils.isValidPhone("13800138000"));
        assertFalse(AppUtils.isValidPhone("12345") || AppUtils.isValidPhone("138-0013-8000") || AppUtils.isValidPhone("Alice"));
        assertTrue(AppUtils.isValidEmail("a.b+c@mail.example.com"));
        assertFalse(AppUtils.isValidEmail("a@b") || AppUtils.isValidEmail("ab.com") || AppUtils.isValidEmail("13800138000"));
        assertTrue(AppUtils.isValidPassword("abc_123"));
        // Rejected passwords include a five-character one, one with a space and a 17-character
        // one.
        assertFalse(AppUtils.isValidPassword("12345") || AppUtils.isValidPassword("abc 123")
                || AppUtils.isValidPassword("12345678901234567"));
        // Whitespace-only input counts as empty, the same as null.
        assertTrue(AppUtils.isEmpty("  ") && AppUtils.isEmpty(null) && !AppUtils.isEmpty("a"));
    }

    @Test
    public void tripleDesRoundTripsAndSha384MatchesTheStandard() throws Exception {
        String sent = TripleDesCipher.encrypt("密码pass1", AppUtils.KEY);
        // The server compares passwords as sent, so one password always encrypts alike.
        assertEquals(sent, TripleDesCipher.encrypt("密码pass1", AppUtils.KEY));
        // The result must not contain a newline, so it can go straight into a request parameter.
        assertFalse(sent.contains("\n"));
        assertEquals("密码pass1", TripleDesCipher.decrypt(sent, AppUtils.KEY));
        // A different key must give different ciphertext, and decrypting with the wrong key must
        // throw.
        assertNotEquals(sent, TripleDesCipher.encrypt("密码pass1", AppUtils.USER_ID_KEY));
        try {
            TripleDesCipher.decrypt(sent, AppUtils.USER_ID_KEY);
            fail("decrypted with the wrong key");
        } catch (Exception expected) {
        }
        // The digest is compared as lowercase hex against a fixed expected string.
        assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
                DigestUtil.sha384("abc"));
    }

    @Test
    public void countryCodesParseInTheAppsLanguageAndFallBackToTheDomesticCode() {
        String json = "[{\"code\":\"86\",\"nameCn\":\"中国\",\"nameEn\":\"China\"},{\"code\":\"44\",\"nameCn\":\"英国\",\"nameEn\":\"United Kingdom\"}]";
        // In the default locale each entry is formatted as code, hyphen, English name, in input
        // order.
        assertArrayEquals(new String[]{"86-China", "44-United Kingdom"}, AppUtils.parseCountryCodes(json, app));
        // Both empty input and malformed JSON fall back to a one-element array holding only "86".
        assertArrayEquals(new String[]{"86"}, AppUtils.parseCountryCodes("", app));
        assertArrayEquals(new String[]{"86"}, AppUtils.parseCountryCodes("{not json", app));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        // The context is fetched again after setQualifiers so that its resources follow the new
        // locale.
        assertArrayEquals(new String[]{"86-中国", "44-英国"}, AppUtils.parseCountryCodes(json, RuntimeEnvironment.getApplication()));
        // 1600 is 0x0640, and the high byte comes first: {0x06, 0x40}.
        assertArrayEquals(new byte[]{0x06, 0x40}, AppUtils.shortToBytes((short) 1600));
    }

    @Test
    public void accountRequestsTakeTheZoneOffsetWhateverNameTheZonePrintsUnder() throws Exception {
        TimeZone phone = TimeZone.getDefault();
        // New York prints as -0500 in standard time and -0400 in daylight time. The pattern
        // accepts either, so the field must hold the numeric offset and not a zone name.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Field zone = AccountApi.class.getDeclaredField("timeZone");
            zone.setAccessible(true);
            assertTrue(((String) zone.get(AccountApi.create(RuntimeEnvironment.getApplication()))).matches("-0[45]00"));
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void downloadStatesSortUnfinishedBelowFinished() {
        for (DownloadState state : DownloadState.values()) {
            // Every state round-trips through its int value.
            assertEquals(state, DownloadState.valueOf(state.value()));
        }
        // An unknown value falls back to STOPPED.
        assertEquals(DownloadState.STOPPED, DownloadState.valueOf(99));
        // Sorting by value puts waiting and started downloads before finished ones, and stopped or
        // failed downloads after them.
        assertTrue(DownloadState.WAITING.value() < DownloadState.FINISHED.value());
        assertTrue(DownloadState.STARTED.value() < DownloadState.FINISHED.value());
        assertTrue(DownloadState.STOPPED.value() > DownloadState.FINISHED.value());
        assertTrue(DownloadState.ERROR.value() > DownloadState.FINISHED.value());
    }

    @Test
    public void aDownloadTaskHandsEventsToTheCurrentCallbackUntilItEnds() throws Exception {
        DownloadInfo info = new DownloadInfo();
        info.setState(DownloadState.WAITING);
        LibraryTest.Recorder first = new LibraryTest.Recorder();
        first.setInfo(info);
        DownloadTask task = new DownloadTask(first);
        task.setDownloadManager(DownloadManager.getInstance());
        task.onStarted();
        LibraryTest.Recorder second = new LibraryTest.Recorder();
        // Switching hands the task's DownloadInfo to the new callback. Events after the switch go
        // only to that callback.
        assertTrue(task.switchViewHolder(second));
        assertEquals(info, second.getInfo());
        task.onLoading(200, 50, true);
        Field progress = DownloadInfo.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // onLoading(200, 50, true) gives a progress of 50 × 100 / 200 = 25.
        assertEquals(25, progress.getInt(info));
        task.onSuccess(new File("x"));
        assertEquals(Arrays.asList("start"), first.events);
        // The first callback keeps only the start event it saw before the switch.
        assertEquals(Arrays.asList("progress", "success 0"), second.events);
        assertEquals(DownloadState.FINISHED, info.getState());
        // Once a task has finished, it refuses to switch callbacks.
        assertFalse(task.switchViewHolder(new LibraryTest.Recorder()));

        DownloadTask cancelled = new DownloadTask(first);
        info.setState(DownloadState.STARTED);
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        // A cancelled task refuses to switch, even though its info is still marked STARTED.
        assertFalse(cancelled.switchViewHolder(second));
    }

    @Test
    public void theServiceBroadcastsTheBytesTheScaleSends() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // connect fails until initialize has run.
        assertFalse(service.connect("00:11:22:33:44:55"));
        assertTrue(service.initialize());
        assertTrue(service.connect("00:11:22:33:44:55"));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
                .getBluetoothGatts().get(0);
        // A random UUID shows that the bytes are forwarded whatever characteristic they come from.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{0x02, 0x06});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", last.getAction());
        // The broadcast carries the bytes unchanged, under the service's data action and extra
        // key.
        assertArrayEquals(new byte[]{0x02, 0x06}, last.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
    }
}
