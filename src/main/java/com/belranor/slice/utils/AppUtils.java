/*
 * Static helpers for the screens. One picks amplifier devices by the start of their Bluetooth
 * name, one formats bytes for logging by handing off to ByteUtils, and one sends the task to the
 * background.
 */
package com.belranor.slice.utils;

import android.app.Activity;

public class AppUtils {

    /**
     * True for a Bluetooth name that starts with one of the amplifier's base names.
     */
    public static boolean isMatchDevice(String name) {
        // A null name, such as that of a device that has not reported one, gives false instead of
        // a NullPointerException.
        return name != null && (name.startsWith(Common.DSP_BASE_NAME1) || name.startsWith(Common.DSP_BASE_NAME2));
    }

    public static String getHexString(byte[] value) {
        return ByteUtils.getHexString(value);
    }

    /**
     * Sends the app to the background without finishing it.
     */
    public static void hideFromForeground(Activity activity) {
        // With true the task moves back even when this activity is not its root, and nothing is
        // finished.
        activity.moveTaskToBack(true);
    }
}
