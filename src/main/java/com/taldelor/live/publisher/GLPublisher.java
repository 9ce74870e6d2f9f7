/*
 * Drives a camera preview view through a live publishing session, turning calls from the app into
 * calls on a GLVideoView and turning view callbacks into Listener events on the main thread.
 * startPreview must come first, because it binds the view, its encoder and camera listeners, and
 * the preview callback; publish then checks the app token, stores the encoder options, and starts
 * recording through doPublish. The clientState field gates every step: publish, setVideoPreset and
 * unpublish test it through isClientIdle, and encoder errors move it through Stopped, Error,
 * Disconnected and Reconnecting before a delayed reconnect message calls doPublish again. While
 * connected, a one-second timer samples the bitrate for statistics and for status updates to the
 * listener.
 */
package com.taldelor.live.publisher;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.core.utils.NGBManager;
import com.taldelor.live.core.utils.StatisticManager;
import com.taldelor.live.publisher.config.PublishConfig;
import com.taldelor.live.publisher.filter.Filters;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GLPublisher {
    private static final String logTag = "GLPublisher";

    /**
     * Distinct message codes for MessageHandler; posting methods send them, and stopReconnect and
     * stop remove pending ones.
     */
    private static final int msgReconnect = 16;
    private static final int msgError = 17;
    private static final int msgConnected = 18;
    private static final int msgDisconnected = 19;
    private static final int msgLowPerformance = 32;
    private static final int msgMergeCompleted = 33;

    private String uploadUrl;

    /**
     * Replaced in doPublish by the preset rate times 1024 before any recording starts, so this
     * initial value never reaches a PublishConfig.
     */
    private int bitrate = 250 * 1000;

    private Handler handler;

    private boolean audioEnabled = true;

    private boolean x264Enabled = false;

    private boolean rotateEnabled = true;

    private boolean fdkAacEnabled = false;

    /**
     * Cached from the view after startPreview and switchCamera, so setVideoPreset can restart the
     * preview with the same camera facing.
     */
    private boolean usingFrontCamera;

    private int cameraOrientation = 0;

    private boolean muted;

    private VideoPreset videoPreset;

    private GLVideoView preview;

    /**
     * Null until the first publish; isClientIdle treats null and Stopped alike, so only these two
     * states allow a new publish or a preset change.
     */
    private PublishState clientState;

    /**
     * Non-null from startPreview until stop or a failed first camera open; startPreview refuses to
     * run again while it is set.
     */
    private PreviewState cameraState;

    private Listener listener;
    private VideoMergerListener videoMergerListener;

    /**
     * Load time returned by the statistic manager when a connection succeeds or fails.
     */
    private long connectTime;
    private Timer statusTimer;
    /**
     * Written by the timer thread: sampleCount counts one-second ticks and bitrateSum adds getBps
     * at each tick, until 60 ticks are reported and both reset.
     */
    private int sampleCount;
    private int bitrateSum;

    private PreviewCallback previewCallback;

    /**
     * The handler uses the main looper, so every Listener method runs on the main thread whatever
     * thread posts the message.
     */
    public GLPublisher(String url) {
        uploadUrl = url;
        handler = new MessageHandler(Looper.getMainLooper());
        videoPreset = VideoPreset.VideoPreset360x640;
    }

    public GLPublisher() {
        this(null);
    }

    public void setUrl(String url) {
        this.uploadUrl = url;
    }

    public String getUrl() {
        return uploadUrl;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    protected Listener getListener() {
        return listener;
    }

    protected VideoMergerListener getVideoMergerListener() {
        return videoMergerListener;
    }

    public VideoPreset getVideoPreset() {
        return videoPreset;
    }

    /**
     * Reads the view's total kbps; 0 before startPreview or after stop.
     */
    public int getBps() {
        return ((preview != null) ? preview.getTotalKbps() : 0);
    }

    public GLVideoView getPreview() {
        return preview;
    }

    public int getBufferingSize() {
        return ((preview != null) ? preview.getBufferingSize() : 0);
    }

    /**
     * Narrows the stored long to int; the value is whatever endLoadTimeStatistic last returned.
     */
    public int getConnectionTime() {
        return (int)connectTime;
    }

    public void setWatermark(Bitmap bitmap, int x, int y, int width, int height) {
        if (preview != null) {
            preview.setWatermark(bitmap, x, y, width, height);
        }
    }

    public void setText(String text, int x, int y, int size, int color, int alpha) {
        if (preview != null) {
            preview.setText(text, x, y, size, color, alpha);
        }
    }

    /**
     * Reports failure through the callback, without touching the current view, when a preview is
     * already starting or running or when no view is given.
     */
    public void startPreview(GLVideoView glVideoView, boolean frontFacing, final PreviewCallback callback) {
        LogUtil.info(logTag, "publisher_op startPreview()");

        if (cameraState != null) {
            if (callback != null)
                callback.onCameraOpen(false, frontFacing);
            return;
        }

        if (glVideoView == null) {
            if (callback != null)
                callback.onCameraOpen(false, frontFacing);
            return;
        }

        // Marked as starting before the view opens the camera, so onCameraOpenFailed can tell a
        // failed first open and clear the state for a retry.
        cameraState = PreviewState.StartingPreview;
        preview = glVideoView;
        preview.setEncoderListener(encoderListener);
        preview.setCameraListener(cameraListener);
        // The callback is stored before startPreview, so a camera that opens or fails before
        // startPreview returns still reaches it.
        previewCallback = callback;
        preview.startPreview(frontFacing);
        // Reads the facing back from the view rather than trusting frontFacing.
        usingFrontCamera = preview.isUsingFrontCamera();
    }

    /**
     * Ignored while publishing, since the running encoder uses the preset's size, rate and
     * bitrate; allowed again after unpublish.
     */
    public void setVideoPreset(VideoPreset preset) {
        if (!isClientIdle()) {
            return;
        }

        if (preset != null) {
            videoPreset = preset;
            LogUtil.info(logTag, "set videoPreset: " + videoPreset.toString());

            if (preview != null) {
                // Restarts the camera only when the size changes; for example, moving from 360x640
                // to a preset with the same size keeps the running preview.
                if (preset.getVideoWidth() != preview.getPreviewWidth() || preset.getVideoHeight() != preview.getPreviewHeight()) {
                    preview.setPreviewSize(preset.getVideoWidth(), preset.getVideoHeight());
                    preview.startPreview(usingFrontCamera);
                }
            }
        }
    }

    public long getRecordDuration() {
        return preview != null ? preview.getRecordDurationMsec() : 0;
    }

    /**
     * Stores the merge listener before asking the view, so onVideoMergeCompleted can reach it;
     * returns 0 when there is no view.
     */
    public int setMergeVideolist(List<String> items, String destPath, VideoMergerListener mergeListener) {
        videoMergerListener = mergeListener;
        return preview != null ? preview.setMergeVideolist(items, destPath) : 0;
    }

    public void startMergeVideos() {
        if (preview != null) {
            preview.startMergeVideos();
        }
    }

    /**
     * Uses the audio flag for both audio and fdk-aac, with x264 off and rotation on, and so
     * follows the same token check and idle checks as publish.
     */
    public void startRecording(String url, boolean audio, int orientation) {
        uploadUrl = url;
        cameraOrientation = orientation;
        publish(audio, audio, false, true);
    }

    /**
     * Performs the same teardown as unpublish: cancels the pending load-time measure, stops the
     * timer and recording, drops pending reconnects and marks the client Stopped.
     */
    public void finishRecording() {
        LogUtil.info(logTag, "finishRecording()");
        if (isClientIdle()) {
            return;
        }

        mStatisticManager.cancelLoadTimeStatistic(1, uploadUrl);
        stopStatusTimer();
        if (preview != null) {
            preview.stopRecording();
        }
        stopReconnect();
        setClientState(PublishState.Stopped);
    }

    private void postLowPerformance() {
        handler.sendEmptyMessage(msgLowPerformance);
    }

    /**
     * Sets the state before posting, so code running before the message is handled already sees
     * Disconnected.
     */
    private void postDisconnected() {
        setClientState(PublishState.Disconnected);
        handler.sendEmptyMessage(msgDisconnected);
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks the listener again on the main thread because setListener(null) may
            // run between posting and handling.
            super.handleMessage(msg);
            switch (msg.what) {
                case msgError:
                    if (getListener() != null) {
                        getListener().onPublisherError(GLPublisher.this, msg.arg1);
                    }
                    break;

                // A reconnect posted before unpublish or stop is ignored once the client is idle,
                // so a late message does not restart publishing.
                case msgReconnect:
                    if (!isClientIdle()) {
                        if (getListener() != null) {
                            getListener().onPublisherReconnecting(GLPublisher.this);
                        }
                        doPublish(true);
                    }
                    break;

                case msgConnected:
                    if (getListener() != null) {
                        getListener().onPublisherConnected(GLPublisher.this);
                    }
                    break;

                case msgDisconnected:
                    if (getListener() != null) {
                        getListener().onPublisherDisconnected(GLPublisher.this);
                    }
                    break;

                // Raised by any encoder info event; if a beautify filter is on it is swapped for
                // the Normal filter and the listener is told once, otherwise nothing happens.
                case msgLowPerformance:
                    if (preview.isBeautify()) {
                        Filters.FilterType degradeFilter = Filters.FilterType.Normal;
                        preview.setFilter(degradeFilter);
                        LogUtil.info(logTag, "degrade filter to: " + degradeFilter.getName());
                        if (getListener() != null) {
                            getListener().onPublisherLowPerformance(GLPublisher.this, true);
                        }
                    }
                    break;

                case msgMergeCompleted :
                    if(getListener() != null){
                        getListener().onRecorderVideoMergeCompleted(GLPublisher.this);
                    }
                    break;

                default:
                    LogUtil.warn(logTag, "unknown msg: " + msg.what);
                    break;
            }
        }
    }

    /**
     * The error code travels in arg1 to onPublisherError; the state is Error until a later
     * transition such as postDisconnected replaces it.
     */
    protected void postError(int error) {
        setClientState(PublishState.Error);

        Message msg = Message.obtain();
        msg.what = msgError;
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    protected void postConnect() {
        setClientState(PublishState.Connected);
        handler.sendEmptyMessage(msgConnected);
    }

    /**
     * Waits 2000 ms unless immediate; sets Reconnecting first so the handler sees a non-idle
     * client when the message arrives.
     */
    protected void postReconnect(boolean immediately) {
        setClientState(PublishState.Reconnecting);
        handler.sendEmptyMessageDelayed(msgReconnect, immediately ? 0 : 2000);
    }

    protected void stopReconnect() {
        handler.removeMessages(msgReconnect);
    }

    protected boolean isClientIdle() {
        return clientState == null
                || clientState == PublishState.Stopped;
    }

    private void setClientState(PublishState state) {
        clientState = state;
    }

    protected PublishState getClientState() {
        return clientState;
    }

    /**
     * Defaults: audio on, fdk-aac off, x264 off, rotation on.
     */
    public void publish() {
        publish(true, false, false, true);
    }

    public void publish(boolean audio, boolean fdkAac, boolean x264, boolean rotate) {
        LogUtil.info(logTag, "publisher_op publish()");

        if (TextUtils.isEmpty(uploadUrl)) {
            LogUtil.error(logTag, "uploadUrl is empty!");
            return;
        }

        // Error, Disconnected and Reconnecting are not idle, so a new publish is refused until
        // unpublish moves the client to Stopped.
        if (!isClientIdle()) {
            LogUtil.warn(logTag, "already publishing");
            return;
        }

        // The token check runs asynchronously while doPublish starts at once; if the result is
        // missing or has user status 0, and the result code is not -102, publishing is stopped and
        // 401 is reported.
        GLConfig.getAppToken(new GLConfig.Callback() {

            @Override
            public void onCallback(Object resp, int resultCode) {
                check((AuthToken) resp, resultCode);
            }

            public void check(AuthToken authInfo, int rescode) {
                if((authInfo == null || authInfo.getUserStatus() == 0) && rescode != -102) {
                    unpublish();
                    postError(401);
                }
            }
        });

        // Stores the options before doPublish so both the direct and the CDN path build
        // PublishConfig from them.
        initPublisher(audio, fdkAac, x264, rotate);

        doPublish(false);
    }

    protected void initPublisher(boolean audio, boolean fdkAac, boolean x264, boolean rotate) {
        LogUtil.info(logTag, String.format("publisher_op initPublisher() audio %s, fdk-aac %s, x264 %s, rotate %s",
                audio ? "ON" : "OFF", fdkAac ? "ON" : "OFF", x264 ? "ON" : "OFF", rotate ? "ON" : "OFF"));
        audioEnabled = audio;
        fdkAacEnabled = fdkAac;
        x264Enabled = x264;
        rotateEnabled = rotate;
    }

    protected void initPublisher() {
        initPublisher(true, false, false, true);
    }

    /**
     * Guarded on null so repeated connects after reconnects keep a single timer; the first tick
     * runs at once, then every 1000 ms.
     */
    private void startStatusTimer() {
        if (statusTimer == null) {
            statusTimer = new Timer();
            statusTimer.schedule(new StatusTimerTask(), 0, 1000);
        }
    }

    /**
     * purge removes the cancelled task from the queue; nulling the field lets startStatusTimer
     * create a fresh timer on the next connect.
     */
    private void stopStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer.purge();
            statusTimer = null;
        }
    }

    private class StatusTimerTask extends TimerTask {
        @Override
        public void run() {
            if (clientState != PublishState.Stopped) {
                // The report happens on the tick after the 60th sample; for example 60 samples
                // summing 30000 kbps send an average of 500 with a duration of 60 * 1000 = 60000
                // ms, and the current tick then counts as the first sample of the next window.
                if (sampleCount == 60) {
                    int avgBitrate = bitrateSum / sampleCount;

                    mStatisticManager.sendPublisherStatistic(avgBitrate, getBufferingSize(), sampleCount * 1000);

                    sampleCount = 0;
                    bitrateSum = 0;
                }

                sampleCount++;
                bitrateSum += getBps();

                // Runs on the timer thread, so the listener call is posted to the main-thread
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            getListener().onPublisherStatusUpdate(GLPublisher.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Accepts 0 to 1 inclusive; values outside that range are dropped without any report.
     */
    public void setBeautifyValue(double value) {
        if (value < 0 || value > 1) {
            return;
        }

        if (preview != null) {
            preview.setBeautify((float) value);
        }
    }

    public double getBeautifyValue() {
        return preview != null ? preview.getBeautifyValue() : 0.0;
    }

    public boolean isBeautifyOn() {
        return preview != null && preview.isBeautify();
    }

    /**
     * Filter changes apply only when the view encodes from textures; otherwise the call does
     * nothing. The second flag picks the Wu beauty filter over bilateral blur.
     */
    public void enableBeautify(boolean enable, boolean wu) {
        if (preview != null && preview.isTextureEncode()) {
            if (enable) {
                preview.setFilter(wu ? Filters.FilterType.BeautyFaceWu
                        : Filters.FilterType.BilateralBlur);
            } else {
                preview.setFilter(Filters.FilterType.Normal);
            }
        }
    }

    public void enableMirror(boolean enable) {
        if (preview != null && preview.isTextureEncode()) {
            preview.setMirror(enable);
        }
    }

    public boolean isMirror() {
        return preview != null && preview.isMirror();
    }

    /**
     * Turning detection on or off also replaces the current filter, so a beautify filter set
     * before is lost.
     */
    public void enableFaceDetection(boolean enable, String item) {
        if (preview != null && preview.isTextureEncode()) {
            preview.setFaceDetection(enable, item);
            if (enable) {
                preview.setFilter(Filters.FilterType.FaceUnity);
            } else {
                preview.setFilter(Filters.FilterType.Normal);
            }
        }
    }

    public void setFaceItemName(String item) {
        if (preview != null && preview.isTextureEncode()) {
            preview.setFaceItemName(item);
        }
    }

    public boolean supportFrontFacingCam() {
        return preview != null ? preview.supportFrontFacingCam() : false;
    }

    public void setEyeEnlargingLevel(double level) {
        if (preview != null && preview.isTextureEncode())
            preview.setEyeEnlargingLevel(level);
    }

    public void setRedLevel(double level) {
        if (preview != null && preview.isTextureEncode())
            preview.setRedLevel(level);
    }

    public void setCheekThinningLevel(double level) {
        if (preview != null && preview.isTextureEncode())
            preview.setCheekThinningLevel(level);
    }

    public void setFuColorLevel(double level) {
        if (preview != null && preview.isTextureEncode())
            preview.setFuColorLevel(level);
    }

    public void setFuBlurLevel(int level) {
        if (preview != null && preview.isTextureEncode())
            preview.setFuBlurLevel(level);
    }

    public void setFilterItem(String item) {
        if (preview != null && preview.isTextureEncode()) {
            preview.setFilterItem(item);
        }
    }

    public void switchCamera() {
        LogUtil.info(logTag, "publisher_op switchCamera()");

        if (preview != null) {
            preview.switchCamera();
            usingFrontCamera = preview.isUsingFrontCamera();
        }
    }

    public boolean isUsingFrontCamera() {
        return usingFrontCamera;
    }

    /**
     * A second call while a connection attempt is pending returns early, so a reconnect message
     * arriving during Connecting starts no second recording.
     */
    protected void doPublish(boolean isReconnecting) {
        if (clientState == PublishState.Connecting) {
            return;
        }

        setClientState(PublishState.Connecting);
        // Begins a load-time measure keyed by (1, uploadUrl); onConnected and onError end it, and
        // unpublish cancels it.
        mStatisticManager.beginLoadTimeStatistic(1, uploadUrl);

        int w = videoPreset.getVideoWidth();
        int h = videoPreset.getVideoHeight();
        int fps = videoPreset.getFps();
        // The preset rate is scaled by 1024; for example 500 becomes 512000.
        bitrate = videoPreset.getBps() * 1024;

        Uri uri = Uri.parse(uploadUrl);
        String scheme = uri.getScheme();
        if ("rtmp".equals(scheme)) {
            // rtmp urls are resolved to a CDN address before recording starts
            NGBManager.getInstance().getCDNUrl(uploadUrl, new NGBManager.OnGetCDNUrlListener() {
                @Override
                public void onGetCDNUrl(String realUrl) {
                    if (clientState == PublishState.Connecting) {
                        preview.startRecording(new PublishConfig(realUrl, videoPreset.getVideoWidth(), videoPreset.getVideoHeight(), videoPreset.getFps(),
                                bitrate, audioEnabled, x264Enabled, rotateEnabled, fdkAacEnabled,
                                videoPreset.getVideoWidth()  < videoPreset.getVideoHeight(), cameraOrientation));
                    }
                }
            });
        } else {
            // The portrait flag is true when width is below height, so the default 360x640 preset
            // gives true.
            preview.startRecording(new PublishConfig(uploadUrl, w, h, fps, bitrate, audioEnabled, x264Enabled, rotateEnabled, fdkAacEnabled, videoPreset.getVideoWidth() < videoPreset.getVideoHeight(), cameraOrientation));
        }
    }

    public void unpublish() {
        LogUtil.info(logTag, "publisher_op unpublish()");
        // Leaves an idle client untouched; any other state, including Error, is taken down to
        // Stopped.
        if (isClientIdle()) {
            return;
        }

        mStatisticManager.cancelLoadTimeStatistic(1, uploadUrl);
        stopStatusTimer();
        if (preview != null) {
            preview.stopRecording();
        }
        // Removes reconnect messages already queued so a delayed reconnect cannot restart
        // publishing after this call.
        stopReconnect();
        setClientState(PublishState.Stopped);
    }

    /**
     * Kept locally so isMute answers even when no view is attached; a later view does not receive
     * this value.
     */
    public void setMute(boolean mute) {
        muted = mute;
        if (preview != null) {
            preview.setMute(mute);
        }
    }

    public boolean isMute() {
        return muted;
    }

    /**
     * Clears every pending message first, so queued listener events and reconnects from this
     * session are dropped before teardown.
     */
    public void stop() {
        LogUtil.info(logTag, "publisher_op stop()");

        handler.removeCallbacksAndMessages(null);
        unpublish();
        stopReconnect();
        // Clearing the camera state lets a later startPreview bind a new view.
        cameraState = null;

        if (preview != null) {
            preview.stop();
            preview = null;
        }
    }

    /**
     * Destroys the view and nulls it first, so the stop call that follows only clears messages,
     * unpublishes and resets camera state without calling stop on the view.
     */
    public void release() {
        if (preview != null) {
            preview.onDestroy();
            preview = null;
        }

        stop();
        setListener(null);
        // With the handler and listeners nulled, this instance cannot be used for publishing
        // again.
        handler = null;
        preview = null;
        encoderListener = null;
        previewCallback = null;
        cameraListener = null;
    }

    public void enableTorch(boolean enable) {
        if (preview != null) {
            preview.enableTorch(enable);
        }
    }

    public void enableVoiceDetection(boolean enable) {
        if (preview != null) {
            preview.enableVoiceDetection(enable);
        }
    }

    public void setSoundEffect(int gender) {
        if (preview != null) {
            preview.setSoundEffect(gender);
        }
    }

    public boolean isTorchOn() {
        return preview != null ? preview.isTorchOn() : false;
    }

    /**
     * Connection states held in clientState; only null and Stopped count as idle.
     */
    enum PublishState {
        Stopped,
        Connecting,
        Connected,
        Reconnecting,
        Disconnected,
        Error
    }

    enum PreviewState {
        StartingPreview,
        StartedPreview
    }

    public interface Listener {
        void onPublisherReconnecting(GLPublisher publisher);

        void onPublisherConnected(GLPublisher publisher);

        void onPublisherDisconnected(GLPublisher publisher);

        void onPublisherError(GLPublisher publisher, int error);

        void onPublisherStatusUpdate(GLPublisher publisher);

        /**
         * GLPublisher always passes true for both.
         */
        void onPublisherLowPerformance(GLPublisher publisher, boolean both);

        void onRecorderVideoMergeCompleted(GLPublisher publisher);
    }

    /**
     * Callbacks from the view; each one updates state and posts to the handler rather than calling
     * the Listener directly.
     */
    private GLVideoView.EncoderListener encoderListener = new GLVideoView.EncoderListener() {

        @Override
        public void onError(GLVideoView view, int what, int extra) {
            LogUtil.error(logTag, String.format(Locale.US,
                    "Java: GLVideoView.OnError() what %d, extra %d",
                    what, extra));
            // Only an active or pending connection is handled; an error while idle only ends the
            // load-time measure as failed.
            if (clientState == PublishState.Connected
                    || clientState == PublishState.Reconnecting
                    || clientState == PublishState.Connecting) {

                // Order matters: unpublish must run first, since it removes queued reconnects and
                // stops on an idle client; the final postReconnect leaves the state at
                // Reconnecting, and the handler then sends error -102, then disconnected, then
                // reconnects after 2000 ms.
                unpublish();
                postError(-102);
                postDisconnected();
                postReconnect(false);
            }
            connectTime = mStatisticManager.endLoadTimeStatistic(1, uploadUrl, false);
        }

        @Override
        public void onInfo(GLVideoView view, int what, int extra) {
            postLowPerformance();
        }

        @Override
        public void onConnected(GLVideoView glVideoView) {
            // Starts status sampling only after a real connection, and records the load time as a
            // success.
            postConnect();
            startStatusTimer();
            connectTime = mStatisticManager.endLoadTimeStatistic(1, uploadUrl, true);
        }

        @Override
        public void onVideoMergeCompleted(GLVideoView glVideoView) {
            // The Listener is told through the main-thread handler, while the merge listener is
            // called directly on the thread that reported completion, with the output path,
            // thumbnail and duration read from the view.
            handler.sendEmptyMessage(msgMergeCompleted);
            if(getVideoMergerListener() != null) {
                getVideoMergerListener().onCompleted(glVideoView.outputMergerVideo, glVideoView.outputMergerThumbnail, glVideoView.outputMergerDuration);
            }
        }
    };

    private GLVideoView.CameraListener cameraListener = new GLVideoView.CameraListener() {
        @Override
        public void onCameraOpen(GLVideoView glVideoView, boolean frontFacing, boolean mirror) {
            // The callback fires once for a successful open and is then dropped, so later camera
            // reopens, such as after switchCamera, do not call it again.
            cameraState = PreviewState.StartedPreview;
            if (previewCallback != null) {
                previewCallback.onCameraOpen(true, frontFacing);
                previewCallback = null;
            }
        }

        @Override
        public void onCameraOpenFailed(GLVideoView glVideoView, boolean frontFacing, int error) {
            // Only a failure during the first start clears the state, so startPreview can be tried
            // again; a failure after a successful open keeps StartedPreview.
            if (cameraState == PreviewState.StartingPreview) {
                cameraState = null;
            }

            // The callback is not cleared here, so each further failed open before a success
            // reports false again.
            if (previewCallback != null) {
                previewCallback.onCameraOpen(false, frontFacing);
            }
        }
    };

    /**
     * Shared by doPublish, unpublish, finishRecording, the encoder listener and the status timer,
     * so every start, cancel, end and periodic report in a session goes through one instance.
     */
    protected StatisticManager mStatisticManager = new StatisticManager();

    public interface PreviewCallback {
        void onCameraOpen(boolean success, boolean frontFacing);
    }

    public interface VideoMergerListener {
        void onCompleted(String video, String thumbnail, long duration);
    }
}
