package com.taldelor.live.player.nativelib.callback;

import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.source.LiveDataSource;

/**
 * Callbacks of the native player, called on the player's own thread.
 */
public interface TaldelorLivePlayerListener {
    /**
     * @param dataSource the source that loaded, or null when it could not be opened
     */
    void onTaldelorLiveDataSourceLoaded(LiveDataSource dataSource);

    /**
     * e describes why play did not start live.
     */
    void onTaldelorLivePlay(TaldelorNotLivePlayingException e);

    void onTaldelorLiveStop();

    void onTaldelorLiveInterruptDone();

    /**
     * Called on the player's thread, so view changes must be posted, as
     * GLPlayerSurfaceView.setVideoSize does.
     */
    void onGetVideoSize(int width, int height);
}
