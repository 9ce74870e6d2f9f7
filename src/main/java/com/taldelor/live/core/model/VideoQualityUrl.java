/*
 * Play URLs per quality, read by Gson from the room's video-url answer; any quality the server
 * leaves out stays null, so check each one before use.
 */
package com.taldelor.live.core.model;

public class VideoQualityUrl {
    private int cdnCount;
    private VideoUrl original;
    private VideoUrl high;
    private VideoUrl medium;
    private VideoUrl low;

    public int getCdnCount() {
        return cdnCount;
    }

    public VideoUrl getOriginal() {
        return original;
    }

    public VideoUrl getHigh() {
        return high;
    }

    public VideoUrl getMedium() {
        return medium;
    }

    public VideoUrl getLow() {
        return low;
    }
}
