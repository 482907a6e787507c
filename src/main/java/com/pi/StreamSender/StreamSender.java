/*
 * Ties a native RTMP sender to the recorders that feed it. start creates the native sender once
 * and keeps its handle in mStreamSender. Without cameras it creates one stitched recorder, whose
 * Surface getSurface returns. With cameras it creates one recorder per camera plus one audio-only
 * recorder, and then a timer that checks frame rates every second. stop undoes these steps in that
 * order and nulls each field, so the next start rebuilds them; a repeated start reuses whatever
 * already exists. The other public methods pass the handle to native calls.
 */
package com.pi.StreamSender;

import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.util.Timer;
import java.util.TimerTask;

public class StreamSender implements MediaRecorderUnstitched.OnErrorListener{
    /**
     * Reads the rate from the native sender for the current handle; after stop that handle is 0.
     */
    public int getSendSpeed() {
        return getCurrentStreamBitrate(mStreamSender);
    }

    @Override
    public void onError() {
        Log.e(TAG, "MediaRecorder Error");

    }

    public enum State {
        STOPPED,
        CONNECTING,
        SENDING
    }

    protected final String TAG = "StreamSender";

    static {
        System.loadLibrary("StreamSender");
    }

    /**
     * 0 means no native sender exists; start creates one only while it is 0, and stop sets it back
     * to 0.
     */
    private long mStreamSender = 0;
    public static final int MEDIA_CAMERA_FPS_LOW = 1 ;
    public static final int ERROR_NONE = 0 ;
    public static final int RTMP_READ_DONE = -1 ;
    public static final int RTMP_ERROR_OPEN_ALLOC = -2 ;
    public static final int RTMP_ERROR_OPEN_CONNECT_STREAM = -3 ;
    public static final int RTMP_ERROR_UNKNOWN_RTMP_OPTION = -4 ;
    public static final int RTMP_ERROR_UNKNOWN_RTMP_AMF_TYPE = -5 ;
    public static final int RTMP_ERROR_DNS_NOT_REACHABLE = -6 ;
    public static final int RTMP_ERROR_SOCKET_CONNECT_FAIL = -7 ;
    public static final int RTMP_ERROR_SOCKS_NEGOTIATION_FAIL = -8 ;
    public static final int RTMP_ERROR_SOCKET_CREATE_FAIL = -9 ;
    public static final int RTMP_ERROR_NO_SSL_TLS_SUPP = -10 ;
    public static final int RTMP_ERROR_HANDSHAKE_CONNECT_FAIL = -11 ;
    public static final int RTMP_ERROR_HANDSHAKE_FAIL = -12 ;
    public static final int RTMP_ERROR_CONNECT_FAIL = -13 ;
    public static final int RTMP_ERROR_CONNECTION_LOST = -14 ;
    public static final int RTMP_ERROR_KEYFRAME_TS_MISMATCH = -15 ;
    public static final int RTMP_ERROR_READ_CORRUPT_STREAM = -16 ;
    public static final int RTMP_ERROR_MEM_ALLOC_FAIL = -17 ;
    public static final int RTMP_ERROR_STREAM_BAD_DATASIZE = -18 ;
    public static final int RTMP_ERROR_PACKET_TOO_SMALL = -19 ;
    public static final int RTMP_ERROR_SEND_PACKET_FAIL = -20 ;
    public static final int RTMP_ERROR_AMF_ENCODE_FAIL = -21 ;
    public static final int RTMP_ERROR_URL_MISSING_PROTOCOL = -22 ;
    public static final int RTMP_ERROR_URL_MISSING_HOSTNAME = -23 ;
    public static final int RTMP_ERROR_URL_INCORRECT_PORT = -24 ;
    public static final int RTMP_ERROR_IGNORED = -25 ;
    public static final int RTMP_ERROR_GENERIC = -26 ;
    public static final int RTMP_ERROR_SANITY_FAIL = -27 ;
    private Surface mSurface ;
    private MediaRecorderUnstitched[] mVideoRecorders ;
    private MediaRecorderUnstitched mAudioRecorder ;
    private MediaRecorderStitched mMediaRecorderStitched ;
    /**
     * volatile because the timer thread writes it while callers read it through getMediaError.
     */
    private volatile int mMediaError = 0 ;
    private Timer mCheckCameraFpsTimer ;
    private boolean mFocusAreaMode ;

    protected native long  streamStart(String url, int imgWidth, int imgHeight, int fps, boolean isH265, boolean hasCamera, String watermarkFilename, float watermarkSize, String model, boolean focusAreaMode);
    protected native void streamStop(long streamSender, boolean isPause);
    protected native int getCurrentStreamBitrate(long streamSender) ;
    protected native int getStreamState(long streamSender) ;
    protected native int getStreamError(long streamSender) ;
    protected native void setStitchingDistance(long streamSender, float distance) ;
    protected native void setFocusVectorQueue(long streamSender, long focusVectorQueue) ;
    protected native void setCommandBuffer(long streamSender, byte[] commandBuffer) ;

