/*
 * Stand-in for Huawei's HMS push service (com.huawei.hms.push), which no registry here serves:
 * HMS Core starts the app's subclass with a token or a message, and it calls back.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public static final String TOKEN = "hms.token";
    public static final String MESSAGE = "hms.message";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(TOKEN)) onNewToken(intent.getStringExtra(TOKEN));
        if (intent != null && intent.hasExtra(MESSAGE)) onMessageReceived(new RemoteMessage(intent.getStringExtra(MESSAGE)));
        return START_NOT_STICKY;
    }

    public void onDeletedMessages() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onNewToken(String token) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onTokenError(Exception exception) {
    }
}
