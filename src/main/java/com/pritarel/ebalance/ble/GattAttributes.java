/*
 * Maps the scale's GATT UUID strings to readable names and answers a caller-given default for any
 * UUID it does not know. The static block fills the map once, and nothing changes it afterwards.
 */
package com.pritarel.ebalance.ble;

import java.util.HashMap;

/**
 * Names of the scale's GATT services and characteristics.
 */
public final class GattAttributes {

    /**
     * The standard Bluetooth descriptor UUID that BluetoothLeService writes to turn notifications
     * on and off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final HashMap<String, String> attributes = new HashMap<String, String>();

    static {
        attributes.put("0000ffe0-0000-1000-8000-00805f9b34fb", "Scale Notify Service");
        attributes.put("0000fff0-0000-1000-8000-00805f9b34fb", "Scale Command Service");
        attributes.put("0000ffe1-0000-1000-8000-00805f9b34fb", "Weight Data");
        attributes.put("0000ffe3-0000-1000-8000-00805f9b34fb", "Scale Status");
        attributes.put("0000fff1-0000-1000-8000-00805f9b34fb", "Scale Write");
        attributes.put("0000fff3-0000-1000-8000-00805f9b34fb", "Scale Command");
        attributes.put("0000fff4-0000-1000-8000-00805f9b34fb", "Battery Level");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    private GattAttributes() {
    }

    public static String lookup(String uuid, String defaultName) {
        // Matching is by exact string, so the UUID must be in the lower-case form UUID.toString
        // gives; an upper-case form falls back to defaultName.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
