/*
 * Drives StreamSender end to end, first with four cameras and then stitched with none, streaming
 * to the url given as a system property. report acts as the first recorder by writing fake packets
 * through receiverOutput, and it prints the sender's counters each second. Each start is matched
 * by stop before the next start.
 */
package com.pi.StreamSender;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The library's start: does what an app does, under Robolectric, first per camera, then stitched.
 * Run it with mvn -B test -Dtest=StreamSenderExample -Durl=rtmp://localhost:1935/live/example.
 * No MediaRecorder writes data under Robolectric, so the example plays the first recorder's part
 * and writes ten packets a second into that recorder's native receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSenderExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String url = System.getProperty("url", "rtmp://localhost:1935/live/example");
        StreamSender sender = new StreamSender();
        // A non-null camera array selects per-camera recorders, so the recorder fed below is
        // mVideoRecorders[0].
        sender.start(cameras(4), false, 2, 1920, 1080, 30, 4000000, url, null, 0, "example");
        sender.setStitchingDistance(50f, 2f);
        report(sender, ((Object[]) ReflectionHelpers.getField(sender, "mVideoRecorders"))[0]);
        sender.stop(false);

        // A null camera array switches to the stitched recorder, whose Surface is printed next.
        sender.start(null, false, 2, 3840, 1920, 30, 8000000, url, null, 0, "example");
        System.out.println("surface: " + sender.getSurface());
        report(sender, ReflectionHelpers.getField(sender, "mMediaRecorderStitched"));
        sender.stop(false);
    }

    private static void report(StreamSender sender, Object recorder) throws Exception {
        FileOutputStream receiver = receiverOutput(recorder);
        // Ten packets 100 ms apart make each outer pass about one second long, so ten status lines
        // print over about ten seconds.
        for (int second = 1; second <= 10; ++second) {
            for (int packet = 0; packet < 10; ++packet) {
                // 188 bytes is the MPEG-2 TS packet size, the container the recorders write.
                receiver.write(new byte[188]);
                Thread.sleep(100);
            }
            System.out.println("state=" + sender.getState() + " senderError=" + sender.getSenderError()
                    + " sendSpeed=" + sender.getSendSpeed() + " fps=" + Arrays.toString(sender.getAvgFps())
                    + " mediaError=" + sender.getMediaError());
        }
    }

    /**
     * Opens camera ids 0 to count-1, so array index and camera id match.
     */
    static Camera[] cameras(int count) {
        Camera[] cameras = new Camera[count];
        for (int i = 0; i < cameras.length; ++i) {
            cameras[i] = Camera.open(i);
        }
        return cameras;
    }

    /** The descriptor that a recorder's native receiver reads, as the recorder itself would write it. */
    static FileOutputStream receiverOutput(Object recorder) {
        // The handle and the native getter are private, hence the reflection; the recorder must
        // already be started for the handle to be live.
        long receiver = ReflectionHelpers.getField(recorder, "mCameraDataReceiver");
        int fd = ReflectionHelpers.callInstanceMethod(recorder, "getCameraDataShareMemoryFd", ClassParameter.from(long.class, receiver));
        FileDescriptor descriptor = new FileDescriptor();
        // FileDescriptor has no public way to set its number, so the private fd field is set and
        // the stream writes straight to the receiver's descriptor.
        ReflectionHelpers.setField(descriptor, "fd", fd);
        return new FileOutputStream(descriptor);
    }
}
