/*
 * Checks StreamSender through its public calls, inspecting its recorders by reflection and
 * ShadowMediaRecorder, and its native side through messages logged under the StreamSender tag.
 * Every test starts the sender through one helper at 640x480, 30 fps and 1000000 bit/s. The After
 * hook stops the sender, so a failing test leaves nothing running. Network tests use a loopback
 * ServerSocket as the RTMP peer. Timing tests feed fake frames through
 * StreamSenderExample.receiverOutput and poll with waitFor.
 */
package com.pi.StreamSender;

import static com.pi.StreamSender.StreamSenderExample.cameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.hardware.Camera;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StreamSenderTest {
    /**
     * JUnit builds a new instance for each test, so no sender state carries over between tests.
     */
    private final StreamSender sender = new StreamSender();

    @After
    public void stop() {
        // Also runs after tests that stopped the sender themselves, so stop is called twice in a
        // row there.
        sender.stop(false);
    }

    private void start(Camera[] cameras, String url) {
        // Fixed arguments: two audio channels plus the size, rate and bitrate that the stitched
        // test reads back from the shadow.
        sender.start(cameras, true, 2, 640, 480, 30, 1000000, url, "mark.png", 0.5f, "model");
    }

    private Object videoRecorder(int index) {
        return ((Object[]) getField(sender, "mVideoRecorders"))[index];
    }

    private static MediaRecorder recorder(Object owner) {
        return getField(owner, "mMediaRecorder");
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("StreamSender").stream().anyMatch(item -> item.msg.contains(text));
    }

    private static long waitFor(BooleanSupplier condition) throws InterruptedException {
        long started = System.currentTimeMillis();
        // Polls every 20 ms for up to 12 s, then asserts the condition, so a timeout fails the
        // test; the elapsed milliseconds let callers check how long it took.
        while (!condition.getAsBoolean() && System.currentTimeMillis() - started < 12000) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
        return System.currentTimeMillis() - started;
    }

    private static void writeFrames(FileOutputStream receiver, int count) throws Exception {
        for (int i = 0; i < count; ++i) {
            // One 100-byte write every 100 ms gives the receiver about ten frames a second to
            // count.
            receiver.write(new byte[100]);
            Thread.sleep(100);
        }
    }

    @Test
    public void stitchedStartRecordsFromTheSurfaceUntilStop() {
        start(null, "none");
        MediaRecorder recorder = recorder(getField(sender, "mMediaRecorderStitched"));
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        assertEquals(640, shadow.getVideoWidth());
        assertEquals(480, shadow.getVideoHeight());
        assertEquals(30, shadow.getVideoFrameRate());
        assertEquals(1000000, shadow.getVideoEncodingBitRate());
        assertEquals(2, shadow.getAudioChannels());
        assertSame(recorder.getSurface(), sender.getSurface());
        // The logged hasCamera=0 shows that null cameras chose the stitched path.
        assertTrue(logged("hasCamera=0"));

        sender.stop(false);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals(StreamSender.State.STOPPED, sender.getState());
    }

    @Test
    public void perCameraStartRecordsEachCameraAndAudioAndRestartsAfterStop() {
        Camera[] cameras = cameras(4);
        start(cameras, "none");
        Object[] videoRecorders = getField(sender, "mVideoRecorders");
        assertEquals(4, videoRecorders.length);
        for (int i = 0; i < cameras.length; ++i) {
            assertEquals(MediaRecorder.VideoEncoder.HEVC, shadowOf(recorder(videoRecorders[i])).getVideoEncoder());
            assertSame(cameras[i], shadowOf(recorder(videoRecorders[i])).getCamera());
            assertFalse(shadowOf(cameras[i]).isLocked());
            // The trailing space keeps index=1 from matching a longer index.
            assertTrue(logged("cameraDataStart index=" + i + " "));
        }
        Object audioRecorder = getField(sender, "mAudioRecorder");
        ShadowMediaRecorder audio = shadowOf(recorder(audioRecorder));
        assertEquals(128000, audio.getAudioEncodingBitRate());
        // Besides the four camera indices, a receiver must also be started with index -1.
        assertTrue(logged("cameraDataStart index=-1 "));

        // A second start without a stop must reuse the same recorder objects, checked by identity.
        start(cameras, "none");
        assertSame(videoRecorders, getField(sender, "mVideoRecorders"));
        assertSame(audioRecorder, getField(sender, "mAudioRecorder"));

        // stop(true) is logged as a pause, yet the audio recorder is still released and the next
        // start builds new recorders.
        sender.stop(true);
        assertTrue(logged("streamStop isPause=1"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, audio.getState());
        start(cameras, "none");
        assertNotSame(videoRecorders, getField(sender, "mVideoRecorders"));
        assertNotSame(audioRecorder, getField(sender, "mAudioRecorder"));
    }

    @Test
    public void stateAndSenderErrorFollowTheConnection() throws Exception {
        int refusedPort;
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With a backlog of one, the connection completes without the test calling accept, so
            // the sender can reach SENDING.
            start(null, "rtmp://localhost:" + listener.getLocalPort() + "/live/test");
            waitFor(() -> sender.getState() == StreamSender.State.SENDING);
            assertEquals(StreamSender.ERROR_NONE, sender.getSenderError());
            sender.stop(false);
            // The port is kept after try-with-resources closes the listener, so the third url
            // below targets a port that refuses connections.
            refusedPort = listener.getLocalPort();
        }
        // The three urls have no scheme, a port above 65535, and the closed port, in the order of
        // the expected errors.
        String[] urls = {"localhost/live/test", "rtmp://localhost:99999/live/test", "rtmp://localhost:" + refusedPort + "/live/test"};
        int[] errors = {StreamSender.RTMP_ERROR_URL_MISSING_PROTOCOL, StreamSender.RTMP_ERROR_URL_INCORRECT_PORT, StreamSender.RTMP_ERROR_SOCKET_CONNECT_FAIL};
        for (int i = 0; i < urls.length; ++i) {
            start(null, urls[i]);
            // Waits until the sender has stopped by itself and set an error code.
            waitFor(() -> sender.getState() == StreamSender.State.STOPPED && sender.getSenderError() != StreamSender.ERROR_NONE);
            assertEquals(urls[i], errors[i], sender.getSenderError());
            sender.stop(false);
        }
    }

    @Test
    public void packetsWrittenIntoAReceiverGiveSendSpeedAndFps() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            start(cameras(4), "rtmp://localhost:" + listener.getLocalPort() + "/live/test");
            waitFor(() -> sender.getState() == StreamSender.State.SENDING);
            // Fifteen 100-byte writes take about 1.5 s and go only to receiver 0.
            writeFrames(StreamSenderExample.receiverOutput(videoRecorder(0)), 15);
            assertTrue(sender.getSendSpeed() > 0);
            double[] fps = sender.getAvgFps();
            assertEquals(4, fps.length);
            assertTrue(fps[0] > 0);
            // Camera 1 got no frames, so its rate must be exactly zero.
            assertEquals(0.0, fps[1], 0.0);
            try (Socket server = listener.accept()) {
                server.setSoTimeout(5000);
                // Expects 1500 bytes, the same count as the 15 writes of 100, with a 5 s timeout
                // so a stalled stream fails instead of hanging.
                assertEquals(1500, server.getInputStream().readNBytes(1500).length);
            }
        }
        sender.stop(false);
        start(null, "none");
        // Stitched mode reports one rate; per-camera mode reports one per camera.
        assertEquals(1, sender.getAvgFps().length);
        sender.stop(false);
        start(cameras(2), "none");
        assertEquals(2, sender.getAvgFps().length);
    }

    @Test
    public void watchdogFlagsLowFpsOnTheEighthCheckAndAGoodCheckClearsIt() throws Exception {
        start(null, "none");
        // With no frames written, the low-fps flag must appear, and only after more than 7500 ms.
        assertTrue(waitFor(() -> sender.getMediaError() == StreamSender.MEDIA_CAMERA_FPS_LOW) > 7500);
        FileOutputStream receiver = StreamSenderExample.receiverOutput(getField(sender, "mMediaRecorderStitched"));
        // Up to four one-second rounds of ten frames, stopping early once the error clears.
        for (int i = 0; i < 4 && sender.getMediaError() != StreamSender.ERROR_NONE; ++i) {
            writeFrames(receiver, 10);
        }
        assertEquals(StreamSender.ERROR_NONE, sender.getMediaError());
    }

    @Test
    public void settingsReachTheNativeSender() {
        // Set before start, so the setting must reach the native start, as the focusAreaMode=1 log
        // shows.
        sender.setFocusAreaMode(true);
        start(null, "none");
        sender.setStitchingDistance(50f, 2f);
        sender.setStitchingDistance(-20f, 2f);
        sender.setFocusVectorQueue(42L);
        sender.setCommandBuffer(new byte[] {1, (byte) 0xab});
        // Expected log texts: the two distances appear as 1.000000 and -1.000000, and the byte
        // array as its length and hex digits.
        for (String text : new String[] {"focusAreaMode=1", "setStitchingDistance 1.000000", "setStitchingDistance -1.000000",
                "setFocusVectorQueue 42", "setCommandBuffer 2 bytes 01ab"}) {
            assertTrue(text, logged(text));
        }
    }

    /** A device's recorder throws from stop when it got no data, and nothing records here. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop throws, so tests using this shadow show that release still happens after
            // a failing stop.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowEmptyMediaRecorder.class)
    public void recorderErrorReleasesThatRecorderAndIsLogged() {
        start(cameras(4), "none");
        MediaRecorder recorder = recorder(videoRecorder(0));
        // Fires the error listener the sender installed, as a device recorder would on failure.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // After the error, the sender holds no reference to the failed recorder.
        assertNull(recorder(videoRecorder(0)));
        assertTrue(logged("MediaRecorder Error"));
        // The remaining recorders throw from stop here, and the sender's stop must still complete.
        sender.stop(false);
        start(null, "none");
        MediaRecorder stitched = recorder(getField(sender, "mMediaRecorderStitched"));
        sender.stop(false);
        // Even with stop throwing, the separate try in stopRecord still releases the stitched
        // recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(stitched).getState());
    }
}
