/*
 * Tests the room-level player, built from a room session rather than a URL. It waits while the
 * room is not live and follows the anchor going live and stopping. It also offers video qualities,
 * changes quality and line, and falls back when a URL fails or never answers. The last case routes
 * co-host invitation events between a second signed-in GLPlayer and the room player through the
 * socket server. Every player comes from roomPlayer, so all listener events land in the shared
 * events list.
 */
package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.LiveTestBase;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.taldelor.live.publisher.GLVideoView;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GLRoomPlayerTest extends LiveTestBase {
    private GLRoomPlayer roomPlayer(String room) {
        GLRoomPlayer player = new GLRoomPlayer(new GLRoomSession(room));
        player.setListener(new Recorder());
        return player;
    }

    @Test
    public void playsRoomAsTheAnchorGoesLiveAndStops() {
        GLRoomPlayer player = roomPlayer("r5");
        List<List<VideoQuality>> offered = new CopyOnWriteArrayList<>();
        // Copies each offered list, so a later change to the list the player passed in cannot
        // alter what was recorded.
        player.setVideoQualityCallback(qualities -> offered.add(new ArrayList<>(qualities)));
        assertTrue(player.play());
        // Before the anchor uploads, the room is not live, and the player reports error -104 yet
        // keeps going; it connects later without another play call.
        waitForEvent("error -104");
        GLVideoView camera = anchor("r5");
        waitForEvent("live STARTING");
        waitForEvent("connected");
        // The first offer must list Original before Low.
        assertEquals(List.of(VideoQuality.Original, VideoQuality.Low), offered.get(0));
        waitFor(() -> player.getBps() > 0);
        camera.stopRecording();
        waitForEvent("live STOPPED");
        assertEquals(GLRoomPlayer.LiveState.STOPPED, player.getLiveState());
        player.release();
    }

    @Test
    public void sessionWithoutRoomIsRefused() {
        // A session with no room makes play return false at once and report error 401.
        assertFalse(roomPlayer(null).play());
        waitForEvent("error 401");
    }

    @Test
    public void changesQualityAndLineAndSwitchesLineWhenConnectFailsOrTimesOut() throws Exception {
        GLVideoView camera = anchor("r6");
        GLRoomPlayer player = roomPlayer("r6");
        player.play();
        waitForEvent("connected");
        assertEquals(VideoQuality.Original, player.getVideoQuality());
        String line = player.getUrl();
        events.clear();
        // A quality change brings a fresh connected event, so events was cleared just before it.
        player.setVideoQuality(VideoQuality.Low);
        waitForEvent("connected");
        assertEquals(VideoQuality.Low, player.getVideoQuality());
        events.clear();
        // switchToNextPlayUrl returns true, and getUrl afterwards must differ from the line used
        // before.
        assertTrue(player.switchToNextPlayUrl());
        waitForEvent("connected");
        assertNotEquals(line, player.getUrl());
        // The socket is bound with backlog 1 but never accepted, so a connection can open yet no
        // answer ever comes back.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            events.clear();
            // Setting playUrl and calling startPlayer directly makes the player try exactly this
            // URL.
            player.playUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/never";
            player.startPlayer();
            // Ten seconds of looper time pass at once with almost no wall time. The error and
            // reconnect must both have arrived by then, so the give-up is timed on the looper
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(List.of("error -102", "reconnecting"), events);
        }
        waitForEvent("connected");
        events.clear();
        player.stopPlayer();
        // /live/none is never live on the server, so this URL gets 404 at once. The expected
        // sequence is error, reconnecting, then connected on another URL.
        player.playUrl = server.getHttpAddress() + "/live/none";
        player.startPlayer();
        waitForEvent("connected");
        assertEquals(List.of("error -102", "reconnecting", "connected"), events);
        camera.stopRecording();
        player.release();
    }

    @Test
    public void coHostEventsTravelBetweenInviterAndViewer() {
        GLRoomPlayer player = roomPlayer("r7");
        player.play();
        waitFor(() -> player.getAccount() != null);
        List<String> inviterHeard = new CopyOnWriteArrayList<>();
        GLPlayer inviter = new GLPlayer(null) {
            @Override
            public void onReceiveNotifyInternal(SocketIOClient client, BaseSocketNotify notify) {
                inviterHeard.add(((ReceiveMsgNotify) notify).getExtra());
            }
        };
        inviter.setRoomSession(signedIn("r7"));
        inviter._play();
        waitFor(() -> inviter.getAccount() != null);
        // The server fills both sender id and sender name with the account name, so the invite
        // event shows the inviter's account twice.
        String invite = "invite " + inviter.getAccount() + " " + inviter.getAccount();

        // Sending event 101 makes the player report an invitation.
        send(inviter, player.getAccount(), 101);
        waitForEvent(invite);
        player.acceptInvitation();
        waitForEvent("accept 200");
        send(inviter, player.getAccount(), 104);
        waitForEvent("end");
        player.denyInvitation();
        events.clear();
        send(inviter, player.getAccount(), 101);
        waitForEvent(invite);
        player.endPeerConnection();
        waitFor(() -> inviterHeard.size() == 3);
        // Accept, deny and end each send a message back to the inviter, arriving in that order as
        // events 102, 103 and 104.
        assertEquals(List.of("{\"event\":102}", "{\"event\":103}", "{\"event\":104}"), inviterHeard);

        send(inviter, player.getAccount(), 101);
        // Counting from the last clear, the invitation at 410 is the first event, so two events
        // means this new invitation has arrived.
        waitFor(() -> events.size() == 2);
        inviter.release();
        // The server may still list the released inviter as online for a moment. Accept is
        // therefore retried until the server answers that the receiver is not online, giving 404.
        do {
            events.clear();
            player.acceptInvitation();
            waitFor(() -> !events.isEmpty());
        } while (events.contains("accept 200"));
        assertEquals(List.of("accept 404"), events);
        player.release();
    }

    /**
     * Sends a raw message packet of type 3 with empty text, carrying the event number as JSON in
     * extra; both answers are ignored.
     */
    private static void send(GLPlayer from, String to, int event) {
        SendMsgReq request = new SendMsgReq();
        request.setRecvId(to);
        request.setType(3);
        request.setText("");
        request.setExtra("{\"event\":" + event + "}");
        from.mSocket.emitPacket(request, new SocketIOClient.SocketClientCallback() {
            @Override
            public void onSuccess(SocketIOClient client, Object answer) {
            }

            @Override
            public void onFailure(SocketIOClient client, int code, String msg) {
            }
        });
    }
}
