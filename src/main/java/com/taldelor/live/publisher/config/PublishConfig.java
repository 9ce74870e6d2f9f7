/*
 * Settings of one publish, fixed at construction: target URL, frame size, frame rate, bitrate in
 * bits per second, flags for audio, x264, rotation, fdk-aac and portrait, and an orientation
 * value. The constructor takes eleven arguments by position, five of them booleans in a row after
 * the bitrate, so match each call against the parameter order. Example: the test anchor passes
 * audio true, x264 false, rotate true, fdkAac false, portrait true and orientation 0.
 */
package com.taldelor.live.publisher.config;

/**
 * What one publish asks of the encoder.
 */
public class PublishConfig {
    private final String url;
    private final int width;
    private final int height;
    private final int fps;
    /**
     * bits per second
     */
    private final int bitrate;
    private final boolean audio;
    private final boolean x264;
    private final boolean rotate;
    private final boolean fdkAac;
    private final boolean portrait;
    private final int orientation;

    public PublishConfig(String url, int width, int height, int fps, int bitrate, boolean audio, boolean x264,
                         boolean rotate, boolean fdkAac, boolean portrait, int orientation) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.audio = audio;
        this.x264 = x264;
        this.rotate = rotate;
        this.fdkAac = fdkAac;
        this.portrait = portrait;
        this.orientation = orientation;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean isAudio() {
        return audio;
    }
}
