/*
 * Checks three pieces of the core layer against the test server. A socket request sent before any
 * login must be refused with a failure code. Configuration aimed at a port where nothing listens
 * must give an empty server URL, while a CDN lookup still hands back the URL it was given. Each
 * load-time measurement must pair its end only with a begin for the same index and key.
 */
package com.taldelor.live.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.LiveTestBase;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.utils.NGBManager;
import com.taldelor.live.core.utils.StatisticManager;
import com.taldelor.live.player.packet.LiveStateRequest;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

public class CoreTest extends LiveTestBase {
    @Test
    public void socketRequestBeforeLoginFailsWithServerCode() {
        GLConfig.getServerUrl(null, (serverUrl, code) -> {
            // The socket address comes from the server-URL answer, and no login is sent, so the
            // LiveStateRequest is the first packet on this connection.
            SocketIOClient client = new SocketIOClient(((ServerUrl) serverUrl).getStatiWebServer());
            client.connect();
            client.emitPacket(new LiveStateRequest(), new SocketIOClient.SocketClientCallback() {
                @Override
                public void onSuccess(SocketIOClient client, Object answer) {
                    events.add("success");
                }

                @Override
                public void onFailure(SocketIOClient client, int code, String msg) {
                    events.add("failure " + code);
                    client.disconnect();
                }
            });
        });
        waitForEvent("failure 401");
    }

    @Test
    public void unreachableServerGivesEmptyServerUrlAndTheGivenCdnUrl() throws Exception {
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, so every request to it fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GLConfig.init("http://127.0.0.1:" + socket.getLocalPort());
        }
        GLConfig.getServerUrl(new GLRoomSession("c1"), (serverUrl, code) ->
                events.add(code + " " + ((ServerUrl) serverUrl).getStatiWebServer()));
        NGBManager.getInstance().getCDNUrl("rtmp://push.example/live/c1", events::add);
        // Both callbacks must have fired before the list is compared, and the assertion also fixes
        // their order: the server-URL answer comes first.
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("-102 null", "rtmp://push.example/live/c1"), events);
    }

    @Test
    public void loadTimeCountsOnlyFromItsOwnBegin() throws Exception {
        StatisticManager statistics = new StatisticManager();
        // An end with no earlier begin returns 0.
        assertEquals(0, statistics.endLoadTimeStatistic(0, "u", true));
        statistics.beginLoadTimeStatistic(0, "u");
        statistics.cancelLoadTimeStatistic(0, "u");
        // The begin was cancelled, so this end again finds nothing and returns 0.
        assertEquals(0, statistics.endLoadTimeStatistic(0, "u", true));
        statistics.beginLoadTimeStatistic(1, "u");
        Thread.sleep(30);
        // The begin was for index 1, so an end for index 0 with the same key still returns 0; both
        // values must match.
        assertEquals(0, statistics.endLoadTimeStatistic(0, "u", true));
        // The index 1 measurement has to cover at least the 30 ms sleep.
        assertTrue(statistics.endLoadTimeStatistic(1, "u", false) >= 30);
    }
}