    public int getMediaError(){return mMediaError ;}
    public int getSenderError() {return getStreamError(mStreamSender);}
    /**
     * The native int is used as an ordinal: 0 is STOPPED, 1 CONNECTING, 2 SENDING; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public State getState() { return State.values()[getStreamState(mStreamSender)]; }
    /**
     * Returns one entry in stitched mode and one per camera in per-camera mode. Slots without a
     * recorder stay 0.0, and so does the single entry when nothing records.
     */
    public synchronized double[] getAvgFps() {
        double[] avgFpsArr = new double[1];
        if(mMediaRecorderStitched != null) {
            avgFpsArr[0] = mMediaRecorderStitched.getAvgFps();
        }
        else if(mVideoRecorders != null)
        {
            avgFpsArr = new double[mVideoRecorders.length];
            for(int i = 0 ; i < mVideoRecorders.length ; ++i)
            {
                if(mVideoRecorders[i] != null) {
                    avgFpsArr[i] = mVideoRecorders[i].getAvgFps();
                }
            }
        }
        return avgFpsArr;
    }
    /**
     * Only read by streamStart, so it must be set before the start that creates the sender.
     */
    public void setFocusAreaMode(boolean focusAreaMode) {mFocusAreaMode = focusAreaMode;} ;
    public void setFocusVectorQueue(long focusVectorQueue){setFocusVectorQueue(mStreamSender, focusVectorQueue);};
    public void setCommandBuffer(byte[] commandBuffer){setCommandBuffer(mStreamSender, commandBuffer);};

    public synchronized void start(Camera[] cameras, boolean isH265, int audioChannels, int videoWidth, int videoHeight, int fps, int videoBitRate, String rtmpUrl, String watermarkFilename, float watermarkSize, String model) {
        Log.i(TAG, "pusher start");
        if(mStreamSender == 0) {
            // hasCamera tells the native side which mode runs: true for per-camera recorders,
            // false for the stitched Surface.
            mStreamSender = streamStart(rtmpUrl, videoWidth, videoHeight, fps,isH265, cameras != null, watermarkFilename, watermarkSize, model, mFocusAreaMode);
        }

        if(cameras == null) {
            // mSurface is assigned only here, so getSurface gives a Surface only after a start
            // without cameras.
            if(mMediaRecorderStitched == null) {
                mMediaRecorderStitched = new MediaRecorderStitched();
                mSurface = mMediaRecorderStitched.startRecord(videoWidth,videoHeight,fps,videoBitRate,audioChannels);
            }
        }
        else
        {
            if(mVideoRecorders == null) {
                // The array index doubles as the native camera index, so camera i's data goes to
                // receiver i; the audio recorder below uses -1.
                mVideoRecorders = new MediaRecorderUnstitched[cameras.length];
                for(int i = 0 ; i < cameras.length ; ++i)
                    mVideoRecorders[i] = new MediaRecorderUnstitched(cameras[i], i, isH265, videoWidth, videoHeight,fps,videoBitRate,audioChannels,this);
            }
            if(mAudioRecorder == null) {
                // A null camera selects the audio-only branch; video settings are zero, and the
                // audio bitrate is fixed at 128000.
                mAudioRecorder = new MediaRecorderUnstitched(null, -1, false, 0, 0,0,128000,audioChannels,this);
            }
        }

        if(mCheckCameraFpsTimer == null) {
            mCheckCameraFpsTimer = new Timer();

            // Flags a media error once any camera stays below 1 fps for more than 7 checks in a row
            mCheckCameraFpsTimer.schedule(new TimerTask() {
                private int times = 0;

                @Override
                public void run() {
                    // getAvgFps is synchronized, so this tick waits while start or stop holds the
                    // lock. A slot without a recorder reads 0.0 and counts as low, as does the
                    // single 0.0 entry when nothing records.
                    double[] fpses = getAvgFps();
                    boolean isFpsLow = false;
                    for (double fps : fpses) {
                        if (fps < 1.0) {
                            isFpsLow = true;
                            break;
                        }
                    }
                    if (isFpsLow) {
                        times ++;
                        // times > 7 fires on the eighth low tick in a row, about eight seconds
                        // after the first low reading, and keeps setting the error on later low
                        // ticks.
                        if (times > 7) {
                            Log.e(TAG, "camera fps low") ;
                            mMediaError = MEDIA_CAMERA_FPS_LOW ;
                        }
                    } else {
                        // One tick with every rate at or above 1.0 clears both the counter and the
                        // error.
                        times = 0;
                        mMediaError = 0 ;
                    }
                }
            }, 1000, 1000);

        }
    }

    public synchronized void stop(boolean isPause) {
        Log.i(TAG, "pusher stop is pause[" + isPause + "]");
        if(mCheckCameraFpsTimer != null) {
            // Cancelled first so no more checks run while the recorders below are torn down.
            mCheckCameraFpsTimer.cancel();
            mCheckCameraFpsTimer = null ;
        }
        if(mStreamSender != 0) {
            streamStop(mStreamSender, isPause);
            // Zeroing the handle lets the next start create a new native sender.
            mStreamSender = 0 ;
        }
        if(mMediaRecorderStitched != null) {
            mMediaRecorderStitched.stopRecord();
            mMediaRecorderStitched= null;
        }
        if(mVideoRecorders != null)
        {
            for(int i = 0 ; i < mVideoRecorders.length ; ++i)
            {
                Log.i(TAG, "stop record index: " + i);
                // start fills every slot of this array, so each entry is non-null here.
                mVideoRecorders[i].stopRecord();
            }
            mVideoRecorders = null;
        }
        if(mAudioRecorder != null)
        {
            mAudioRecorder.stopRecord();
            mAudioRecorder = null ;
        }
    }

    public Surface getSurface()
    {
        return mSurface;
    }

    /**
     * distance is divided by 100 and scaled: negative values by 5 whatever max is, others by max.
     * For example, -20 gives -1.0, and 50 with max 4 gives 2.0.
     */
    public void setStitchingDistance(float distance, float max) {
        if(distance < 0)
            setStitchingDistance(mStreamSender, distance / 100.0f * 5);
        else
            setStitchingDistance(mStreamSender, distance / 100.0f * max);
    }
}
