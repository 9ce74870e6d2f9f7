package com.taldelor.live.player.nativelib.source;

/**
 * A data source of the native player, named by its URL.
 */
public class LiveDataSource {
    /**
     * Fixed at construction; with no equals, two sources for one URL are not equal.
     */
    private final String url;

    public LiveDataSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
