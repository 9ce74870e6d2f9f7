/*
 * Times loads and posts reports to /stat through GLConfig.request with no callback, so the caller
 * never sees the result or a failure. A load is keyed by type and URL: begin stores the start
 * time, cancel drops it, and end removes it, posts a loadTime report and returns the elapsed time.
 * Each report carries the current session's room id, or null when there is no valid session.
 */
package com.taldelor.live.core.utils;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures load times and sends player (type 0) and publisher (type 1) reports to the platform.
 */
public class StatisticManager {
    /**
     * Holds one start time per type and URL, so a second begin for the same pair overwrites the
     * first.
     */
    private final Map<String, Long> loadStartTimes = new ConcurrentHashMap<>();
    private volatile GLRoomSession roomSession;

    public void setRoomSession(GLRoomSession session) {
        roomSession = session;
    }

    public void beginLoadTimeStatistic(int type, String url) {
        // Example: type 0 with url "u" gives the key "0 u".
        loadStartTimes.put(type + " " + url, System.currentTimeMillis());
    }

    public void cancelLoadTimeStatistic(int type, String url) {
        loadStartTimes.remove(type + " " + url);
    }

    /**
     * @return the milliseconds since the matching begin, or 0 when there was none
     */
    public long endLoadTimeStatistic(int type, String url, boolean success) {
        // remove makes end one-shot: a second end for the same key finds nothing, returns 0 and
        // sends nothing.
        Long start = loadStartTimes.remove(type + " " + url);
        if (start == null) {
            return 0;
        }
        // Example: a begin at 1000 ms and an end at 1350 ms give 350, which is both sent and
        // returned.
        long loadTime = System.currentTimeMillis() - start;
        Map<String, Object> report = report("loadTime", type);
        report.put("url", url);
        report.put("loadTime", loadTime);
        report.put("success", success);
        send(report);
        return loadTime;
    }

    public void sendPlayerStatistic(int avgBps, int delay, int videoBuffers, int durationMs) {
        Map<String, Object> report = report("player", 0);
        report.put("avgBps", avgBps);
        report.put("delay", delay);
        report.put("videoBuffers", videoBuffers);
        report.put("durationMs", durationMs);
        send(report);
    }

    public void sendPublisherStatistic(int avgBitrate, int bufferingSize, int durationMs) {
        Map<String, Object> report = report("publisher", 1);
        report.put("avgBitrate", avgBitrate);
        report.put("bufferingSize", bufferingSize);
        report.put("durationMs", durationMs);
        send(report);
    }

    private Map<String, Object> report(String kind, int type) {
        Map<String, Object> report = new HashMap<>();
        // Copied once, so one report never mixes two sessions if setRoomSession runs meanwhile.
        GLRoomSession session = roomSession;
        report.put("room", session != null && session.isValid() ? session.getRoomId() : null);
        report.put("kind", kind);
        report.put("type", type);
        return report;
    }

    private void send(Map<String, Object> report) {
        // With no answer class and no callback, the status and any error only reach the log.
        GLConfig.request("POST", "/stat", report, null, null);
    }
}
