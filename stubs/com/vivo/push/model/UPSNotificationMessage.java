/* Stand-in for vivo's notification message (see com/vivo/push/PushClient.java). */
package com.vivo.push.model;

/**
 * vivo's class also carries title, message id and params.
 */
public class UPSNotificationMessage {
    private final String content;
    private final String skipContent;

    public UPSNotificationMessage(String content, String skipContent) {
        this.content = content;
        this.skipContent = skipContent;
    }

    public String getContent() {
        return content;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
