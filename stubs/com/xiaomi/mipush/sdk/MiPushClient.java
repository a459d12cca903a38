/*
 * Stand-in for Xiaomi's MiPush client (com.xiaomi.mipush.sdk), a vendor download. On a Xiaomi
 * device the Getui stand-in's initialising registers the Xiaomi channel, as Getui's vendor channel
 * does; the reg id that registration made is kept across starts.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE);
    }

    /** Registers this device with the Xiaomi channel once; later starts keep the same reg id. */
    public static void register(Context context) {
        if (!prefs(context).contains("regId")) {
            prefs(context).edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }
}
