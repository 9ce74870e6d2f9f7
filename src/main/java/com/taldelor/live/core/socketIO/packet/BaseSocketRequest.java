package com.taldelor.live.core.socketIO.packet;

/**
 * A request to the socket server: its fields are sent as the packet's data.
 */
public abstract class BaseSocketRequest {
    /**
     * Sent as the packet's cmd, beside the subclass's fields as data.
     */
    public abstract int getCmd();

    /**
     * The class that the ack's data is read into.
     */
    public abstract Class<?> getAnswerClass();
}
