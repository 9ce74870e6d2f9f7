package com.taldelor.live.core.utils;

import com.google.gson.JsonObject;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;

/**
 * Asks the platform's scheduler for the node that serves a stream URL.
 */
public class NGBManager {
    /**
     * Built eagerly, so getInstance never returns null.
     */
    private static final NGBManager instance = new NGBManager();

    public interface OnGetCDNUrlListener {
        void onGetCDNUrl(String cdnUrl);
    }

    public static NGBManager getInstance() {
        return instance;
    }

    /**
     * Hands the listener the node's URL, or the given URL when the lookup fails.
     */
    public void getCDNUrl(final String url, final OnGetCDNUrlListener listener) {
        String path = "/cdn?url=" + GLConfig.encode(url);
        GLConfig.request("GET", path, null, JsonObject.class, new GLRoomSession.Callback() {
            @Override
            public void onFinish(int code, Object obj) {
                JsonObject answer = (JsonObject) obj;
                // A failed call, a non-200 answer or one without "url" all fall back to the given
                // url, so the listener is called exactly once.
                if (answer != null && answer.has("url")) {
                    listener.onGetCDNUrl(answer.get("url").getAsString());
                } else {
                    listener.onGetCDNUrl(url);
                }
            }
        });
    }
}
