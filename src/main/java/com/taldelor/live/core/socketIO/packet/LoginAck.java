/*
 * Answer to LoginReq; account is null when the ack data lacks it.
 */
package com.taldelor.live.core.socketIO.packet;

public class LoginAck {
    private String account;

    public String getAccount() {
        return account;
    }
}
