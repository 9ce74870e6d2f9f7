/*
 * Runs a viewer and an anchor in one JVM against the test server. The room player joins room
 * "demo" and prints every listener callback. A GLVideoView then uploads to the server's /live/demo
 * path for about ten seconds, and the test waits for the player to report STOPPED. Android would
 * normally run the main looper; here runMainLooper turns it, and callbacks print only while that
 * loop runs. The stopped flag is the only state shared between the listener and the waiting loop.
 */
package com.taldelor.live.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.player.GLPlayer;
import com.taldelor.live.player.GLRoomPlayer;
import com.taldelor.live.publisher.GLVideoView;
import com.taldelor.live.publisher.config.PublishConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.PlatformServer;

/**
 * The README's example: a viewer watches room "demo" while its anchor goes live for a few seconds,
 * all against the stand-in platform server. Run it with: mvn -B -q test -Dtest=LiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    /**
     * Written by onLiveStateChanged and read by the wait loop in watchRoom. It is volatile so the
     * loop still sees the write if the callback runs on another thread.
     */
    private volatile boolean stopped;

    @Test
    public void watchRoom() throws Exception {
        PlatformServer server = PlatformServer.start();
        GLConfig.init(server.getHttpAddress());

        GLRoomPlayer player = new GLRoomPlayer(new GLRoomSession("demo"));
        player.setVideoQualityCallback(qualities -> System.out.println("qualities " + qualities));
        player.setListener(new GLRoomPlayer.Listener() {
            @Override
            public void onPlayerConnected(GLPlayer player) {
                System.out.println("connected to " + player.getUrl());
            }

            @Override
            public void onPlayerReconnecting(GLPlayer player) {
                System.out.println("reconnecting");
            }

            @Override
            public void onPlayerDisconnected(GLPlayer player) {
                System.out.println("disconnected");
            }

            @Override
            public void onPlayerError(GLPlayer player, int err) {
                System.out.println("error " + err);
            }

            @Override
            public void onPlayerStatusUpdate(GLPlayer player) {
                System.out.println("status: " + player.getBps() + " kbps, delay " + player.getDelay() + " ms");
            }

            @Override
            public void onPConnectEventInviteCallback(GLPlayer player, String anchorId, String anchorName) {
                System.out.println("invited by " + anchorName);
            }

            @Override
            public void onPConnectSentAcceptEventCallback(int result) {
                System.out.println("accept sent: " + result);
            }

            @Override
            public void onPConnectEventEndCallback() {
                System.out.println("co-host ended");
            }

            @Override
            public void onLiveStateChanged(GLRoomPlayer roomPlayer, GLRoomPlayer.LiveState liveState) {
                System.out.println("live state " + liveState);
                // Set on every change, so a later state other than STOPPED clears it again; the
                // loop below ends early only while the latest state is STOPPED.
                stopped = liveState == GLRoomPlayer.LiveState.STOPPED;
            }
        });
        player.play();

        // the anchor: ten seconds of the stand-in stream uploaded to the relay as "demo"
        GLVideoView camera = new GLVideoView(RuntimeEnvironment.getApplication());
        // The upload path ends in the same room name the player was built with; that shared name
        // is what ties the anchor to the viewer.
        camera.startRecording(new PublishConfig(server.getHttpAddress() + "/live/demo", 360, 640, 15, 512000,
                true, false, true, false, true, 0));
        // Keeps the camera recording for about ten seconds of wall-clock time while queued
        // main-thread work keeps running.
        runMainLooper(10000);
        camera.stopRecording();
        // Waits at most 100 × 100 ms, about ten seconds, for STOPPED. Nothing is asserted, so the
        // example finishes even if that state never comes.
        for (int i = 0; i < 100 && !stopped; i++) {
            runMainLooper(100);
        }

        player.release();
        server.stop();
    }

    /** The host's part: Android runs the main looper; here it runs in step with the clock. */
    private static void runMainLooper(long ms) throws InterruptedException {
        // Each pass moves Robolectric's main-looper clock ahead 10 ms, runs whatever has fallen
        // due, then sleeps 10 ms. Looper time and wall time therefore advance together, and work
        // posted from other threads runs within one step.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
