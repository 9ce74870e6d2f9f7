/*
 * A SurfaceView that hands its surface to the GLPlayer when the surface is created and takes it
 * back when it is destroyed. It sizes itself to the largest box inside the measure specs that
 * keeps the reported video's width-to-height ratio. setVideoSize stores the size and schedules a
 * relayout on the UI thread, and onMeasure fits to that size; until a size arrives it measures
 * like a plain view. Call setLivePlayer before the surface is created, or the first surface is not
 * handed over.
 */
package com.taldelor.live.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view a GLPlayer renders into: it hands its surface to the player and keeps the video's
 * aspect ratio.
 */
public class GLPlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private GLPlayer livePlayer;
    /**
     * Stays 0 until the player reports a size, and a zero in either dimension turns off ratio
     * fitting.
     */
    private int videoWidth;
    private int videoHeight;

    public GLPlayerSurfaceView(Context context) {
        this(context, null);
    }

    public GLPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setLivePlayer(GLPlayer player) {
        livePlayer = player;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // the player reports the size from its own thread
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the two ratios without division. Example: video 1280x720
            // in 1080x1920 gives 1280*1920 > 1080*720, so height becomes 1080*720/1280 = 607 after
            // integer division.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                // Otherwise the height is kept and the width shrinks. Example: video 720x1280 in
                // 1080x1080 gives width 1080*720/1280 = 607.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (livePlayer != null) {
            livePlayer.attachSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (livePlayer != null) {
            // The surface must not be used once this callback returns, so the player lets go of it
            // here.
            livePlayer.detachSurface();
        }
    }
}
