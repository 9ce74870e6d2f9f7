/*
 * Wraps a native live-stream player and reports its playback figures. play() starts an
 * asynchronous app-token check and starts playback at once. Playback resolves the URL through a
 * CDN lookup and hands it to the SDK, whose data-source callback either starts rendering and the
 * polling timers or queues a reconnect. Alongside, it opens a socket.io connection to a statistics
 * server and logs in with an access token. A main-looper handler carries reconnect and error
 * messages, while two Timer threads poll bitrate and status. The shared state and isPlay fields
 * decide whether later callbacks resume, reconnect or tear down.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.core.utils.NGBManager;
import com.taldelor.live.core.utils.StatisticManager;
import com.taldelor.live.player.nativelib.TaldelorLivePlayerSDK;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.callback.TaldelorLivePlayerListener;
import com.taldelor.live.player.nativelib.source.LiveDataSource;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives both native stream events and statistics-socket events on this one object, so both
 * kinds of callback read and write the same fields.
 */
public class GLPlayer implements SocketIOClient.Listener, TaldelorLivePlayerListener {
  private static final String TAG = GLPlayer.class.getName();
  //video size
  private int videoWidth;
  private int videoHeight;

  protected String playUrl;
  //audio mute
  private boolean isMute = false;

  private GLPlayerSurfaceView surfaceView;

  // player
  private TaldelorLivePlayerSDK player;

  /**
   * RECONNECT_TIME is used only as the bitrate polling period in milliseconds, and RECONNECT_TOTAL
   * is the number of consecutive unchanged polls allowed. A stall is acted on after about 11 ticks
   * of 300 ms, roughly 3.3 seconds.
   */
  private static final int RECONNECT_TIME = 300;
  private static final int RECONNECT_TOTAL = 10;
  /**
   * What-codes for PlayerHandler: a queued reconnect attempt, and an error whose code travels in
   * arg1.
   */
  private static final int MESSAGE_RECONNECT_PLAYER = 16;
  private static final int MESSAGE_ERROR = 17;

  protected GLRoomSession roomSession;

  private Handler handler;
  private Listener playerListener;

  enum PlayerState {
    PLAYING,
    STOPPED,
  }

  // statistic
  protected SocketIOClient mSocket;
  protected StatisticManager mStatisticManager;
  protected String mAccessToken;
  protected String mAccount;
  protected boolean socketAvailable;

  /**
   * state is the mode the caller asked for. isPlay becomes true only once a data source has loaded
   * and playback has started, so a stream can be PLAYING while isPlay is false, waiting for a
   * reconnect.
   */
  protected PlayerState state = PlayerState.STOPPED;
  protected boolean isPlay = false;
  /**
   * Load time returned by StatisticManager for the last attempt; startPlayer resets it to 0.
   */
  private long connectionTime;

  /**
   * BitrateTimerTask state: the last seen stream total size and how many polls in a row it has not
   * grown.
   */
  private long lastTotalSize;
  private int mBitrateCounter;

  private Timer mStatusTimer;
  private Timer mBitrateTimer;

  /**
   * Per-second bitrate samples gathered by StatusTimerTask. Stopping the timer does not reset
   * them, so a new session continues the current window.
   */
  private int mSumOfBps;
  private int mCounter;

  /**
   * Every callback here is delivered on the main looper, through PlayerHandler or handler.post.
   */
  public interface Listener {

    void onPlayerConnected(GLPlayer player);

    void onPlayerReconnecting(GLPlayer player);

    void onPlayerDisconnected(GLPlayer player);

    void onPlayerError(GLPlayer player, int err);

    void onPlayerStatusUpdate(GLPlayer player);
  }

  /**
   * The handler is bound to the main looper whatever thread constructs the player, and the SDK is
   * initialised at once, so player stays non-null until release().
   */
  public GLPlayer(String playUrl) {
    handler = new PlayerHandler(Looper.getMainLooper());
    mStatisticManager = new StatisticManager();
    player = new TaldelorLivePlayerSDK(null);
    player.TaldelorLiveInit();
    this.playUrl = playUrl;
  }

  public String getAccount() {
    return mAccount;
  }

