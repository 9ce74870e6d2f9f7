/*
 * Stand-in for the publisher's preview view and what sits behind it: the camera, the GPU filters
 * and the encoder. The camera always opens, effects are only kept and logged, and the "encoder"
 * sends the same stand-in stream format as TaldelorLivePlayerSDK to an http(s) URL or a file.
 */
package com.taldelor.live.publisher;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.publisher.config.PublishConfig;
import com.taldelor.live.publisher.filter.Filters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GLVideoView extends SurfaceView {
    private static final String TAG = "GLVideoView";
    private static final int ERROR_STREAM = 1;
    private static final int ERROR_MERGE = 2;
    private static final int INFO_BACKLOG = 1;

    public interface EncoderListener {
        void onError(GLVideoView view, int what, int extra);

        void onInfo(GLVideoView view, int what, int extra);

        void onConnected(GLVideoView view);

        void onVideoMergeCompleted(GLVideoView view);
    }

    public interface CameraListener {
        void onCameraOpen(GLVideoView view, boolean frontFacing, boolean mirror);

        void onCameraOpenFailed(GLVideoView view, boolean frontFacing, int error);
    }

    public String outputMergerVideo;
    public String outputMergerThumbnail;
    public long outputMergerDuration;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile EncoderListener encoderListener;
    private volatile CameraListener cameraListener;
    private volatile Recording recording;
    private boolean usingFrontCamera = true;
    private int previewWidth = 360;
    private int previewHeight = 640;
    private List<String> mergeList;
    private String mergeDest;

    // Effects and audio settings: kept here and logged, as there is no renderer to draw them.
    private Filters.FilterType filter = Filters.FilterType.Normal;
    private float beautify;
    private boolean mirror;
    private boolean faceDetection;
    private String faceItemName;
    private double eyeEnlargingLevel;
    private double redLevel;
    private double cheekThinningLevel;
    private double fuColorLevel;
    private int fuBlurLevel;
    private String filterItem;
    private Bitmap watermark;
    private String text;
    private volatile boolean muted;
    private boolean torchOn;
    private boolean voiceDetection;
    private int soundEffect;

    public GLVideoView(Context context) {
        super(context);
    }

    public GLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEncoderListener(EncoderListener l) {
        encoderListener = l;
    }

    public void setCameraListener(CameraListener l) {
        cameraListener = l;
    }

    // ---- camera ----

    public boolean supportFrontFacingCam() {
        // Fixed true in this stub, whatever the device has, so a device without a front camera
        // also gets true here.
        return true;
    }

    public boolean isUsingFrontCamera() {
        return usingFrontCamera;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void startPreview(boolean frontFacing) {
        usingFrontCamera = frontFacing;
        openCamera();
    }

    public void switchCamera() {
        usingFrontCamera = !usingFrontCamera;
        openCamera();
    }

    /** The camera opens later, on the main looper, as a real one would. */
    private void openCamera() {
        final boolean frontFacing = usingFrontCamera;
        LogUtil.info(TAG, "open " + (frontFacing ? "front" : "back") + " camera " + previewWidth + "x" + previewHeight);
        // This stub always reports onCameraOpen for the requested side and never calls
        // onCameraOpenFailed, although opening a real device camera can fail, for example when
        // another app holds it or the device has no camera on that side.
        mainHandler.post(() -> {
            CameraListener l = cameraListener;
            if (l != null) {
                l.onCameraOpen(this, frontFacing, mirror);
            }
        });
    }

    public void stop() {
        LogUtil.info(TAG, "camera closed");
        mainHandler.removeCallbacksAndMessages(null);
        torchOn = false;
        stopRecording();
    }

    public void onDestroy() {
        stop();
        encoderListener = null;
        cameraListener = null;
    }

    // ---- publishing ----

    public void startRecording(PublishConfig config) {
        stopRecording();
        LogUtil.info(TAG, "startRecording " + config.getUrl() + " " + config.getWidth() + "x" + config.getHeight()
                + " " + config.getFps() + " fps " + config.getBitrate() + " bps audio " + config.isAudio());
        Recording rec = new Recording(config);
        recording = rec;
        rec.start();
    }

    public void stopRecording() {
        Recording rec = recording;
        recording = null;
        if (rec != null) {
            LogUtil.info(TAG, "stopRecording");
            rec.stop();
        }
    }

    public int getTotalKbps() {
        Recording rec = recording;
        return rec != null ? rec.kbps() : 0;
    }

    public int getBufferingSize() {
        Recording rec = recording;
        return rec != null ? rec.queue.size() : 0;
    }

    public long getRecordDurationMsec() {
        Recording rec = recording;
        return rec != null ? System.currentTimeMillis() - rec.startTime : 0;
    }

    /**
     * One publish. A Timer makes each tick's frames (video, and audio when on) into the queue at
     * the fps; the writer thread sends them, so a slow target makes them back up in the queue.
     */
    private class Recording {
        final PublishConfig config;
        final int fps;
        final long startTime = System.currentTimeMillis();
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        final ArrayDeque<long[]> sent = new ArrayDeque<>(); // {time, bytes} of recent writes
        final Timer timer = new Timer("GLVideoView-frames", true);
        final Thread writer = new Thread(this::write, "GLVideoView-writer");
        volatile boolean stopped;
        volatile boolean broken;
        volatile HttpURLConnection connection;
        boolean backedUp;

        Recording(PublishConfig config) {
            this.config = config;
            this.fps = Math.max(1, config.getFps());
        }

        void start() {
            writer.setDaemon(true);
            writer.start();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    produce();
                }
            }, 0, Math.max(1, 1000 / fps));
        }

        void produce() {
            long now = System.currentTimeMillis();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                writeFrame(out, 'V', now, new byte[Math.max(0, config.getBitrate() / 8 / fps)]);
                if (config.isAudio() && !muted) {
                    writeFrame(out, 'A', now, new byte[64]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e); // in memory: does not happen
            }
            queue.add(bytes.toByteArray());
            int waiting = queue.size();
            EncoderListener l = encoderListener;
            if (waiting > fps && !backedUp && !stopped && l != null) {
                backedUp = true;
                l.onInfo(GLVideoView.this, INFO_BACKLOG, waiting);
            } else if (waiting <= fps / 2) {
                backedUp = false;
            }
        }

        void write() {
            boolean connected = false;
            try (OutputStream out = open()) {
                out.write((config.getWidth() + "x" + config.getHeight() + "\n").getBytes("US-ASCII"));
                out.flush();
                while (!stopped) {
                    byte[] frames = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (frames == null) {
                        continue;
                    }
                    out.write(frames);
                    out.flush();
                    synchronized (sent) {
                        sent.addLast(new long[] {System.currentTimeMillis(), frames.length});
                    }
                    EncoderListener l = encoderListener;
                    if (!connected && !stopped && l != null) {
                        l.onConnected(GLVideoView.this);
                    }
                    connected = true;
                }
            } catch (IOException | RuntimeException e) { // a broken-off upload can throw either
                fail(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HttpURLConnection conn = connection;
            if (conn != null) {
                try {
                    if (!broken) { // the body has ended with its last chunk: read the answer
                        LogUtil.info(TAG, "upload ended: HTTP " + conn.getResponseCode());
                    }
                } catch (IOException e) {
                    LogUtil.warn(TAG, "upload ended: " + e);
                }
                conn.disconnect();
            }
        }

        OutputStream open() throws IOException {
            String url = config.getUrl();
            if (url == null) {
                throw new IOException("no url");
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return new FileOutputStream(url);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);
            conn.setConnectTimeout(5000);
            connection = conn;
            return conn.getOutputStream();
        }

        void fail(Exception e) {
            if (stopped) {
                return;
            }
            LogUtil.error(TAG, "recording failed: " + e);
            broken = true;
            stopped = true;
            timer.cancel();
            if (recording == this) {
                recording = null;
            }
            EncoderListener l = encoderListener;
            if (l != null) {
                l.onError(GLVideoView.this, ERROR_STREAM, 0);
            }
        }

        void stop() {
            stopped = true;
            timer.cancel();
            queue.clear();
            if (Thread.currentThread() == writer) {
                return;
            }
            try {
                writer.join(2000); // so a file is complete when stopRecording returns
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HttpURLConnection conn = connection;
            if (writer.isAlive() && conn != null) {
                broken = true;
                conn.disconnect(); // a stalled upload: break it off
            }
        }

        int kbps() {
            long since = System.currentTimeMillis() - 1000;
            long bytes = 0;
            synchronized (sent) {
                while (!sent.isEmpty() && sent.peekFirst()[0] < since) {
                    sent.removeFirst();
                }
                for (long[] s : sent) {
                    bytes += s[1];
                }
            }
            return (int) (bytes * 8 / 1000);
        }
    }

    private static void writeFrame(DataOutputStream out, int kind, long time, byte[] payload) throws IOException {
        out.writeByte(kind);
        out.writeLong(time);
        out.writeInt(payload.length);
        out.write(payload);
    }

    // ---- merging recorded files ----

    public int setMergeVideolist(List<String> items, String destPath) {
        if (items == null || items.isEmpty() || destPath == null) {
            return -1;
        }
        for (String item : items) {
            if (item == null || !new File(item).isFile()) {
                LogUtil.warn(TAG, "merge: no file " + item);
                return -2;
            }
        }
        mergeList = new ArrayList<>(items);
        mergeDest = destPath;
        return 0;
    }

    public void startMergeVideos() {
        final List<String> items = mergeList;
        final String dest = mergeDest;
        if (items == null) {
            LogUtil.warn(TAG, "merge: no video list");
            return;
        }
        Thread t = new Thread(() -> merge(items, dest), "GLVideoView-merge");
        t.setDaemon(true);
        t.start();
    }

    private void merge(List<String> items, String dest) {
        long[] times = {-1, -1, 0}; // first and last send time written, frame interval of the last file
        String header = null;
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dest)))) {
                for (String item : items) {
                    String line = appendFile(item, out, header == null, times);
                    header = header == null ? line : header;
                }
            }
            if (header == null) {
                throw new IOException("no stream in the files");
            }
            String[] size = header.trim().split("x");
            int width = Math.max(1, Integer.parseInt(size[0]) / 8);
            int height = Math.max(1, Integer.parseInt(size[1]) / 8);
            String thumbnail = dest + ".png";
            try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            outputMergerVideo = dest;
            outputMergerThumbnail = thumbnail;
            outputMergerDuration = times[0] < 0 ? 0 : times[1] - times[0];
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "merge failed: " + e);
            EncoderListener l = encoderListener;
            if (l != null) {
                l.onError(this, ERROR_MERGE, 0);
            }
            return;
        }
        LogUtil.info(TAG, "merged into " + dest + ": " + outputMergerDuration + " ms");
        EncoderListener l = encoderListener;
        if (l != null) {
            l.onVideoMergeCompleted(this);
        }
    }

    /**
     * Copies one recorded file's frames (and its header line when asked), shifting its send times
     * so that its first frame follows the last one written by the previous file's frame interval.
     * Returns the file's header line (null for an empty file) and updates times.
     */
    private static String appendFile(String item, DataOutputStream out, boolean withHeader, long[] times)
            throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(item)))) {
            String header = readLine(in);
            if (header != null && withHeader) {
                out.writeBytes(header + "\n");
            }
            long shift = 0;
            long firstVideo = 0;
            long lastVideo = 0;
            int frames = 0;
            int videos = 0;
            int kind;
            try {
                while (header != null && (kind = in.read()) >= 0) {
                    long time = in.readLong();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (frames++ == 0) {
                        shift = times[1] < 0 ? 0 : times[1] + times[2] - time;
                    }
                    if (kind == 'V') {
                        firstVideo = videos++ == 0 ? time : firstVideo;
                        lastVideo = time;
                    }
                    times[1] = time + shift;
                    times[0] = times[0] < 0 ? times[1] : times[0];
                    writeFrame(out, kind, times[1], payload);
                }
            } catch (EOFException e) {
                LogUtil.warn(TAG, "merge: cut-off frame at the end of " + item);
            }
            times[2] = videos > 1 ? Math.round((lastVideo - firstVideo) / (double) (videos - 1)) : 0;
            return header;
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    // ---- effects and audio settings ----

    public boolean isTextureEncode() {
        return true;
    }

    public void setFilter(Filters.FilterType type) {
        filter = type;
        LogUtil.info(TAG, "filter " + type.getName());
    }

    public boolean isBeautify() {
        return filter == Filters.FilterType.BilateralBlur || filter == Filters.FilterType.BeautyFaceWu;
    }

    public void setBeautify(float value) {
        beautify = value;
        LogUtil.info(TAG, "beautify " + value);
    }

    public double getBeautifyValue() {
        return beautify;
    }

    public void setMirror(boolean on) {
        mirror = on;
        LogUtil.info(TAG, "mirror " + on);
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setFaceDetection(boolean on, String item) {
        faceDetection = on;
        faceItemName = item;
        LogUtil.info(TAG, "face detection " + on + ", item " + item);
    }

    public void setFaceItemName(String item) {
        faceItemName = item;
        LogUtil.info(TAG, "face item " + item);
    }

    public void setEyeEnlargingLevel(double level) {
        eyeEnlargingLevel = level;
        LogUtil.info(TAG, "eye enlarging " + level);
    }

    public void setRedLevel(double level) {
        redLevel = level;
        LogUtil.info(TAG, "red level " + level);
    }

    public void setCheekThinningLevel(double level) {
        cheekThinningLevel = level;
        LogUtil.info(TAG, "cheek thinning " + level);
    }

    public void setFuColorLevel(double level) {
        fuColorLevel = level;
        LogUtil.info(TAG, "fu color level " + level);
    }

    public void setFuBlurLevel(int level) {
        fuBlurLevel = level;
        LogUtil.info(TAG, "fu blur level " + level);
    }

    public void setFilterItem(String item) {
        filterItem = item;
        LogUtil.info(TAG, "filter item " + item);
    }

    public void setWatermark(Bitmap bitmap, int x, int y, int width, int height) {
        watermark = bitmap;
        LogUtil.info(TAG, "watermark at " + x + "," + y + " size " + width + "x" + height);
    }

    public void setText(String text, int x, int y, int size, int color, int alpha) {
        this.text = text;
        LogUtil.info(TAG, "text \"" + text + "\" at " + x + "," + y + " size " + size
                + " color " + color + " alpha " + alpha);
    }

    public void setMute(boolean mute) {
        muted = mute;
        LogUtil.info(TAG, "mute " + mute);
    }

    public void enableTorch(boolean on) {
        torchOn = on;
        LogUtil.info(TAG, "torch " + on);
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void enableVoiceDetection(boolean on) {
        voiceDetection = on;
        LogUtil.info(TAG, "voice detection " + on);
    }

    public void setSoundEffect(int effect) {
        soundEffect = effect;
        LogUtil.info(TAG, "sound effect " + effect);
    }
}
