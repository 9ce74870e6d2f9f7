/*
 * Pushed message built by Gson from the notify's data once its class is registered in
 * PacketFactory; fields that are absent read as null.
 */
package com.taldelor.live.core.socketIO.packet;

/**
 * Notify 2002: a message from another user.
 */
public class ReceiveMsgNotify extends BaseSocketNotify {
    private String sendId;
    private String sendName;
    private String extra;

    public String getSendId() {
        return sendId;
    }

    public String getSendName() {
        return sendName;
    }

    public String getExtra() {
        return extra;
    }
}
