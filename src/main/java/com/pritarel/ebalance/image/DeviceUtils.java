/*
 * Reports whether shared external storage is mounted for reading and writing.
 */
package com.pritarel.ebalance.image;

import android.os.Environment;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
