/*
 * Plays a weighing scale against MainActivity through Robolectric's Bluetooth shadows, covering
 * scanning, connection, notifications, the commands the app writes, and reconnecting. Each test
 * starts Main, then calls devicesInRange to answer the scan, then scaleConnects to accept the
 * connection and publish services. After that, scaleSends pushes notifications and written reads
 * back the app's latest command. The gatt and characteristic fields are set by scaleConnects, so
 * scaleSends and written only work after it has run. Before each test, the shadow application is
 * told to hand the real service's binder to bindService.
 */
package com.pritarel.ebalance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.pritarel.ebalance.ble.BluetoothLeService;
import com.pritarel.ebalance.model.UserInfo;
import com.pritarel.ebalance.model.WeightRecord;
import com.pritarel.ebalance.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weighing and the scale commands: the test plays the scale through Robolectric's Bluetooth shadows, and the host's
 * part of binding BluetoothLeService.
 */
public class ScaleTest extends AppTestBase {
    private static final String SCALE = "00:11:22:33:44:55";
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic weightChar, statusChar, writeChar, commandChar, batteryChar;

    @Before
    public void hostBindsTheService() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Without this registration, Main's bindService call would get no binder, and the service
        // would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Main scans two seconds after it opens; these devices answer the scan. */
    protected void devicesInRange(String... names) {
        // The scan callback only exists once Main has started scanning.
        advance(2000);
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter()).getSingleLeScanCallback();
        for (int i = 0; i < names.length; i++) {
            // Only the last name gets the address the other helpers look up. Earlier names get
            // their own addresses, made from their index.
            BluetoothDevice device = adapter().getRemoteDevice(i == names.length - 1 ? SCALE : "00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            callback.onLeScan(device, -60, new byte[0]);
        }
        // Five seconds let the scan period run out, so the app has picked a device, or given up,
        // before the caller continues.
        advance(5000);
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        // Each characteristic carries the client characteristic configuration descriptor, which
        // the app writes to when it turns notifications on.
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(c);
        return c;
    }

    /** The scale accepts the connection and offers its services. */
    protected void scaleConnects() {
        // The scale's first gatt is the one the app opened when it connected.
        gatt = shadowOf(adapter().getRemoteDevice(SCALE)).getBluetoothGatts().get(0);
        BluetoothGattService notify = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattService command = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        weightChar = characteristic(notify, "0000ffe1-0000-1000-8000-00805f9b34fb", n);
        statusChar = characteristic(notify, "0000ffe3-0000-1000-8000-00805f9b34fb", n);
        writeChar = characteristic(command, "0000fff1-0000-1000-8000-00805f9b34fb", w);
        commandChar = characteristic(command, "0000fff3-0000-1000-8000-00805f9b34fb", w);
        batteryChar = characteristic(command, "0000fff4-0000-1000-8000-00805f9b34fb", n);
        shadowOf(gatt).addDiscoverableService(notify);
        shadowOf(gatt).addDiscoverableService(command);
        // Only the notifying characteristics may have notifications enabled.
        for (BluetoothGattCharacteristic c : Arrays.asList(weightChar, statusChar, batteryChar)) {
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).notifyConnection(SCALE);
        // One second lets service discovery and the notification setup finish.
        advance(1000);
    }

