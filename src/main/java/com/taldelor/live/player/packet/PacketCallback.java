/*
 * Single-method callback that hands over one typed result.
 */
package com.taldelor.live.player.packet;

public interface PacketCallback<T> {
    void onResult(T result);
}
