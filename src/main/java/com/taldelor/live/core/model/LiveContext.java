/*
 * Live state read by Gson; recordingStatus is 0 when absent.
 */
package com.taldelor.live.core.model;

public class LiveContext {
    private int recordingStatus;

    public int getRecordingStatus() {
        return recordingStatus;
    }
}
