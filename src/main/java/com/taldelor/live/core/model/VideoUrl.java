/*
 * One quality's play URL, null when the answer lacks it.
 */
package com.taldelor.live.core.model;

public class VideoUrl {
    private String playUrl;

    public String getPlayUrl() {
        return playUrl;
    }
}
