/*
 * Builds room-scoped paths under /room/{encoded id} and sends them through GLConfig.request, so
 * every callback arrives on the main looper. auth keeps the granted token in this session. The
 * video URL and live context calls hand the parsed answer, or null, straight to the caller.
 */
package com.taldelor.live.core;

import android.text.TextUtils;

import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.VideoQualityUrl;

/**
 * A viewer's session in one room: its sign-in and what the room serves.
 */
public class GLRoomSession {
    private final String roomId;
    /**
     * Set on the main looper by auth and read from any thread; a failed auth keeps the earlier
     * token.
     */
    private volatile AuthToken authToken;

    public interface Callback {
        void onFinish(int code, Object obj);
    }

    public GLRoomSession(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isValid() {
        // A null id and an empty id are both invalid.
        return !TextUtils.isEmpty(roomId);
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public void auth(final Callback callback) {
        GLConfig.request("POST", path("/auth"), null, AuthToken.class, new Callback() {
            @Override
            public void onFinish(int code, Object obj) {
                if (obj != null) {
                    authToken = (AuthToken) obj;
                }
                // The callback is required, and it runs after every attempt, with null on failure.
                callback.onFinish(code, obj);
            }
        });
    }

    public void getVideoUrl(boolean autoSwitch, Callback callback) {
        GLConfig.request("GET", path("/video-url?switch=" + autoSwitch), null, VideoQualityUrl.class, callback);
    }

    public void getLiveContext(Callback callback) {
        GLConfig.request("GET", path("/live"), null, LiveContext.class, callback);
    }

    private String path(String endpoint) {
        // Example: room "a b" with "/live" gives "/room/a+b/live".
        return "/room/" + GLConfig.encode(roomId) + endpoint;
    }
}
