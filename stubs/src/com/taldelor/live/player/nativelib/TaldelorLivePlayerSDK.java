/*
 * Stand-in for the SDK's native decoder and renderer, which can't be had here. It reads the
 * stand-in stream over HTTP into a queue, and "renders" a frame by taking it off the queue at the
 * pace of its send time. There is no real decoding or drawing. The stand-in stream format: a header
 * line "WxH\n", then frames of a kind byte ('V' video, 'A' audio), an 8-byte send time in ms, a
 * 4-byte payload length and the payload (big-endian, as DataOutputStream writes).
 */
package com.taldelor.live.player.nativelib;

import android.view.Surface;

import com.taldelor.live.player.nativelib.callback.TaldelorLivePlayerListener;
import com.taldelor.live.player.nativelib.source.LiveDataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.function.Consumer;

public class TaldelorLivePlayerSDK {
    private static final int TIMEOUT_MS = 5000;

    private record Frame(boolean video, long sendTime) {}

    // Guards all the state below. Listener calls are made holding it, after checking that their
    // source is still the current one, so nothing from a stopped source is ever reported.
    private final Object lock = new Object();
    private TaldelorLivePlayerListener listener;
    private int generation;
    private HttpURLConnection connection;
    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    private final ArrayDeque<long[]> received = new ArrayDeque<>(); // {time ms, bytes}
    private boolean playing;
    private boolean ended;
    private long totalSize;
    private long videoCount;
    private long audioCount;
    private long lastRenderedSendTime;
    private volatile boolean muted;
    private volatile Surface surface; // kept only: nothing is drawn

    public TaldelorLivePlayerSDK(Object context) {
    }

    public void TaldelorLiveInit() {
    }

    public void setListener(TaldelorLivePlayerListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void setDataSource(String url) {
        stop();
        int gen;
        synchronized (lock) {
            gen = generation;
        }
        startThread("reader", () -> read(gen, url));
    }

    public void play() {
        int gen;
        synchronized (lock) {
            if (playing) {
                return;
            }
            playing = true;
            gen = generation;
        }
        startThread("render", () -> render(gen));
    }

    public void stop() {
        HttpURLConnection old;
        synchronized (lock) {
            generation++;
            old = connection;
            connection = null;
            boolean wasPlaying = playing;
            playing = false;
            ended = false;
            queue.clear();
            received.clear();
            totalSize = videoCount = audioCount = lastRenderedSendTime = 0;
            lock.notifyAll();
            if (wasPlaying && listener != null) {
                listener.onTaldelorLiveStop();
            }
        }
        if (old != null) {
            // Closing may wait for a read in progress, so it is not left to the caller.
            startThread("closer", old::disconnect);
        }
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    public void destroy() {
        stop();
        setListener(null);
    }

    public void attachTaldelorLiveSurface(Surface surface) {
        this.surface = surface;
    }

    public void stopTaldelorLiveRenderFrame() {
        surface = null;
    }

    public long GetStreamBitrate() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            while (!received.isEmpty() && now - received.peekFirst()[0] > 1000) {
                received.pollFirst();
            }
            long bytes = 0;
            for (long[] r : received) {
                bytes += r[1];
            }
            return bytes * 8;
        }
    }

    public long GetStreamTotalSize() {
        synchronized (lock) {
            return totalSize;
        }
    }

    public long GetStreamDelayTime() {
        synchronized (lock) {
            return lastRenderedSendTime == 0 ? 0 : Math.max(0, System.currentTimeMillis() - lastRenderedSendTime);
        }
    }

    public long GetVideoBufferCount() {
        synchronized (lock) {
            return videoCount;
        }
    }

    public long GetAudioBufferCount() {
        synchronized (lock) {
            return audioCount;
        }
    }

    private static void startThread(String name, Runnable body) {
        Thread t = new Thread(body, "TaldelorLivePlayer-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** Calls the listener, holding the lock, only while source gen is the current one. */
    private void report(int gen, Consumer<TaldelorLivePlayerListener> call) {
        synchronized (lock) {
            if (gen == generation && listener != null) {
                call.accept(listener);
            }
        }
    }

    private void read(int gen, String url) {
        HttpURLConnection conn = null;
        DataInputStream in;
        int width;
        int height;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            synchronized (lock) {
                if (gen != generation) {
                    return;
                }
                connection = conn;
            }
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
            String[] size = readLine(in).split("x");
            width = Integer.parseInt(size[0].trim());
            height = Integer.parseInt(size[1].trim());
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            report(gen, l -> l.onTaldelorLiveDataSourceLoaded(null));
            return;
        }
        report(gen, l -> l.onTaldelorLiveDataSourceLoaded(new LiveDataSource(url)));
        report(gen, l -> l.onGetVideoSize(width, height));
        try {
            while (true) {
                byte kind = in.readByte();
                long sendTime = in.readLong();
                int length = in.readInt();
                in.skipNBytes(length);
                synchronized (lock) {
                    if (gen != generation) {
                        break;
                    }
                    totalSize += 13 + length;
                    received.addLast(new long[] {System.currentTimeMillis(), 13 + length});
                    if (received.size() > 1000) {
                        received.pollFirst();
                    }
                    boolean video = kind == 'V';
                    if (video || !muted) { // audio is dropped while muted
                        queue.addLast(new Frame(video, sendTime));
                        if (video) {
                            videoCount++;
                        } else {
                            audioCount++;
                        }
                        lock.notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            // EOF or a broken stream: the render thread reports it once the queue is rendered.
        }
        conn.disconnect();
        synchronized (lock) {
            if (gen == generation) {
                ended = true;
                lock.notifyAll();
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || line.length() > 64) {
                throw new EOFException("no header line");
            }
            line.append((char) c);
        }
        return line.toString();
    }

    private void render(int gen) {
        report(gen, l -> l.onTaldelorLivePlay(null));
        long start = -1;
        long firstSendTime = 0;
        synchronized (lock) {
            while (gen == generation) {
                Frame frame = queue.peekFirst();
                if (frame == null) {
                    if (ended) {
                        if (listener != null) {
                            listener.onTaldelorLiveInterruptDone();
                        }
                        return;
                    }
                    waitOn(0);
                    continue;
                }
                long now = System.currentTimeMillis();
                if (start < 0) {
                    start = now;
                    firstSendTime = frame.sendTime();
                } else if (now - start < frame.sendTime() - firstSendTime) {
                    waitOn(frame.sendTime() - firstSendTime - (now - start));
                    continue;
                }
                queue.pollFirst();
                if (frame.video()) {
                    videoCount--;
                } else {
                    audioCount--;
                }
                lastRenderedSendTime = frame.sendTime();
            }
        }
    }

    private void waitOn(long ms) {
        try {
            lock.wait(ms);
        } catch (InterruptedException e) {
            // nothing interrupts these threads; the loop checks its state again
        }
    }
}
