/*
 * Live state query sent as command 3001 with an empty data object, since it has no fields; the ack
 * is read as a LiveStateResponse.
 */
package com.taldelor.live.player.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketRequest;

public class LiveStateRequest extends BaseSocketRequest {
    @Override
    public int getCmd() {
        return 3001;
    }

    @Override
    public Class<?> getAnswerClass() {
        return LiveStateResponse.class;
    }
}
