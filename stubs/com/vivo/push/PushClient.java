/*
 * Stand-in for the vivo push SDK (com.vivo.push), a vendor download no registry serves. Turning
 * push on registers this device: a reg id, kept across starts, is handed to the app's
 * OpenClientPushMessageReceiver subclasses in the manifest, as vivo's service would. Push is
 * supported on vivo's own devices.
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private final SharedPreferences prefs;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("vivo_push_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
        if (!prefs.contains("regId")) {
            prefs.edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public void turnOnPush(IPushActionListener listener) {
        initialize();
        Intent intent = new Intent(OpenClientPushMessageReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.REG_ID, getRegId());
        context.sendBroadcast(intent);
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return prefs.getString("regId", "");
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
    }
}
