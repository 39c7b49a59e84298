/*
 * Window tweaks for the status bar. One makes the bar translucent with a standard flag. The other
 * sets dark status-bar icons through a vendor-specific private field that it reads by reflection,
 * and does nothing where that field is absent.
 */
package com.belranor.slice.utils;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class UiUtils {

    public static void translucentStatusBars(Activity activity) {
        // With this flag set, the layout draws under the status bar.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Asks for dark status-bar icons through the Flyme window flag. Where the system has no such
     * flag, nothing changes.
     */
    public static void flymeSetStatusBarLightMode(Activity activity) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // Both fields are looked up by name on the platform class, so on most systems this
            // throws NoSuchFieldException and control goes to the catch.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // ORs the flag bit into the vendor flags of the window's own attributes; the static
            // flag field is read with a null instance.
            meizuFlags.setInt(lp, meizuFlags.getInt(lp) | darkFlag.getInt(null));
            // Changes to the attributes object take effect only once it is set back on the window.
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            // Any failure is only logged at debug level, so the caller never sees an exception.
            LogUtil.d("UiUtils", "no Flyme status bar: " + e);
        }
    }
}
