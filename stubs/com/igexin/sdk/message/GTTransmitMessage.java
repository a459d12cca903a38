/* Stand-in for Getui's transmitted message (see com/igexin/sdk/PushManager.kt); the payload may be null, as the SDK's may. */
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTPushMessage {
    private final byte[] payload;
    private final String payloadId;

    public GTTransmitMessage(byte[] payload, String taskId, String messageId, String payloadId) {
        super(taskId, messageId);
        this.payload = payload;
        this.payloadId = payloadId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPayloadId() {
        return payloadId;
    }
}
