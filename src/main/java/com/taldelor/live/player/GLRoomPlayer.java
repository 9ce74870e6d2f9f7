/*
 * Plays a live room's stream. It asks whether the broadcast is live, fetches per-quality play URLs
 * from the room session, starts the inherited player, and reacts to stream loads, interruptions
 * and timeouts. A main-looper handler carries two messages: a connection timeout armed by each
 * startPlayer and cancelled when a data source loads, and a live-state poll that repeats every 5
 * seconds while the broadcast is stopped or the query fails. Live state is read over the socket
 * when it is available, with the room session's HTTP query as the fallback, and setLiveState turns
 * STOPPED/STARTING transitions into stopping or restarting the player. A separate path exchanges
 * invite, accept, deny and end events as JSON carried in socket chat messages, and it tracks the
 * current inviter.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.model.VideoUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;
import com.taldelor.live.core.socketIO.packet.SendMsgACK;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.player.packet.AckResult;
import com.taldelor.live.player.packet.LiveStateRequest;
import com.taldelor.live.player.packet.LiveStateResponse;
import com.taldelor.live.player.packet.PacketCallback;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.source.LiveDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GLRoomPlayer extends GLPlayer {
    private static final String TAG = GLRoomPlayer.class.getName();

    private Listener roomListener;

    /**
     * Handler message codes. Each sits in the queue at most once, because postRefreshLiveState
     * checks hasMessages and startTimeout removes any pending timeout before sending.
     */
    private static final int MESSAGE_REFRESH_LIVE_STATE = 32;
    private static final int MESSAGE_TIMEOUT = 33;
    /**
     * Last broadcast state learned from a query. It is null after stop() until the first result
     * arrives, and setLiveState reacts only to a change between two non-null states.
     */
    private LiveState liveState;

    /**
     * Number of CDN lines reported with the latest URL set. doReconnect and switchToNextPlayUrl
     * move to another line only when it is above 1, and stop() resets it to 0.
     */
    private int cdnCount;

    /**
     * Bound to the main looper, so timeout handling, refresh handling and the socket live-state
     * results posted here all run on the main thread.
     */
    private Handler handler = new PlayerHandler(Looper.getMainLooper());
    /**
     * Holds play URLs whose last data-source load succeeded. doReconnect switches line only
     * when the current URL is not in this set.
     */
    private Set<String> reachableUrls;

    /**
     * When true, a reconnect whose URL did not load asks the session for another line, and the
     * first URL fetch passes autoSwitch as true.
     */
    private boolean autoSwitchPlayUrl;

    private VideoQuality videoQuality;
    /**
     * Filled together with videoQualityStringMap from one VideoQualityUrl, in the order Original,
     * High, Medium, Low, skipping missing ones. The map gives each listed quality its play URL.
     */
    private List<VideoQuality> availableVideoQualities;
    private Map<VideoQuality, String> videoQualityStringMap;
    private VideoQualityCallback videoQualityCallback;
    /**
     * Quality asked for in play(VideoQuality). It is used only if the next URL set offers it.
     */
    private VideoQuality presetVideoQuality;

    /**
     * Connection timeout in seconds. startTimeout multiplies it by 1000L, so the default 10
     * becomes a 10000 ms delay.
     */
    private int connectTimeout;
    private int index;

    /**
     * Binds both the player and its statistics manager to the session before any play. The
     * defaults are automatic line switching and a 10-second connect timeout.
     */
    public GLRoomPlayer(GLRoomSession session) {
        super(null);
        setRoomSession(session);
        mStatisticManager.setRoomSession(session);
        autoSwitchPlayUrl = true;
        connectTimeout = 10;
        reachableUrls = new HashSet<String>();
        videoQualityStringMap = new HashMap<VideoQuality, String>();
    }


    static {
        // Runs once when the class is initialized, before any instance exists. It maps notify code
        // 2002 to ReceiveMsgNotify, the only notify type onReceiveNotifyInternal acts on.
        PacketFactory.addNotifyPacketMapping(2002, ReceiveMsgNotify.class);
    }

    /**
     * The listener is stored cast to GLRoomPlayer.Listener, so passing a plain GLPlayer.Listener
     * throws ClassCastException here rather than later.
     */
    @Override
    public void setListener(GLPlayer.Listener listener) {
        this.roomListener = (Listener) listener;
    }

    @Override
    protected GLRoomPlayer.Listener getListener() {
        return roomListener;
    }

    /**
     * Play URLs come only from the room session, so setting one directly is rejected.
     */
    @Override
    public void setUrl(String url) {
        throw new UnsupportedOperationException("不能设置url");
    }

    /**
     * Same as play(VideoQuality.Original). If Original is not offered, the first available quality
     * is used instead.
     */
    @Override
    public boolean play() {
        return play(VideoQuality.Original);
    }

    /**
     * 开始播放
     *
     * @param videoQuality 预设的播放画质
     * @return 播放是否成功
     */
    public boolean play(VideoQuality videoQuality) {
        // Returns false and does nothing when already PLAYING. A missing or invalid session
        // reports error 401 and also returns false. Otherwise it resets via stop(), starts, and
        // returns true before the live-state query answers.
        if (state != PlayerState.PLAYING) {
            if (roomSession == null || !roomSession.isValid()) {
                postError(401);
            } else {
                stop();
                _play();
                presetVideoQuality = videoQuality;
                // The result can arrive later. It is dropped if the player was stopped in the
                // meantime, or if it is no longer PLAYING or the session was replaced since the
                // request; the snapshot below detects the replacement.
                requestLiveState(new LiveStateCallback() {
                    private GLRoomSession sessionSnapshot = roomSession;

                    @Override
                    public void onLiveStateResult(int code, LiveState liveState) {
                        if (state != PlayerState.STOPPED) {
                            // A failed query stops the player with error -101. A STOPPED broadcast
                            // reports -104 and starts polling in 5 seconds; stop() above cleared
                            // liveState, so setLiveState fires no change callback and this branch
                            // handles the case itself. Any other value, including null for an
                            // unknown status, goes on to start the player.
                            if (code != 200) {
                                LogUtil.error(TAG, "get live state failed");
                                stopPlayer();
                                postError(-101);
                            } else if (state == PlayerState.PLAYING && sessionSnapshot.equals(roomSession)) {
                                LogUtil.error(TAG, "live state is " + liveState);
                                setLiveState(liveState);
                                if (liveState == LiveState.STOPPED) {
                                    stopPlayer();
                                    postError(-104);
                                    postRefreshLiveState(false);
                                } else {
                                    tryToStartPlayer();
                                }
                            }
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void stop() {
        super.stop();
        // Resets everything tied to one playback. Reachability and the CDN count are forgotten,
        // and playUrl is cleared so the next start fetches fresh URLs.
        liveState = null;
        // Removing all callbacks drops the pending timeout and refresh, and also any socket
        // live-state results already posted but not yet run.
        handler.removeCallbacksAndMessages(null);
        stopRefreshLiveState();
        reachableUrls.clear();
        cdnCount = 0;

        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }

        playUrl = null;
    }

    @Override
    public void release() {
        // After release the handler is null. Socket live-state replies check for that and are then
        // dropped.
        super.release();
        setVideoQuality(null);
        setRoomSession(null);
        if (reachableUrls != null) {
            reachableUrls.clear();
            reachableUrls = null;
        }

        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }

        if (videoQualityStringMap != null) {
            videoQualityStringMap.clear();
            videoQualityStringMap = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Reconnects only if the last known state is STARTING. Nothing is done when the broadcast is
     * stopped or its state is unknown.
     */
    @Override
    public void onResume() {
        if (liveState == LiveState.STARTING) {
            tryReconnect(true);

        }
    }

    public LiveState getLiveState() {
        return liveState;
    }

    @Override
    protected void doReconnect() {
        if (getListener() != null) {
            getListener().onPlayerReconnecting(this);
        }
        // Fetches a new line only when auto-switch is on, more than one CDN exists, and the
        // current URL did not load at its last try. Otherwise it retries the same URL.
        if (!reachableUrls.contains(playUrl) && autoSwitchPlayUrl && cdnCount > 1) {
            getPlayUrlAndStartPlay(true);
        } else {
            startPlayer();
        }
    }

    /**
     * 开始直播状态探测
     */
    private void postRefreshLiveState(boolean immediately) {
        // At most one refresh is queued, so a call while one is pending, or while STOPPED, does
        // nothing. immediately picks a 0 ms delay, otherwise 5000 ms.
        if (!handler.hasMessages(MESSAGE_REFRESH_LIVE_STATE) && state != PlayerState.STOPPED) {
            Message msg = new Message();
            msg.what = MESSAGE_REFRESH_LIVE_STATE;
            handler.sendMessageDelayed(msg, immediately ? 0 : 5 * 1000);
        }
    }

    private void stopRefreshLiveState() {
        handler.removeMessages(MESSAGE_REFRESH_LIVE_STATE);
    }

    /**
     * Compares by identity, then switches to the stored URL for that quality and restarts the
     * player with a fresh timeout, forcing the state to PLAYING. A quality absent from the last
     * URL set only logs and keeps the current quality.
     */
    public void setVideoQuality(VideoQuality quality) {
        if (quality != videoQuality) {
            String url = videoQualityStringMap.get(quality);
            if (url == null) {
                LogUtil.error(TAG, "cannot find url for quality " + quality);
            } else {
                playUrl = url;
                state = PlayerState.PLAYING;
                startPlayer();
                videoQuality = quality;
            }
        }
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public List<VideoQuality> getAvailableVideoQualities() {
        return availableVideoQualities;
    }

    /**
     * 是否允许自动重连切换播放线路
     */
    public void setAutoSwitchPlayUrl(boolean autoSwitchPlayUrl) {
        this.autoSwitchPlayUrl = autoSwitchPlayUrl;
    }

    public boolean isAutoSwitchPlayUrl() {
        return autoSwitchPlayUrl;
    }

    /**
     * 切换到下一个播放线路
     *
     * @return 是否切换成功
     */
    public boolean switchToNextPlayUrl() {
        boolean res = true;
        // Returns false when there is no alternative line (cdnCount 0 or 1, as before any URL
        // fetch) or when stopped. Otherwise the current stream stops and URLs are fetched again
        // with autoSwitch true. A true result means the switch began, not that the new line plays.
        if (cdnCount <= 1 || state == PlayerState.STOPPED) {
            res = false;
        } else {
            stopPlayer();
            state = PlayerState.PLAYING;
            getPlayUrlAndStartPlay(true);
        }
        return res;
    }

    private void tryToStartPlayer() {
        // Without a playUrl, as on the first start after stop(), URLs and qualities are fetched
        // first. Otherwise the known URL is reused.
        if (TextUtils.isEmpty(playUrl)) {
            getPlayUrlAndStartPlay(autoSwitchPlayUrl);
        } else {
            startPlayer();
        }
    }

    /**
     * Every start arms the connection timeout. Only a data-source load, stopPlayer, stop() or
     * release cancels it.
     */
    @Override
    protected void startPlayer() {
        super.startPlayer();
        startTimeout();
    }

    @Override
    protected void stopPlayer() {
        super.stopPlayer();
        stopTimeout();
    }

    private void startTimeout() {
        // Removing first keeps a single timeout pending, so repeated starts restart the countdown
        // instead of stacking.
        stopTimeout();
        handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, connectTimeout * 1000L);
    }

    /**
     * 停止连接播放流超时计时
     */
    private void stopTimeout() {
        handler.removeMessages(MESSAGE_TIMEOUT);
    }

    /**
     * Only the two real transitions trigger work: STOPPED to STARTING starts playback via
     * onLiveStart, and STARTING to STOPPED stops it via onLiveStop(true). Any other case is just
     * stored; for example, null followed by STOPPED triggers nothing.
     */
    private void setLiveState(LiveState liveState) {
        if (this.liveState == LiveState.STOPPED && liveState == LiveState.STARTING) {
            this.liveState = liveState;
            onLiveStart();
        } else if (this.liveState == LiveState.STARTING && liveState == LiveState.STOPPED) {
            this.liveState = liveState;
            onLiveStop(true);
        } else {
            this.liveState = liveState;
        }
    }

    private void getPlayUrlAndStartPlay(boolean autoSwitch) {
        // On failure, error -103 is reported without a retry. On success the CDN count is kept for
        // line switching, both quality collections are rebuilt, the callback receives the
        // qualities, the preset quality is picked if offered (else the first listed), and playback
        // starts only if the player is still PLAYING.
        roomSession.getVideoUrl(autoSwitch, new GLRoomSession.Callback() {
            @Override
            public void onFinish(int errCode, Object obj) {
                VideoQualityUrl videoQualityUrl = (VideoQualityUrl) obj;
                // A stop() during the request makes the answer irrelevant, so nothing is touched,
                // not even cdnCount.
                if (state == PlayerState.STOPPED) {
                    return;
                }

                if (errCode != 200) {
                    postError(-103);
                } else {
                    cdnCount = videoQualityUrl.getCdnCount();

                    if (availableVideoQualities == null) {
                        availableVideoQualities = new ArrayList<>();
                    }

                    // Both collections are cleared so that qualities from an earlier URL set do
                    // not survive into this one.
                    availableVideoQualities.clear();
                    videoQualityStringMap.clear();

                    // The order of these four checks fixes the list order, and get(0) below takes
                    // the first offered of Original, High, Medium, Low. For example, with only
                    // Medium and Low offered and Original preset, Medium is chosen.
                    VideoUrl videoUrl = videoQualityUrl.getOriginal();
                    VideoQuality quality = VideoQuality.Original;
                    if (videoUrl != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, videoUrl.getPlayUrl());
                    }
                    videoUrl = videoQualityUrl.getHigh();
                    quality = VideoQuality.High;
                    if (videoUrl != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, videoUrl.getPlayUrl());
                    }

                    videoUrl = videoQualityUrl.getMedium();
                    quality = VideoQuality.Medium;
                    if (videoUrl != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, videoUrl.getPlayUrl());
                    }

                    videoUrl = videoQualityUrl.getLow();
                    quality = VideoQuality.Low;
                    if (videoUrl != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, videoUrl.getPlayUrl());
                    }


                    if (videoQualityCallback != null) {
                        videoQualityCallback.onGetVideoQualities(availableVideoQualities);
                    }

                    if (videoQualityStringMap.containsKey(presetVideoQuality)) {
                        videoQuality = presetVideoQuality;
                    } else {
                        videoQuality = availableVideoQualities.get(0);
                    }

                    // The quality is chosen even when not PLAYING, so getVideoQuality reflects the
                    // new set, but no stream starts.
                    if (state == PlayerState.PLAYING) {
                        playUrl = videoQualityStringMap.get(videoQuality);
                        startPlayer();
                    }
                }
            }
        });
    }

    public void setVideoQualityCallback(VideoQualityCallback callback) {
        videoQualityCallback = callback;
    }

    private void requestLiveState(LiveStateCallback callback) {
        // Prefers the socket, and only an exception thrown while sending falls back to HTTP. A
        // failed socket reply is reported as code 300 and is not retried over HTTP.
        if (socketAvailable) {
            try {
                getLiveStateUsingSocket(callback);
            } catch (Exception e) {
                e.printStackTrace();
                getLiveStateUsingHttp(callback);
            }
        } else {
            getLiveStateUsingHttp(callback);
        }
    }

    private void getLiveStateUsingSocket(final LiveStateCallback callback) {
        if (mSocket != null) {
            LiveStateRequest request = new LiveStateRequest();
            mSocket.emitPacket(request, new SocketIOClient.SocketClientCallback() {
                @Override
                public void onSuccess(SocketIOClient owner, Object obj) {
                    handleLiveStateResponse(owner, (LiveStateResponse) obj);
                }

                public void handleLiveStateResponse(SocketIOClient client, LiveStateResponse response) {
                    // Status 0 means STOPPED and 1 means STARTING. Any other value is still
                    // reported as a successful 200 but with a null state.
                    int liveState = response.getState();
                    LiveState result = null;
                    if (liveState == 0) {
                        result = LiveState.STOPPED;
                    } else if (liveState == 1) {
                        result = LiveState.STARTING;
                    }
                    if (callback != null && handler != null) {
                        final LiveState liveStateValue = result;
                        // Results are posted to the main-looper handler so callbacks run on the
                        // main thread, and stop() can discard them before they run.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLiveStateResult(200, liveStateValue);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(SocketIOClient owner, int errCode, String error) {
                    if (callback != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A socket failure uses code 300, which every caller treats as a
                                // failed query, since only 200 counts as success.
                                callback.onLiveStateResult(300, null);
                            }
                        });
                    }
                }
            });
        }
    }

    private void getLiveStateUsingHttp(final LiveStateCallback callback) {
        // The session's error code passes through unchanged as the result code, and the callback
        // is invoked directly from the session callback, not posted to the handler. A null context
        // gives a null state with that code.
        roomSession.getLiveContext(new GLRoomSession.Callback() {
            @Override
            public void onFinish(int errCode, Object obj) {
                handleLiveContext(errCode, (LiveContext) obj);
            }

            public void handleLiveContext(int errCode, LiveContext liveContext) {
                if (callback != null) {
                    LiveState state = null;
                    if (liveContext != null) {
                        // Same mapping as the socket path: recording status 0 is STOPPED, 1 is
                        // STARTING, anything else is null.
                        int liveStatus = liveContext.getRecordingStatus();
                        if (liveStatus == 0) {
                            state = LiveState.STOPPED;
                        } else if (liveStatus == 1) {
                            state = LiveState.STARTING;
                        }
                    }
                    callback.onLiveStateResult(errCode, state);
                }
            }
        });
    }


    /**
     * 直播流已经开始，开始视频拉流
     */
    private void onLiveStart() {
        // Polling stops first because the broadcast is now live. The listener hears STARTING after
        // playback has been requested.
        stopRefreshLiveState();
        tryToStartPlayer();
        if (getListener() != null) {
            getListener().onLiveStateChanged(this, LiveState.STARTING);
        }
    }

    /**
     * 主播已停播，停止视频拉流并开始直播状态探测
     *
     * @param notify 是否马上通知callback
     */
    private void onLiveStop(boolean notify) {
        // Cleared first so the stream interruption caused by stopPlayer below is not taken for a
        // network drop in onTaldelorLiveInterruptDone.
        isPlay = false;
        stopPlayer();
        // Pending reconnects are cancelled so they cannot restart a stream the broadcast ended.
        // Polling then watches for the next start.
        stopReconnect();
        postRefreshLiveState(false);
        if (getListener() != null && notify) {
            getListener().onLiveStateChanged(this, LiveState.STOPPED);
        }
    }

    @Override
    public void onTaldelorLiveDataSourceLoaded(LiveDataSource dataSource) {
        super.onTaldelorLiveDataSourceLoaded(dataSource);
        // Any load result ends the connection timeout. A non-null source marks playUrl reachable
        // and a null one marks it unreachable, which doReconnect checks before changing line.
        stopTimeout();
        if (dataSource != null) {
            reachableUrls.add(playUrl);
        } else {
            reachableUrls.remove(playUrl);
        }
    }

    /**
     * Play, pause and stop events from the native layer are ignored. Live-state queries and the
     * timeout drive this player instead.
     */
    @Override
    public void onTaldelorLivePlay(TaldelorNotLivePlayingException exception) {
    }

    @Override
    public void onTaldelorLivePause(TaldelorNotLivePlayingException exception) {
    }


    @Override
    public void onTaldelorLiveStop() {
    }

    @Override
    public void onTaldelorLiveInterruptDone() {
        //判断是主播主动结束拉流还是网络异常
        if (isPlay) {
            // A STOPPED answer goes through setLiveState, which stops the player via onLiveStop
            // when the last state was STARTING. A failed query is treated like a live stream, so
            // reconnecting is attempted.
            requestLiveState(new LiveStateCallback() {
                @Override
                public void onLiveStateResult(int code, LiveState liveState) {
                    if (code == 200)
                        setLiveState(liveState);
                    if (code != 200 || liveState == LiveState.STARTING) {
                        //拉流中断且直播流仍然存在（或状态查询失败），则开始重连
                        stopPlayer();
                        postError(-102);
                        tryReconnect(false);
                    }
                }
            });
        }
    }

    @Override
    public void onReceiveNotifyInternal(SocketIOClient owner, BaseSocketNotify notify) {
        // Only ReceiveMsgNotify packets with a non-empty extra are handled. The extra must be JSON
        // holding an integer "event"; a missing or malformed value is caught and logged. Nothing
        // is dispatched when no room listener is set.
        if (notify == null) {
            return;
        }
        if (!(notify instanceof ReceiveMsgNotify)) {
            return;
        }

        ReceiveMsgNotify msgNotify = (ReceiveMsgNotify) notify;

        String extra = msgNotify.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject object = new JSONObject(extra);
                int event = object.getInt("event");
                if (roomListener != null) {
                    switch (event) {
                        case GLRoomPlayerPCEventInvite:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventInvite");
                            // The sender is remembered as the current inviter so that accept, deny
                            // and end can be addressed back to it.
                            currentInviter = msgNotify.getSendId();
                            roomListener.onPConnectEventInviteCallback(this, msgNotify.getSendId(), msgNotify.getSendName());
                            break;
                        case GLRoomPlayerPCEventAccept:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventAccept");
                            break;
                        case GLRoomPlayerPCEventDeny:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventDeny");
                            break;
                        case GLRoomPlayerPCEventEnd:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventEnd");
                            // End is forwarded only while an inviter is known, so an end with no
                            // prior invite, or one after deny or end, is not passed on.
                            if (currentInviter != null) {
                                roomListener.onPConnectEventEndCallback();
                            }
                            break;
                        default:
                            LogUtil.warn(TAG, "unknown event: " + event);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.error(TAG, "JSONException: " + e.getMessage());
            }
        }
    }

    private String currentInviter = null;
    /**
     * Event codes carried in the message extra for the peer-connection exchange, used both for
     * received and sent events.
     */
    private final int GLRoomPlayerPCEventInvite = 101;
    private final int GLRoomPlayerPCEventAccept = 102;
    private final int GLRoomPlayerPCEventDeny = 103;
    private final int GLRoomPlayerPCEventEnd = 104;

    public void acceptInvitation() {
        // Only logs when there is no pending invite. Unlike deny and end, this keeps the inviter,
        // so endPeerConnection can later address the same sender. The ack code (200 on success, or
        // the socket error code) is passed to the listener.
        if (currentInviter == null) {
            LogUtil.info(TAG, "empty inviter");
        } else {
            sendPConnectEvent(GLRoomPlayerPCEventAccept, currentInviter, new PacketCallback<AckResult>() {
                @Override
                public void onResult(AckResult ackResult) {
                    LogUtil.info(TAG, "send accept invitation event ack, code:" + ackResult.getCode());
                    roomListener.onPConnectSentAcceptEventCallback(ackResult.getCode());
                }
            });
        }
    }

    public void denyInvitation() {
        if (currentInviter == null) {
            LogUtil.info(TAG, "empty inviter");
        } else {
            sendPConnectEvent(GLRoomPlayerPCEventDeny, currentInviter, new PacketCallback<AckResult>() {
                @Override
                public void onResult(AckResult ackResult) {
                    LogUtil.info(TAG, "send deny invitation event ack, code:" + ackResult.getCode());
                }
            });
            // The inviter is cleared right away without waiting for the ack, so a following accept
            // or deny just logs "empty inviter".
            currentInviter = null;
        }
    }

    public void endPeerConnection() {
        // Sends end only when an inviter is known, then forgets it. The ack is only logged.
        if (currentInviter != null) {
            sendPConnectEvent(GLRoomPlayerPCEventEnd, currentInviter, new PacketCallback<AckResult>() {
                @Override
                public void onResult(AckResult ackResult) {
                    LogUtil.info(TAG, "send PCEventEnd ack, code:" + ackResult.getCode());
                }
            });
            currentInviter = null;
        }
    }

    private void sendPConnectEvent(int event, String anchorId, final PacketCallback<AckResult> ackCallback) {
        try {
            // The event travels as {"event": n} in the extra of a type-3 message with empty text,
            // addressed to the given id, matching the format onReceiveNotifyInternal parses.
            JSONObject object = new JSONObject();
            object.put("event", event);

            SendMsgReq msgReq = new SendMsgReq();
            msgReq.setExtra(object.toString());
            msgReq.setRecvId(anchorId);
            msgReq.setText("");
            msgReq.setType(3);

            SocketIOClient.SocketClientCallback socketClientCallback = new SocketIOClient.SocketClientCallback() {
                @Override
                public void onSuccess(SocketIOClient owner, Object obj) {
                    // Any ack counts as success and is reported as 200; its contents are not read.
                    // A failure reports the socket error code instead.
                    handleAck(owner, (SendMsgACK) obj);
                }

                public void handleAck(SocketIOClient socket, SendMsgACK ack) {
                    if (ackCallback != null) {
                        AckResult result = new AckResult();
                        result.setCode(200);
                        ackCallback.onResult(result);
                    }
                }

                @Override
                public void onFailure(SocketIOClient owner, int errCode, String error) {
                    if (ackCallback != null) {
                        AckResult result = new AckResult();
                        result.setCode(errCode);
                        ackCallback.onResult(result);
                    }
                }
            };

            mSocket.emitPacket(msgReq, socketClientCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class PlayerHandler extends Handler {
        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Runs one poll, guarded by the same stopped, PLAYING and session checks as
                // play(). While the result stays STOPPED, the next poll is queued in 5 seconds. A
                // STARTING result reaches onLiveStart through setLiveState, which stops polling,
                // and a failed query queues another poll. The message being handled is already off
                // the queue, so postRefreshLiveState can queue the next one.
                case MESSAGE_REFRESH_LIVE_STATE:
                    requestLiveState(new LiveStateCallback() {
                        private GLRoomSession sessionSnapshot = roomSession;

                        @Override
                        public void onLiveStateResult(int code, LiveState liveState) {
                            if (state != PlayerState.STOPPED) {
                                if (code == 200) {
                                    if (state == PlayerState.PLAYING && sessionSnapshot.equals(roomSession)) {
                                        setLiveState(liveState);
                                        if (liveState == LiveState.STOPPED) {
                                            postRefreshLiveState(false);
                                        }
                                        LogUtil.debug(TAG, "livestate " + liveState);
                                    }
                                } else {
                                    postRefreshLiveState(false);
                                }
                            }
                        }
                    });
                    break;
                // Fires when no data source loaded within connectTimeout seconds of startPlayer.
                // The stream is stopped, -102 is reported and reconnection begins.
                case MESSAGE_TIMEOUT:
                    //连接播放流超时
                    LogUtil.error(TAG, "connect timeout");
                    stopPlayer();
                    postError(-102);
                    tryReconnect(true);
                    break;
            }
        }
    }

    public enum LiveState {
        /**
         * 开播状态
         */
        STARTING,
        /**
         * 停播状态
         */
        STOPPED
    }


    /**
     * Code 200 means success, even though liveState may then be null for an unknown status. Socket
     * failures give 300, and HTTP failures pass the session's error code.
     */
    private interface LiveStateCallback {
        void onLiveStateResult(int result, LiveState liveState);
    }

    /**
     * setListener requires this type. It adds peer-connection events and live state changes to the
     * base listener.
     */
    public interface Listener extends GLPlayer.Listener {

        /**
         * Called when an invite (event 101) arrives, with the sender's id and name.
         */
        void onPConnectEventInviteCallback(GLPlayer player, String anchorId, String anchorName);

        void onPConnectSentAcceptEventCallback(int result);

        void onPConnectEventEndCallback();

        /**
         * 主播开播/停播的callback
         *
         * @param roomPlayer
         * @param liveState  停播状态为LiveState.STOPPED，开播状态为LiveState.STARTING
         */
        void onLiveStateChanged(GLRoomPlayer roomPlayer, LiveState liveState);
    }

    /**
     * Receives the offered qualities after each successful URL fetch, in the order Original, High,
     * Medium, Low minus missing ones. The list is the player's own and is cleared on the next
     * fetch or stop.
     */
    public interface VideoQualityCallback {
        void onGetVideoQualities(List<VideoQuality> qualities);
    }
}