  /**
   * Does nothing if the timer already runs. Otherwise the first tick fires immediately and then
   * every 1000 ms on the timer's own thread.
   */
  private void startStatusTimer() {
    if (mStatusTimer == null) {
      mStatusTimer = new Timer();
      mStatusTimer.schedule(new StatusTimerTask(), 0, 1000);
    }
  }

  /**
   * A cancelled Timer cannot be rescheduled, so the field is cleared and the next start creates a
   * fresh one.
   */
  private void stopStatusTimer() {
    if (mStatusTimer != null) {
      mStatusTimer.cancel();
      mStatusTimer.purge();
      mStatusTimer = null;
    }
  }

  /**
   * Resets the stall counters so bytes counted in an earlier session cannot trigger a stall right
   * away.
   */
  private void startBitrateTimer() {
    if (mBitrateTimer == null) {
      lastTotalSize = 0;
      mBitrateCounter = 0;
      mBitrateTimer = new Timer();
      mBitrateTimer.schedule(new BitrateTimerTask(), 0, RECONNECT_TIME);
    }
  }

  private void stopBitrateTimer() {
    if (mBitrateTimer != null) {
      mBitrateTimer.cancel();
      mBitrateTimer.purge();
      mBitrateTimer = null;
    }
  }

  public void setUrl(String url) {
    this.playUrl = url;
  }

  public String getUrl() {
    return playUrl;
  }

  public void setRoomSession(GLRoomSession session) {
    this.roomSession = session;
  }

  public GLRoomSession getRoomSession() {
    return roomSession;
  }

  /**
   * Unhooks the previous view before taking the new one, and passes on the last known video size
   * so the view can lay out before the next onGetVideoSize.
   */
  public void setSurfaceView(GLPlayerSurfaceView surfaceView) {
    if (this.surfaceView != null) {
      this.surfaceView.setLivePlayer(null);
    }

    this.surfaceView = surfaceView;
    if (this.surfaceView != null) {
      this.surfaceView.setLivePlayer(this);
      this.surfaceView.setVideoSize(videoWidth, videoHeight);
    }
  }

  public GLPlayerSurfaceView getSurfaceView() {
    return surfaceView;
  }

  /**
   * The flag is kept even while the player is null, and onDataSourceLoaded applies it again to
   * each newly started stream.
   */
  public void setMute(boolean mute) {
    isMute = mute;
    if (player != null) {
      if (mute) {
        player.mute();
      } else {
        player.unmute();
      }
    }
  }

  public boolean isMute() {
    return isMute;
  }

  /**
   * Returns false only when already PLAYING. The token check is asynchronous and _play runs right
   * away, so a rejected token stops a stream that has already begun and posts error 401.
   */
  public boolean play() {
    if (state == PlayerState.PLAYING) {
      return false;
    }

    GLConfig.getAppToken(new GLConfig.Callback() {
      @Override
      public void onCallback(Object obj, int resultCode) {
        onAuthToken((AuthToken) obj, resultCode);
      }

      public void onAuthToken(AuthToken token, int resultCode) {
        // a missing token or user status 0 means the user may not play, unless the request failed with -102
        if ((token == null || token.getUserStatus() == 0) && resultCode != -102) {
          GLPlayer.this.stop();
          GLPlayer.this.postError(401);
        }
      }

    });

    _play();
    return true;
  }

  /**
   * Takes the access token from the room session for the statistics login, then marks PLAYING
   * before startPlayer so the CDN callback accepts the resolved URL.
   */
  protected void _play() {
    if (roomSession != null && roomSession.getAuthToken() != null) {
      mAccessToken = roomSession.getAuthToken().getAccessToken();
    }
    state = PlayerState.PLAYING;
    startPlayer();

    trySendStatistic();
  }

  /**
   * Same as stop() except that the statistics socket stays connected and logged in.
   */
  public void stop_keepalive() {
    isPlay = false;
    state = PlayerState.STOPPED;
    stopPlayer();
    stopReconnect();
  }

  public void stop() {
    isPlay = false;
    state = PlayerState.STOPPED;
    stopPlayer();
    stopReconnect();
    logoutStatiServer();
  }

  /**
   * Stops playback, clears the listener, destroys the native player and drops the handler and view
   * references.
   */
  public void release() {
    stop();

    setListener(null);
    if (player != null) {
      player.destroy();
      player = null;
    }

    surfaceView = null;
    handler = null;
  }

