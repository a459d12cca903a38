/* Stand-in for vivo's push receiver (see PushClient.java): turns vivo's broadcasts into callbacks. */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String REG_ID = "vivo.regId";
    public static final String CLICKED_CONTENT = "vivo.clicked.content";
    public static final String CLICKED_SKIP = "vivo.clicked.skipContent";
    public static final String MESSAGE = "vivo.message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(REG_ID)) onReceiveRegId(context, intent.getStringExtra(REG_ID));
        if (intent.hasExtra(CLICKED_CONTENT)) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(
                    intent.getStringExtra(CLICKED_CONTENT), intent.getStringExtra(CLICKED_SKIP)));
        }
        if (intent.hasExtra(MESSAGE)) onTransmissionMessage(context, new UnvarnishedMessage(intent.getStringExtra(MESSAGE)));
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
