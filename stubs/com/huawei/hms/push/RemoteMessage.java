/* Stand-in for an HMS push message (see HmsMessageService.java). */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RemoteMessage(" + data + ")";
    }
}
