/*
 * Answer to LiveStateRequest; state is 0 when the ack data lacks it.
 */
package com.taldelor.live.player.packet;

public class LiveStateResponse {
    private int state;

    public int getState() {
        return state;
    }
}