    protected void scaleSends(BluetoothGattCharacteristic c, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are cast to bytes, so anything above 127 wraps to a negative byte.
            bytes[i] = (byte) values[i];
        }
        c.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        advance(10);
    }

    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void weighingShowsWeightBmiAndAdviceAndSavesTheRecord() throws Exception {
        UserInfo user = saveUser("Alice", "55.0", "165");
        MainActivity main = startMain();
        // The foreign device answers first and is passed over. The EB01 device gets the scale's
        // address and is the one connected to.
        devicesInRange("x#OTHER#Foreign", "x#EB01#Scale");
        scaleConnects();
        assertTrue(MainActivity.connected);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                weightChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
        advance(500);
        // The random code: 0x00 0x01 and six digits.
        assertEquals(18, written().length);
        // The app's first write after connecting is 18 bytes long, with 1 as its second byte.
        assertEquals(1, written()[1]);

        // The bytes 0x02 0x5D make 605, shown as "60.5" kg since the unit byte is 0.
        scaleSends(weightChar, 26, 12, 15, 8, 30, 0, 0x02, 0x5D, 0, 1);
        assertEquals("60.5", text(main, R.id.weitht_tv));
        assertEquals("kg", text(main, R.id.weitht_per_tv));
        assertEquals("正常", text(main, R.id.weitht_result));
        assertEquals("请继续保持", text(main, R.id.weitht_recommend));
        // The BMI follows the reading, not the stored 55.0: 60.5 / 1.65² = 60.5 / 2.7225 ≈ 22.2.
        assertEquals("22.2", db().findById(UserInfo.class, user.getId()).getUser_bmi());

        // Catty: 140.0 斤 is 70.0 kg, the same day's record replaced.
        scaleSends(weightChar, 26, 12, 15, 9, 0, 0, 0x05, 0x78, 1, 1);
        assertEquals("140.0", text(main, R.id.weitht_tv));
        assertEquals("斤", text(main, R.id.weitht_per_tv));
        assertEquals("偏胖", text(main, R.id.weitht_result));
        List<WeightRecord> records = db().selector(WeightRecord.class).findAll();
        // The second reading replaces the first record, so only one record is left.
        assertEquals(1, records.size());
        assertEquals("20261215000000", records.get(0).getUser_weight_time());
        assertEquals(70.0f, records.get(0).getUser_weight_value(), 0.001f);

        // Back to kg: the unit follows the reading.
        scaleSends(weightChar, 26, 12, 15, 9, 30, 0, 0x02, 0x5D, 0, 1);
        assertEquals("kg", text(main, R.id.weitht_per_tv));
    }

    @Test
    public void batteryTimeSyncAndReconnect() throws Exception {
        MainActivity main = startMain();
        devicesInRange("x#EB01#Scale");
        scaleConnects();
        scaleSends(batteryChar, 85);
        ImageView battery = (ImageView) main.findViewById(R.id.today_battery_value);
        // A reading of 85 shows the five-bar icon, and 30 shows the two-bar icon.
        assertEquals(R.mipmap.battery_five, shadowOf(battery.getDrawable()).getCreatedFromResId());
        scaleSends(batteryChar, 30);
        assertEquals(R.mipmap.battery_two, shadowOf(battery.getDrawable()).getCreatedFromResId());
        scaleSends(batteryChar, 0x78);
        // Reading 0x78 on the battery characteristic makes the app write the single byte 0x03.
        assertArrayEquals(new byte[]{0x03}, written());

        scaleSends(statusChar, 0x01, 0x01);
        // Status 0x01 0x01 makes the app write an 11-byte time sync, whose first byte is the
        // current year minus 2000.
        assertEquals(11, written().length);
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2000, written()[0]);

        // A reading for the default user, who has no target weight yet.
        scaleSends(weightChar, 26, 12, 15, 8, 30, 0, 0x02, 0x5D, 0, 1);
        // With only the default user there is no target weight, so the reading only raises a hint
        // toast.
        assertEquals(main.getString(R.string.no_user_hint), ShadowToast.getTextOfLatestToast());

        // The gatt count is taken before disconnecting, so the reconnect's new gatt can be found
        // at that index.
        int gatts = shadowOf(adapter().getRemoteDevice(SCALE)).getBluetoothGatts().size();
        shadowOf(gatt).notifyDisconnection(SCALE);
        advance(10);
        assertFalse(MainActivity.connected);
        ImageView status = (ImageView) main.findViewById(R.id.today_title_status);
        assertEquals(R.mipmap.bt_disconn, shadowOf(status.getDrawable()).getCreatedFromResId());
        // A reconnect event while the reconnect timer runs replaces that timer.
        Field timer = MainActivity.class.getDeclaredField("autoLinkTimer");
        timer.setAccessible(true);
        Timer first = (Timer) timer.get(main);
        // Posting the reconnect event must cancel the running timer. Scheduling on a cancelled
        // java.util.Timer throws IllegalStateException, and that proves the cancel happened.
        EventBus.getDefault().post(MainActivity.ACTION_RECONNECT);
        try {
            first.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            fail("the first reconnect timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        // The reconnect timer binds the service again, which connects to the same scale.
        waitFor(() -> shadowOf(adapter().getRemoteDevice(SCALE)).getBluetoothGatts().size() > gatts);
        gatt = shadowOf(adapter().getRemoteDevice(SCALE)).getBluetoothGatts().get(gatts);
        shadowOf(gatt).notifyConnection(SCALE);
        advance(10);
        assertTrue(MainActivity.connected);
    }

    @Test
    public void noScaleFoundThenTappingTheStatusIconRescans() throws Exception {
        MainActivity main = startMain();
        devicesInRange("x#OTHER#Foreign");
        assertEquals(main.getString(R.string.no_device_found), ShadowToast.getTextOfLatestToast());
        // With no scale found, the scan has stopped and no callback is left.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        click(main, R.id.today_title_status);
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void zeroAndUnitSwitchFromTheSideMenu() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.zero_linear_item);
        // Zeroing before any scale connects only shows a hint and writes nothing.
        assertEquals(main.getString(R.string.no_connect_hint), ShadowToast.getTextOfLatestToast());
        devicesInRange("x#EB01#Scale");
        scaleConnects();
        // The title's return button opens the side menu. Tapping the home item closes it again.
        click(main, R.id.today_title_return);
        assertTrue(main.findViewById(R.id.home_item).isShown());
        click(main, R.id.home_item);
        assertFalse(main.findViewById(R.id.home_item).isShown());
        click(main, R.id.zero_linear_item);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the zero dialog writes the single byte 0x01. The scale's status reply 0x02
        // 0x06 brings the success toast.
        assertArrayEquals(new byte[]{0x01}, written());
        scaleSends(statusChar, 0x02, 0x06);
        assertEquals(main.getString(R.string.zero_record_success), ShadowToast.getTextOfLatestToast());

        click(main, R.id.switch_linear_item);
        // The switch writes 0x09 while the unit is kg, and 0x08 while it is catty. The replies
        // 0x02 0x10 and 0x02 0x0F change the shown unit.
        assertArrayEquals(new byte[]{0x09}, written());
        scaleSends(statusChar, 0x02, 0x10);
        assertEquals(main.getString(R.string.catty_set_success), ShadowToast.getTextOfLatestToast());
        assertEquals("斤", text(main, R.id.weitht_per_tv));
        click(main, R.id.switch_linear_item);
        assertArrayEquals(new byte[]{0x08}, written());
        scaleSends(statusChar, 0x02, 0x0F);
        assertEquals(main.getString(R.string.kg_set_success), ShadowToast.getTextOfLatestToast());
        assertEquals("kg", text(main, R.id.weitht_per_tv));
    }
}
