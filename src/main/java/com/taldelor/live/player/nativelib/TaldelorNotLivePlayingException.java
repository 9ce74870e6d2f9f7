/*
 * A checked exception that carries only a message; the player listener's play callback receives
 * it.
 */
package com.taldelor.live.player.nativelib;

public class TaldelorNotLivePlayingException extends Exception {
    public TaldelorNotLivePlayingException(String message) {
        super(message);
    }
}
