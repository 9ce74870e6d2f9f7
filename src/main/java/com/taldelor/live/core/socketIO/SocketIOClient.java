/*
 * Wraps one socket.io connection. The constructor builds the socket with its own manager and
 * routes connect, disconnect, reconnect, forced-logout and notify events to a single listener.
 * emitPacket sends a request and turns its ack into one success or failure callback. Notify
 * packets are decoded through PacketFactory, so a command with no registered class is dropped.
 * Events that fire while the listener is null are lost, so set it before connect.
 */
package com.taldelor.live.core.socketIO;

import com.google.gson.Gson;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.BaseSocketRequest;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.AckWithTimeout;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * A socket.io link to the platform's socket server. Its Listener and SocketClientCallbacks are
 * called on socket.io's own thread.
 */
public class SocketIOClient {
    private static final String TAG = "SocketIOClient";
    /**
     * Milliseconds; when no ack arrives within this time, onTimeout reports failure -102.
     */
    private static final int ACK_TIMEOUT = 10 * 1000;
    private static final Gson gson = new Gson();

    private final Socket socket;
    /**
     * Read on the socket.io event thread; while it is null every event is dropped.
     */
    private Listener listener;

    public interface Listener {
        void onConnected(SocketIOClient client);

        void onConnectFailed(SocketIOClient client);

        void onReconnecting(SocketIOClient client);

        void onReconnectError(SocketIOClient client, String errorData);

        void onDisconnected(SocketIOClient client, String errorData);

        void onForceLogout(SocketIOClient client);

        void onReceiveNotify(SocketIOClient client, BaseSocketNotify notify);
    }

    public interface SocketClientCallback {
        void onSuccess(SocketIOClient client, Object answer);

        void onFailure(SocketIOClient client, int code, String msg);
    }

    public SocketIOClient(String url) {
        try {
            IO.Options options = new IO.Options();
            // each client has a connection of its own
            options.forceNew = true;
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            // A malformed URL comes out of the constructor as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        // Each on call returns the same emitter, which is what lets these registrations chain.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (listener != null) {
                    listener.onConnected(SocketIOClient.this);
                }
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (listener != null) {
                    listener.onConnectFailed(SocketIOClient.this);
                }
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (listener != null) {
                    // The first event argument is passed on as text, or null when there is none.
                    listener.onDisconnected(SocketIOClient.this, first(args));
                }
            }
        }).on("forceLogout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (listener != null) {
                    listener.onForceLogout(SocketIOClient.this);
                }
            }
        }).on("notify", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Expects a JSON object: a missing cmd reads as 0, and a missing data becomes the
                // text "null", which Gson turns into null, so that notify is dropped.
                JSONObject packet = (JSONObject) args[0];
                BaseSocketNotify notify = PacketFactory.createNotify(packet.optInt("cmd"), String.valueOf(packet.opt("data")));
                if (notify != null && listener != null) {
                    listener.onReceiveNotify(SocketIOClient.this, notify);
                }
            }
        });
        // Reconnect events belong to the Manager, not the socket, so they are registered on
        // socket.io().
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (listener != null) {
                    listener.onReconnecting(SocketIOClient.this);
                }
            }
        }).on(Manager.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (listener != null) {
                    listener.onReconnectError(SocketIOClient.this, first(args));
                }
            }
        });
    }

    private static String first(Object[] args) {
        // Makes the first event argument into text, or null when the event carries none.
        return args.length > 0 ? String.valueOf(args[0]) : null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        // Returns at once; the outcome arrives later as onConnected or onConnectFailed.
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }

    /**
     * Sends the request as {"cmd":N,"data":{..}}; an ack with code 200 reads its data into the
     * request's answer class, any other code or no ack within 10 s is a failure.
     */
    public void emitPacket(final BaseSocketRequest packet, final SocketClientCallback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("cmd", packet.getCmd());
            // Gson writes the request's fields, and parsing them back makes data a nested object,
            // not a string. Example: a LoginReq whose token is "t" goes out as
            // {"cmd":1001,"data":{"token":"t"}}.
            message.put("data", new JSONObject(gson.toJson(packet)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The ack arrives on a socket.io thread, and the callback must not be null, since both
        // outcomes call it.
        socket.emit("packet", new Object[]{message}, new AckWithTimeout(ACK_TIMEOUT) {
            @Override
            public void onSuccess(Object... args) {
                // An ack with no argument, or with one that is not an object, is read as an empty
                // object and then fails with code -1.
                JSONObject ack = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                int code = ack.optInt("code", -1);
                if (code == 200) {
                    JSONObject data = ack.optJSONObject("data");
                    // A 200 ack without a data object is read from "{}", so the answer is an
                    // instance with default fields, never null.
                    callback.onSuccess(SocketIOClient.this, gson.fromJson(data != null ? data.toString() : "{}", packet.getAnswerClass()));
                } else {
                    callback.onFailure(SocketIOClient.this, code, ack.optString("message"));
                }
            }

            @Override
            public void onTimeout() {
                LogUtil.warn(TAG, "no ack for cmd " + packet.getCmd());
                // -102 is also the code GLConfig gives when no answer came back.
                callback.onFailure(SocketIOClient.this, -102, "timeout");
            }
        });
    }
}
