/*
 * Records a Surface-fed H.264 video with AAC microphone audio as MPEG-2 TS into the shared-memory
 * descriptor of a native receiver. startRecord must run first: it starts the receiver, wraps its
 * descriptor, then prepares and starts the recorder. stopRecord undoes these steps in reverse
 * order, and getAvgFps reads the frame rate that the same receiver measures. All three go through
 * the handle kept in mCameraDataReceiver.
 */
package com.pi.StreamSender;

import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Records the stitched picture that the app draws into a Surface, together with the microphone,
 * into a shared-memory descriptor from a native receiver.
 */
class MediaRecorderStitched {
    private final String TAG = "MediaRecorderStitched";

    private MediaRecorder mMediaRecorder;
    private ParcelFileDescriptor mParcelFileDescriptor;
    /**
     * Handle returned by cameraDataStart and passed to every other native call; stopRecord resets
     * it to 0.
     */
    private long mCameraDataReceiver;
    private native long cameraDataStart(int index);
    private native double getCameraDataAvgFps(long cameraDataReceiver);
    private native void cameraDataStop(long cameraDataReceiver);
    private native int getCameraDataShareMemoryFd(long cameraDataReceiver);

    /**
     * Returns the Surface to draw into, or null when the descriptor is zero or prepare fails; the
     * recorder then stays unstarted.
     */
    Surface startRecord(int width, int height, int fps, int bitrate, int audioChannels) {
        // The receiver is started before the check below, so even a null return leaves a live
        // handle for stopRecord to stop.
        mCameraDataReceiver = cameraDataStart(0);
        int shareMemoryFd = getCameraDataShareMemoryFd(mCameraDataReceiver);
        if(shareMemoryFd == 0) {
            Log.e(TAG, "startRecord ShareMemoryFd == 0");
            return null;
        }

        FileDescriptor fileDescriptor = null;
        try {
            // fromFd wraps a duplicate of the native descriptor, so closing mParcelFileDescriptor
            // later leaves the receiver's own copy open.
            mParcelFileDescriptor = ParcelFileDescriptor.fromFd(shareMemoryFd);
            fileDescriptor = mParcelFileDescriptor.getFileDescriptor();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "start record: width=" + width + ", height=" + height + ", fps=" + fps + ", bitrate=" + bitrate + ", audioChannels=" + audioChannels);
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Output format 7 (RTP) takes one source only, so video with audio goes out as MPEG-2 TS.
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoSize(width, height);
        mMediaRecorder.setVideoFrameRate(fps);
        mMediaRecorder.setVideoEncodingBitRate(bitrate);
        mMediaRecorder.setAudioChannels(audioChannels);
        // Audio rate and bitrate are fixed; only the channel count comes from the caller.
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setAudioEncodingBitRate(128000);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(fileDescriptor);
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // getSurface is only valid after prepare, so the Surface is fetched once the recorder is
        // running.
        mMediaRecorder.start();
        return mMediaRecorder.getSurface();
    }

    /**
     * Releases the recorder, its output descriptor, then the native receiver, even when startRecord
     * stopped part way.
     */
    void stopRecord() {
        if(mMediaRecorder != null) {
            try {
                // stop has its own try, so a throw, as when no frames arrived, still lets release
                // run below.
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mMediaRecorder.release();
                mMediaRecorder = null;
                if(mParcelFileDescriptor != null)
                    mParcelFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when mMediaRecorder is null, so a startRecord that returned null still stops
        // its receiver.
        cameraDataStop(mCameraDataReceiver);
        mCameraDataReceiver = 0;
    }

    /**
     * Before startRecord or after stopRecord, the handle passed here is 0.
     */
    double getAvgFps() {
        return getCameraDataAvgFps(mCameraDataReceiver);
    }
}
