/*
 * Exercises GLPlayer against the test server. The cases cover playback behind a licence check on
 * the room session, and the error-then-reconnect sequence when the stream is missing or stops.
 * They also cover reporting to the statistic endpoint, and the surface view that hands its surface
 * to the player and sizes itself to the video. Most cases start an anchor through the base class
 * and wait on the events list that the Recorder listener fills.
 */
package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;

import com.taldelor.live.LiveTestBase;
import com.taldelor.live.publisher.GLVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class GLPlayerTest extends LiveTestBase {
    @Test
    public void playsUrlBehindLicenceCheck() {
        GLVideoView camera = anchor("r1");
        // With an empty URL, a signed-in player still logs in (getAccount becomes non-null), but
        // it must produce no playback events at all.
        GLPlayer player = new GLPlayer("");
        GLPlayerSurfaceView view = new GLPlayerSurfaceView(RuntimeEnvironment.getApplication());
        player.setSurfaceView(view);
        player.setListener(new Recorder());
        player.setRoomSession(signedIn("r1"));
        player._play();
        waitFor(() -> player.getAccount() != null);
        assertEquals(List.of(), events);
        player.stop();
        // The same player is stopped and reused with a real stream URL; no new GLPlayer is needed.
        player.setUrl("rtmp://push.example/live/r1");
        player._play();
        waitForEvent("connected");
        waitFor(() -> statusUpdates.get() > 0 && player.getBps() > 0);
        // A width of 405 is 720 × 9 / 16, which is what a 9:16 video gets when fitted into a 720 ×
        // 720 box. The wait ends once the view has taken the stream's size.
        waitFor(() -> measure(view, 720, 720) == 405);
        camera.stopRecording();
        player.release();
    }

    @Test
    public void playIsRefusedByLicenceCheck() {
        GLPlayer player = new GLPlayer("rtmp://push.example/live/r1");
        player.setListener(new Recorder());
        // No room session is set; play is expected to report error 401 and never connect.
        player.play();
        waitForEvent("error 401");
    }

    @Test
    public void reconnectsWhenUrlFailsAndWhenStreamStops() {
        GLPlayer player = new GLPlayer(server.getHttpAddress() + "/live/r2");
        player.setListener(new Recorder());
        player.setRoomSession(signedIn("r2"));
        // Nothing is uploaded to r2 yet, so the server has no stream under that name and the first
        // attempt ends in error -102.
        player._play();
        waitForEvent("error -102");
        // Once the anchor is live, the player's own retry connects; the test makes no further
        // call.
        GLVideoView camera = anchor("r2");
        waitForEvent("reconnecting");
        waitForEvent("connected");
        events.clear();
        camera.stopRecording();
        waitForEvent("reconnecting");
        // After the upload stops, error -102 is again the first event, ahead of reconnecting.
        assertEquals("error -102", events.get(0));
        player.release();
    }

    @Test
    public void logsInToStatisticServerAndReports() {
        GLVideoView camera = anchor("r3");
        GLPlayer player = new GLPlayer(server.getHttpAddress() + "/live/r3");
        player.setRoomSession(signedIn("r3"));
        player._play();
        waitFor(() -> player.getAccount() != null);
        GLPlayer withoutSession = new GLPlayer(server.getHttpAddress() + "/live/r3");
        // A player without a room session still opens its socket, which shows as mSocket being
        // set.
        withoutSession._play();
        waitFor(() -> withoutSession.mSocket != null);
        withoutSession.release();
        waitFor(() -> get("/stat").contains("\"loadTime\""));
        // The report is found by its content: 480 must appear under avgBps.
        player.mStatisticManager.sendPlayerStatistic(480, 20, 3, 60000);
        waitFor(() -> get("/stat").contains("\"avgBps\":480"));
        camera.stopRecording();
        player.release();
    }

    @Test
    public void surfaceViewHandsItsSurfaceToPlayerAndKeepsAspectRatio() {
        List<String> calls = new ArrayList<>();
        // The overrides record attach and detach calls instead of running GLPlayer's own versions.
        GLPlayer player = new GLPlayer(null) {
            @Override
            protected void attachSurface(android.view.Surface surface) {
                calls.add("attach");
            }

            @Override
            protected void detachSurface() {
                calls.add("detach");
            }
        };
        GLPlayerSurfaceView view = new GLPlayerSurfaceView(RuntimeEnvironment.getApplication());
        player.setSurfaceView(view);
        // Robolectric's fake holder keeps the callbacks that were registered on it. Calling them
        // by hand acts out a surface being created and then destroyed.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceDestroyed(view.getHolder());
        }
        assertEquals(List.of("attach", "detach"), calls);
        // A 640 × 360 video in an exact 720 × 720 box keeps width 720, and its height becomes 720
        // × 360 / 640 = 405.
        player.onGetVideoSize(640, 360);
        assertEquals(720, measure(view, 720, 720));
        assertEquals(405, view.getMeasuredHeight());
    }

    private static int measure(View view, int width, int height) {
        // Both sides are EXACTLY, so any size other than 720 comes from the view's own measuring.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth();
    }
}
