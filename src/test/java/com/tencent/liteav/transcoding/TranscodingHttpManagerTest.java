/*
 * Tests the singleton that sends transcoding and publish requests over HTTP. One listener, set for
 * each test instance, turns every callback into "kind code message" in events. The cases cover a
 * mix request for a live stream, an error answer from the server, and a newer start for the same
 * stream taking over from an older one still waiting for it. They also cover a busy answer that is
 * retried and a server that cannot be reached.
 */
package com.tencent.liteav.transcoding;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.taldelor.live.LiveTestBase;
import com.taldelor.live.publisher.GLVideoView;
import com.tencent.liteav.TranscodingPublisher;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TranscodingHttpManagerTest extends LiveTestBase {
    /**
     * getInstance returns one shared manager, so setting a listener replaces whatever listener was
     * set before.
     */
    private final TranscodingHttpManager manager = TranscodingHttpManager.getInstance();

    {
        manager.setListener(new TranscodingPublisher.Listener() {
            @Override
            public void onStreamPublished(int code, String msg) {
                events.add("published " + code + " " + msg);
            }

            @Override
            public void onStreamUnpublished(int code, String msg) {
                events.add("unpublished " + code + " " + msg);
            }

            @Override
            public void onTranscodingUpdated(int code, String msg) {
                events.add("updated " + code + " " + msg);
            }

            @Override
            public void onCancelTranscoding(int code, String msg) {
                events.add("cancelled " + code + " " + msg);
            }
        });
    }

    @Test
    public void startsTranscodingOfLiveStreamAndMapsServerErrors() {
        String mix = server.getHttpAddress() + "/mix";
        GLVideoView camera = anchor("t1");
        manager.startTranscoding(mix, "{\"streamId\":\"t1\"}");
        waitForEvent("updated 0 ");
        manager.cancelTranscoding(mix, "{\"streamId\":\"t2\"}");
        // The server answers code 505 with "stream not found" for a stream that is not live. The
        // manager reports this as -300505, which is -300000 - 505.
        waitForEvent("cancelled -300505 stream not found");
        camera.stopRecording();
    }

    @Test
    public void newerTaskCancelsOlderOneThatWaitsForItsStream() throws Exception {
        String mix = server.getHttpAddress() + "/mix";
        // This first start goes out while t3 is not live yet.
        manager.startTranscoding(mix, "{\"streamId\":\"t3\"}");
        Thread.sleep(500);
        GLVideoView camera = anchor("t3");
        manager.startTranscoding(mix, "{\"streamId\":\"t3\"}");
        waitForEvent("updated 0 ");
        Thread.sleep(1500);
        // One and a half seconds after the second start's update, it is still the only event, so
        // the older task never reported anything.
        assertEquals(List.of("updated 0 "), events);
        camera.stopRecording();
    }

    @Test
    public void retriesServerTimeOutAndReportsHttpErrorOfUnreachableServer() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            // Only the first answer carries ErrorCode 60008. Exactly two requests are expected, so
            // that answer is retried once and the retry succeeds.
            byte[] answer = (requests.incrementAndGet() == 1 ? "{\"code\":0,\"ErrorCode\":60008}" : "{\"code\":0}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        busy.start();
        manager.startPublish("http://127.0.0.1:" + busy.getAddress().getPort() + "/", "{}");
        waitForEvent("published 0 ");
        assertEquals(2, requests.get());
        busy.stop(0);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The port is released again at once, so the stop request cannot connect and must be
            // reported as -3321 with an empty message.
            closedPort = socket.getLocalPort();
        }
        manager.stopPublish("http://127.0.0.1:" + closedPort + "/", "{}");
        waitForEvent("unpublished -3321 ");
    }
}
