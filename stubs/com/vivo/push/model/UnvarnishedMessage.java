/* Stand-in for vivo's transparent message (see com/vivo/push/PushClient.java). */
package com.vivo.push.model;

public class UnvarnishedMessage {
    private final String message;

    public UnvarnishedMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
