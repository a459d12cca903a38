/*
 * Stand-in for OPPO's HeyTap push manager (com.heytap.msp.push), a vendor download: push is
 * supported only on OPPO-family devices, where initialising gives this device a register id.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class HeytapPushManager {
    private static String registerId;
    private static boolean permissionRequested;

    public static void init(Context context, boolean debug) {
        if (isSupportPush(context) && registerId == null) registerId = UUID.randomUUID().toString();
    }

    public static boolean isSupportPush(Context context) {
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        return brand.equals("oppo") || brand.equals("oneplus") || brand.equals("realme");
    }

    public static String getRegisterID() {
        return registerId;
    }

    public static void requestNotificationPermission() {
        permissionRequested = true;
    }
}
