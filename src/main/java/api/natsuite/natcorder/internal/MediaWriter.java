package api.natsuite.natcorder.internal;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import api.natsuite.natcorder.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded frames into an MPEG-4 file through a MediaMuxer.
 */
public abstract class MediaWriter {

    /**
     * Protected so that subclasses can add their tracks and write samples to it.
     */
    protected final MediaMuxer muxer;
    private final String path;

    public MediaWriter (String path) throws IOException {
        this.path = path;
        // The muxer opens the output file here, so an unwritable path fails in the constructor
        // with IOException.
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public abstract void appendVideoFrame (MediaFormat format, ByteBuffer frame, MediaCodec.BufferInfo frameInfo);

    public abstract void appendAudioFrame (MediaFormat format, ByteBuffer frame, MediaCodec.BufferInfo frameInfo);

    /**
     * Stops and releases the muxer, then hands the file's path to the callback.
     */
    public void finishWriting (MediaRecorder.Callback callback) {
        // Stop comes before release, and the callback only after both. If stop throws, the
        // callback is never called.
        muxer.stop();
        muxer.release();
        callback.onRecording(path);
    }
}
