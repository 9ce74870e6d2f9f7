/*
 * Holds the platform server's address and the app token, and runs every HTTP call to that server.
 * init sets the address and clears the token. request reads the address when a call is queued,
 * runs the call on one daemon thread, then posts the status and the Gson-parsed answer to the main
 * looper. getAppToken stores the answered token in shared static state before calling back; the
 * room session and the other helpers also go through request. Before init the address is null, so
 * the URL "null" + path fails to parse and the call ends as -102.
 */
package com.taldelor.live.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Where the platform server is, and the app token (the SDK's licence check) it grants.
 */
public class GLConfig {
    private static final String TAG = "GLConfig";
    private static final Gson gson = new Gson();
    /**
     * One background thread, so that the HTTP calls run one at a time, in the order asked.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLConfig http");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile String serverAddress;
    /**
     * Written on the main looper when the token answer arrives, and read from any thread, hence
     * volatile.
     */
    private static volatile AuthToken authToken;

    public interface Callback {
        void onCallback(Object obj, int resultCode);
    }

    public static void init(String address) {
        serverAddress = address;
        // A new address starts with no token, so a token granted by the previous server is never
        // returned.
        authToken = null;
    }

    public static AuthToken getAuthToken() {
        return authToken;
    }

    public static void getAppToken(final Callback callback) {
        request("GET", "/app/token", null, AuthToken.class, new GLRoomSession.Callback() {
            @Override
            public void onFinish(int code, Object obj) {
                // A failed call stores null here and drops any earlier token.
                authToken = (AuthToken) obj;
                callback.onCallback(obj, code);
            }
        });
    }

    public static void getServerUrl(GLRoomSession session, final Callback callback) {
        // A missing or invalid session sends an empty room, so the query ends in "room=".
        String room = session != null && session.isValid() ? session.getRoomId() : "";
        request("GET", "/server-url?room=" + encode(room), null, ServerUrl.class, new GLRoomSession.Callback() {
            @Override
            public void onFinish(int code, Object obj) {
                // The caller never gets null: a failed or empty answer becomes a fresh ServerUrl
                // whose getter returns null.
                callback.onCallback(obj != null ? obj : new ServerUrl(), code);
            }
        });
    }

    public static String encode(String value) {
        // Form-encodes for both query values and path segments: a space becomes + and other unsafe
        // characters become %XX of their UTF-8 bytes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Makes one HTTP call to the platform server on the background thread and hands the status
     * (-102 when the call could not be made) and the parsed answer (null on failure) to the
     * callback, if any, on the main looper.
     */
    public static void request(final String method, final String path, final Object body, final Class<?> answerClass,
                               final GLRoomSession.Callback callback) {
        // Read when the call is queued, so a later init does not redirect calls that are already
        // waiting.
        final String address = serverAddress;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -102 only when no HTTP status was read, for example on a malformed URL, a
                // refused connection or a timeout.
                int code = -102;
                Object answer = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(address + path).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod(method);
                    // Without a body nothing is written; with one, Gson turns the object's fields
                    // into the JSON keys.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Any status, 404 included, is passed on as the code; only a 200 with an
                    // answer class has its body read.
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK && answerClass != null) {
                        try (InputStream in = conn.getInputStream()) {
                            // A body Gson cannot parse throws here and is caught below, so the
                            // callback then gets code 200 with a null answer.
                            answer = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), answerClass);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, method + " " + path + " failed: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Calls made with no callback, such as statistics reports, end here.
                if (callback == null) {
                    return;
                }
                final int resultCode = code;
                final Object result = answer;
                // Every callback runs on the UI thread, in the order the calls were queued,
                // because one thread runs them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(resultCode, result);
                    }
                });
            }
        });
    }
}
