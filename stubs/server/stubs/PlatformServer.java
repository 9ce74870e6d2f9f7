/*
 * Stand-in for the platform's servers, none of which can be had here: the licence/app-token
 * server, room sign-in, live state and play URLs, the CDN scheduler, statistics, the socket.io
 * statistic/room server, the stream relay and the transcoding server. It runs on 127.0.0.1 and
 * computes every answer from what was sent and what is live on its relay.
 */
package stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlatformServer {
    private static final Pattern ROOM_PATH = Pattern.compile("/room/([^/]+)/(auth|live|video-url)");
    private static final Pattern LIVE_PATH = Pattern.compile("/live/([^/]+)");
    private static final String[] LINES = {"127.0.0.1", "localhost"};

    private record Account(String room, String name) {
    }

    /** One player watching a stream; its handler thread waits on done. */
    private record Player(HttpExchange exchange, CountDownLatch done) {
        void end() {
            exchange.close();
            done.countDown();
        }
    }

    /** One stream being uploaded to the relay, and the players watching it. */
    private static final class Stream {
        final byte[] header;
        final List<Player> players = new CopyOnWriteArrayList<>();
        boolean ended;

        Stream(byte[] header) {
            this.header = header;
        }

        void add(Player player) {
            synchronized (this) {
                if (!ended) {
                    players.add(player);
                    return;
                }
            }
            player.end();
        }

        void forward(byte[] frame) {
            for (Player player : players) {
                try {
                    player.exchange().getResponseBody().write(frame);
                    player.exchange().getResponseBody().flush();
                } catch (IOException e) {
                    drop(player);
                }
            }
        }

        void drop(Player player) {
            players.remove(player);
            player.end();
        }

        void end() {
            synchronized (this) {
                ended = true;
            }
            players.forEach(this::drop);
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Stream> live = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> roomLines = new ConcurrentHashMap<>();
    private final List<JsonElement> reports = new CopyOnWriteArrayList<>();
    private final Map<UUID, Account> logins = new ConcurrentHashMap<>();
    private final Map<String, SocketIOClient> online = new ConcurrentHashMap<>();
    private final AtomicInteger accountCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer http;
    private SocketIOServer socketServer;
    private int socketPort;

    private PlatformServer() {
    }

    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.socketPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(server.socketPort);
        config.getSocketConfig().setReuseAddress(true);
        server.socketServer = new SocketIOServer(config);
        server.socketServer.addEventListener("packet", Map.class, server::onPacket);
        server.socketServer.addDisconnectListener(server::onDisconnect);
        server.socketServer.start();

        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String getHttpAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        for (Stream stream : live.values()) {
            stream.end();
        }
        http.stop(0);
        executor.shutdownNow();
        socketServer.stop();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        try {
            route(exchange);
        } catch (IOException | RuntimeException e) {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Matcher room = ROOM_PATH.matcher(path);
        Matcher stream = LIVE_PATH.matcher(path);
        String id = room.matches() ? room.group(1) : null;
        String request = method + " " + (id != null ? "/room/*/" + room.group(2) : stream.matches() ? "/live/*" : path);
        switch (request) {
            case "GET /app/token" -> sendJson(exchange, obj("userStatus", 0));
            case "GET /server-url" -> sendJson(exchange, obj("statiWebServer", "http://127.0.0.1:" + socketPort));
            case "POST /room/*/auth" -> {
                String token = UUID.randomUUID().toString();
                tokens.put(token, new Account(id, "viewer" + accountCount.incrementAndGet()));
                sendJson(exchange, obj("accessToken", token, "userStatus", 1,
                        "expiresAt", System.currentTimeMillis() + 3_600_000L));
            }
            case "GET /room/*/live" -> sendJson(exchange, obj("recordingStatus", live.containsKey(id) ? 1 : 0));
            case "GET /room/*/video-url" -> {
                int line = Boolean.parseBoolean(query.get("switch"))
                        ? roomLines.merge(id, 1, (old, one) -> 1 - old)
                        : roomLines.getOrDefault(id, 0);
                String url = "http://" + LINES[line] + ":" + http.getAddress().getPort() + "/live/" + id;
                sendJson(exchange, obj("cdnCount", 2, "original", obj("playUrl", url), "low", obj("playUrl", url)));
            }
            case "GET /cdn" -> sendJson(exchange, obj("url", resolveCdn(query.getOrDefault("url", ""))));
            case "GET /stat" -> {
                JsonArray array = new JsonArray();
                reports.forEach(array::add);
                sendJson(exchange, array);
            }
            case "POST /stat" -> {
                JsonElement report = parseJson(readBody(exchange));
                if (report == null) {
                    sendStatus(exchange, 400);
                } else {
                    reports.add(report);
                    sendJson(exchange, obj());
                }
            }
            case "POST /mix" -> {
                JsonElement body = parseJson(readBody(exchange));
                JsonElement streamId = body != null && body.isJsonObject() ? body.getAsJsonObject().get("streamId") : null;
                if (body == null) {
                    sendStatus(exchange, 400);
                } else if (streamId != null && streamId.isJsonPrimitive() && live.containsKey(streamId.getAsString())) {
                    sendJson(exchange, obj("code", 0, "message", ""));
                } else {
                    sendJson(exchange, obj("code", 505, "message", "stream not found"));
                }
            }
            case "POST /live/*" -> upload(exchange, stream.group(1));
            case "GET /live/*" -> play(exchange, stream.group(1));
            default -> sendStatus(exchange, 404);
        }
    }

    private String resolveCdn(String url) {
        try {
            String path = new URI(url).getPath();
            Matcher matcher = LIVE_PATH.matcher(path == null ? "" : path);
            if (matcher.matches()) {
                return getHttpAddress() + "/live/" + matcher.group(1);
            }
        } catch (Exception e) {
            // not a URL: it comes back as it was
        }
        return url;
    }

    /** Relays an upload: header line, then whole frames to every player watching at that moment. */
    private void upload(HttpExchange exchange, String name) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        Stream stream = null;
        try {
            stream = new Stream(readLine(in));
            live.put(name, stream);
            while (true) {
                int kind = in.read();
                if (kind < 0) {
                    break;
                }
                long sendTime = in.readLong();
                int length = in.readInt();
                if (length < 0) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] frame = ByteBuffer.allocate(13 + length).put((byte) kind).putLong(sendTime).putInt(length).array();
                in.readFully(frame, 13, length);
                stream.forward(frame);
            }
        } catch (IOException e) {
            // the upload broke: it ends here
        } finally {
            if (stream != null) {
                live.remove(name, stream);
                stream.end();
            }
        }
        sendStatus(exchange, 200);
    }

    private void play(HttpExchange exchange, String name) throws IOException {
        Stream stream = live.get(name);
        if (stream == null) {
            sendStatus(exchange, 404);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(stream.header);
        out.flush();
        Player player = new Player(exchange, new CountDownLatch(1));
        stream.add(player);
        try {
            player.done().await();
        } catch (InterruptedException e) {
            player.end();
        }
    }

    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("no header line");
            }
            line.write(b);
        }
        line.write('\n');
        return line.toByteArray();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Strict JSON parse: null when the text is not one JSON value. */
    private JsonElement parseJson(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement element = gson.getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT ? element : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // ---- socket.io ----

    private void onPacket(SocketIOClient client, Map<?, ?> packet, AckRequest ack) {
        int cmd = packet.get("cmd") instanceof Number number ? number.intValue() : -1;
        Map<?, ?> data = packet.get("data") instanceof Map<?, ?> map ? map : Map.of();
        Account me = logins.get(client.getSessionId());
        if (cmd != 1001 && me == null) {
            ack.sendAckData(failure(401, "not logged in"));
            return;
        }
        ack.sendAckData(switch (cmd) {
            case 1001 -> login(client, me, tokens.get(String.valueOf(data.get("token"))));
            case 2001 -> sendMessage(me, data);
            case 3001 -> success(obj("state", live.containsKey(me.room()) ? 1 : 0));
            default -> failure(400, "unknown cmd " + packet.get("cmd"));
        });
    }

    private Map<String, Object> login(SocketIOClient client, Account me, Account account) {
        if (account == null) {
            return failure(401, "unknown token");
        }
        SocketIOClient older = online.put(account.name(), client);
        if (older != null && !older.getSessionId().equals(client.getSessionId())) {
            logins.remove(older.getSessionId(), account);
            older.sendEvent("forceLogout");
        }
        if (me != null && !me.equals(account)) {
            online.remove(me.name(), client);
        }
        logins.put(client.getSessionId(), account);
        return success(obj("account", account.name()));
    }

    private Map<String, Object> sendMessage(Account me, Map<?, ?> data) {
        SocketIOClient receiver = online.get(String.valueOf(data.get("recvId")));
        if (receiver == null) {
            return failure(404, "recvId not online");
        }
        receiver.sendEvent("notify", obj("cmd", 2002, "data", obj("sendId", me.name(), "sendName", me.name(),
                "type", data.get("type"), "text", data.get("text"), "extra", data.get("extra"))));
        return success(obj());
    }

    private void onDisconnect(SocketIOClient client) {
        Account account = logins.remove(client.getSessionId());
        if (account != null) {
            online.remove(account.name(), client);
        }
    }

    private static Map<String, Object> success(Map<String, Object> data) {
        return obj("code", 200, "data", data);
    }

    private static Map<String, Object> failure(int code, String message) {
        return obj("code", code, "message", message);
    }

    /** An ordered JSON object from key, value pairs. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
