/*
 * A Robolectric base for the live tests. Before each test it starts a PlatformServer and points
 * GLConfig at its HTTP address, and after each test it stops that server. GLConfig delivers
 * answers on the main looper, which Robolectric runs only when told to, so waitFor moves that
 * looper ahead in small steps while it polls a condition. Helpers build a signed-in room session,
 * read server paths directly, start an anchor that publishes to a room, and record what the
 * listeners hear.
 */
package com.taldelor.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.player.GLPlayer;
import com.taldelor.live.player.GLRoomPlayer;
import com.taldelor.live.publisher.GLPublisher;
import com.taldelor.live.publisher.GLVideoView;
import com.taldelor.live.publisher.config.PublishConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.PlatformServer;

/**
 * Each test gets its own stand-in platform server, and GLConfig points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestBase {
    /**
     * A fresh server for each test.
     */
    protected PlatformServer server;
    /** What the listeners heard, in order, but for status updates, which are counted. */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Incremented by both the player and the publisher status callbacks.
     */
    protected final AtomicInteger statusUpdates = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = PlatformServer.start();
        // init also clears any token left by the previous test, and only calls queued after this
        // line reach the new address.
        GLConfig.init(server.getHttpAddress());
    }

    @After
    public void stopServer() {
        // Runs after each test, whether it passed or failed.
        server.stop();
    }

    /**
     * Runs the main looper, its clock in step with real time, until the condition holds, for at
     * most forty seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline: the loop ends when the condition holds or the time runs out.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Moves the paused main looper's clock 10 ms ahead and runs whatever is due, such as
            // GLConfig callbacks and posted view work; the 10 ms sleep keeps that clock roughly
            // level with the real time the HTTP thread uses.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last check, so a condition met right at the deadline still passes and a timeout fails
        // as an assertion.
        assertTrue(condition.getAsBoolean());
    }

    protected void waitForEvent(String event) {
        // Needs an exact entry such as "connected"; entries are never removed, so one left over
        // from earlier in the test also counts.
        waitFor(() -> events.contains(event));
    }

    public static GLRoomSession signedIn(String room) {
        GLRoomSession session = new GLRoomSession(room);
        // The auth result is ignored; waiting for the stored token both waits for the callback and
        // fails the test when auth never succeeds.
        session.auth((code, obj) -> { });
        waitFor(() -> session.getAuthToken() != null);
        return session;
    }

    protected String get(String path) {
        // Reads the server on the test thread, without GLConfig or the looper; an I/O error, such
        // as the one openStream throws for a missing page, becomes unchecked.
        try (InputStream in = new URL(server.getHttpAddress() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An anchor uploading the stand-in stream to the relay as room, once it is live. */
    protected GLVideoView anchor(String room) {
        GLVideoView camera = new GLVideoView(RuntimeEnvironment.getApplication());
        // Publishes to the server address plus /live/{room} at 360x640, 15 fps and 500 * 1024 bits
        // per second.
        camera.startRecording(new PublishConfig(server.getHttpAddress() + "/live/" + room, 360, 640, 15,
                500 * 1024, true, false, true, false, true, 0));
        // Each poll is a direct GET through get(), and waitFor keeps the main looper running
        // between polls.
        waitFor(() -> get("/room/" + room + "/live").contains("1"));
        return camera;
    }

    /** Writes down what the player and publisher listeners hear. */
    public class Recorder implements GLRoomPlayer.Listener, GLPublisher.Listener {
        @Override
        public void onPlayerConnected(GLPlayer player) {
            // The player and publisher connection callbacks write the same words, so an entry
            // alone does not tell which side it came from.
            events.add("connected");
        }

        @Override
        public void onPlayerReconnecting(GLPlayer player) {
            events.add("reconnecting");
        }

        @Override
        public void onPlayerDisconnected(GLPlayer player) {
            events.add("disconnected");
        }

        @Override
        public void onPlayerError(GLPlayer player, int err) {
            events.add("error " + err);
        }

        @Override
        public void onPlayerStatusUpdate(GLPlayer player) {
            statusUpdates.incrementAndGet();
        }

        @Override
        public void onPConnectEventInviteCallback(GLPlayer player, String anchorId, String anchorName) {
            // The entry is "invite" followed by the anchor id and name, separated by spaces.
            events.add("invite " + anchorId + " " + anchorName);
        }

        @Override
        public void onPConnectSentAcceptEventCallback(int result) {
            events.add("accept " + result);
        }

        @Override
        public void onPConnectEventEndCallback() {
            events.add("end");
        }

        @Override
        public void onLiveStateChanged(GLRoomPlayer roomPlayer, GLRoomPlayer.LiveState liveState) {
            // The entry is "live " followed by the state's string form.
            events.add("live " + liveState);
        }

        @Override
        public void onPublisherReconnecting(GLPublisher publisher) {
            events.add("reconnecting");
        }

        @Override
        public void onPublisherConnected(GLPublisher publisher) {
            events.add("connected");
        }

        @Override
        public void onPublisherDisconnected(GLPublisher publisher) {
            events.add("disconnected");
        }

        @Override
        public void onPublisherError(GLPublisher publisher, int error) {
            events.add("error " + error);
        }

        @Override
        public void onPublisherStatusUpdate(GLPublisher publisher) {
            statusUpdates.incrementAndGet();
        }

        @Override
        public void onPublisherLowPerformance(GLPublisher publisher, boolean both) {
            // The both flag is not recorded; every call adds the same entry.
            events.add("low performance");
        }

        @Override
        public void onRecorderVideoMergeCompleted(GLPublisher publisher) {
            events.add("merged");
        }
    }
}
