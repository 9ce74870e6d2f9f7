/*
 * Stand-in for the vendor SDK's transcoding publisher, which is not used here: only the listener
 * that TranscodingHttpManager reports its results to.
 */
package com.tencent.liteav;

public class TranscodingPublisher {
    public interface Listener {
        void onStreamPublished(int err_code, String err_msg);

        void onStreamUnpublished(int err_code, String err_msg);

        void onTranscodingUpdated(int err_code, String err_msg);

        void onCancelTranscoding(int err_code, String err_msg);
    }
}
