/*
 * Records one MediaRecorder stream, either one camera's video or the microphone's audio, into a
 * shared memory descriptor that a native receiver hands out. The constructor does the whole setup
 * in order: it starts the native receiver for the given index, wraps its descriptor, configures
 * the recorder, prepares it and starts it. stopRecord tears these down, and getAvgFps asks the
 * native receiver through the same handle. When MediaRecorder reports an error, the recorder stops
 * itself and then calls the listener it was given.
 */
package com.pi.StreamSender;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

class MediaRecorderUnstitched {
    private final String TAG = "MediaRecorderUnstitched";

    public interface OnErrorListener{
        public void onError();
    }
    private Camera mCamera = null ;
    private MediaRecorder mMediaRecorder;
    private ParcelFileDescriptor mParcelFileDescriptor;

    private OnErrorListener mOnErrorListener = null ;
    /**
     * Native handle from cameraDataStart; it is passed to every other native method and set to 0
     * by stopRecord.
     */
    private long mCameraDataReceiver;
    private native long cameraDataStart(int index);
    private native double getCameraDataAvgFps(long cameraDataReceiver);
    private native void cameraDataStop(long cameraDataReceiver);
    private native int getCameraDataShareMemoryFd(long cameraDataReceiver);

    MediaRecorderUnstitched(final Camera camera, int cameraIndex, boolean isH265, int recordWidth, int recordHeight, int fps, int bitrate, int numChannels, final OnErrorListener onErrorListener) {
        // The receiver starts before any check, so stopRecord calls cameraDataStop even when setup
        // below returns early.
        mCameraDataReceiver = cameraDataStart(cameraIndex);
        int shareMemoryFd = getCameraDataShareMemoryFd(mCameraDataReceiver);
        // A descriptor of 0 counts as failure; the early return leaves the recorder, camera and
        // listener unset, so stopRecord then only stops the native receiver.
        if(shareMemoryFd == 0) {
            Log.e(TAG, "startRecord ShareMemoryFd == 0");
            return;
        }

        FileDescriptor fileDescriptor = null;
        try {
            mParcelFileDescriptor = ParcelFileDescriptor.fromFd(shareMemoryFd);
            fileDescriptor = mParcelFileDescriptor.getFileDescriptor();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "start record: index=" + cameraIndex + ", width=" + recordWidth + ", height=" + recordHeight + ", fps=" + fps + ", bitrate=" + bitrate);
        mCamera = camera;
        mOnErrorListener = onErrorListener;
        if(mMediaRecorder == null)
        {
            mMediaRecorder = new MediaRecorder();
        }
        else{
            mMediaRecorder.reset();
        }
        // Without a camera this instance records audio only
        if(camera == null) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(7);
            mMediaRecorder.setAudioChannels(numChannels);
            mMediaRecorder.setAudioSamplingRate(44100);
            mMediaRecorder.setAudioEncodingBitRate(bitrate);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        else
        {
            // Android requires Camera.unlock before MediaRecorder.setCamera so the recorder can
            // use the device; stopRecord calls lock again after releasing the recorder.
            camera.unlock();
            mMediaRecorder.setCamera(camera);
            // MediaRecorder needs the source before the output format, and the encoder, size,
            // frame rate and bitrate after it; reordering these calls makes them throw
            // IllegalStateException.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(7);
            mMediaRecorder.setVideoEncoder(isH265 ? MediaRecorder.VideoEncoder.HEVC : MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setVideoSize(recordWidth,recordHeight);
            mMediaRecorder.setVideoFrameRate(fps);
            mMediaRecorder.setVideoEncodingBitRate(bitrate);
        }
        // Output goes to the native shared memory descriptor
        mMediaRecorder.setOutputFile(fileDescriptor);


        // A value of 0 sets no duration or size limit, so the recorder runs until stopRecord.
        mMediaRecorder.setMaxDuration(0);
        mMediaRecorder.setMaxFileSize(0);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
            public void onInfo(MediaRecorder mr, int what, int extra) {
                switch (what)
                {
                    default:
                        Log.i(TAG, "MediaRecorder.OnInfoListener what:" + what + " extra:" + extra);
                }
            }
        });
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){
            public void onError(MediaRecorder mr, int what, int extra) {
                switch (what)
                {
                    default:
                        Log.e(TAG, "MediaRecorder.OnErrorListener what:" + what + " extra:" + extra);
                        // The recorder and native receiver are released before the listener runs,
                        // so the listener sees this instance already stopped.
                        stopRecord();
                        if(null != mOnErrorListener)
                        {
                            mOnErrorListener.onError();
                        }
                }
            }
        });
        // If prepare fails, start is skipped; the recorder stays allocated until stopRecord
        // releases it.
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return ;
        }
        mMediaRecorder.start();
    }

    /**
     * Releases in this order: recorder, camera lock, output descriptor, native receiver. The
     * handle is zeroed even when no recorder was ever created.
     */
    void stopRecord(){
        if(mMediaRecorder != null) {
            try {
                // stop can throw, for example when no data was recorded or start was never
                // reached; it is caught on its own so release below still runs.
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mMediaRecorder.release();
                mMediaRecorder = null;
                if(mCamera != null)
                    mCamera.lock();
                if(mParcelFileDescriptor != null)
                    mParcelFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cameraDataStop(mCameraDataReceiver);
        mCameraDataReceiver = 0;
    }

    /**
     * After stopRecord the handle is 0, and that value is what reaches the native call.
     */
    double getAvgFps() {
        return getCameraDataAvgFps(mCameraDataReceiver);
    }
}
