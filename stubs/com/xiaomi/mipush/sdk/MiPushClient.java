/* Stand-in for Xiaomi's MiPush client (com.xiaomi.mipush.sdk), a vendor download: the reg id it keeps. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getRegId(Context context) {
        return context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE).getString("regId", null);
    }
}
