/*
 * Mutable holder for one integer code, 0 until it is set.
 */
package com.taldelor.live.player.packet;

public class AckResult {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
