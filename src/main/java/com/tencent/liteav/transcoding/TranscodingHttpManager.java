/*
 * Sends JSON control requests for stream transcoding and publishing to a server by HTTP POST and
 * reports each outcome to a listener. The four public entry points all go through submitTask. It
 * flags earlier pending tasks of the same type as cancelled, records the new task under a
 * time-based key in a shared map and posts a runnable to one background looper thread. The
 * runnable retries with growing delays and checks the shared map for cancellation before each
 * attempt. It then removes its record and passes the final result to handleResponse, which turns
 * it into a listener callback.
 */
package com.tencent.liteav.transcoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.TranscodingPublisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscodingHttpManager {
    private final static String TAG = "LiveTranscoding:HTTPMgr";
    /**
     * Upper bound on attempts per task, counting the first; run stops once retryCount reaches it.
     */
    private final static int MAX_RETRY_NUM = 10;
    /**
     * Posts to the single looper thread made in the constructor, so tasks run one after another
     * and a task sleeping between retries holds back every later task.
     */
    private Handler mHandler;
    /**
     * Fallback that only logs each callback; setListener installs it whenever null is passed, so
     * mListener always has a target.
     */
    private static final TranscodingPublisher.Listener mDefaultListener = new TranscodingPublisher.Listener() {
        @Override
        public void onStreamPublished(int err_code, String err_msg) {
            TXCLog.d(TAG, "onStreamPublished code = " + err_code + " msg = " + err_msg);
        }

        @Override
        public void onStreamUnpublished(int err_code, String err_msg) {
            TXCLog.d(TAG, "onStreamUnpublished code = " + err_code + " msg = " + err_msg);
        }

        @Override
        public void onTranscodingUpdated(int err_code, String err_msg) {
            TXCLog.d(TAG, "onTranscodingUpdated code = " + err_code + " msg = " + err_msg);
        }

        @Override
        public void onCancelTranscoding(int err_code, String err_msg) {
            TXCLog.d(TAG, "onCancelTranscoding code = " + err_code + " msg = " + err_msg);
        }
    };
    private TranscodingPublisher.Listener mListener = mDefaultListener;


    /**
     * 任务信息
     * 用来记录某个任务的类型，名称，取消状态。
     */
    private static class TaskRecord {
        // 任务类型
        public static final int TYPE_START_TRANSCODE  = 0;
        public static final int TYPE_CANCEL_TRANSCODE = 1;
        public static final int TYPE_START_PUBLISH    = 2;
        public static final int TYPE_STOP_PUBLISH     = 3;

        /**
         * type holds one of the TYPE_ constants above; cancelled is set by cancelTasksOfType or by
         * run when it finishes, and run reads it before each attempt.
         */
        public int     type;
        public String  key;
        public boolean cancelled;

        public TaskRecord(int _type, String _key, boolean _cancelled) {
            this.type      = _type;
            this.key       = _key;
            this.cancelled = _cancelled;
        }
    }

    private TranscodingHttpManager() {
        // Field initializers run before this body, so mPendingTasks already holds the plain
        // HashMap here; wrapping it lets caller threads and the handler thread share it, and
        // cancelTasksOfType locks on this wrapper while iterating.
        mPendingTasks = Collections.synchronizedMap(mPendingTasks);

        HandlerThread mHandlerThread = new HandlerThread("Transcoding Http Handler Thread");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * The holder class delays creating the singleton, and so starting its handler thread, until
     * getInstance is first called; class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        public static TranscodingHttpManager instance = new TranscodingHttpManager();
    }

    public static TranscodingHttpManager getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Callbacks are invoked on the handler thread, not the caller's thread; passing null restores
     * the logging-only default.
     */
    public void setListener(TranscodingPublisher.Listener listener) {
        if (listener == null) {
            this.mListener = mDefaultListener;
        } else {
            this.mListener = listener;
        }
    }

    /**
     * Quits the handler thread's looper so the thread can end; any exception or error while
     * quitting is swallowed.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            if (mHandler != null)
                mHandler.getLooper().quit();
        } catch (Exception  ignored) {
        } catch (Error ignored2) { }
    }

    /********************************************************************
     * public function
     ********************************************************************/
    /**
     * 开始转码
     */
    public synchronized void startTranscoding(final String url, final String json) {
        submitTask(TaskRecord.TYPE_START_TRANSCODE, url, json);
    }

    /**
     * 停止转码
     */
    public synchronized void cancelTranscoding(final String url, final String json) {
        submitTask(TaskRecord.TYPE_CANCEL_TRANSCODE, url, json);
    }

    /**
     * 开始多路流发布
     */
    public synchronized void startPublish(final String url, final String json) {
        submitTask(TaskRecord.TYPE_START_PUBLISH, url, json);
    }

    /**
     * 停止多路流发布
     */
    public void stopPublish(final String url, final String json) {
        // This entry point is not synchronized itself, but submitTask is, so the map update and
        // the post still happen under the instance lock.
        submitTask(TaskRecord.TYPE_STOP_PUBLISH, url, json);
    }


    /********************************************************************
     * private function
     ********************************************************************/

    /**
     * 任务执行者 - 转码 & 多路发布 & 任务管理
     */
    private Map<String, TaskRecord> mPendingTasks = new HashMap<>();

    /**
     * 提交一个任务
     *
     * @param taskType  任务的类型
     * @param serverUrl 处理请求的服务器地址
     * @param json      要发送的json
     */
    private synchronized void submitTask(final int taskType, final String serverUrl, final String json) {
        // 将任务加入任务队列。
        cancelTasksOfType(taskType);

        // The key is the current nanoTime; if two submissions ever read the same value, put
        // replaces the earlier record and both tasks then share one record.
        final String taskKey = String.valueOf(System.nanoTime());
        // The record must be in the map before the task is posted, because run treats a missing
        // record as a failure and stops.
        mPendingTasks.put(taskKey, new TaskRecord(taskType, taskKey, false));

        // 开启runnable请求
        TranscodeRequestTask task = new TranscodeRequestTask(taskKey, serverUrl, json);
        // Cancelled tasks stay queued on the handler; each one sees its flag when it runs and
        // exits without calling the listener.
        mHandler.post(task);
    }


    /**
     * 对目标类型的任务执行取消操作
     *
     * @param type 被取消任务的类型
     */
    private void cancelTasksOfType(int type) {
        // 所有与新加任务同类的任务都会被取消。
        synchronized (mPendingTasks) {
            // Iterating a synchronized map needs the lock on the map itself, which the enclosing
            // block holds; only the flag changes, so records stay in the map until their own run
            // removes them.
            Iterator iterator = mPendingTasks.keySet().iterator();
            while (iterator.hasNext()) {
                TaskRecord t = mPendingTasks.get(iterator.next());
                // A request already in flight is not interrupted; the flag is read only before the
                // next attempt, so a same-type task that succeeds on its current attempt still
                // reports.
                if (t.type == type) {
                    // 取消
                    t.cancelled = true;
                }
            }
        }
    }

    /**
     * 任务请求类
     * 负责将一个json post到url的请求动作。
     */
    private class TranscodeRequestTask implements Runnable {
        private String taskId;
        private String serverUrl;
        private String postJson;
        /**
         * Counts attempts started; it is incremented before each attempt, so it also selects the
         * wait in getRetryDelay.
         */
        private int    retryCount;

        public TranscodeRequestTask(String id, String url, String body) {
            taskId     = id;
            serverUrl  = url;
            postJson   = body;
            retryCount = 0;
        }

        @Override
        public void run() {
            boolean isSuccess = false;
            String json = "";
            int resCode = -1;  // 0:complete, -1:http failed, -2:task cancelled by myself.

            while (!isSuccess && retryCount < MAX_RETRY_NUM) {
                // No wait before the first attempt; counts 1 to 9 give waits of 1, 1, 2, 2, 2, 5,
                // 5, 5 and 5 seconds, 28 seconds in all across ten attempts.
                if (retryCount > 0) {
                    try {
                        int delay = getRetryDelay(retryCount);
                        TXCLog.d(TAG, "run: task will retry again，delay = " + delay);
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the attempt still goes ahead.
                        e.printStackTrace();
                    }
                }
                retryCount++;

                // 只有当任务在队列中的时候才继续处理。
                TaskRecord task = mPendingTasks.get(taskId);
                if (task != null) {
                    if (task.cancelled) {
                        TXCLog.d(TAG, "run: task cancelled by myself, " + " task type = " + task.type + " name = " + task.key);
                        // A cancelled task ends with -2, which the final check after the loop
                        // treats as silent: nothing reaches the listener.
                        resCode = -2;
                        json = "";
                        break;
                    }
                } else {
                    TXCLog.d(TAG, "run: task queue, can't find task.");
                    // A missing record ends the task with -1; the record is also null after the
                    // loop, so the final branch only logs an error.
                    resCode = -1;
                    json = "";
                    break;
                }

                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(serverUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 10000 ms; a timeout surfaces as an
                    // IOException and counts as a failed attempt.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    conn.connect();

                    OutputStream out = conn.getOutputStream();
                    out.write(postJson.getBytes());
                    out.flush();
                    out.close();

                    // 如果返回值正常，数据在网络流中
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Any status other than 200 counts as a failed attempt; continue still
                        // runs the finally block, which disconnects, before the loop retries.
                        json = "";
                        resCode = -1;
                        isSuccess = false;
                        continue;
                    }

                    // 处理返回的信息
                    InputStream in = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder stringBuilder = new StringBuilder();

                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        stringBuilder.append(line);
                    }

                    // resCode becomes 0 as soon as a body is read, even if the checks below then
                    // ask for a retry; if every attempt ends this way, handleResponse gets the
                    // last body with resCode 0 and reports its nonzero code as an error.
                    json = stringBuilder.toString();
                    resCode = 0;
                    TXCLog.d(TAG, "Server Response: " + json);

                    JSONObject jsonObject = new JSONObject(json);
                    // getInt throws when code is missing or not numeric, which lands in the
                    // Exception catch, resets the result to -1 and retries; ErrorCode instead
                    // falls back to 0 through optInt.
                    int code = jsonObject.getInt("code");
                    int ErrorCode = jsonObject.optInt("ErrorCode");
                    // Server internal timeout, try again.
                    // Server error code: 60008, 60014
                    if (Math.abs(ErrorCode) == 60008 || Math.abs(ErrorCode) == 60014) {
                        TXCLog.d(TAG, "run: task.taskType " + task.type + " server return code = " + ErrorCode + ", service timeout, try again.");
                        isSuccess = false;
                    } else {
                        // The code-based retries depend on the task type: code 505 or 3 for
                        // start-transcode, code 1 for start-publish; any other body ends the loop,
                        // whether it reports success or an error, and handleResponse sorts that
                        // out.
                        if (task.type == TaskRecord.TYPE_START_TRANSCODE && (Math.abs(code) == 505 || Math.abs(code) == 3)) {
                            TXCLog.d(TAG, "run: mix server return code = 505, can't find stream, try again." + task.type);
                            isSuccess = false;
                        } else if (task.type == TaskRecord.TYPE_START_PUBLISH && Math.abs(code) == 1) {
                            TXCLog.d(TAG, "run: cdn server return code = 1, can't find stream, try again." + task.type);
                            isSuccess = false;
                        } else {
                            isSuccess = true;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isSuccess = false;
                    json = "";
                    resCode = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                    json = "";
                    resCode = -1;
                } finally {
                    // Closing the reader also closes the response stream; disconnect then releases
                    // the connection after every attempt, including those that continue or throw.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null)
                        conn.disconnect();
                }
            }

            // The loop's record variable is scoped to one iteration, so it is fetched again here;
            // flagging and removing it ends the task's life in the shared map.
            TaskRecord task = mPendingTasks.get(taskId);
            if (task != null) {
                task.cancelled = true;
            }
            mPendingTasks.remove(taskId);

            // Both a success body and a final HTTP failure reach the listener; -2 and a missing
            // record do not.
            if (task != null && (resCode == -1 || resCode == 0)) {
                TXCLog.i(TAG, "run: task complete. resCode = " + resCode);
                handleResponse(resCode, json, task.type);
            } else if (resCode == -2) {
                TXCLog.i(TAG, "run: task cancel.");
            } else {
                TXCLog.e(TAG, "run: Error! may be something wrong.");
            }
        }
    }

    /**
     * 第 n 次重试前的等待时间 （单位：毫秒）
     */
    public int getRetryDelay(int retryCount) {
        // Counts 0 to 2 give 1000 ms, 3 to 5 give 2000 ms and any larger count 5000 ms; run passes
        // only counts from 1 to one less than MAX_RETRY_NUM.
        switch (retryCount) {
            case 0:
            case 1:
            case 2:
                return 1 * 1000;
            case 3:
            case 4:
            case 5:
                return 2 * 1000;
            default:
                return 5 * 1000;
        }
    }

    /**
     * Turns a task's final outcome into at most one listener call chosen by type, and returns the
     * result as a code: 0 on success, the negated server code, -80001 for a body that is not JSON,
     * or -80000 when httpCode is not 0.
     */
    private int handleResponse(int httpCode, String json, int type) {
        int retCode = 0;
        TXCLog.i(TAG, "callbackDelegate->onResponse: " + httpCode + "|" + json);
        if (httpCode == 0) {
            // 解析返回的json
            try {
                int code = 0, ErrorCode = 0;
                JSONObject jsonObject = new JSONObject(json);
                // optInt yields 0 for a missing field, so a body lacking both code and ErrorCode
                // counts as success.
                code = jsonObject.optInt("code");

                ErrorCode = jsonObject.optInt("ErrorCode");
                String message = jsonObject.optString("message");
                String ErrorInfo = jsonObject.optString("ErrorInfo");

                if (code == 0 && ErrorCode == 0) {
                    if (mListener != null) {
                        switch (type) {
                            case TaskRecord.TYPE_START_TRANSCODE:
                                mListener.onTranscodingUpdated(0, "");
                                break;
                            case TaskRecord.TYPE_STOP_PUBLISH:
                                mListener.onStreamUnpublished(0, "");
                                break;
                            case TaskRecord.TYPE_CANCEL_TRANSCODE:
                                mListener.onCancelTranscoding(0, "");
                                break;
                            case TaskRecord.TYPE_START_PUBLISH:
                                mListener.onStreamPublished(0, "");
                                break;
                            default:
                                break;
                        }
                    }
                    TXCLog.i(TAG, "callbackDelegate: success!");
                } else {
                    if (!TextUtils.isEmpty(message)) {
                        // A non-empty message replaces ErrorInfo as the text passed to the
                        // listener.
                        ErrorInfo = message;
                    }
                    // code takes precedence over ErrorCode; for example, code 505 on a
                    // start-transcode task gives retCode -505 and a callback value of -505 -
                    // 300000 = -300505.
                    if (code != 0) {
                        retCode = -code;
                    } else {
                        retCode = -ErrorCode;
                    }
                    if (mListener != null) {
                        switch (type) {
                            case TaskRecord.TYPE_START_TRANSCODE:
                                mListener.onTranscodingUpdated(retCode - 300000, ErrorInfo);
                                break;
                            case TaskRecord.TYPE_STOP_PUBLISH:
                                // Publish types use a 200000 offset and transcoding types 300000;
                                // the returned retCode carries no offset.
                                mListener.onStreamUnpublished(retCode - 200000, ErrorInfo);
                                break;
                            case TaskRecord.TYPE_CANCEL_TRANSCODE:
                                mListener.onCancelTranscoding(retCode - 300000, ErrorInfo);
                                break;
                            case TaskRecord.TYPE_START_PUBLISH:
                                mListener.onStreamPublished(retCode - 200000, ErrorInfo);
                                break;
                            default:
                                break;
                        }
                    }
                    TXCLog.e(TAG, "error: code = " + retCode + " msg = " + ErrorInfo);
                }
            } catch (JSONException jsonException) {
                // An unparsable body is reported with the raw text as the message: -3324 for the
                // two transcoding types, -3323 for the two publish types.
                if (mListener != null) {
                    switch (type) {
                        case TaskRecord.TYPE_START_TRANSCODE:
                            mListener.onTranscodingUpdated(-3324, "" + json);
                            break;
                        case TaskRecord.TYPE_STOP_PUBLISH:
                            mListener.onStreamUnpublished(-3323, "" + json);
                            break;
                        case TaskRecord.TYPE_CANCEL_TRANSCODE:
                            mListener.onCancelTranscoding(-3324, "" + json);
                            break;
                        case TaskRecord.TYPE_START_PUBLISH:
                            mListener.onStreamPublished(-3323, "" + json);
                            break;
                        default:
                            break;
                    }
                }
                TXCLog.e(TAG, "error: server error. return json = " + json);
                retCode = -80001;
            }
        } else {
            // httpCode -1, from a non-200 status, an exception or a missing record, gives -3322
            // for transcoding types and -3321 for publish types, with an empty message.
            if (mListener != null) {
                switch (type) {
                    case TaskRecord.TYPE_START_TRANSCODE:
                        mListener.onTranscodingUpdated(-3322, "");
                        break;
                    case TaskRecord.TYPE_STOP_PUBLISH:
                        mListener.onStreamUnpublished(-3321, "");
                        break;
                    case TaskRecord.TYPE_CANCEL_TRANSCODE:
                        mListener.onCancelTranscoding(-3322, "");
                        break;
                    case TaskRecord.TYPE_START_PUBLISH:
                        mListener.onStreamPublished(-3321, "");
                        break;
                    default:
                        break;
                }
            }
            TXCLog.e(TAG, "error: http error. return json = " + json);
            retCode = -80000;
        }
        return retCode;
    }
}