  /**
   * Queues an immediate reconnect only while state is not STOPPED and nothing is playing, which is
   * the situation onStop leaves behind.
   */
  public void onResume() {
    tryReconnect(true);
  }

  /**
   * Unlike stop(), leaves state unchanged so that onResume can restart the stream.
   */
  public void onStop() {
    stopPlayer();
    isPlay = false;
  }

  public void onDestroy() {
    stop();
  }

  public void setListener(Listener listener) {
    playerListener = listener;
  }

  /**
   * Divides the SDK bitrate by 1000, for example 2,500,000 becomes 2500.
   */
  public int getBps() {
    if (player == null) {
      return 0;
    }
    return (int) (player.GetStreamBitrate() / 1000);
  }

  public int getConnectionTime() {
    return (int) connectionTime;
  }

  public int getNumOfVideoBuffer() {
    if (player == null) {
      return 0;
    }
    return (int) player.GetVideoBufferCount();
  }

  public int getNumOfAudioBuffer() {
    if (player == null) {
      return 0;
    }
    return (int) player.GetAudioBufferCount();
  }

  public int getDelay() {
    if (player == null) {
      return 0;
    }
    return (int) player.GetStreamDelayTime();
  }

  protected Listener getListener() {
    return playerListener;
  }

  /**
   * An empty URL is only logged and state stays PLAYING. Otherwise it starts load timing, stops
   * any previous stream, and resolves a CDN URL asynchronously. The callback checks state and
   * player again because stop or release may run before it returns.
   */
  protected void startPlayer() {
    if (TextUtils.isEmpty(playUrl)) {
      LogUtil.error(TAG, "playUrl is empty!");
    } else {
      mStatisticManager.beginLoadTimeStatistic(0, playUrl);
      LogUtil.info(TAG, "opening " + playUrl);
      connectionTime = 0;
      player.stop();
      player.setListener(GLPlayer.this);
      NGBManager.getInstance().getCDNUrl(playUrl, new NGBManager.OnGetCDNUrlListener() {
        @Override
        public void onGetCDNUrl(String cdnUrl) {
          if (state == PlayerState.PLAYING && player != null) {
            player.setDataSource(cdnUrl);
          }
        }
      });
    }
  }

  /**
   * Cancels the pending load-time measurement so an interrupted attempt is not recorded as a load.
   */
  protected void stopPlayer() {
    isPlay = false;
    player.stop();
    stopStatusTimer();
    stopBitrateTimer();
    mStatisticManager.cancelLoadTimeStatistic(0, playUrl);
  }

  protected void doReconnect() {
    if (getListener() != null) {
      getListener().onPlayerReconnecting(this);
    }
    startPlayer();
  }

  /**
   * Skips when a reconnect is already queued, so repeated failures do not stack attempts. A
   * non-immediate retry waits 5000 ms.
   */
  protected void tryReconnect(boolean immediate) {
    if (handler.hasMessages(MESSAGE_RECONNECT_PLAYER)) {
      return;
    }
    if (state != PlayerState.STOPPED && !isPlay) {
      state = PlayerState.PLAYING;
      Message msg = new Message();
      msg.what = MESSAGE_RECONNECT_PLAYER;
      handler.sendMessageDelayed(msg, immediate ? 0 : 5000);
    }
  }

  protected void stopReconnect() {
    handler.removeMessages(MESSAGE_RECONNECT_PLAYER);
  }

  /**
   * Routed through the handler so the listener sees errors on the main thread, in order with
   * reconnect messages.
   */
  protected void postError(int error) {
    Message msg = Message.obtain();
    msg.what = MESSAGE_ERROR;
    msg.arg1 = error;
    handler.sendMessage(msg);
  }

  /**
   * Cancels any queued reconnect first. If stop() ran while loading, state is STOPPED and the
   * newly loaded stream is torn down instead of played.
   */
  protected void onDataSourceLoaded() {
    stopReconnect();
    if (state == PlayerState.PLAYING) {
      isPlay = true;

      player.play();
      setMute(isMute);

      startStatusTimer();

      startBitrateTimer();

      handler.post(new Runnable() {

        @Override
        public void run() {
          if (getListener() != null) {
            getListener().onPlayerConnected(GLPlayer.this);
          }
        }
      });
    } else {
      isPlay = false;
      stop();
    }
  }

