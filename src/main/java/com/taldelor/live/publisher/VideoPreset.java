/*
 * Publish presets of width, height, frame rate and bitrate. The bitrate here is in kbps while
 * PublishConfig takes bits per second, so it has to be scaled first, as the test base does when it
 * passes 500 * 1024 for the 360x640 preset.
 */
package com.taldelor.live.publisher;

public enum VideoPreset {
    VideoPreset360x640(360, 640, 15, 500),
    VideoPreset720x1280(720, 1280, 20, 1200);

    private final int videoWidth;
    private final int videoHeight;
    private final int fps;
    /**
     * kbps
     */
    private final int bps;

    VideoPreset(int videoWidth, int videoHeight, int fps, int bps) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.fps = fps;
        this.bps = bps;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getFps() {
        return fps;
    }

    public int getBps() {
        return bps;
    }
}
