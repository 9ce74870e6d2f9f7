/*
 * Tests GLPublisher together with a GLVideoView preview. The cases cover the preview result,
 * camera switching, preset changes, publishing behind a licence check and recovery when the server
 * restarts. They also cover recording to local files and merging them, and the beauty and
 * face-detection switches, including beauty turning itself off when output stalls. Each publisher
 * built by publisher() reports listener events into events and preview results into opened.
 */
package com.taldelor.live.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.LiveTestBase;
import com.taldelor.live.core.GLConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.PlatformServer;

public class GLPublisherTest extends LiveTestBase {
    private final List<String> opened = new CopyOnWriteArrayList<>();
    /**
     * Stores each preview result as "success frontFacing", so the order in which previews opened
     * can be asserted.
     */
    private final GLPublisher.PreviewCallback previewCallback = (success, frontFacing) -> opened.add(success + " " + frontFacing);

    private GLPublisher publisher(String url) {
        GLPublisher publisher = new GLPublisher(url);
        publisher.setListener(new Recorder());
        publisher.startPreview(new GLVideoView(RuntimeEnvironment.getApplication()), true, previewCallback);
        return publisher;
    }

    @Test
    public void previewsSwitchesCameraAndRestartsPreviewForPreset() {
        GLPublisher publisher = publisher(null);
        GLVideoView view = publisher.getPreview();
        // The camera result is delivered through the main looper, so nothing is recorded until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true true"), opened);
        publisher.startPreview(view, false, previewCallback);
        new GLPublisher().startPreview(null, true, previewCallback);
        // A second startPreview on a running preview and one with a null view both report failure
        // at once, each with the facing it was asked for.
        assertEquals(List.of("true true", "false false", "false true"), opened);

        publisher.switchCamera();
        assertFalse(publisher.isUsingFrontCamera());
        // The 720x1280 preset changes the preview to 1280 high, while the back camera chosen by
        // switchCamera stays selected.
        publisher.setVideoPreset(VideoPreset.VideoPreset720x1280);
        assertEquals(1280, view.getPreviewHeight());
        assertFalse(view.isUsingFrontCamera());

        GLPublisher idle = new GLPublisher();
        idle.setMute(true);
        assertTrue(idle.isMute());
        opened.clear();
        // This view opens the camera and idles the looper inside startPreview, so the result
        // arrives before startPreview returns. The callback must still fire exactly once, with the
        // requested back camera.
        idle.startPreview(new GLVideoView(RuntimeEnvironment.getApplication()) {
            @Override
            public void startPreview(boolean frontFacing) {
                super.startPreview(frontFacing);
                // this camera opens before startPreview returns
                shadowOf(Looper.getMainLooper()).idle();
            }
        }, false, previewCallback);
        assertEquals(List.of("true false"), opened);
    }

    @Test
    public void publishesBehindLicenceCheckAndReconnectsWhenUploadBreaks() throws Exception {
        GLPublisher publisher = publisher("rtmp://push.example/live/p9");
        publisher.initPublisher(true, false, false, true);
        publisher.doPublish(false);
        waitForEvent("connected");
        // The server reports the room as live once the upload to p9 has begun.
        waitFor(() -> get("/room/p9/live").contains("1"));
        waitFor(() -> statusUpdates.get() > 0 && publisher.getBps() > 0);
        events.clear();
        server.stop();
        // Stopping the server breaks the upload, and the restarted server listens on a new port
        // that the config is pointed at. The publisher must then report error -102, disconnected,
        // reconnecting and connected, in that order.
        server = PlatformServer.start();
        GLConfig.init(server.getHttpAddress());
        waitForEvent("connected");
        assertEquals(List.of("error -102", "disconnected", "reconnecting", "connected"), events.subList(0, 4));
        publisher.stop();
    }

    @Test
    public void publishIsRefusedByLicenceCheck() {
        GLPublisher publisher = publisher("rtmp://push.example/live/p9");
        // Unlike the doPublish path above, publish must be refused with 401 before any connection
        // is made.
        publisher.publish();
        waitForEvent("error 401");
        assertFalse(events.contains("connected"));
        publisher.stop();
    }

    @Test
    public void recordsFilesAndMergesThem() throws Exception {
        GLPublisher publisher = publisher(null);
        File dir = Files.createTempDirectory("records").toFile();
        List<String> files = new ArrayList<>();
        long recorded = 0;
        for (String name : List.of("a", "b")) {
            files.add(new File(dir, name).getPath());
            events.clear();
            // A local file path in place of a stream URL makes each round record to that file.
            publisher.setUrl(files.get(files.size() - 1));
            publisher.initPublisher(true, false, false, true);
            publisher.doPublish(false);
            waitForEvent("connected");
            Thread.sleep(700);
            // Each file records for about 700 ms; its duration is added to the total before
            // finishRecording.
            recorded += publisher.getRecordDuration();
            publisher.finishRecording();
        }
        String merged = new File(dir, "merged").getPath();
        List<String> completed = new CopyOnWriteArrayList<>();
        long[] duration = new long[1];
        assertTrue(publisher.setMergeVideolist(new ArrayList<>(), merged, null) < 0);
        // An empty list and a list naming a missing file both give a negative result; only the two
        // real files give 0.
        assertTrue(publisher.setMergeVideolist(List.of(files.get(0), dir + "/none"), merged, null) < 0);
        assertEquals(0, publisher.setMergeVideolist(files, merged, (video, thumbnail, time) -> {
            completed.add(video);
            completed.add(thumbnail);
            duration[0] = time;
        }));
        publisher.startMergeVideos();
        waitForEvent("merged");
        assertEquals(merged, completed.get(0));
        assertTrue(new File(completed.get(1)).length() > 0);
        assertTrue(new File(merged).length() > new File(files.get(0)).length());
        // The merged duration must be within 400 ms of the summed durations of the two recordings.
        assertEquals(recorded, duration[0], 400);
    }

    @Test
    public void effectsApplyAndBeautyDegradesWhenFramesBackUp() throws Exception {
        GLPublisher publisher = publisher(null);
        publisher.enableBeautify(true, true);
        assertTrue(publisher.isBeautifyOn());
        publisher.enableFaceDetection(true, "face");
        // Turning on face detection turns beauty off.
        assertFalse(publisher.isBeautifyOn());
        publisher.enableMirror(true);
        assertTrue(publisher.isMirror());
        publisher.setBeautifyValue(0.5);
        publisher.setBeautifyValue(1.5);
        // 1.5 is ignored and the value stays 0.5.
        assertEquals(0.5, publisher.getBeautifyValue(), 0);

        publisher.enableBeautify(true, false);
        // a target that takes nothing: a pipe that no one reads yet
        File pipe = new File(Files.createTempDirectory("slow").toFile(), "pipe");
        // A named pipe that nobody opens for reading blocks its writer, so frames back up behind
        // it; mkfifo needs a Unix-like host.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        publisher.setUrl(pipe.getPath());
        publisher.initPublisher();
        publisher.doPublish(false);
        // Frames that back up make the publisher report low performance and switch beauty off.
        waitForEvent("low performance");
        assertFalse(publisher.isBeautifyOn());
        publisher.release();
        // Opening the pipe for reading releases any writer still blocked opening it, so no thread
        // is left stuck after the test.
        new FileInputStream(pipe).close();
    }
}