  /**
   * Does nothing once logged in. Otherwise it fetches server URLs, stops with error 401 if the
   * global token's user status is 0, and needs a statistics server address. It re-authenticates
   * the room session when its token is missing or expired, then connects.
   */
  protected void trySendStatistic() {
    if (!socketAvailable) {
      GLConfig.getServerUrl(roomSession, new GLConfig.Callback() {

        @Override
        public void onCallback(Object obj, int resultCode) {
          onServerUrl((ServerUrl) obj, resultCode);
        }

        public void onServerUrl(ServerUrl serverUrl, int resultCode) {
          if (GLConfig.getAuthToken() != null && GLConfig.getAuthToken().getUserStatus() == 0) {
            GLPlayer.this.stop();
            GLPlayer.this.postError(401);
            return;
          }

          final String statiServers = serverUrl.getStatiWebServer();
          if (TextUtils.isEmpty(statiServers)) {
            LogUtil.error(TAG, "get statiServers failed");
            return;
          }
          if (roomSession != null && (roomSession.getAuthToken() == null || roomSession.getAuthToken().isExpired())) {
            roomSession.auth(new GLRoomSession.Callback() {
              @Override
              public void onFinish(int resultCode, Object obj) {
                onAuthFinished(resultCode, (AuthToken) obj);
              }

              public void onAuthFinished(int resultCode, AuthToken auth) {
                if (resultCode == 200) {
                  mAccessToken = auth.getAccessToken();
                  try {
                    connectToStatisticServer(statiServers);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                } else {
                  LogUtil.error(TAG, "auth failed. " + resultCode);
                }
              }
            });
          } else {
            // Falls back to the global token only when _play found no room-session token.
            if (mAccessToken == null && GLConfig.getAuthToken() != null) {
              mAccessToken = GLConfig.getAuthToken().getAccessToken();
            }
            try {
              connectToStatisticServer(statiServers);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }

  /**
   * Drops any earlier socket so only one connection reports to this player. socketAvailable stays
   * false until a LoginAck arrives.
   */
  private void connectToStatisticServer(String servers) {
    socketAvailable = false;

    if (mSocket != null) {
      mSocket.disconnect();
      mSocket = null;
    }

    LogUtil.info(TAG, "connecting to statistic server: " + servers);
    mSocket = new SocketIOClient(servers);
    mSocket.setListener(GLPlayer.this);
    mSocket.connect();
  }

  protected void logoutStatiServer() {
    if (mSocket != null) {
      mSocket.disconnect();
      mSocket = null;
    }
    socketAvailable = false;
  }

  protected void attachSurface(Surface surface) {
    if (player != null) {
      player.attachTaldelorLiveSurface(surface);
    }
  }

  protected void detachSurface() {
    if (player != null) {
      player.stopTaldelorLiveRenderFrame();
    }
  }

  // native player callbacks

  @Override
  public void onTaldelorLiveDataSourceLoaded(LiveDataSource dataSource) {
    // Records load time with a success flag. A null data source reports -102 and queues a
    // reconnect 5000 ms later.
    connectionTime = mStatisticManager.endLoadTimeStatistic(0, playUrl, dataSource != null);
    if (dataSource == null) {
      postError(-102);
      tryReconnect(false);
    } else {
      onDataSourceLoaded();
    }
  }

  @Override
  public void onTaldelorLivePlay(TaldelorNotLivePlayingException e) {
  }

  public void onTaldelorLivePause(TaldelorNotLivePlayingException e) {
  }

  @Override
  public void onTaldelorLiveStop() {
  }

  /**
   * Also called from BitrateTimerTask on the timer thread when the stream stalls. It stops the
   * player, reports -102 and queues an immediate reconnect.
   */
  @Override
  public void onTaldelorLiveInterruptDone() {
    stopPlayer();
    postError(-102);
    tryReconnect(true);
  }

  @Override
  public void onGetVideoSize(int width, int height) {
    // Stored so that a surface view attached later receives the size through setSurfaceView.
    this.videoWidth = width;
    this.videoHeight = height;
    if (surfaceView != null) {
      surfaceView.setVideoSize(width, height);
    }
  }

  // socket.io
  @Override
  public void onConnected(SocketIOClient socketIOClient) {
    // Logs in with the current access token. Only a LoginAck sets socketAvailable, which stops
    // trySendStatistic from reconnecting on later plays.
    LoginReq loginReq = new LoginReq();
    loginReq.token = mAccessToken;
    mSocket.emitPacket(loginReq, new SocketIOClient.SocketClientCallback() {
      @Override
      public void onSuccess(SocketIOClient socketIOClient, Object obj) {
        onLoginAck(socketIOClient, (LoginAck) obj);
      }

      public void onLoginAck(SocketIOClient client, LoginAck ack) {
        socketAvailable = true;
        mAccount = ack.getAccount();
        LogUtil.info(TAG, "login in stat server: account " + mAccount);
      }

      @Override
      public void onFailure(SocketIOClient socketIOClient, int errorCode, String msg) {
        socketAvailable = false;
        LogUtil.error(TAG, "failed to login in stat server");
      }
    });

  }

  @Override
  public void onConnectFailed(SocketIOClient socketIOClient) {
    // Clearing the flag lets the next _play try to connect again.
    socketAvailable = false;
  }

  @Override
  public void onReconnecting(SocketIOClient socketIOClient) {
  }

  @Override
  public void onReconnectError(SocketIOClient socketIOClient, String errorData) {
  }

  @Override
  public void onDisconnected(SocketIOClient socketIOClient, String errorData) {
    // As with a failed connect, the next _play will fetch server URLs and connect again.
    socketAvailable = false;
    LogUtil.info(TAG, "disconnect");
  }

  @Override
  public void onForceLogout(SocketIOClient socketIOClient) {
  }

  @Override
  public void onReceiveNotify(SocketIOClient socketIOClient, BaseSocketNotify baseSocketNotify) {
    onReceiveNotifyInternal(socketIOClient, baseSocketNotify);
  }

  /**
   * Empty hook that subclasses can override to handle server notifications.
   */
  public void onReceiveNotifyInternal(SocketIOClient socketIOClient, BaseSocketNotify notify) {
  }

  private class PlayerHandler extends Handler {

    public PlayerHandler(Looper l) {
      super(l);
    }

    @Override
    public void handleMessage(Message message) {
      // Runs on the main looper, so doReconnect and onPlayerError always reach the listener on the
      // main thread.
      super.handleMessage(message);
      switch (message.what) {
        case MESSAGE_RECONNECT_PLAYER:
          doReconnect();
          break;
        case MESSAGE_ERROR:
          if (getListener() != null) {
            getListener().onPlayerError(GLPlayer.this, message.arg1);
          }
          break;
        default:
          break;
      }
    }
  }

  private class BitrateTimerTask extends TimerTask {
    @Override
    public void run() {
      // For example, after 10 polls with the same total size the counter equals 10, and the next
      // tick declares an interruption. stopPlayer then cancels this timer from inside its own
      // task.
      if (isPlay) {
        if (mBitrateCounter == RECONNECT_TOTAL) {
          onTaldelorLiveInterruptDone();
        } else {
          long totalSize = player.GetStreamTotalSize();
          if (lastTotalSize == totalSize) {
            mBitrateCounter++;
          } else {
            mBitrateCounter = 0;
          }

          lastTotalSize = totalSize;
        }
      }
    }
  }

  private class StatusTimerTask extends TimerTask {
    @Override
    public void run() {
      if (isPlay) {
        // The window is checked before the current sample is added. On the 61st tick the first 60
        // samples are sent, for example a sum of 150000 gives an average of 2500 over 60000 ms.
        // The current sample then starts the next window.
        if (mCounter == 60) {
          int avgBps = mSumOfBps / mCounter;
          mStatisticManager.sendPlayerStatistic(avgBps, getDelay(), getNumOfVideoBuffer(), mCounter * 1000);
          mCounter = 0;
          mSumOfBps = 0;
        }

        mCounter++;
        mSumOfBps += getBps();

        handler.post(new Runnable() {
          @Override
          public void run() {
            if (getListener() != null) {
              getListener().onPlayerStatusUpdate(GLPlayer.this);
            }
          }
        });
      }
    }
  }
}
