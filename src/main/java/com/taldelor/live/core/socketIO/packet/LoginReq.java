/*
 * Login request sent as command 1001; the public token field is its only data, and the ack is read
 * as a LoginAck.
 */
package com.taldelor.live.core.socketIO.packet;

public class LoginReq extends BaseSocketRequest {
    public String token;

    @Override
    public int getCmd() {
        return 1001;
    }

    @Override
    public Class<?> getAnswerClass() {
        return LoginAck.class;
    }
}
